/*
 * Joins a Wi-Fi hotspot through WifiManager saved configurations and reports the gateway address
 * of the joined network. run saves the current and target SSIDs in HotspotSettings and builds a
 * configuration with createConfig. It then calls waitForJoin repeatedly; waitForJoin polls the
 * supplicant state once a second and calls reconnectWifi when the link stalls or drops. The
 * volatile cancelled flag, set by cancel from another thread, is read by both loops, so a join can
 * stop between polls. run must set targetSsid and wifiConfig before waitForJoin or reconnectWifi
 * runs, since both read them.
 */
package app.hotspot;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;
import java.util.Random;

import app.context.ServerManager;
import app.context.TransferItem;
import app.group.HotspotSettings;
import app.group.LinkLog;
import app.group.Task;
import app.network.WifiUtils;
import app.chat.ChatState;

public class JoinHotspotTask extends Task implements Task.Prioritized
{
    /**
     * Set by run from hotspotInfo.ssid; compared with the connected SSID in waitForJoin and used
     * by reconnectWifi to look up a saved network id.
     */
    public String targetSsid;
    public String password;
    /**
     * Source of the SSID, host address, bssid, label, channel and band that are copied into the
     * result's group_info.
     */
    public ChatState hotspotInfo;
    /**
     * Created in run and created again inside waitForJoin whenever the target has no saved network
     * id; its networkId is the fallback in reconnectWifi.
     */
    public WifiConfiguration wifiConfig;
    public volatile boolean cancelled;
    /**
     * Passed to createConfig; null unless the item is enabled and carries a host address.
     */
    public String nextAddress;

    public JoinHotspotTask(TransferItem item)
    {
        super();
        hotspotInfo = item.task;
        password = item.getPassword();
        
        if (item.enabled && !TextUtils.isEmpty(hotspotInfo.hostIp))
        {
            nextAddress = genNextAddress(hotspotInfo.hostIp);
        }
    }
    
    // Same subnet as currentAddr, with a random last byte in [10, 240) that differs from it
    static String genNextAddress(String currentAddr)
    {
        String nextAddress = null;
        
        // A parse failure, such as a non-numeric last part, is logged and null is returned; an
        // address without exactly four dot-separated parts also yields null.
        try
        {
            Random rand = new Random();
                
            int next;
            String[] splitedAddr = currentAddr.split("\\.");
            if (splitedAddr.length == 4)
            {
                int hostByte = Integer.parseInt(splitedAddr[3]);
                do
                {
                    next = rand.nextInt(230) + 10;
                }
                while (next == hostByte);
                
                nextAddress = splitedAddr[0] + "." 
                        + splitedAddr[1] + "." 
                        + splitedAddr[2] + "." 
                        + next;
            }
        }
        catch (Exception ex)
        {
            LinkLog.logDebug("JoinHotspotTask", "genNextAddress : " + ex);
        }
        
        return nextAddress;
    }

    @Override
    public int getLinkState()
    {
        // run sets result.success at its start, so the link state is 4 from then on, and drops to
        // 1 once the result fails.
        return result.success ? 4 : 1;
    }

    @Override
    public void cancel()
    {
        // Only raises the flag; run and waitForJoin see it at their next check, so waitForJoin can
        // take up to about a second to return.
        cancelled = true;
    }

