/*
 * Forwards the positive click to the config's callback onConfirm and nothing else. Unlike the
 * cancel listener, it does not dismiss the dialog itself.
 */
package com.quavito.app.activity;

import android.content.DialogInterface;

/**
 * The explanation dialog's positive button: asks again or opens the settings, as the config says.
 */
public class ConfirmListener implements DialogInterface.OnClickListener {
    public final PermissionsActivity.DialogConfig config;

    public ConfirmListener(PermissionsActivity.DialogConfig config) {
        this.config = config;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        config.callback.onConfirm();
    }
}
