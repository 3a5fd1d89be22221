/*
 * Works through a list of permission items passed in the "items" extra. It requests each ungranted
 * item in turn with request code 1000 and finishes with RESULT_OK once none remain. A denial opens
 * a dialog that either asks again or opens the app settings screen with request code 1001. A
 * grant, or a return from settings with the permission granted, continues the walk through a
 * Handler message posted 100 ms later. state tracks whether a request or the dialog is pending,
 * and finish broadcasts a storage action when a type 7 item ended up granted.
 */
package com.quavito.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import cn.qshareapp.android.R;

import app.mime.PermissionRequest;
import util.StatusBarHelper;

import androidx.core.app.ActivityCompat;

import app.dialog.AppDialog;

import java.util.List;

public class PermissionsActivity extends Activity implements Handler.Callback {

    public static final int STATE_IDLE = 0;
    private static final int STATE_WAITING = 1;
    private static final int STATE_DIALOG_SHOW = 2;

    public List<PermissionRequest.PermissionItem> items;
    /**
     * Holds one of the STATE_ constants; onResume and handleMessage compare it numerically, so the
     * order of the constants matters.
     */
    public int state;
    public Handler handler;
    /**
     * The item whose system request or dialog is in progress; requestNextPermission sets it before
     * any result can arrive.
     */
    public PermissionRequest.PermissionItem currentItem;
    public Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            StatusBarHelper.setSystemBarStyle(this, null, Color.WHITE, true);
        }

        // Delivers messages to handleMessage on this activity's thread.
        handler = new Handler(this);
        // init items
        items = getIntent().getParcelableArrayListExtra("items");
        // Without the extra, the activity finishes at once with no result set, and finish skips
        // the broadcast.
        if (items == null) {
            finish();
            return;
        }

        requestNextPermission();
    }

    /**
     * Scans items from the start on every call, so granted items are skipped again. The first item
     * with permissions that isGranted rejects is requested, and the method returns. Items with an
     * empty permission array count as granted. When none remain, RESULT_OK is set with an empty
     * intent and the activity finishes.
     */
    public final void requestNextPermission() {
        for (PermissionRequest.PermissionItem item : items) {
            if (item.getPermissions().length == 0 || item.isGranted(this)) {
                continue; // already granted
            }
            state = STATE_WAITING;
            currentItem = item;
            // Closes any dialog left from the previous item before the system prompt appears.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            ActivityCompat.requestPermissions(this, item.getPermissions(), 1000);
            return;
        }
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings round trip uses 1001. On return the current item is checked again, and
        // resultCode is ignored.
        if (requestCode == 1001) {
            if (state == STATE_WAITING) {
                state = STATE_IDLE;
            }
            if (currentItem.isGranted(this)) {
                // The 100 ms delay posts message 1, so requestNextPermission runs from the handler
                // rather than inside this callback.
                handler.sendEmptyMessageDelayed(1, 100);
            } else {
                showPermissionDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeMessages(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user returns while the dialog is up, the grant is checked again. If it is now
        // granted, the dialog closes and the walk moves on; otherwise the dialog is rebuilt.
        if (state > STATE_DIALOG_SHOW) {
            requestNextPermission();
        } else if (state == STATE_DIALOG_SHOW) {
            if (currentItem.isGranted(this)) {
                dismissDialog();
                requestNextPermission();
            } else {
                showPermissionDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (state == STATE_WAITING) {
            state = STATE_IDLE;
        }
        // An empty grantResults array counts as denied; otherwise every entry must be
        // PERMISSION_GRANTED.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            handler.sendEmptyMessageDelayed(1, 100);
        } else {
            showPermissionDialog();
        }
    }

    /**
     * One manufacturer, matched case-insensitively on Build.MANUFACTURER, gets its own security
     * screen action carrying the package name. Every other device gets the standard application
     * details screen for this package, started as a new task.
     */
    public static Intent createAppSettingsIntent(Context context) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Meizu")) {
            Intent intent = new Intent();
            intent.setAction("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", context.getPackageName());
            return intent;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // 请求权限
    public final void showPermissionDialog() {
        dismissDialog();

        // 判断是否弹出请求或者弹出授权
        boolean authorization = true;
        // authorization stays true only when a rationale should be shown for every permission of
        // the item. For example, if the second of two permissions returns false, or the API level
        // is below 23, the button opens settings instead of asking again.
        for (String permission : currentItem.getPermissions()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !PermissionsActivity.this.shouldShowRequestPermissionRationale(permission)) {
                authorization = false;
                break;
            }
        }
        final boolean canRequest = authorization;

        DialogConfig config = new DialogConfig();
        config.message = currentItem.text != null ? currentItem.text : "";
        config.positiveText = !authorization ? R.string.permission_go_setting : R.string.permission_authorization;
        config.callback = new DialogCallback() {

            @Override
            public void onConfirm() {
                if (!canRequest) {
                    try {
                        Intent intent = createAppSettingsIntent(PermissionsActivity.this);
                        // Request code 1001 brings the user's return from settings into
                        // onActivityResult.
                        startActivityForResult(intent, 1001);
                    } catch (Exception ignore) {
                        // No settings screen to send the user to: the request ends as declined.
                        onCancel();
                    }
                } else {
                    // Asking again reuses request code 1000, so the answer comes back through
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(PermissionsActivity.this, currentItem.getPermissions(), 1000);
                }
            }

            @Override
            public void onCancel() {
                // Cancelling ends the whole walk, not just this item, with RESULT_CANCELED.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        };
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.setTitle(R.string.permission_dialog_prompt);
        // The message is written straight into params; both button listeners receive config, and
        // with it the callback above.
        builder.params.message = config.message;
        builder.setPositiveButton(config.positiveText, new ConfirmListener(config));
        builder.setNegativeButton(R.string.dialog_cancel, new CancelListener(config));
        AppDialog.Params params = builder.params;
        params.cancelable = false;
        params.canceledOnTouchOutside = true;
        dialog = builder.create();
        dialog.show();

        // Set after show, so onResume and handleMessage treat the dialog as pending.
        state = STATE_DIALOG_SHOW;
    }

    /**
     * Does nothing unless a dialog is showing. In that case it closes the dialog, resets state to
     * STATE_IDLE, drops the reference and cancels any pending message 0.
     */
    public final void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            state = STATE_IDLE;
            dialog = null;
            handler.removeMessages(0);
        }
    }

    @Override
    public void finish() {
        // super.finish runs first. The transition is then suppressed, and the storage check below
        // runs on every way out, including cancel.
        super.finish();
        // remove Activity transition
        overridePendingTransition(0, 0);
        // send callback for storage
        boolean isRead = false;
        if (items != null) {
            for (PermissionRequest.PermissionItem item : items) {
                if (item.type == 7 && item.isGranted(this)) {
                    isRead = true;
                    break;
                }
            }
        }
        if (isRead) {
            // This is the action that MainActivity registers StorageDirs.mountReceiver for.
            PermissionRequest.sendLocalBroadcast("storage-read.permission.action");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 0 polls once a second while state is not idle and moves on once the current item
        // is granted. Message 1 is the delayed step after a grant. Every message is reported as
        // handled.
        switch (msg.what) {
            case 0:
                if (state > STATE_DIALOG_SHOW) {
                    requestNextPermission();
                } else if (state == STATE_DIALOG_SHOW && currentItem.isGranted(this)) {
                    dismissDialog();
                    requestNextPermission();
                }
                if (state != STATE_IDLE) {
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
                break;
            case 1:
                requestNextPermission();
                break;
        }
        return true;
    }

    /**
     * Defaults to an OK button label and an empty message; showPermissionDialog overrides both.
     */
    public static class DialogConfig {
        public DialogCallback callback;
        public int positiveText = R.string.dialog_ok;
        public String message = "";
    }

    public interface DialogCallback {
        void onConfirm();
        void onCancel();
    }

}
