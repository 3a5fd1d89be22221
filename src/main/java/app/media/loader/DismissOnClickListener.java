/*
 * Dialog button listener that only dismisses the dialog. The GroupPermissionActivity passed to the
 * constructor is not stored.
 */
package app.media.loader;

import android.content.DialogInterface;

import com.quavito.app.activity.GroupPermissionActivity;

public class DismissOnClickListener implements DialogInterface.OnClickListener {
    public DismissOnClickListener(GroupPermissionActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
