/*
 * Starts a hotspot through HotspotService and takes its SSID and password from a
 * q_hotspot_svc_action broadcast, ignoring the SSID and password passed in. startGroup runs a loop
 * over its own MessageQueue. Type 1 starts the service up to three times, and type 4 starts it
 * again every second after a 3 s wait. Type 3 (a broadcast arrived), type 2 (the 30 s timeout) and
 * type 0 (posted by cancel()) end the loop. Success depends only on whether a broadcast left an
 * SSID. Otherwise the service is stopped and the result fails with 3 after a cancel or 2.
 */
package app.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.context.ServerManager;
import app.context.SessionInfo;
import app.group.LinkLog;
import hotspot.HotspotService;

public class LocalHotspotStarter extends HotspotStarterBase {

    public MessageQueue messageQueue;
    public BroadcastReceiver hotspotReceiver;
    public int errorCode;
    public String ssid;
    public String password;

    public LocalHotspotStarter() {
        hotspotReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0, the success value. The broadcast ends the loop
                // either way, so an error broadcast leaves ssid null and the start fails.
                errorCode = intent.getIntExtra("q_hotspot_error", 0);
                if (errorCode == 0) {
                    ssid = intent.getStringExtra("q_hotspot_ssid");
                    password = intent.getStringExtra("q_hotspot_pwd");
                }
                messageQueue.post(3);
            }
        };
        messageQueue = new MessageQueue();
    }

    @Override
    public StartResult startGroup(int sessionKey, String ssid, String password, int frequency) {
        if (ServerManager.inited) LinkLog.logDebug("LocalHotspotStarter", "starting group");
        StartResult result = new StartResult();

        if (cancelled) {
            result.fail(3);
            return result;
        }

        // The timeout is queued before the first start message and falls due 30 s after this call.
        messageQueue.enqueueDelayed(2, 30000);
        messageQueue.post(1);

        IntentFilter filter = new IntentFilter();
        filter.addAction("q_hotspot_svc_action");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ServerManager.appContext.registerReceiver(hotspotReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ServerManager.appContext.registerReceiver(hotspotReceiver, filter);
        }

        int retry = 0;
        whole:
        while (true) {
            int type = messageQueue.take().type;
            switch (type) {
                case 0:
                    break whole;
                case 3:
                    break whole;

                case 1:
                    if (retry < 3) {
                        ++retry;
                    } else {
                        break whole;
                    }
                    if (!cancelled) {
                        // Dropping any pending restart before scheduling a new one keeps a single
                        // type-4 chain running.
                        messageQueue.removeByType(4);
                        HotspotService.startHotspotService();
                        messageQueue.enqueueDelayed(4, 3000);
                    } else {
                        break whole;
                    }
                    break;

                case 2:
                    if (ServerManager.inited) {
                        LinkLog.logDebug("LocalHotspotStarter", "local hotspot group time out");
                    }
                    break whole;

                case 4:
                    HotspotService.startHotspotService();
                    // The chain repeats every second until the loop ends; clearQueue below drops
                    // the last pending restart.
                    messageQueue.enqueueDelayed(4, 1000);
                    break;
                case 5:
                    messageQueue.post(1);
                    break;
                default:
            }
        }
        ServerManager.appContext.unregisterReceiver(hotspotReceiver);

        if (this.ssid == null) {
            HotspotService.stopHotspotService();
            if (this.cancelled) {
                result.fail(3);
            } else {
                result.fail(2);
            }
        } else {
            result.markSuccess();
            result.errorCode = 0;
            result.ssid = this.ssid;
            result.passphrase = this.password;
        }
        messageQueue.clearQueue();
        return result;
    }

    @Override
    public String buildSsid(String identifier, int passphraseIndex, int port, SessionInfo config) {
        return "";
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        // postResult, unlike enqueue, discards queued messages and makes take() return this type-0
        // message ahead of anything due, on every later call.
        messageQueue.postResult(0, 0, null);
    }
}
