/*
 * Creates a Wi-Fi Direct group with this device as owner and publishes its details as task extras.
 * The constructor picks the Q or pre-Q starter and the passphrase. run prepares the P2P manager,
 * opens the local server and derives a target frequency from the current Wi-Fi connection with
 * updateChannel. It then calls startGroup in a loop that can retry once if Wi-Fi moved during
 * startup, or fall back to channel 0 after error code 1. On failure the P2P manager, server and
 * socket factory are reset.
 */
package app.hotspot;

import android.annotation.TargetApi;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.Random;

import app.context.ServerManager;
import app.context.SessionInfo;
import app.group.HotspotCodec;
import app.group.HotspotSettings;
import app.group.LinkLog;
import app.group.LocalServer;
import app.group.SocketFactories;
import app.group.Task;
import app.chat.ChatState;
import app.network.WifiUtils;
import app.p2p.P2pManagerWrapper;
import app.system.OsVersion;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiDirectStartTask extends Task implements Task.Prioritized {

    public P2pManagerWrapper p2pManager;
    public LocalServer groupServer;
    /**
     * Holds a frequency in MHz, or -1 or 0, set by updateChannel and passed to startGroup as its
     * frequency argument.
     */
    public int channel;
    public int band;
    public String passphrase;
    public int passphraseIndex;
    /**
     * Wi-Fi frequency seen by the last updateChannel, -1 when unknown; compared after a successful
     * start to detect a move.
     */
    public int wifiFrequency;
    /**
     * When true, a code-1 failure is not retried on channel 0, and a nonzero channel reports 13.
     */
    public boolean allowFallback;
    public String ssid;
    public SessionInfo config;
    public HotspotStarterBase starter;

    public WifiDirectStartTask(P2pManagerWrapper p2pManager, String ssid, SessionInfo config) {
        this.p2pManager = p2pManager;
        this.ssid = ssid;
        this.config = config;
        // Mode 2 forces band 0; band 0 prefers 5 GHz in updateChannel, any other band targets 2.4
        // GHz.
        band = config.mode == 2 ? 0 : config.band;
        if (OsVersion.isAtLeastQ()) {
            starter = new QGoStarter(this.p2pManager);
        } else {
            starter = new LegacyGoStarter(this.p2pManager);
        }

        // Same rule as the hotspot task: a random name from HotspotCodec.NAMES with its index, or
        // index 16 for a configured passphrase.
        passphrase = config.passphrase;
        if (TextUtils.isEmpty(passphrase)) {
            Random random = new Random();
            passphraseIndex = random.nextInt(HotspotCodec.NAMES.length);
            passphrase = HotspotCodec.NAMES[passphraseIndex];
        } else {
            passphraseIndex = 16;
        }
    }

    @Override
    public int getLinkState() {
        return result.success ? 3 : 1;
    }

    @Override
    public String getLabel() {
        return "WifiDirectStartTask";
    }

    /**
     * Only the starter is told; it stops a running startGroup or makes the next one return code 3.
     */
    @Override
    public void cancel() {
        starter.cancel();
    }

    /**
     * Band 0 cases: on Q, Wi-Fi on 5745 gives 5745 and 2437 gives -1; on O to P, 2437 gives 5180;
     * earlier releases keep 2437 and use 0 when the frequency is unknown. With another band, 2412
     * stays 2412 and any non-2.4 GHz value gives 2437.
     */
    public final void updateChannel() {
        int frequency;
        // A missing connection or any throwable counts as -1, an unknown frequency.
        try {
            WifiInfo connectionInfo = WifiUtils.wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                frequency = connectionInfo.getFrequency();
            } else {
                frequency = -1;
            }
        } catch (Throwable e) {
            frequency = -1;
        }
        wifiFrequency = frequency;
        if (ServerManager.inited)
            LinkLog.logDebug("WifiDirectStartTask", "currentWifiFreq = " + wifiFrequency);
        if (band == 0) {
            if (OsVersion.isAtLeastQ()) {
                if (WifiUtils.is5GHzFrequency(wifiFrequency)) {
                    channel = wifiFrequency;
                } else {
                    channel = -1;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = WifiUtils.is5GHzFrequency(wifiFrequency) ? wifiFrequency : 5180;
            } else {
                channel = WifiUtils.is24GHzFrequency(wifiFrequency) || WifiUtils.is5GHzFrequency(wifiFrequency) ? wifiFrequency : 0;
            }
        } else if (WifiUtils.is24GHzFrequency(wifiFrequency)) {
            channel = wifiFrequency;
        } else {
            channel = 2437;
        }
    }
    @Override
    public void run() {
        // Code 11 when the P2P manager is absent or still not ready after prepare.
        if (p2pManager == null) {
            result.fail(11);
            return;
        }

        p2pManager.prepare();
        if (!p2pManager.isReady()) {
            result.fail(11);
            return;
        }

        // Saves state before Wi-Fi is switched on, passing true where the hotspot task passes
        // false.
        HotspotSettings.getInstance().saveState(true);

        WifiUtils.enableWifi();
        SocketFactories.useNormalFactory();
        int localPort = 0;

        if (config.groupType != 1) {
            groupServer = new LocalServer(getSessionKey());
            localPort = groupServer.open();
            // A negative port means the server did not open; the factory change is undone before
            // returning.
            if (localPort < 0) {
                result.fail(2);
                SocketFactories.useWifiFactory();
                return;
            }
        }

        // Discovery is stopped before the starter runs its own remove, discover and create
        // sequence.
        p2pManager.stopPeerDiscovery();

        int times = 0;
        updateChannel();
        HotspotStarterBase.StartResult startResult = null;
        // times allows one redo of a successful start; no explicit teardown is needed because each
        // startGroup begins by removing the existing group.
        for (; ; ) {
            String ssid = starter.buildSsid(this.ssid, passphraseIndex, localPort, config);
            startResult = starter.startGroup(getSessionKey(), ssid, passphrase, channel);
            if (startResult.success) {
                int afterFreq;
                try {
                    WifiInfo connectionInfo = WifiUtils.wifiManager.getConnectionInfo();
                    if (connectionInfo != null) {
                        afterFreq = connectionInfo.getFrequency();
                    } else {
                        afterFreq = -1;
                    }
                } catch (Throwable e) {
                    afterFreq = -1;
                }
                if (ServerManager.inited)
                    LinkLog.logDebug("WifiDirectStartTask", "wifiFreq = " + afterFreq);
                // the Wi-Fi frequency changed while the group was starting: retry once on the new channel
                boolean needRetry = false;
                // Retry only when the new frequency is known and differs, and then only for band 0
                // or a 2.4 GHz frequency; a further change after the retry is accepted.
                if (afterFreq != -1
                        && wifiFrequency != afterFreq) {
                    if (ServerManager.inited)
                        LinkLog.logDebug("WifiDirectStartTask", "lastWifiFreq = " + wifiFrequency);

                    if (band == 0) {
                        needRetry = true;
                        updateChannel();
                    } else if (WifiUtils.is24GHzFrequency(afterFreq)) {
                        needRetry = true;
                        updateChannel();
                    }

                }

                if (needRetry && times <= 0) {
                    times++;
                    continue;
                }
                result.success = true;
            } else {
                // Code 1 on a nonzero channel retries with channel 0 unless allowFallback is set,
                // in which case it reports 13; a code-1 failure at channel 0 keeps 11. Code 3 is a
                // cancellation and reports 0.
                result.fail(11);
                if (startResult.errorCode == 1) {
                    if (allowFallback || channel == 0) {
                        if (channel != 0) {
                            result.fail(13);
                        }
                    } else {
                        channel = 0;
                        continue;
                    }
                } else if (startResult.errorCode == 3) {
                    result.fail(0);
                }
            }
            break;
        }

        // Success hands on the decoded SSID details, with the group owner address as host and the
        // starter's frequency, plus the server if one was opened.
        if (!result.success) {
            p2pManager.cleanup();
            if (groupServer != null)
                groupServer.close();
            SocketFactories.useWifiFactory();
        } else {
            ChatState info = HotspotCodec.decode(startResult.ssid);
            info.owner = true;
            info.hostIp = startResult.groupAddress;
            info.password = startResult.passphrase;
            info.frequency = startResult.frequency;
            info.port = localPort;
            info.groupType = config.groupType;
            if (ServerManager.inited)
                LinkLog.logDebug("WifiDirectStartTask", "p2p ssid = " + startResult.ssid);
            result.putExtra("group_info", info);
            if (groupServer != null) {
                groupServer.startDiscovery(startResult.ssid);
                result.putExtra("server", groupServer);
            }
        }
    }
}
