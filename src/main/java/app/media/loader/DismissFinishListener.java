/*
 * Dismiss listener that finishes the held AppInstallActivity whenever its dialog is dismissed,
 * whatever caused the dismissal.
 */
package app.media.loader;

import android.content.DialogInterface;

import com.quavito.app.activity.AppInstallActivity;

public class DismissFinishListener implements DialogInterface.OnDismissListener {

    public final AppInstallActivity activity;

    public DismissFinishListener(AppInstallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
