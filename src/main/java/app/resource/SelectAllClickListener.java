/*
 * Toggles select-all for the TransferFragment session list, keeping the state in toggleView's tag
 * and swapping the label text to match.
 */
package app.resource;

import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

import app.resource.TransferFragment.ListItem;
import app.resource.TransferFragment.SessionItem;
import cn.qshareapp.android.R;

public class SelectAllClickListener implements View.OnClickListener
{
    public final TransferFragment owner;
    public final View toggleView;
    public final TextView label;
    public SelectAllClickListener(TransferFragment host, View selectAll, TextView selectText)
    {
        owner = host;
        toggleView = selectAll;
        label = selectText;
    }

    @Override
    public void onClick(View view)
    {
        // Tag 1 means this click selects all. Any other value, including no tag before the first
        // click, clears the selections and sets the tag to 1.
        Integer state = (Integer) toggleView.getTag();
        if ((state != null) && (state.intValue() == 1)){
            owner.allSelected = true;
            toggleView.setTag(0);
            // Only rows inside the visible range are rebound; off-screen sessions just get the
            // flag and show it when they are next bound.
            int firstPos = owner.layoutManager.findFirstVisibleItemPosition();
            int lastPos = owner.layoutManager.findLastVisibleItemPosition();
            Iterator iterator = owner.items.iterator();
            int position = 0;
            for (;iterator.hasNext(); ){
                ListItem item = (ListItem)iterator.next();
                // Only session rows (type 2) are marked here, but position counts every entry, so
                // it stays equal to the item's list index.
                if (item.type == 2){
                    SessionItem seesion = (SessionItem)item.payload;
                    if (!seesion.selected) {
                        seesion.selected = true;
                        if ((position <= lastPos) && (position >= firstPos)) {
                            owner.adapter.notifyItemChanged(position);
                        }
                    }
                }
                position++;
            }
            // Both branches refresh the selection count after the flags change.
            owner.updateSelectionCount();
            label.setText(R.string.trans_action_unselectall);
        } else {
            owner.allSelected = false;
            toggleView.setTag(1);
            TransferFragment.clearSelections(owner);
            owner.updateSelectionCount();
            label.setText(R.string.trans_action_selectall);
        }
    }
}
