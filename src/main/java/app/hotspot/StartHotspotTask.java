/*
 * Starts a local hotspot for a session and reports its details as task extras. The constructor
 * fixes the passphrase, the starting channel and the starter implementation by Android version.
 * run opens the local server and asks the starter to create the hotspot under a name from
 * buildSsid. Certain error codes lead to a retry with channel 0 or with a manual starter. Success
 * decodes the SSID into a ChatState, while any failure undoes the saved hotspot state, the pending
 * SSID and the socket factory change.
 */
package app.hotspot;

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
import app.network.NetworkUtils;
import app.network.WifiUtils;

public class StartHotspotTask extends Task implements Task.Prioritized {

    public String ssid;
    public String passphrase;
    public int passphraseIndex;
    public LocalServer groupServer;
    public HotspotStarterBase starter;
    public StateHolder.StateListener callback;
    public SessionInfo config;
    public int channel;

    public boolean cancelled;

    /**
     * Without a configured passphrase one is picked at random from HotspotCodec.NAMES and its
     * index is kept for buildSsid; a configured passphrase uses index 16.
     */
    public StartHotspotTask(String ssid, SessionInfo config, StateHolder.StateListener callback) {
        this.ssid = ssid;
        this.passphrase = config.passphrase;
        this.config = config;
        if (TextUtils.isEmpty(this.passphrase)) {
            Random random = new Random();
            passphraseIndex = random.nextInt(HotspotCodec.NAMES.length);
            passphrase = HotspotCodec.NAMES[passphraseIndex];
        } else {
            passphraseIndex = 16;
        }
        // Mode 2 forces band 0; only band 0 sets a starting channel, 0 when 5 GHz is unsupported
        // and 5680 otherwise.
        final int band = this.config.mode == 2 ? 0 : this.config.band;

        if (band == 0) {
            channel = !WifiUtils.wifiManager.is5GHzBandSupported() ? 0 : 5680;
        }

        // From O onward LocalHotspotStarter is used and callback is left unset; before O a manual
        // start forces channel 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            starter = new LocalHotspotStarter();
        } else {
            this.callback = callback;
            if (this.config.manualStart) {
                channel = 0;
                starter = new HotspotManualStarter(callback);
            } else {
                starter = new HotspotStarter();
            }
        }
    }

    @Override
    public void run() {
        if (cancelled) {
            result.fail(0);
            return;
        }

        // The normal socket factory is set before starting; every failure path switches back to
        // the Wi-Fi factory.
        SocketFactories.useNormalFactory();
        HotspotSettings.getInstance().saveState(false);

        // pendingSsid records the SSID in use before the hotspot replaces it, so
        // restorePendingSsid can put it back on failure.
        synchronized (HotspotSettings.getInstance()) {
            HotspotSettings.getInstance().pendingSsid = WifiUtils.getSsid();
        }

        // Breaking out of this block skips the start loop but still reaches the cleanup below.
        start:
        {
            int localPort = 0;
            // Group type 1 runs without a local server and advertises port 0; a negative port from
            // open means the server did not start.
            if (config.groupType != 1) {
                groupServer = new LocalServer(this.getSessionKey());
                localPort = groupServer.open();

                if (localPort < 0) {
                    result.fail(2);
                    if (ServerManager.inited)
                        LinkLog.logDebug("StartHotspotTask", "group started, " + result);
                    groupServer.close();
                    break start;
                }
            }
            HotspotStarterBase.StartResult startResult = null;
            String ssid = starter.buildSsid(this.ssid,passphraseIndex, localPort, config);
            // Code 1 on a nonzero channel retries with channel 0, code 5 switches to a manual
            // starter on channel 0, and code 3 becomes failure 0; anything else stays failure 3.
            // Example: 5680 fails with 1, channel becomes 0, and a second code-1 failure ends the
            // loop.
            do {
                startResult = starter.startGroup(getSessionKey(), ssid,
                        passphrase, channel);
                if (startResult.success) {
                    result.success = true;
                    ChatState info = HotspotCodec.decode(startResult.ssid);
                    info.owner = true;
                    info.port = localPort;
                    info.groupType = this.config.groupType;
                    info.password = startResult.passphrase;
                    // the hotspot address may not be available right away
                    String hostIp = NetworkUtils.getHotspotIp();
                    if (TextUtils.isEmpty(hostIp)) {
                        // Up to 10 tries 100 ms apart, about 1 s in all; hostIp may still be empty
                        // afterwards.
                        int retry = 10;
                        while (TextUtils.isEmpty(hostIp) && retry > 0) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {

                            }
                            hostIp = NetworkUtils.getHotspotIp();
                            retry--;
                        }
                    }
                    info.hostIp = hostIp;

                    result.putExtra("group_info", info);

                    // Discovery is announced under the SSID the starter reported, not the one
                    // requested.
                    if (groupServer != null)
                        groupServer.startDiscovery(startResult.ssid);
                } else {
                    result.fail(3);
                    if (startResult.errorCode == 1) {
                        if (channel != 0) {
                            channel = 0;
                            continue;
                        }
                    } else if (startResult.errorCode == 3) {
                        result.fail(0);
                    } else if (startResult.errorCode == 5) {
                        channel = 0;
                        starter = new HotspotManualStarter(callback);
                        continue;
                    }
                }
                break;
            } while (true);

            if (ServerManager.inited)
                LinkLog.logDebug("StartHotspotTask", "group started, " + result);
        }
        // On failure the server, saved hotspot state, pending SSID and socket factory are all
        // restored; on success the open server is handed on as an extra.
        if (!result.success) {
            if (groupServer != null)
                groupServer.close();
            synchronized (HotspotSettings.getInstance()) {
                HotspotSettings.getInstance().restoreHotspot();
            }
            HotspotSettings.getInstance().restorePendingSsid();
            SocketFactories.useWifiFactory();
        } else {
            if (groupServer != null)
                result.putExtra("server", groupServer);
        }
    }

    /**
     * 2 once the hotspot is up, 1 otherwise.
     */
    @Override
    public int getLinkState() {
        return result.success ? 2 : 1;
    }

    @Override
    public String getLabel() {
        return "StartHotspotTask";
    }

    /**
     * The flag stops a run not yet started; the starter's cancel interrupts one in progress.
     */
    @Override
    public void cancel() {
        cancelled = true;
        starter.cancel();
    }
}
