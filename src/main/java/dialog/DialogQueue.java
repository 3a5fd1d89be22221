/*
 * Shows hotspot prompts one at a time. Items arrive at Host's main-looper handler as message 0 and
 * wait in pending, while showing holds the prompt that is open. Closing a dialog clears showing
 * and shows the next pending item. Whether the close also cancels the session depends on
 * toSettings.
 */
package dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.util.LinkedList;

import app.context.ServerManager;
import app.dialog.AppDialog;
import cn.qshareapp.android.R;

/**
 * Shows prompts one after another on the main thread. An Item is the prompt to turn the hotspot
 * on by hand, for a group whose start waits on the user: its button opens the hotspot settings,
 * and cancelling gives up that group's start (its session id).
 */
public class DialogQueue {
    public static Host host;

    /**
     * Created on first use; synchronized so that concurrent callers cannot create two hosts.
     */
    public static synchronized Host get() {
        if (host == null) {
            host = new Host();
        }
        return host;
    }

    /** Takes items as message 0 and shows each once the one before it has closed. */
    public static class Host implements Handler.Callback {
        /**
         * Bound to the main looper, so the queue work in handleMessage and in the dismiss listener
         * runs on that thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper(), this);
        public final LinkedList<Item> pending = new LinkedList<>();
        public Item showing;

        @Override
        public boolean handleMessage(Message msg) {
            // Other message codes are ignored but still reported as handled.
            if (msg.what == 0) {
                pending.add((Item) msg.obj);
                showNext();
            }
            return true;
        }

        public void showNext() {
            // Loops so that an item whose activity is already finishing is dropped without a
            // dialog and the next item is tried. The loop stops as soon as a dialog is showing.
            while (showing == null && !pending.isEmpty()) {
                Item item = pending.poll();
                if (!item.activity.isFinishing()) {
                    showing = item;
                    item.show(this);
                }
            }
        }
    }

    public static class Item {
        public final Activity activity;
        public final int sessionId;
        /**
         * Set when the user chooses settings; the dismiss listener then keeps the session.
         */
        public boolean toSettings;

        public Item(Activity activity, int sessionId) {
            this.activity = activity;
            this.sessionId = sessionId;
        }

        public void show(final Host host) {
            AppDialog.Builder builder = new AppDialog.Builder(activity);
            builder.setTitle(R.string.hotspot_manual_title);
            builder.setMessage(R.string.hotspot_manual_msg);
            // Not cancelable, so back cannot close the prompt; only its buttons can.
            builder.params.cancelable = false;
            builder.setPositiveButton(R.string.permission_go_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    toSettings = true;
                    d.dismiss();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // Tries the tether settings screen by its explicit class first. If no such
                    // activity exists, it falls back to the general wireless settings.
                    intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                }
            });
            // The cancel button has no listener of its own; any close without toSettings cancels
            // the session in the dismiss listener.
            builder.setNegativeButton(R.string.dialog_cancel, null);
            builder.params.onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Every close except the settings button cancels the session. Either way, the
                    // slot is then freed and the next queued prompt is shown.
                    if (!toSettings) {
                        ServerManager.getInstance().cancelSession(sessionId);
                    }
                    host.showing = null;
                    host.showNext();
                }
            };
            builder.create().show();
        }
    }
}
