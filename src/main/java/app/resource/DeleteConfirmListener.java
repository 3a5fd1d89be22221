/*
 * Positive button of the delete question: starts a CleanupTask on the selected paths behind a
 * LoadingDialog, then removes those items from the list and ends selection mode.
 */
package app.resource;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import app.dialog.LoadingDialog;
import app.media.TransferItem;
import app.mime.CleanupTask;

/**
 * Deletes the items selected in the explorer, behind a spinner, and drops them from its list.
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final SelectFragment fragment;

    public DeleteConfirmListener(SelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Paths are copied first, because performAction below clears selectedItems.
        List<String> paths = new ArrayList<>();
        for (TransferItem item : fragment.selectedItems) {
            paths.add(item.path);
        }
        LoadingDialog loading = new LoadingDialog(fragment.requireActivity());
        loading.show();
        // The task gets the spinner, presumably to dismiss it. The list is updated right away,
        // without waiting for the deletion to finish.
        new CleanupTask(paths, loading).execute();
        // Must run before performAction: it removes the items still held in selectedItems, and
        // performAction then empties that set.
        fragment.removeSelected();
        fragment.performAction();
        fragment.updateViews();
    }
}
