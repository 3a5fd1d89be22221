/*
 * Finishes the UpgradeActivity whenever its dialog is dismissed, whether by a button, a back press
 * or code.
 */
package app.media.loader;

import android.content.DialogInterface;

import com.quavito.app.activity.UpgradeActivity;

public class UpgradeDismissListener implements DialogInterface.OnDismissListener {
    public final UpgradeActivity activity;

    public UpgradeDismissListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
