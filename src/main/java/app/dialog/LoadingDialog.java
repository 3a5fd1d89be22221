/*
 * Shows an indeterminate spinner that the user cannot dismiss; code must dismiss it when the work
 * ends.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A non-cancelable dialog that shows a spinner while background work runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        // Back and outside touches do nothing, so only the code can close the dialog.
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
