/*
 * Joins a hotspot on API 29 and up by asking ConnectivityManager for a Wi-Fi network that matches
 * the SSID and passphrase and does not need internet access. run drives a loop over requestQueue:
 * message 1001 files the network request, 1000 polls a UdpClient for a peer reporting the same
 * SSID, 2 reads the gateway and records the result, and 0 fails. The ConnectivityCallback is built
 * on the same queue, and cancel posts into it from another thread. On success the callback is
 * handed to the caller through the result instead of being stopped.
 */
package app.hotspot;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;

import app.context.ServerManager;
import app.context.TransferItem;
import app.group.HotspotSettings;
import app.group.LinkLog;
import app.group.Task;
import app.group.UdpClient;
import app.group.UdpServer;
import app.network.WifiUtils;
import app.chat.ChatState;

/**
 * run uses WifiNetworkSpecifier, which exists only from API 29, hence its own Q annotation.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WifiQJoinTask extends Task implements Task.Prioritized
{
    public ChatState hotspotInfo;
    public String password;
    
    public Context context;
    public MessageQueue requestQueue;
    /**
     * Passed to requestNetwork; stopped when a peer is found over UDP or when the join fails.
     */
    public ConnectivityCallback networkCallback;
    public String ssid;

    public WifiQJoinTask(TransferItem item, Context context)
    {
        super();
        hotspotInfo = item.task;
        password = item.getPassword();
        this.context = context;
        requestQueue = new MessageQueue();
        networkCallback = new ConnectivityCallback(context, requestQueue);
    }

    @Override
    public int getLinkState()
    {
        // run sets result.success at its start, so the link state is 4 from then on, and 1 once
        // the result fails.
        return result.success ? 4 : 1;
    }

    @Override
    public void cancel()
    {
        // The 0 message ends run's loop through result.fail(msg.arg), here with failure code 0.
        requestQueue.clearQueue();
        // fail the pending join
        requestQueue.enqueue(0, 0, null);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void run()
    {
        if (ServerManager.inited)
        {
            LinkLog.logDebug("WifiQJoinTask", "join hotspot " + hotspotInfo.label);
        }
        result.success = true;
        
        HotspotSettings.getInstance().saveState(true);
        
        ssid = hotspotInfo.ssid;
        // Already on the target SSID: the loop is skipped and the join succeeds without a network
        // request.
        if (!TextUtils.equals(ssid, WifiUtils.getSsid()))
        {
            UdpClient udpClient = null;

            // With a gateway address present, a UdpClient keyed by the hashed SSID is opened
            // toward it; the first peer check follows after 100 ms and the network request after 1
            // s. Without one, the request is posted at once.
            if (!TextUtils.isEmpty(WifiUtils.getGatewayIp()))
            {
                String serverIp = WifiUtils.getGatewayIp();
                udpClient = new UdpClient(UdpServer.hashSsid(ssid), serverIp);
                
                udpClient.open();
                
                requestQueue.enqueueDelayed(1000, 100);
                requestQueue.enqueueDelayed(1001, 1000);
            }
            else
            {
                requestQueue.post(1001);
            }
            // Blocks on take; only a type 0 message, or a type 2 that finds a gateway address,
            // reaches the break below.
            for (;;)
            {
                MessageQueue.Message msg = requestQueue.take();
                
                // 2: connected, 0: failed, 1001: request the network, 1000: look for the peer
                if (msg.type == 2)
                {
                    String address = WifiUtils.getGatewayIp();
                    
                    if (!TextUtils.isEmpty(address))
                    {
                        this.setAttribute("host_ip", address);
                        
                        ChatState groupInfo = new ChatState();
                        groupInfo.ssid = ssid;
                        groupInfo.hostIp = address;
                        groupInfo.password = password;
                        groupInfo.bssid = hotspotInfo.bssid;
                        groupInfo.label = hotspotInfo.label;
                        groupInfo.channel = hotspotInfo.channel;
                        groupInfo.band = hotspotInfo.band;
                        result.putExtra("group_info", groupInfo);
                    }
                    else
                    {
                        // No gateway address yet: the same check is repeated every second until
                        // one appears.
                        requestQueue.enqueueDelayed(2, 1000);
                        continue;
                    }
                }
                else if (msg.type == 0)
                {
                    // The failure code comes from the message arg; control falls through to close
                    // the UDP client and leave the loop.
                    result.fail(msg.arg);
                }
                else if (msg.type == 1001)
                {
                    WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder =
                            new WifiNetworkSpecifier.Builder();
                    wifiNetworkSpecifierBuilder.setSsid(ssid);
                    if (!TextUtils.isEmpty(password))
                    {
                        wifiNetworkSpecifierBuilder.setWpa2Passphrase(
                                password);
                    }
                    WifiNetworkSpecifier wifiNetworkSpecifier =
                            wifiNetworkSpecifierBuilder.build();
                    NetworkRequest.Builder networkRequestBuilder =
                            new NetworkRequest.Builder();
                    // Internet capability is removed, so a hotspot without an uplink still
                    // satisfies the request.
                    networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    networkRequestBuilder.addTransportType(
                            NetworkCapabilities.TRANSPORT_WIFI);
                    networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
                    NetworkRequest networkRequest = networkRequestBuilder.build();

                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (ServerManager.inited)
                    {
                        LinkLog.logDebug("WifiQJoinTask", "requestNetwork");
                    }
                    // If no matching network is found within 30000 ms, the platform reports the
                    // request as unavailable to the callback.
                    connectivityManager.requestNetwork(networkRequest, networkCallback, 30000);
                    continue;
                }
                else if (msg.type == 1000)
                {
                    if (udpClient != null)
                    {
                        // When the peer reports the same SSID, the callback is stopped, the peer's
                        // port is stored as peer_port and a type 2 message is posted; otherwise
                        // the check repeats every second. With no UdpClient, type 1000 does
                        // nothing.
                        if (TextUtils.equals(udpClient.peerSsid, ssid))
                        {
                            networkCallback.stop();
                            
                            this.setAttribute("peer_port", udpClient.peerPort);
                            requestQueue.post(2);
                            continue;
                        }
                        else
                        {
                            requestQueue.enqueueDelayed(1000, 1000);
                        }
                    }
                    
                    continue;
                }
                else
                {
                    continue;
                }
                
                // Reached only after a recorded result or a failure; closes the UDP client opened
                // above, if any.
                if (udpClient != null)
                {
                    udpClient.close();
                }
                break;
            }
        }
        
        // On success, ssid is stored as appliedSsid and the callback, still unstopped, goes into
        // the result under network_callback; on failure it is stopped here.
        if (result.success)
        {
            HotspotSettings.getInstance().appliedSsid = ssid;
            
            result.putExtra("network_callback", networkCallback);
        }
        else
        {
            networkCallback.stop();
        }
        
        if (ServerManager.inited)
        {
            LinkLog.logDebug("WifiQJoinTask", "join result : " + result);
        }
    }

    @Override
    public String getLabel()
    {
        return "WifiQJoinTask";
    }
}
