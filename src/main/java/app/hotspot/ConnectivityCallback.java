/*
 * Forwards ConnectivityManager network callbacks to a MessageQueue as (state, code) messages with
 * a null payload: onAvailable sends state 2 with code 0, and onLost and onUnavailable send state 0
 * with code 8. The queue is held through a weak reference, so messages are dropped once it has
 * been collected. stop() sets a flag and unregisters the callback. It and the three forwarding
 * callbacks synchronize on this object, so none of them posts after stop() has returned. The
 * remaining callbacks only log.
 */
package app.hotspot;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.lang.ref.WeakReference;

import app.group.LinkLog;

@TargetApi(Build.VERSION_CODES.M)
public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {

    public ConnectivityManager connectivityManager;
    public WeakReference<MessageQueue> listener;
    /**
     * Set by stop() and never cleared, so a stopped callback stays silent even if the system still
     * delivers events.
     */
    public volatile boolean stopped;

    public ConnectivityCallback(Context context, MessageQueue listener) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = new WeakReference<>(listener);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public synchronized void stop() {
        stopped = true;
        try {
            // Unregistering a callback that was never registered, or was already unregistered,
            // throws. The empty catch lets stop() run in either case and more than once.
            connectivityManager.unregisterNetworkCallback(this);
        } catch (Exception e) {}
    }

    /**
     * Not synchronized itself. When called from the forwarding callbacks it runs under their lock,
     * after their stopped check.
     */
    public final void notifyState(int state, int code) {
        MessageQueue listener = this.listener.get();
        if (listener != null) {
            listener.enqueue(state, code, null);
        }
    }

    @Override
    public synchronized void onAvailable(Network network) {
        LinkLog.logError("Callback", "onAvailable");
        if (stopped) {
            return;
        }
        notifyState(2, 0);
    }

    @Override
    @SuppressLint("Override")
    public void onBlockedStatusChanged(Network network, boolean blocked) {
        LinkLog.logError("Callback", "onBlockedStatusChanged " + blocked);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        LinkLog.logError("Callback", "onCapabilitiesChanged net " + network);
        LinkLog.logError("Callback", "onCapabilitiesChanged " + capabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        LinkLog.logError("Callback", "onLinkPropertiesChanged net " + network);
        LinkLog.logError("Callback", "onLinkPropertiesChanged " + properties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        LinkLog.logError("Callback", "onLosing");

    }

    @Override
    public synchronized void onLost(Network network) {
        LinkLog.logError("Callback", "onLost " + network);
        if (stopped) {
            return;
        }
        notifyState(0, 8);
    }

    @Override
    public synchronized void onUnavailable() {
        LinkLog.logError("Callback", "onUnavailable");

        if (stopped) {
            return;
        }
        notifyState(0, 8);
    }
}
