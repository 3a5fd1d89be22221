/*
 * Negative button of the delete question: dismisses the dialog and leaves the explorer's selection
 * as it was.
 */
package app.resource;

import android.content.DialogInterface;

/**
 * Keeps the explorer's selection and closes the delete question.
 */
public class DeleteCancelListener implements DialogInterface.OnClickListener {
    public final SelectFragment fragment;

    public DeleteCancelListener(SelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing else is reset. The delete menu stays, with the same items still selected.
        dialog.dismiss();
    }
}
