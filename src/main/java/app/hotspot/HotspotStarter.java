/*
 * Turns on a Wi-Fi access point by switching Wi-Fi off and calling WifiManager's hidden
 * setWifiApConfiguration and setWifiApEnabled methods through reflection. startGroup registers a
 * state-broadcast receiver and disables Wi-Fi for up to about 2 s. It then polls every 500 ms for
 * up to 30 counted passes, about 15 s, calling openHotspot at set intervals until the AP reports
 * enabled. The receiver raises hotspotStarted on a failed-state broadcast whose error code is 0,
 * which ends a 5 GHz attempt with status 1. The result holds the SSID and password on success,
 * code 3 after a cancel and otherwise the final status.
 */
package app.hotspot;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

import app.context.ServerManager;
import app.context.SessionInfo;
import app.group.BroadcastListener;
import app.group.HotspotCodec;
import app.group.LinkLog;
import app.group.WifiBroadcastManager;
import app.group.WifiStateReader;
import app.network.WifiUtils;

public class HotspotStarter extends HotspotStarterBase {
    /**
     * Set only by the receiver on the broadcast thread and read by the poll loop. Nothing here
     * resets it between calls.
     */
    public boolean hotspotStarted;

    @Override
    public String buildSsid(String identifier, int passphraseIndex, int port, SessionInfo config) {
        int groupType = config.groupType;
        if (groupType == 1) {
            return "QuaviTo-8888";
        }
        return "QUAVITO-" + HotspotCodec.encode(port, groupType, passphraseIndex);
    }

    public BroadcastListener receiver = new BroadcastListener() {
        @Override
        public void onBroadcast(int event, Intent data) {
            // A broadcast without the error extra yields -1, so it never sets the flag.
            if (WifiStateReader.getWifiState(data) == WifiUtils.stateFailed && data.getIntExtra("wifi_ap_error_code", -1) == 0) {
                hotspotStarted = true;
            }
        }
    };


    @Override
    public StartResult startGroup(int sessionKey, String ssid, String password, int frequency) {
        if (ServerManager.inited) {
            LinkLog.logDebug("HotspotStarter", "starting group");
        }
        StartResult result = new StartResult();
        // Every exit from the poll loop overwrites this value. The 5 survives only when an
        // exception ends the loop on API 25.
        int status = 5;

        //注册热点打开的监听
        WifiBroadcastManager.EventSet events = new WifiBroadcastManager.EventSet();
        events.add(5);
        WifiBroadcastManager.getInstance().register(receiver, events);

        disableWifi();
        int i = 0;
        // Up to 20 counted sleeps of 100 ms, about 2 s, waiting for Wi-Fi to be disabled.
        // Interrupted sleeps are not counted, and Wi-Fi is disabled again on each pass.
        while (i < 20 && WifiUtils.getWifiState() != WifiManager.WIFI_STATE_DISABLED && !this.cancelled) {
            try {
                Thread.sleep(100);
                ++i;
            } catch (InterruptedException e) {
            }
            disableWifi();
        }

        if (ServerManager.inited) {
            LinkLog.logDebug("HotspotStarter", "after disable wifi, wifi state : " + WifiUtils.getWifiState());
        }

        boolean is5GHz = WifiUtils.is5GHzFrequency(frequency);
        //创建默认的AP配置类
        WifiConfiguration wifiConfig = WifiUtils.createApConfiguration(ssid, password, is5GHz);
        //每隔０.5s轮询检查是否热点打开成功
        int tryTime = 0;
        try {
            //尝试开启
            while (true) {
                // 30 passes of 500 ms give about 15 s, and interrupted sleeps are not counted. A
                // cancel also yields 2 here but is reported as 3 below.
                if (tryTime >= 30 || this.cancelled) {
                    status = 2;
                    break;
                }
                // Applies only to 5 GHz configurations. A 2.4 GHz attempt ignores the flag and
                // keeps polling.
                if (hotspotStarted && is5GHz) {
                    status = 1;
                    break;
                }
                if (ServerManager.inited) {
                    LinkLog.logDebug("HotspotStarter", "wifi ap state: " + WifiUtils.getWifiApState());
                    LinkLog.logDebug("HotspotStarter", "wif state:" + WifiUtils.getWifiState());

                }
                if (WifiUtils.isWifiApEnabled()) {
                    status = 0;
                    break;
                } else {
                    // While Wi-Fi is not disabled, it is disabled each pass and opening is
                    // retried every 4th pass, about every 2 s. After that, opening is retried only
                    // every 10th pass, about every 5 s, and not while the AP is enabling or
                    // enabled.
                    if (WifiUtils.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                        disableWifi();
                        // tryTime 0 is a multiple of 4, so the first pass tries to open at once,
                        // then passes 4, 8 and so on.
                        if (tryTime % 4 == 0) {
                            openHotspot(wifiConfig);
                        }
                    } else if (tryTime % 10 == 0) {
                        int state = WifiUtils.getWifiApState();
                        if (!(WifiUtils.stateEnabling == state || WifiUtils.isWifiApEnabled())) {
                            openHotspot(wifiConfig);
                        }
                    }
                }

                try {
                    Thread.sleep(500);
                    tryTime++;
                } catch (Exception e) {
                    // an interrupted wait is retried without counting the attempt
                }
            }
        } catch (Exception e) {
            // openHotspot throws when the setWifiApEnabled lookup or call fails. That ends the
            // whole poll loop here instead of being retried.
            if (ServerManager.inited) {
                LinkLog.logDebug("HotspotStarter", "catch a exception : " + e);
            }
            // On API 25 the status keeps its initial 5, so a thrown failure reports 5 there and 2
            // on other versions.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                status = 2;
            }
        }
        // 注销广播
        WifiBroadcastManager.getInstance().unregister(receiver);

