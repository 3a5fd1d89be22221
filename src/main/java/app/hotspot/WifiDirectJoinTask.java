/*
 * Joins a Wi-Fi Direct group as a client and works out the group owner's IP address. run() opens
 * the P2P manager, posts the first step and registers for connection-state broadcasts, then
 * handles one message at a time. P2P callbacks, the receiver and onConnectionInfoAvailable only
 * post messages to the queue. Once a connect is issued, the connecting flag lets state-change
 * broadcasts request connection info. The host address is the owner address or, failing that, this
 * device's p2p interface address with its last octet set to 1. On success the group's details go
 * into the result as group_info and host_ip is set. On any outcome the receiver is unregistered
 * and a socket factory is chosen by the result.
 */
package app.hotspot;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Objects;

import app.context.ServerManager;
import app.context.TransferItem;
import app.group.HotspotSettings;
import app.group.LinkLog;
import app.group.SocketFactories;
import app.group.Task;
import app.chat.ChatState;
import app.network.NetworkUtils;
import app.p2p.P2pManagerWrapper;

/**
 * Joins a Wi-Fi Direct group using groupInfo's SSID and the item's password as passphrase. Message
 * types: 2 leave any own group, 1 discover, 3 connect, 4 timeout, 6 connection info, 0 finish with arg as
 * code.
 */
public class WifiDirectJoinTask extends Task implements WifiP2pManager.ConnectionInfoListener, Task.Prioritized {
    public ChatState groupInfo;
    public int retries = 3;
    public String passphrase;
    public MessageQueue messageQueue;
    public P2pManagerWrapper p2pManager;
    /**
     * Set when a connect is issued and cleared on a connect failure. It gates both the receiver
     * and step 3, so repeated step-3 messages issue only one connect at a time.
     */
    public boolean connecting;
    public BroadcastReceiver connectionReceiver;
    public String hostAddress;

