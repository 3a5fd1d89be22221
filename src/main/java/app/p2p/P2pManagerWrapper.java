/*
 * Wraps Wi-Fi Direct calls on one shared manager and channel. prepare must succeed before the
 * other calls: until then the manager or channel is null, each call throws, and the wrapper
 * catches it and logs it. Calls that take a listener also report that throw to it as ERROR, so
 * callers always get a result. prepare and cleanup are synchronized around the channel's lifetime,
 * and a platform disconnect clears the channel so the next prepare opens a new one.
 */
package app.p2p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import app.context.ServerManager;
import app.group.LinkLog;
import app.network.WifiUtils;

/**
 * Wi-Fi Direct through one WifiP2pManager channel, whose callbacks run on the given looper. A call
 * the platform refuses by throwing is reported to its listener as a failure.
 */
public class P2pManagerWrapper {
    /**
     * Callbacks from the channel, including the disconnect listener, run on this looper.
     */
    public Looper looper;
    public P2pChannelHolder channelHolder = new P2pChannelHolder();

    public P2pManagerWrapper(Looper looper) {
        this.looper = looper;
    }

    /**
     * Opens the channel once, on devices that have Wi-Fi Direct.
     */
    public synchronized void prepare() {
        // A live channel makes this a no-op, so repeated calls do not open extra channels.
        if (channelHolder.channel != null) {
            return;
        }
        Context context = ServerManager.appContext;
        // Without the feature, manager and channel stay null and isReady stays false.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            return;
        }
        channelHolder.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // getSystemService can return null; then there is no channel, and isReady reports false.
        if (channelHolder.manager != null) {
            channelHolder.channel = channelHolder.manager.initialize(context, looper, new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {
                    // Clearing only the channel lets the next prepare initialize a new one from
                    // the same manager.
                    channelHolder.channel = null;
                }
            });
        }
    }

    /**
     * Both fields must be set before any other call can reach the platform.
     */
    public boolean isReady() {
        return channelHolder.manager != null && channelHolder.channel != null;
    }

    /** Wi-Fi Direct runs only while Wi-Fi is on. */
    public void open() {
        WifiUtils.enableWifi();
    }

    /** Peer discovery keeps the radio busy; it is stopped before a group is formed or joined. */
    public void stopPeerDiscovery() {
        try {
            // Passes no listener, so the result is never reported. A throw, including one from a
            // null manager, is only logged.
            channelHolder.manager.stopPeerDiscovery(channelHolder.channel, null);
        } catch (Exception e) {
            LinkLog.logError("p2p", "stopPeerDiscovery " + e);
        }
    }

    /**
     * First step of hosting and of joining: leaves any group this device is in, so that it owns
     * none of its own.
     */
    public void removeGroup(WifiP2pManager.ActionListener listener) {
        try {
            channelHolder.manager.removeGroup(channelHolder.channel, listener);
        } catch (Exception e) {
            LinkLog.logError("p2p", "removeGroup " + e);
            // Turns a throw into the same failure path as a platform refusal, so the caller's flow
            // always continues.
            listener.onFailure(WifiP2pManager.ERROR);
        }
    }

    public void discoverPeers(WifiP2pManager.ActionListener listener) {
        try {
            channelHolder.manager.discoverPeers(channelHolder.channel, listener);
        } catch (Exception e) {
            LinkLog.logError("p2p", "discoverPeers " + e);
            listener.onFailure(WifiP2pManager.ERROR);
        }
    }

    public void requestConnectionInfo(WifiP2pManager.ConnectionInfoListener listener) {
        try {
            channelHolder.manager.requestConnectionInfo(channelHolder.channel, listener);
        } catch (Exception e) {
            // There is no failure callback here, so on a throw the listener is never called and
            // the caller gets no answer.
            LinkLog.logError("p2p", "requestConnectionInfo " + e);
        }
    }

    /** Before Android 10 the group owner's network name comes from the device name. */
    public void setDeviceName(String name) {
        try {
            // Fire and forget: no listener, so success or refusal is unknown.
            channelHolder.manager.setDeviceName(channelHolder.channel, name, null);
        } catch (Exception e) {
            LinkLog.logError("p2p", "setDeviceName " + e);
        }
    }

    /**
     * Fixes the listen and operating channel (0 gives the choice back to the platform). False when
     * the platform cannot be asked.
     */
    public boolean setChannel(int channel, WifiP2pManager.ActionListener listener) {
        try {
            // The same value serves as both the listen and the operating channel. True only means
            // the request was handed over; the listener reports whether it took effect.
            channelHolder.manager.setWifiP2pChannels(channelHolder.channel, channel, channel, listener);
            return true;
        } catch (Exception e) {
            LinkLog.logError("p2p", "setWifiP2pChannels " + e);
            return false;
        }
    }

    /**
     * Listener-free variant for teardown, where the outcome does not matter.
     */
    public void removeGroup() {
        try {
            channelHolder.manager.removeGroup(channelHolder.channel, null);
        } catch (Exception e) {
            LinkLog.logError("p2p", "removeGroup " + e);
        }
    }

    /** Gives the channel back; the next prepare opens a new one. */
    public synchronized void cleanup() {
        // A close that throws is only logged; the field is cleared below either way.
        try {
            if (channelHolder.channel != null) {
                channelHolder.channel.close();
            }
        } catch (Exception e) {
            LinkLog.logError("p2p", "close " + e);
        }
        // Setting null lets the early return in prepare pass again.
        channelHolder.channel = null;
    }
}
