/*
 * Click handler for the explorer's bottom menu. Action 0 opens a delete confirmation wired to
 * DeleteConfirmListener and DeleteCancelListener. Any other action ends selection mode at once and
 * refreshes the list.
 */
package app.resource;

import android.view.View;

import app.dialog.AppDialog;

import cn.qshareapp.android.R;

/**
 * Action 0 asks for delete confirmation. Any other value runs performAction at once and refreshes
 * the views.
 */
public final class DeleteMenuClickListener implements View.OnClickListener {
    public final int action;
    public final SelectFragment owner;

    public DeleteMenuClickListener(SelectFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // The dialog's listeners keep this fragment, so they act on the same selection.
                SelectFragment fragment = owner;
                // The menu is marked closed before the dialog opens, whichever button is pressed
                // later.
                fragment.menuOpen = false;
                AppDialog.Builder builder = new AppDialog.Builder(fragment.requireActivity());
                AppDialog.Params params = builder.params;
                // The dialog can also be dismissed with back or an outside touch.
                params.cancelable = true;
                params.canceledOnTouchOutside = true;
                builder.setTitle(R.string.confirm_delete);
                builder.setMessage(R.string.delete_msg);
                // Only this button deletes; cancelling, pressing back or touching outside keeps
                // the selection.
                builder.setPositiveButton(R.string.quit_dialog_ok, new DeleteConfirmListener(fragment));
                builder.setNegativeButton(R.string.quit_dialog_cancel, new DeleteCancelListener(fragment));
                builder.create().show();
                return;
            default:
                // Not going through the dialog: the selection is cleared right away and the delete
                // menu is removed.
                owner.menuOpen = false;
                owner.performAction();
                owner.updateViews();
                return;
        }
    }
}
