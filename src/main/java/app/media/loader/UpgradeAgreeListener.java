/*
 * Dialog button listener that only sets the UpgradeActivity's cancelled flag to true. It neither
 * dismisses the dialog nor finishes the activity.
 */
package app.media.loader;

import android.content.DialogInterface;

import com.quavito.app.activity.UpgradeActivity;

public class UpgradeAgreeListener implements DialogInterface.OnClickListener {
    public final UpgradeActivity activity;

    public UpgradeAgreeListener(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.cancelled = true;
    }
}
