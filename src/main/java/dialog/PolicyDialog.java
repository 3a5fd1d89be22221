/*
 * An AppDialog set up entirely in its constructor: the title, message and two buttons go into
 * Params, which apply() installs. Each button dismisses the dialog and then calls callback.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import app.dialog.AppDialog;
import cn.qshareapp.android.R;
import ui.Notifier;

/**
 * First-run consent to the terms of service and the privacy policy; the answer goes to callback.
 */
public class PolicyDialog extends AppDialog {
    /**
     * Must be set before the user taps a button; both listeners call it without a null check.
     */
    public Notifier.Callback callback;

    public PolicyDialog(Activity activity) {
        super(activity);
        Params params = new Params();
        params.title = activity.getText(R.string.policy_title);
        params.message = activity.getText(R.string.policy_message);
        params.positiveText = R.string.policy_accept;
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses before calling back, so the callback runs with this dialog already
                // closed.
                dismiss();
                callback.onAccept();
            }
        };
        params.negativeText = R.string.policy_decline;
        params.negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                callback.onDecline();
            }
        };
        apply(params);
    }
}
