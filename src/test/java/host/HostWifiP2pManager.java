/*
 * Shadows WifiP2pManager so that every group change ends in one shared step, formed. formed sets
 * the channel's connection info, schedules the listener's success and broadcasts
 * WIFI_P2P_CONNECTION_CHANGED_ACTION. createGroup enters a group as owner at loopback, connect
 * enters one as a client at the peer owner's address, and removeGroup leaves it. The static
 * inGroup flag that formed sets decides whether a later removeGroup succeeds. Listener answers are
 * posted to the main looper, so they arrive only when a test runs it.
 */
package host;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Host setup: Wi-Fi Direct answered as a device would. Creating a group makes this device its
 * owner at 127.0.0.1; connecting reaches a group that a peer runs (addGroup) at the peer's
 * address; removing fails when this device is in no group. Each change of the connection is
 * broadcast with its WifiP2pInfo, as the system does.
 */
@Implements(WifiP2pManager.class)
public class HostWifiP2pManager extends ShadowWifiP2pManager {
    /** Groups that peers run: network name to {passphrase, owner address}. */
    public static final Map<String, String[]> peerGroups = new HashMap<>();
    /**
     * Static, so it is shared by every manager and channel; it is true only while the last formed
     * call had an owner address.
     */
    public static boolean inGroup;

    /**
     * A second call with the same network name replaces the entry.
     */
    public static void addGroup(String networkName, String passphrase, String ownerAddress) {
        peerGroups.put(networkName, new String[]{passphrase, ownerAddress});
    }

    @Implementation
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(config.getNetworkName());
        group.setPassphrase(config.getPassphrase());
        group.setIsGroupOwner(true);
        group.setFrequency(2437);
        // Stored on the channel through the base shadow, so later group-info requests on that
        // channel return this group.
        setGroupInfo(channel, group);
        formed(channel, true, "127.0.0.1", listener);
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        String[] group = peerGroups.get(config.getNetworkName());
        // An unknown name, or a passphrase that is not an exact string match (a null passphrase
        // included), fails with ERROR. No connection info changes and nothing is broadcast.
        if (group == null || !group[0].equals(config.getPassphrase())) {
            post(() -> listener.onFailure(WifiP2pManager.ERROR));
            return;
        }
        // Joins as a client, with the peer's owner address as the group owner.
        formed(channel, false, group[1], listener);
    }

    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Leaving while in no group answers BUSY and changes nothing; the listener may be null.
        if (!inGroup) {
            if (listener != null) {
                post(() -> listener.onFailure(WifiP2pManager.BUSY));
            }
            return;
        }
        // A null owner address marks the group as gone: inGroup and groupFormed become false, with
        // no owner address.
        formed(channel, false, null, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Discovery always succeeds; no peer list is ever broadcast.
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    /** The group is formed (with this device as owner or client) or gone (ownerAddress null). */
    private void formed(WifiP2pManager.Channel channel, boolean owner, String ownerAddress, WifiP2pManager.ActionListener listener) {
        WifiP2pInfo info = new WifiP2pInfo();
        inGroup = ownerAddress != null;
        info.groupFormed = inGroup;
        info.isGroupOwner = owner;
        try {
            // The addresses used here are IP literals, which getByName parses without a name
            // lookup; any failure becomes unchecked.
            info.groupOwnerAddress = ownerAddress == null ? null : InetAddress.getByName(ownerAddress);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The info is stored before success is reported and the broadcast is sent, so a listener
        // that asks for connection info in response sees the new state.
        setConnectionInfo(channel, info);
        succeed(listener);
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            post(listener::onSuccess);
        }
    }

    private static void post(Runnable runnable) {
        // A new main-looper Handler for each post; the runnable runs when the test runs the main
        // looper.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
