/*
 * Calls TransferFragment.clearSelections on click, resets the owner's select-all flag and closes
 * the delete menu.
 */
package app.resource;

import android.view.View;

public class CancelClickListener implements View.OnClickListener
{
    public final TransferFragment owner;
    public CancelClickListener(TransferFragment host)
    {
        owner = host;
    }

    @Override
    public void onClick(View view)
    {
        owner.allSelected = false;
        TransferFragment.clearSelections(owner);
        owner.dismissDeleteMenu();
    }
}
