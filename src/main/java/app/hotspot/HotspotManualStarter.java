/*
 * Prepares a hotspot by storing an AP configuration built from the SSID, password and band, then
 * waits for the AP to become enabled. startGroup publishes its StateHolder to the
 * ConnectionManager as the pending event and posts a CodeNotifyTask carrying the session key to
 * the dispatcher's main handler. It then blocks until the AP is enabled, the holder is signalled
 * or the starter is cancelled. A Wi-Fi broadcast receiver wakes the wait whenever the reported
 * Wi-Fi state is enabled, and cancel() wakes it through signal(). Whatever the outcome, the
 * holder's success flag is set and the holder is passed back to the manager through
 * onPendingEvent.
 */
package app.hotspot;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;

import app.context.ServerManager;
import app.context.SessionInfo;
import app.group.BroadcastListener;
import app.group.CodeNotifyTask;
import app.group.ConnectionManager;
import app.group.EventDispatcher;
import app.group.HotspotCodec;
import app.group.LinkLog;
import app.group.WifiBroadcastManager;
import app.group.WifiStateReader;
import app.network.WifiUtils;

public class HotspotManualStarter extends HotspotStarterBase {

    /**
     * Must be a ConnectionManager at run time, because startGroup casts it to reach the lock, the
     * dispatcher and onPendingEvent.
     */
    public StateHolder.StateListener listener;
    /**
     * One holder serves every call. Its ready flag is never cleared here, so once the holder is
     * signalled it ends any later wait at once.
     */
    public StateHolder waitState;

    public HotspotManualStarter(StateHolder.StateListener listener) {
        this.listener = listener;
        this.waitState = new StateHolder();
    }

    @Override
    public String buildSsid(String identifier, int passphraseIndex, int port, SessionInfo config) {
        // Group type 1 always gets the same fixed name; other types get a suffix from
        // HotspotCodec.encode(port, groupType, passphraseIndex).
        int groupType = config.groupType;
        if (groupType == 1) {
            return "QuaviTo-8888";
        }
        return "QUAVITO-" + HotspotCodec.encode(port, groupType, passphraseIndex) ;
    }

    public BroadcastListener receiver = new BroadcastListener() {
        @Override
        public void onBroadcast(int event, Intent data) {
            // The receiver only wakes waiters and does not set ready, so after waking the loop
            // decides by checking isWifiApEnabled again.
            int wifiState = WifiStateReader.getWifiState(data);
            if (wifiState == WifiUtils.stateEnabled) {
                StateHolder holder = waitState;
                synchronized (holder.lock) {
                    holder.lock.notifyAll();
                }
            }
        }
    };

    @Override
    public StartResult startGroup(int sessionKey, String ssid, String password, int frequency) {
        if (ServerManager.inited) {
            LinkLog.logDebug("HotspotManualStarter", "starting group");
        }
        StartResult result = new StartResult();
        // Stays 2 unless the AP is seen enabled, so a signal without a cancel ends as fail(2) and
        // a cancel ends as fail(3).
        int resultStatus = 2;

        WifiBroadcastManager.EventSet events = new WifiBroadcastManager.EventSet();
        events.add(5);
        WifiBroadcastManager.getInstance().register(receiver, events);

        WifiConfiguration wifiConfig = WifiUtils.createApConfiguration(ssid, password, WifiUtils.is5GHzFrequency(frequency));

        // If the starter is already cancelled, no configuration is set and nothing is published,
        // yet the manager still receives the holder with success false.
        if (!cancelled) {
            WifiUtils.setWifiApConfig(wifiConfig);
            waitState.sessionKey = sessionKey;
            ConnectionManager manager = (ConnectionManager) this.listener;
            // The holder is published under the manager's lock before its state is posted to the
            // dispatcher's handler.
            synchronized (manager.lock) {
                manager.pendingEvent = waitState;
            }
            EventDispatcher dispatcher = manager.dispatcher;
            dispatcher.mainHandler.post(new CodeNotifyTask(dispatcher, waitState.sessionKey));
            // wait() has no timeout, so each pass needs a notify from the Wi-Fi broadcast or from
            // signal(). An interrupt counts as a wake-up. An AP that is already enabled is not
            // waited for, since its broadcast may have come before the wait.
            do {
                if (cancelled) {
                    break;
                }
                boolean signalled = false;
                synchronized (waitState.lock) {
                    if (waitState.ready) {
                        signalled = true;
                    } else if (!WifiUtils.isWifiApEnabled()) {
                        try {
                            waitState.lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                        if (waitState.ready) {
                            signalled = true;
                        }
                    }
                }
                if (signalled) {
                    break;
                }
                // Read outside the holder's lock. If the AP is still off, the loop goes back to
                // waiting.
                if(WifiUtils.isWifiApEnabled()){
                    resultStatus = 0;
                    break;
                }
            } while (true);
        }
        WifiBroadcastManager.getInstance().unregister(receiver);
        if (resultStatus != 0) {
            if (cancelled) {
                result.fail(3);
            } else {
                result.fail(resultStatus);
            }
            waitState.success = false;
            ((ConnectionManager) this.listener).onPendingEvent(waitState);
        } else {
            result.markSuccess();
            result.errorCode = 0;
            result.ssid = ssid;
            result.passphrase = password;
            waitState.success = true;
            ((ConnectionManager) this.listener).onPendingEvent(waitState);
        }
        return result;
    }


    @Override
    public void cancel() {
        // Set before signalling so that the woken thread, which breaks on ready, reports the
        // cancel as code 3 rather than 2.
        cancelled = true;
        waitState.signal();
    }
}
