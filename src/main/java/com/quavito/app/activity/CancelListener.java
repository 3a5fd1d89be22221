/*
 * Dismisses the dialog before telling the config's callback that the request was cancelled. The
 * config is fixed at construction and shared with the matching confirm listener.
 */
package com.quavito.app.activity;

import android.content.DialogInterface;

/**
 * The explanation dialog's negative button: closes the dialog and gives up the request.
 */
public class CancelListener implements DialogInterface.OnClickListener {
    public final PermissionsActivity.DialogConfig config;

    public CancelListener(PermissionsActivity.DialogConfig config) {
        this.config = config;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        config.callback.onCancel();
    }
}
