/*
 * Dialog button listener for GroupPermissionActivity that dismisses the dialog, then finishes the
 * activity with an OK result.
 */
package app.media.loader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.quavito.app.activity.GroupPermissionActivity;

public class PermissionOkListener implements DialogInterface.OnClickListener {
    public final GroupPermissionActivity activity;

    public PermissionOkListener(GroupPermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The result is set before finish so that the caller receives RESULT_OK with an empty
        // Intent.
        activity.setResult(Activity.RESULT_OK, new Intent());
        activity.finish();
    }
}