    public WifiDirectJoinTask(P2pManagerWrapper p2pManager, TransferItem item) {
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(intent.getAction()) && connecting) {
                    // The answer arrives in onConnectionInfoAvailable, which turns it into a
                    // message for run().
                    WifiDirectJoinTask.this.p2pManager.requestConnectionInfo(WifiDirectJoinTask.this);
                }
            }
        };
        this.p2pManager = p2pManager;
        messageQueue = new MessageQueue();
        this.groupInfo = item.task;
        passphrase = item.getPassword();
    }

    @Override
    public int getLinkState() {
        // Link state 5 once the join has succeeded, 1 before that and after a failure.
        if (result.success) {
            return 5;
        }
        return 1;
    }

    @Override
    public void cancel() {
        // Clearing first drops pending steps and the timeout, so run() next takes the finish
        // message and fails with code 0.
        messageQueue.clearQueue();
        messageQueue.enqueue(0, 0, null);
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info != null && ServerManager.inited) {
            LinkLog.logWarn("WifiDirectJoinTask", "onConnectionInfoAvailable : isGroupOwner ----  " + info.isGroupOwner + " ---- group address:" + info.groupOwnerAddress);
        }
        // Only the client role proceeds; the connect timeout stays until the host's address is
        // found. A group owner or missing info finishes with code 9.
        if (info != null && !info.isGroupOwner) {
            // The connection info travels as the message payload and is read back in step 6.
            messageQueue.enqueue(6, 0, info);
        } else {
            messageQueue.enqueue(0, 9, null);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void run() {
        HotspotSettings.getInstance().saveState(true);

        this.p2pManager.prepare();
        this.p2pManager.open();
        // The first step leaves any group of this device's own. Success goes to connect; failure
        // goes to discovery, and discovery goes to connect whatever its outcome.
        this.messageQueue.post(2);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        // Registered before the loop starts. Broadcasts arriving before a connect is issued are
        // ignored because connecting is still false.
        ServerManager.appContext.registerReceiver(this.connectionReceiver, filter);

        loop:
        while (true) {
            MessageQueue.Message msg = this.messageQueue.take();
            switch (msg.type) {
                case 0:
                    if (ServerManager.inited) LinkLog.logDebug("WifiDirectJoinTask", "p2p cancel");
                    // arg is 0 after cancel() and 9 when it comes from onConnectionInfoAvailable
                    // or the last connect failure.
                    result.fail(msg.arg);
                    break loop;
                case 1:
                    this.p2pManager.discoverPeers(new WifiP2pManager.ActionListener() {
                        public void onSuccess() {
                            WifiDirectJoinTask.this.messageQueue.post(3);
                        }

                        public void onFailure(int reason) {
                            WifiDirectJoinTask.this.messageQueue.post(3);
                        }
                    });
                    break;
                case 2:
                    // Step 2 is also where each retry restarts, one second after a connect
                    // failure.
                    this.p2pManager.removeGroup(new WifiP2pManager.ActionListener() {
                        public void onSuccess() {
                            WifiDirectJoinTask.this.messageQueue.post(3);
                        }

                        public void onFailure(int reason) {
                            WifiDirectJoinTask.this.messageQueue.post(1);
                        }
                    });
                    break;
                case 3:
                    String hostIp;
                    if (!this.connecting) {
                        boolean success = true;

                        // Each attempt adds its own timeout and only success removes them. The one
                        // from the first connect, 15 s later, therefore bounds all retries.
                        this.messageQueue.enqueueDelayed(4, 15000);
                        this.connecting = true;

                        WifiP2pConfig.Builder builder = new WifiP2pConfig.Builder();
                        try {
                            builder.setNetworkName(this.groupInfo.ssid);
                        } catch (Exception e) {
                            // The system takes only a "DIRECT-xy" name: no group has this one.
                            result.fail(9);
                            break loop;
                        }
                        builder.setPassphrase(this.passphrase);

                        this.p2pManager.stopPeerDiscovery();

                        WifiP2pConfig wifiP2pConfig = builder.build();
                        WifiP2pManager.ActionListener listener = new WifiP2pManager.ActionListener() {
                            public void onSuccess() {
                            }

                            // With retries starting at 3, each failure restarts from leaving
                            // any own group after 1 s, and the fourth failure finishes with code 9.
                            public void onFailure(int reason) {
                                WifiDirectJoinTask.this.connecting = false;
                                LinkLog.logError("WifiDirectJoinTask", "conn faild:reason_code:" + reason + ",reason msg: " + (reason == WifiP2pManager.ERROR ? "error" : reason == WifiP2pManager.P2P_UNSUPPORTED ? "p2p_unSupported" : "p2p_busy"));
                                if (WifiDirectJoinTask.this.retries == 0) {
                                    WifiDirectJoinTask.this.messageQueue.enqueue(0, 9, null);
                                    return;
                                }
                                WifiDirectJoinTask.this.retries = WifiDirectJoinTask.this.retries - 1;
                                WifiDirectJoinTask.this.messageQueue.enqueueDelayed(2, 1000);
                            }
                        };

                        // A missing channel holder throws here, outside the try. A missing manager
                        // or channel skips connect without calling the listener, leaving only the
                        // timeout to end the attempt.
                        Objects.requireNonNull(p2pManager.channelHolder);

                        try {
                            if ((p2pManager.channelHolder.manager == null) || (p2pManager.channelHolder.channel == null)) {
                                success = false;
                            }

                            if (success) {
                                p2pManager.channelHolder.manager.connect(p2pManager.channelHolder.channel, wifiP2pConfig, listener);
                            }
                        } catch (Exception e) {
                            // A thrown connect takes the same failure path, so it also uses up a
                            // retry.
                            listener.onFailure(WifiP2pManager.ERROR);
                            LinkLog.logError("p2p", "connect " + e);
                        }
                    }
                    break;
                case 4:
                    result.fail(9);
                    break loop;
                case 6:
                    // The owner address from the connection info is preferred; the interface scan
                    // below runs only when it is null.
                    InetAddress host = ((WifiP2pInfo) msg.payload).groupOwnerAddress;
                    if (host != null) {
                        hostIp = host.getHostAddress();
                    } else {
                        hostIp = null;
                        String localIp = "";

                        try {
                            Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces();
                            // Scans interfaces whose name contains p2p and stops at the first
                            // valid IPv4 address. Other interfaces, and p2p ones with no address
                            // list, are skipped, and any exception leaves localIp empty.
                            while (intfEnum != null) {
                                if (intfEnum.hasMoreElements()) {
                                    boolean found = false;
                                    NetworkInterface intf = intfEnum.nextElement();
                                    if (intf.getName().contains("p2p")) {
                                        Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                                        if (enumIpAddr != null) {
                                            while (true) {
                                                if (!enumIpAddr.hasMoreElements()) {
                                                    break;
                                                }
                                                InetAddress ip = enumIpAddr.nextElement();
                                                if (NetworkUtils.isValidIpv4(ip)) {
                                                    localIp = ip.getHostAddress();
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (found) {
                                                break;
                                            }
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        continue;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }

                        // An empty localIp means no p2p IPv4 address was found. hostIp then stays
                        // null, so step 6 asks for connection info again.
                        if (!TextUtils.isEmpty(localIp)) {
                            String[] splits = localIp.split("\\.");
                            if (ServerManager.inited) {
                                LinkLog.logDebug("WifiDirectJoinTask", "get host ip by local ip " + localIp);
                            }
                            if (splits.length == 4) {
                                hostIp = new StringBuilder().append(splits[0]).append(".").append(splits[1]).append(".").append(splits[2]).append(".1").toString();
                            }
                        }
                    }
                    this.hostAddress = hostIp;
                    if (this.hostAddress != null) {
                        // Removes every pending connect timeout so that none fires after success.
                        this.messageQueue.removeByType(4);
                        ChatState state = new ChatState();
                        state.ssid = this.groupInfo.ssid;
                        state.port = this.groupInfo.port;
                        state.hostIp = this.hostAddress;
                        // The result carries the passphrase used to connect, not any password held
                        // in groupInfo.
                        state.password = this.passphrase;
                        state.channel = this.groupInfo.channel;
                        state.extra = this.groupInfo.extra;
                        state.frequency = this.groupInfo.frequency;
                        result.putExtra("group_info", state);
                        result.success = true;
                        setAttribute("host_ip", this.hostAddress);
                        break loop;
                    } else {
                        // With no host found, connection info is requested again and the loop
                        // keeps waiting, until the connect timeout.
                        this.p2pManager.requestConnectionInfo(this);
                        break;
                    }
                default:
                    break;
            }
        }

        try {
            // Unregistering throws if the receiver is not registered; the catch keeps the cleanup
            // going.
            ServerManager.appContext.unregisterReceiver(this.connectionReceiver);
        } catch (Exception e) {
        }
        // Only a failed join cleans up the P2P manager, and the socket factory is switched
        // according to the outcome.
        if (!result.success) {
            this.p2pManager.cleanup();
            SocketFactories.useWifiFactory();
        } else {
            SocketFactories.useNormalFactory();
        }
    }

    @Override
    public String getLabel() {
        return "WifiDirectJoinTask";
    }
}