        if (status != 0) {
            if (this.cancelled) {
                result.fail(3);
            } else {
                result.fail(status);
            }
        } else {
            //热点打开成功
            result.markSuccess();
            result.errorCode = 0;
            result.ssid = ssid;
            result.passphrase = password;
        }
        return result;
    }

    /**
     * Does nothing while the AP is enabling. When the Wi-Fi state is unknown, waits 300 ms before disabling.
     */
    public final void disableWifi() {
        if (WifiUtils.getWifiApState() == WifiUtils.stateEnabling) {
            return;
        } else {
            int state = WifiUtils.getWifiState();
            if (state == WifiManager.WIFI_STATE_UNKNOWN) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
            WifiUtils.disableWifi();
        }
    }


    /**
     * Returns true at once while the AP is enabling, false only when setWifiApEnabled answers
     * Boolean false, and true for any other answer, null included. A failure to set the
     * configuration is ignored, but a missing or failing setWifiApEnabled throws to the caller.
     */
    public final boolean openHotspot(WifiConfiguration wifiConfiguration) throws Exception {
        if (WifiUtils.getWifiApState() == WifiUtils.stateEnabling) {
            return true;
        }

        if (WifiUtils.isWifiEnabled()) {
            // Wi-Fi is disconnected and turned off first. Errors from setWifiEnabled, any
            // Throwable included, are swallowed so that the AP call is still tried.
            WifiUtils.wifiManager.disconnect();
            try {
                WifiUtils.wifiManager.setWifiEnabled(false);
            } catch (Throwable th) {
            }
        }
        Class[] paramTypes = new Class[]{WifiConfiguration.class};
        try {
            Method setConfigMethod = WifiManager.class.getDeclaredMethod("setWifiApConfiguration", paramTypes);
            setConfigMethod.setAccessible(true);
            setConfigMethod.invoke(WifiUtils.wifiManager, new Object[]{wifiConfiguration});
            // Access is reset only after a successful invoke; on an exception the catch skips this
            // line.
            setConfigMethod.setAccessible(false);
        } catch (Exception e) {
        }
        if (ServerManager.inited) LinkLog.logDebug("WifiUtils", "openHotspot legacy setWifiApEnabled ");
        Method method = WifiManager.class.getDeclaredMethod("setWifiApEnabled", new Class[]{WifiConfiguration.class, Boolean.TYPE});
        method.setAccessible(true);
        Object enabled = method.invoke(WifiUtils.wifiManager, new Object[]{wifiConfiguration, true});
        if ((enabled instanceof Boolean) && !((Boolean) enabled).booleanValue()) {
            return false;
        }
        if (ServerManager.inited) LinkLog.logDebug("WifiUtils", "openHotspot result " + enabled);
        return true;
    }

}