    /**
     * Restarts association with the target: a saved network id for targetSsid takes precedence
     * over wifiConfig's id, the radio is disconnected, that network is enabled with the others
     * disabled, then a reconnect is issued. wifiConfig must be non-null.
     */
    public final void reconnectWifi()
    {
        int netId = wifiConfig.networkId;
        
        int savedId = WifiUtils.getNetworkId(targetSsid);
        if (savedId >= 0)
        {
            netId = savedId;
        }
        
        WifiUtils.wifiManager.disconnect();
        // With -1 (no saved or configured id) nothing is enabled, and only the disconnect and the
        // reconnect below happen.
        if (netId != -1)
        {
            WifiUtils.wifiManager.enableNetwork(netId, true);
        }
        
        // API 29 and up and below API 23 use reconnect; API 23 to 28 use reassociate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            WifiUtils.wifiManager.reconnect();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            WifiUtils.wifiManager.reassociate();
        }
        else
        {
            WifiUtils.wifiManager.reconnect();
        }
    }
    
    // 0: joined, 1: timed out, 2: stuck in handshake, 3: connected to another network
    public final int waitForJoin()
    {
        // stuckTimes counts handshake polls that did not show another network; scanningCount and
        // associatingCount count consecutive polls in one state and reset when the state changes.
        int stuckTimes = 0;
        SupplicantState oldState = null;
        WifiInfo wifiInfo;
        SupplicantState newState;
        int scanningCount = 0;
        int associatingCount = 0;
        // At 8, with one poll a second, a state held for nine consecutive polls triggers a
        // reconnect: the first poll leaves the count at 0, and each of the next eight adds one.
        int scanningMax = 8;
        int associatingMax = 8;
        
        WifiUtils.setFrequencyBand();
        
        reconnectWifi();
        
        // At most 50 polls one second apart, so a call lasts about 50 seconds unless it returns
        // early; an interrupted sleep does not count toward the 50.
        int maxTry = 50;
        int i = 0;
        while (i < maxTry && !cancelled)
        {
            try
            {
                Thread.sleep(1000);
                i++;
            }
            catch(Exception e){
            }

            // validate network connection
            wifiInfo  = WifiUtils.wifiManager.getConnectionInfo();
            // A null WifiInfo skips state handling for this poll, but the saved-network check at
            // the bottom of the loop still runs.
            if (wifiInfo != null)
            {
                newState = wifiInfo.getSupplicantState();
                if (ServerManager.inited)
                {
                    LinkLog.logDebug("JoinHotspotTask", "SupplicantState :" + newState);
                }
                if (newState != SupplicantState.SCANNING)
                {
                    scanningCount = 0;
                }
                if (newState != SupplicantState.ASSOCIATING)
                {
                    associatingCount = 0;
                }
                
                // True only when the info reports non-negative link speed and frequency; it
                // decides whether an unreadable name counts as a join.
                boolean isConnected = false;
                if (newState == SupplicantState.COMPLETED)
                {
                    String infoSsid = null;
                    String configSsid = null;
                    
                    if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED)
                    {
                        if (ServerManager.inited)
                        {
                            LinkLog.logDebug("WifiConnectInfo", "getSupplicantState " + wifiInfo.getSupplicantState());
                        }
                        isConnected = false;
                    }
                    else
                    {
                        infoSsid = wifiInfo.getSSID();
                        // Quotes are stripped only when the name is longer than two characters,
                        // e.g. an SSID reported as "Net" with its quotes becomes Net.
                        if (infoSsid != null && infoSsid.length() > 2 && infoSsid.startsWith("\"") && infoSsid.endsWith("\""))
                        {
                            infoSsid = infoSsid.substring(1,infoSsid.length()-1);
                        }
                        if (ServerManager.inited)
                        {
                            LinkLog.logDebug("WifiConnectInfo", "ssid1 = " + infoSsid);
                        }
                        
                        // On API 26+ an unreadable SSID comes back as "<unknown ssid>"; it is
                        // nulled so the configured-network name in configSsid is used instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "<unknown ssid>".equalsIgnoreCase(infoSsid))
                        {
                            infoSsid = null;
                        }
                        
                        if (ServerManager.inited)
                        {
                            LinkLog.logDebug("WifiConnectInfo", "getNetworkId = " + wifiInfo.getNetworkId());
                        }
                        int netId = wifiInfo.getNetworkId();
                        // Fallback name from the configured network with the current id; if
                        // several match, the last one wins, and a null list leaves configSsid null.
                        if (netId >= 0)
                        {
                            List<WifiConfiguration> nets =
                                    WifiUtils.wifiManager.getConfiguredNetworks();
                            if (nets != null)
                            {
                                for (WifiConfiguration net : nets)
                                {
                                    if (net.networkId == wifiInfo.getNetworkId())
                                    {
                                        configSsid = net.SSID;
                                        if (configSsid.startsWith("\"") && configSsid.endsWith("\""))
                                        {
                                            configSsid = configSsid.substring(1,configSsid.length()-1);
                                        }
                                        if (ServerManager.inited)
                                        {
                                            LinkLog.logDebug("WifiConnectInfo", "ssid2 = " + configSsid);
                                        }
                                    }
                                }
                            }
                        }
                        
                        if (wifiInfo.getLinkSpeed() < 0 || wifiInfo.getFrequency() < 0)
                        {
                            if (ServerManager.inited)
                            {
                                LinkLog.logDebug("WifiConnectInfo", "getLinkSpeed " + wifiInfo.getLinkSpeed());
                            }
                            isConnected = false;
                        }
                        else
                        {
                            isConnected = true;
                        }
                    }
                    
                    
                    int connectState = 0;
                    if (ServerManager.inited)
                    {
                        LinkLog.logDebug("JoinHotspotTask", "tar ssid " + targetSsid + " current ssid "
                                + (!TextUtils.isEmpty(infoSsid) ? infoSsid : (!TextUtils.isEmpty(configSsid) ? configSsid : "")));
                        LinkLog.logDebug("JoinHotspotTask", "cur network id  " + wifiInfo.getNetworkId());
                    }

                    // TextUtils.equals treats two nulls as equal, so either name matching the
                    // target counts as joined.
                    if (TextUtils.equals(targetSsid, infoSsid) 
                    || TextUtils.equals(targetSsid, configSsid))
                    {
                        connectState = 0;
                    }
                    else
                    {
                        // current is the first non-empty of the two names; empty with a working
                        // link means connected but unnamed, which is accepted below as a join.
                        String current = !TextUtils.isEmpty(infoSsid) ? infoSsid : 
                                (!TextUtils.isEmpty(configSsid) ? configSsid : "");
                        if (TextUtils.isEmpty(current) && isConnected)
                        {
                            connectState = -1;
                        }
                        else
                        {
                            connectState = 1;
                        }
                    }
                    
                    // State 0 returns 0; state 1 returns 3 so run can retry; state -1 returns 0
                    // after storing targetSsid under the check_ssid attribute.
                    if (connectState == 0)
                    {
                        return 0;
                    }
                    else if (connectState == 1)
                    {
                        return 3;
                    }
                    else
                    {
                        // connected, but the ssid could not be read
                        setAttribute("check_ssid", targetSsid);
                        return 0;
                    }
                }
                else if (newState == SupplicantState.FOUR_WAY_HANDSHAKE)
                {
                    String infoSsid = null;
                    String configSsid = null;
                    
                    // The names are read while the handshake is still under way.
                    if (wifiInfo.getSupplicantState() != SupplicantState.FOUR_WAY_HANDSHAKE)
                    {
                        if (ServerManager.inited)
                        {
                            LinkLog.logDebug("WifiConnectInfo", "getSupplicantState " + wifiInfo.getSupplicantState());
                        }
                        isConnected = false;
                    }
                    else
                    {
                        infoSsid = wifiInfo.getSSID();
                        if (infoSsid != null && infoSsid.length() > 2 && infoSsid.startsWith("\"") && infoSsid.endsWith("\""))
                        {
                            infoSsid = infoSsid.substring(1,infoSsid.length()-1);
                        }
                        if (ServerManager.inited)
                        {
                            LinkLog.logDebug("WifiConnectInfo", "ssid1 = " + infoSsid);
                        }
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "<unknown ssid>".equalsIgnoreCase(infoSsid))
                        {
                            infoSsid = null;
                        }
                        
                        if (ServerManager.inited)
                        {
                            LinkLog.logDebug("WifiConnectInfo", "getNetworkId = " + wifiInfo.getNetworkId());
                        }
                        int netId = wifiInfo.getNetworkId();
                        if (netId >= 0)
                        {
                            List<WifiConfiguration> nets =
                                    WifiUtils.wifiManager.getConfiguredNetworks();
                            if (nets != null)
                            {
                                for (WifiConfiguration net : nets)
                                {
                                    if (net.networkId == wifiInfo.getNetworkId())
                                    {
                                        configSsid = net.SSID;
                                        if (configSsid.startsWith("\"") && configSsid.endsWith("\""))
                                        {
                                            configSsid = configSsid.substring(1,configSsid.length()-1);
                                        }
                                        if (ServerManager.inited)
                                        {
                                            LinkLog.logDebug("WifiConnectInfo", "ssid2 = " + configSsid);
                                        }
                                    }
                                }
                            }
                        }
                        
                        if (wifiInfo.getLinkSpeed() < 0 || wifiInfo.getFrequency() < 0)
                        {
                            if (ServerManager.inited)
                            {
                                LinkLog.logDebug("WifiConnectInfo", "getLinkSpeed " + wifiInfo.getLinkSpeed());
                            }
                            isConnected = false;
                        }
                        else
                        {
                            isConnected = true;
                        }
                    }
                    

                    // Same matching as in the COMPLETED branch, but here it only decides whether
                    // this poll counts as stuck.
                    int connectState = 0;

                    if (TextUtils.equals(targetSsid, infoSsid) 
                    || TextUtils.equals(targetSsid, configSsid))
                    {
                        connectState = 0;
                    }
                    else
                    {
                        String current = !TextUtils.isEmpty(infoSsid) ? infoSsid : 
                            (!TextUtils.isEmpty(configSsid) ? configSsid : "");
                        if (TextUtils.isEmpty(current) && isConnected)
                        {
                            connectState = -1;
                        }
                        else
                        {
                            connectState = 1;
                        }
                    }
                    
                    oldState = newState;
                    
                    // A poll showing another network does not count; any other handshake poll
                    // does, and the sixth one, consecutive or not, ends the wait with result 2.
                    // Example: six matching handshake polls in a row break out after about six
                    // seconds.
                    if (connectState == 1)
                    {
                    }
                    else if (++stuckTimes <= 5) 
                    {
                    }
                    else
                    {
                        break;
                    }
                }
                else if (newState == SupplicantState.DISCONNECTED)
                {
                    // Each poll that reads DISCONNECTED issues a new reconnect, so at most one per
                    // second.
                    reconnectWifi();
                }
                else if (newState == SupplicantState.SCANNING)
                {
                    // Only a repeated SCANNING advances the count, so the first scanning poll
                    // after another state leaves it at 0.
                    if (oldState == SupplicantState.SCANNING)
                    {
                        scanningCount++;
                    }
                    
                    if (scanningCount >= scanningMax)
                    {
                        if (ServerManager.inited)
                        {
                            LinkLog.logDebug("JoinHotspotTask", "scanningCount >= scanningMax, connect again");
                        }
                        reconnectWifi();
                        scanningCount = 0;
                    }
                    else
                    {
                        // While the count is 4 to 7, each scanning poll also requests a scan;
                        // exceptions from startScan are ignored.
                        if (scanningCount >= scanningMax/2)
                        {
                            try
                            {
                                WifiUtils.wifiManager.startScan();
                            }
                            catch(Exception ex)
                            {
                            }
                        }
                    }
                }
                else if (newState == SupplicantState.ASSOCIATING)
                {
                    if (oldState == SupplicantState.ASSOCIATING)
                    {
                        associatingCount++;
                    }
                    
                    if (associatingCount >= associatingMax)
                    {
                        if (ServerManager.inited)
                        {
                            LinkLog.logDebug("JoinHotspotTask", "associatingCount >= associatingMax, connect again");
                        }
                        reconnectWifi();
                        associatingCount = 0;
                    }
                }
                
                // Recorded for every non-null poll so the scanning and associating counters can
                // detect a repeated state.
                oldState = newState;
            }
            
            // If the target no longer has a saved network id, the configuration is created again
            // and a reconnect follows; this runs on every poll.
            int netId = WifiUtils.getNetworkId(targetSsid);
            if (netId == -1)
            {
                if (ServerManager.inited)
                {
                    LinkLog.logError("JoinHotspotTask", "network lost, add again :" + targetSsid);
                }
                wifiConfig = WifiUtils.createConfig(hotspotInfo.ssid,
                        password, nextAddress, hotspotInfo.hostIp);
                reconnectWifi();
            }
        }
        
        // Reached on timeout, on cancel or through the handshake break: any stuck handshake poll
        // makes it 2, otherwise 1. A COMPLETED poll has already returned 0 or 3.
        return stuckTimes > 0 ? 2 : 1;
    }
    
    /**
     * Saves state in HotspotSettings, joins, resolves the gateway and sets the result on the
     * calling thread; with all retries it can block for several minutes.
     */
    @Override
    public void run()
    {
        if (ServerManager.inited)
        {
            LinkLog.logDebug("JoinHotspotTask", "join hotspot " + hotspotInfo.label);
        }

        // A cancel before start fails with code 0 and changes no settings.
        if (cancelled)
        {
            result.fail(0);
            if (ServerManager.inited)
            {
                LinkLog.logDebug("JoinHotspotTask", "join hotspot cancel");
            }
            return;
        }
        
        // Marked successful up front; every later step can only turn this off through result.fail.
        result.success = true;
        
        // The current SSID is saved as pendingSsid under the settings lock and appliedSsid is set
        // to the target; on failure only appliedSsid is rolled back below.
        HotspotSettings.getInstance().saveState(true);
        HotspotSettings settings = HotspotSettings.getInstance();
        synchronized(settings)
        {
            settings.pendingSsid = WifiUtils.getSsid();
        }
        
        targetSsid = hotspotInfo.ssid; 
        HotspotSettings.getInstance().appliedSsid = targetSsid;
        
        WifiUtils.enableWifi();
        
        wifiConfig = WifiUtils.createConfig(hotspotInfo.ssid,
                password, nextAddress, hotspotInfo.hostIp);
        
        // Defaults to 1 (timeout), so a cancel before the first waitForJoin still leads to a
        // failure.
        int joinResult = 1;
        
        // do real join
        if (!cancelled)
        {
            joinResult = waitForJoin();
            
            // A result of 3 (another network) is retried up to 16 more times, then a single
            // timeout gets one more try, so waitForJoin runs at most 18 times, each for up to
            // about 50 seconds.
            int maxTry = 16;
            int tryTotal = 0;
            while(joinResult == 3 && tryTotal < maxTry)
            {
                tryTotal++;
                if (ServerManager.inited)
                {
                    LinkLog.logDebug("JoinHotspotTask", "joinAP = 3");
                }
                joinResult = waitForJoin();
            }
            
            if (joinResult == 1 && !cancelled)
            {
                if (ServerManager.inited)
                {
                    LinkLog.logDebug("JoinHotspotTask", "joinAP = 1");
                }
                joinResult = waitForJoin();
            }
        }
        
        if (ServerManager.inited)
        {
            LinkLog.logDebug("JoinHotspotTask", "joinAP = " + joinResult);
        }
        
        // get gateway ip
        String gwAddress = null;
        if (joinResult == 0)
        {
            // Polls for the gateway 80 times at 200 ms, about 16 seconds at most; the first
            // non-empty address ends the wait.
            int maxTry = 80;
            int i = 0;
            while (i < maxTry && !cancelled)
            {
                gwAddress = WifiUtils.getGatewayIp();
                if (!TextUtils.isEmpty(gwAddress))
                {
                    break;
                }
                
                try
                {
                    Thread.sleep(200);
                    i++;
                }
                catch(Exception e){
                }
            }
            
            
            // group_info copies the hotspot description but replaces hostIp with the gateway
            // address that was actually read.
            if (!TextUtils.isEmpty(gwAddress))
            {
                setAttribute("host_ip", gwAddress);
                ChatState groupInfo = new ChatState();
                groupInfo.ssid = hotspotInfo.ssid;
                groupInfo.hostIp = gwAddress;
                groupInfo.password = password;
                groupInfo.bssid = hotspotInfo.bssid;
                groupInfo.label = hotspotInfo.label;
                groupInfo.channel = hotspotInfo.channel;
                groupInfo.band = hotspotInfo.band;
                result.putExtra("group_info", groupInfo);
            }
            else
            {
                result.fail(8);
            }
        }
        
        
        // Codes: 0 on cancel, which overrides any earlier outcome; 7 for a stuck handshake; 8 for
        // a timeout, another network or no gateway. Example: joinResult 3 after all retries
        // reaches the last branch and fails with 8.
        if (cancelled)
        {
            result.fail(0);
        }
        else if (joinResult == 2)
        {
            result.fail(7);
        }
        else if (joinResult != 0)
        {
            result.fail(8);
        }
        
        // pendingSsid saved at the start is left unchanged here.
        if (!result.success)
        {
            HotspotSettings.getInstance().restoreAppliedSsid();
        }
        
        if (ServerManager.inited)
        {
            LinkLog.logDebug("JoinHotspotTask", "join result : " + result);
        }
    }

    @Override
    public String getLabel()
    {
        return "JoinHotspotTask";
    }
}
