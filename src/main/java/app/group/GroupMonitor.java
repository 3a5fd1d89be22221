/*
 * Watches Wi-Fi broadcasts for the group that one command set up, and stops that group when the
 * link drops. startWatching records the command id, replaces any earlier receiver and subscribes
 * it to event 2; ConnectionManager registers the same receiver type for event 5 directly. The
 * receiver calls stopGroup with reason 9 when no p2p group is formed, or with reason 3 when Wi-Fi
 * fails or is disabling, but only while the watched command is still pending.
 */
package app.group;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;

import app.context.ServerManager;
import app.network.WifiUtils;

public class GroupMonitor {
    /**
     * Starts at -1 and is set by startWatching or by ConnectionManager before a receiver is
     * registered.
     */
    public int groupCmd = -1;
    public GroupListener listener;
    public GroupReceiver receiver;

    public GroupMonitor(Context context, GroupListener groupListener) {
        this.listener = groupListener;
    }

    public synchronized void startWatching(int groupCmd) {
        this.groupCmd = groupCmd;
        if (this.receiver != null) {
            WifiBroadcastManager.getInstance().unregister(this.receiver);
        }
        this.receiver = new GroupReceiver();
        WifiBroadcastManager.EventSet eventSet = new WifiBroadcastManager.EventSet();
        eventSet.add(2);
        WifiBroadcastManager.getInstance().register(this.receiver, eventSet);
    }

    public class GroupReceiver implements BroadcastListener {
        public GroupReceiver() {
        }

        @Override
        public void onBroadcast(int actionId, Intent intent) {
            if (actionId == 2) {
                boolean groupFormed = false;
                WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra("wifiP2pInfo");
                if (wifiP2pInfo != null && wifiP2pInfo.groupFormed) {
                    groupFormed = true;
                }
                if (!groupFormed) {
                    // groupCmd is read when the broadcast arrives, so a later startWatching
                    // retargets an existing receiver.
                    int command = groupCmd;
                    // The listener is cast to ConnectionManager, so it must be one.
                    ConnectionManager connectionManager = (ConnectionManager) listener;
                    if (!(command == connectionManager.connState.pendingCommand)) {
                        return;
                    }
                    if (ServerManager.inited) {
                        LinkLog.logDebug("ConnectionManager", "p2p disconnect");
                    }
                    connectionManager.stopGroup(command, 9);
                }
            } else if (actionId == 5) {
                int wifiState = WifiStateReader.getWifiState(intent);
                // Other Wi-Fi states are ignored.
                if (wifiState == WifiUtils.stateFailed || wifiState == WifiUtils.stateDisabling) {
                    int command = groupCmd;
                    ConnectionManager connectionManager = (ConnectionManager) listener;
                    if (command == connectionManager.connState.pendingCommand) {
                        connectionManager.stopGroup(command, 3);
                    }
                }
            }
        }
    }

    public interface GroupListener {
    }
}
