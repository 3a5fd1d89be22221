/*
 * Shared holder for the Wi-Fi Direct manager and its channel; both start null.
 */
package app.p2p;

import android.net.wifi.p2p.WifiP2pManager;

public class P2pChannelHolder {
    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;
}
