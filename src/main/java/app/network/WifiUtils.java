/*
 * Wraps Android's WifiManager to join, forget and re-enable saved client networks, and to read,
 * switch off and build the device's hotspot configuration. Every method shares the static
 * wifiManager, which init() sets once, so init() has to run before the rest. The static block
 * reads the hidden hotspot state codes and the WPA2 key-management bit by reflection once, and
 * getWifiApState results are compared against those codes. Client configurations from createConfig
 * are registered with the system after any saved entries with the same SSID are removed. Hotspot
 * configurations start from the current system one and are then patched through reflected fields,
 * and each missing field is skipped without error.
 */
package app.network;

import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.context.ServerManager;
import app.group.LinkLog;

public class WifiUtils {

    /**
     * Default state codes. The static block replaces all five whichever way it ends: with the
     * reflected values if every lookup succeeds, or with its own fallback set if any lookup fails.
     */
    public static int stateEnabled = 3;
    public static int stateEnabling = 2;
    public static int stateDisabled = 1;
    public static int stateDisabling = 0;
    public static int stateFailed = 4;

    /**
     * Stays 4 when the WPA2_PSK lookup below fails, because that catch leaves it untouched.
     * createApConfiguration sets this bit for password-protected hotspots.
     */
    public static int keyMgmtWpa2Psk = 4;

    /**
     * Null until init() runs. Most methods dereference it without a null check, so calling them
     * earlier throws NullPointerException.
     */
    public static WifiManager wifiManager;

    // hidden AP state and key management constants, read by reflection with fallbacks
    static {
        // All five lookups share one try, so one failure switches every code to the fallback set
        // and the values never come from mixed sources.
        try {
            Field field = WifiManager.class.getField("WIFI_AP_STATE_DISABLING");
            field.setAccessible(true);
            stateDisabling = (int) field.get(WifiManager.class);

            field = WifiManager.class.getField("WIFI_AP_STATE_DISABLED");
            field.setAccessible(true);
            stateDisabled = (int) field.get(WifiManager.class);

            field = WifiManager.class.getField("WIFI_AP_STATE_ENABLING");
            field.setAccessible(true);
            stateEnabling = (int) field.get(WifiManager.class);

            field = WifiManager.class.getField("WIFI_AP_STATE_ENABLED");
            field.setAccessible(true);
            stateEnabled = (int) field.get(WifiManager.class);

            field = WifiManager.class.getField("WIFI_AP_STATE_FAILED");
            field.setAccessible(true);
            stateFailed = (int) field.get(WifiManager.class);
        } catch (Exception e) {
            stateDisabling = 10;
            stateDisabled = 11;
            stateEnabling = 12;
            stateEnabled = 13;
            stateFailed = 14;
            e.printStackTrace();
        }
        // A separate try, so a missing WPA2_PSK constant cannot disturb the state codes read
        // above.
        try {
            Field field = WifiConfiguration.KeyMgmt.class.getField("WPA2_PSK");
            field.setAccessible(true);
            keyMgmtWpa2Psk = (int) field.get(WifiManager.class);
        } catch (Exception e) {
            // ignore
        }
    }


    /**
     * Returns null for a null or empty ssid. Otherwise it builds the configuration, removes saved
     * networks with the same quoted SSID, adds this one and saves. If addNetwork fails, the error
     * is logged and the config is still returned with networkId -1, so callers must check that
     * field.
     */
    public static WifiConfiguration createConfig(String ssid, String pwd, String ipAddr, String gateway) {
        if (ssid == null || ssid.length() == 0) {
            return null;
        }

        WifiConfiguration config = new WifiConfiguration();
        // The SSID is stored quoted: "Lab" becomes "\"Lab\"", and a value that already starts with
        // a quote is kept as is. removeNetworksBySsid and later lookups therefore see the quoted
        // form.
        if (!ssid.startsWith("\"")) {
            config.SSID = "\"" + ssid + "\"";
        } else {
            config.SSID = ssid;
        }

        config.status = WifiConfiguration.Status.ENABLED;
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        // A non-empty password becomes a quoted passphrase under WPA_PSK. A null or empty password
        // gives an open network with key management NONE.
        if (!TextUtils.isEmpty(pwd)) {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // A static address is used only when both ipAddr and gateway are non-empty, otherwise
        // DHCP. Any exception from the helper is swallowed, so the network is still added with
        // whatever IP settings the helper left.
        try {
            if (!TextUtils.isEmpty(ipAddr) && !TextUtils.isEmpty(gateway)) {
                WifiIpConfigurator.applyStaticIp("STATIC", config, ipAddr, gateway);
            } else {
                WifiIpConfigurator.applyStaticIp("DHCP", config, null, null);
            }
        } catch (Exception e) {
            // ignore
        }

        // These two hidden fields each get their own try, so when one is absent on a platform the
        // other is still set.
        try {
            Field field = WifiConfiguration.class.getDeclaredField("skipInternetCheck");
            field.setAccessible(true);
            field.setInt(config, 1);
            field.setAccessible(false);
        } catch (Exception e) {
            // ignore error
        }
        try {
            Field field = WifiConfiguration.class.getDeclaredField("noInternetAccessExpected");
            field.setAccessible(true);
            field.setBoolean(config, true);
            field.setAccessible(false);
        } catch (Exception e) {
            // ignore error
        }
        // Stale entries must be removed before adding. Adding first would make the new entry match
        // the same SSID and be deleted with the old ones.
        removeNetworksBySsid(config.SSID);

        // With no BSSID, the configuration is not tied to one access point.
        config.BSSID = null;
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            LinkLog.logError("WifiUtils", "can't add network " + config);
        }
        config.networkId = netId;

        wifiManager.saveConfiguration();
        return config;
    }

    /**
     * getWifiApState returns stateDisabled when its hidden method cannot be called, so this
     * reports true on such devices.
     */
    public static boolean isWifiApDisabledOrFailed() {
        int state = getWifiApState();
        return (stateDisabled == state || stateFailed == state);
    }

    /**
     * For the same reason, this is false whenever the hotspot state cannot be read.
     */
    public static boolean isWifiApEnabled() {
        int state = getWifiApState();
        return (stateEnabled == state);
    }

    public static boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * setWifiEnabled is skipped when Wi-Fi is already enabling or enabled. setFrequencyBand runs
     * in both cases. Throwable is caught, so permission errors from the system are silently
     * dropped.
     */
    public static void enableWifi() {
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING
                && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            try {
                wifiManager.setWifiEnabled(true);
            } catch (Throwable ignore) {
                //ignore
            }
        }
        setFrequencyBand();
    }

    /**
     * Mirrors enableWifi: no call is made while Wi-Fi is already disabling or disabled, and
     * failures are dropped.
     */
    public static void disableWifi() {
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING
                && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
            try {
                wifiManager.setWifiEnabled(false);
            } catch (Throwable ignore) {
                //ignore
            }
        }
    }

    /**
     * Calls a hidden WifiManager method with fixed arguments. Any lookup or invocation failure is
     * ignored, so nothing tells the caller whether it took effect.
     */
    public static void setFrequencyBand() {
        try {
            Method method = WifiManager.class.getMethod("setFrequencyBand", int.class, boolean.class);
            method.setAccessible(true);
            method.invoke(wifiManager, 0, false);
        } catch (Exception ignore) {
        }
    }

    /**
     * Both bounds are exclusive in MHz: 2412 gives true, while 2400 and 2500 give false.
     */
    public static boolean is24GHzFrequency(int freq) {
        return freq > 2400 && freq < 2500;
    }

    /**
     * 5180 gives true; 4900 and 5900 are excluded.
     */
    public static boolean is5GHzFrequency(int freq) {
        return freq > 4900 && freq < 5900;
    }

    /**
     * Disconnects, forgets every saved network for ssid (quoted automatically), then reconnects to
     * previousSsid if it is saved. previousSsid goes to getConfiguredNetwork unquoted, so it must
     * match the stored SSID string exactly, quotes included, as getSsid() returns it.
     */
    public static void switchNetwork(String ssid, String previousSsid) {
        wifiManager.disconnect();
        removeNetworksBySsid(ssid);
        boolean connected = false;
        if (!TextUtils.isEmpty(previousSsid)) {
            WifiConfiguration wc = getConfiguredNetwork(previousSsid);
            if (wc != null) {
                int netId = wc.networkId;
                // Passing true enables only this network and disables the other saved ones until
                // they are re-enabled below.
                wifiManager.enableNetwork(netId, true);
                wifiManager.saveConfiguration();
                connected = true;
            } else {
                // With no saved previous network, every saved network is enabled, so reassociate
                // may pick any of them.
                disableConfiguredNetworks();
            }
        } else {
            disableConfiguredNetworks();
        }
        wifiManager.reassociate();
        // After the exclusive enable, it waits 500 ms, then re-enables all saved networks so they
        // are not left disabled.
        if (connected) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
            }

            disableConfiguredNetworks();
        }
    }

    /**
     * Returns the SSID as WifiInfo reports it, which is quoted for ordinary names, or "" when
     * there is no connection info.
     */
    public static String getSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID();
        } else {
            return "";
        }
    }

    /**
     * Unlike getConfiguredNetwork, this adds quotes to the argument first, so "Home" matches the
     * stored "\"Home\"". It returns -1 when nothing matches or the lookup throws, for example on a
     * null list.
     */
    public static int getNetworkId(String ssid) {
        try {
            if (ssid != null && !ssid.startsWith("\"")) {
                ssid = "\"" + ssid + "\"";
            }

            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : configurations) {
                if (TextUtils.equals(wifiConfiguration.SSID, ssid)) {
                    return wifiConfiguration.networkId;
                }
            }
        } catch (Exception ignore) {
        }
        return -1; //WifiConfiguration.INVALID_NETWORK_ID
    }

    /**
     * DhcpInfo holds the gateway as an int, and Formatter turns it into dotted text. A value of 0
     * means no gateway, and then null is returned.
     */
    public static String getGatewayIp() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null && dhcpInfo.gateway != 0) {
            return Formatter.formatIpAddress(dhcpInfo.gateway);
        }
        return null;
    }

    /**
     * Calls init(), then polls the Wi-Fi state up to 20 times at 100 ms, about 2 s, and goes on
     * even if Wi-Fi never reaches enabled. An interrupted sleep does not count toward the 20
     * cycles.
     */
    public static void connectToSsid(String ssid) {
        init();
        boolean connected = false;
        int maxCycles = 20;
        int i = 0;
        while (i < maxCycles) {
            int wifiState = getWifiState();
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                    i++;
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        // Switches only when the current SSID differs and a saved entry matches exactly. Both
        // comparisons use the raw string, so ssid should be given in the quoted form that getSsid
        // returns.
        if (!TextUtils.equals(getSsid(), ssid)) {
            WifiConfiguration wc = getConfiguredNetwork(ssid);
            if (wc != null) {
                wifiManager.disconnect();
                int netId = wc.networkId;
                wifiManager.enableNetwork(netId, true);
                wifiManager.saveConfiguration();
                connected = true;
            }
        }

        // Reassociation runs even when no switch happened, and its failure is only printed.
        try {
            wifiManager.reassociate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same as in switchNetwork: after a short wait, every saved network is enabled again.
        if (connected) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
            }

            disableConfiguredNetworks();
        }
    }

    /**
     * Invokes the hidden setWifiApEnabled with a null configuration. Unlike the other reflective
     * helpers, lookup and invocation exceptions propagate to the caller.
     */
    public static void disableWifiAp() throws Exception {
        Method method = WifiManager.class.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        method.setAccessible(true);
        method.invoke(wifiManager, null, false);
    }

    /**
     * enableNetwork(id, false) enables each saved network without disabling the others, then
     * saves. Any exception, such as a null list, skips the rest of the loop and the save.
     */
    public static void disableConfiguredNetworks() {
        try {
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : configurations) {
                wifiManager.enableNetwork(wifiConfiguration.networkId, false);
            }
            wifiManager.saveConfiguration();
        } catch (Exception ignore) {
        }
    }

    /**
     * Empty or null input does nothing. Ids of all matching entries are collected first, so
     * duplicates with the same SSID are all removed. Errors end the removal silently.
     */
    public static void removeNetworksBySsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }

        try {
            if (!ssid.startsWith("\"")) {
                ssid = "\"" + ssid + "\"";
            }

            List<Integer> listNetworksId = new ArrayList<Integer>();
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : configurations) {
                String currSsid = wifiConfiguration.SSID;
                if (currSsid != null && currSsid.equals(ssid)) {
                    listNetworksId.add(wifiConfiguration.networkId);
                }
            }

            if (listNetworksId.size() > 0) {
                for (int i = 0; i < listNetworksId.size(); i++) {
                    wifiManager.removeNetwork(listNetworksId.get(i));
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Sets the manager only on the first call, from the application context of
     * ServerManager.appContext. Later calls keep the same instance.
     */
    public static void init() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) ServerManager.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
    }

    /**
     * Calls the hidden getWifiApState. If that fails, the result stays stateDisabled, so callers
     * cannot tell an unreadable state from a switched-off hotspot.
     */
    public static int getWifiApState() {
        int ret = stateDisabled;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            method.setAccessible(true);
            ret = (Integer) method.invoke(wifiManager);
        } catch (Exception ex) {
            // ignore
        }
        return ret;
    }

    /**
     * Does nothing for a null config. Reflection failures are ignored, and nothing is returned to
     * show success.
     */
    public static void setWifiApConfig(WifiConfiguration wifiApConfig) {
        @SuppressWarnings("rawtypes")
        Class[] argTypes = new Class[]{WifiConfiguration.class};
        try {
            if (wifiApConfig != null) {
                Method method = WifiManager.class.getDeclaredMethod("setWifiApConfiguration", argTypes);
                method.setAccessible(true);
                method.invoke(wifiManager, wifiApConfig);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Exact string match with no quoting, unlike getNetworkId. Returns the first match, or null if
     * there is none or on any exception.
     */
    public static WifiConfiguration getConfiguredNetwork(String ssid) {
        try {
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifiConfiguration : configurations) {
                if (TextUtils.equals(wifiConfiguration.SSID, ssid)) {
                    return wifiConfiguration;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Starts from the current hotspot configuration, so fields not overwritten below keep their
     * system values. A fresh configuration is used when the hidden getter fails or returns null or
     * another type.
     */
    public static WifiConfiguration createApConfiguration(String netName, String password, boolean fiveGhz) {
        WifiConfiguration wificonfig;
        try {
            Method method = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
            method.setAccessible(true);
            Object config = method.invoke(wifiManager);
            if (config instanceof WifiConfiguration) {
                wificonfig = (WifiConfiguration) config;
            } else {
                wificonfig = null;
            }
            if (wificonfig == null) {
                wificonfig = new WifiConfiguration();
            }
        } catch (Exception e) {
            wificonfig = new WifiConfiguration();
        }

        return createApConfiguration(wificonfig, netName, password, fiveGhz);
    }

    /**
     * default
     * gateway: 192.168.43.1
     * start_addr: 192.168.43.2
     * end_addr: 192.168.43.254
     */
    private static WifiConfiguration createApConfiguration(
            WifiConfiguration wifiConfig, String netName, String password, boolean fiveGhz) {
        // SSID and preSharedKey are stored as given, without the quotes createConfig adds. The
        // cipher, protocol and algorithm sets are cleared before setting, so nothing from the
        // copied system configuration survives in them.
        wifiConfig.SSID = netName;
        wifiConfig.preSharedKey = password;
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        wifiConfig.allowedKeyManagement.clear();
        // A non-empty password selects the reflected WPA2 bit, or 4 when that lookup failed.
        // Otherwise the hotspot is open with NONE.
        if (!TextUtils.isEmpty(password)) {
            wifiConfig.allowedKeyManagement.set(keyMgmtWpa2Psk);
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        wifiConfig.hiddenSSID = false;
        // One limit feeds the reflected field, the profile's connection and DHCP-client limits,
        // and the settings below, so changing it updates all of them.
        final int maxClients = 8;
        try {
            Field field = wifiConfig.getClass().getDeclaredField("max_scb");
            field.setAccessible(true);
            field.setInt(wifiConfig, maxClients);
            field.setAccessible(false);
        } catch (Exception ignore) {
        }
        // The three address fields share one try: if the first field is missing, the others are
        // skipped too. Each is written only when it is currently null, so values already present
        // are kept.
        try {
            Field field = wifiConfig.getClass().getDeclaredField("dhcp_start_addr");
            field.setAccessible(true);
            if (field.get(wifiConfig) == null) {
                field.set(wifiConfig, "192.168.43.2");
            }
            field.setAccessible(false);

            field = wifiConfig.getClass().getDeclaredField("dhcp_end_addr");
            field.setAccessible(true);
            if (field.get(wifiConfig) == null) {
                field.set(wifiConfig, "192.168.43.254");
            }
            field.setAccessible(false);

            field = wifiConfig.getClass().getDeclaredField("wifi_ap_gateway");
            field.setAccessible(true);
            if (field.get(wifiConfig) == null) {
                field.set(wifiConfig, "192.168.43.1");
            }
            field.setAccessible(false);
        } catch (Exception ignore) {
        }
        // Patches the object held in mWifiApProfile. If that field is missing or null, getClass
        // throws and the whole block is skipped. secureType follows the password rule above, and
        // key is written only for protected hotspots.
        try {
            Field profileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            profileField.setAccessible(true);
            Object profile = profileField.get(wifiConfig);
            profileField.setAccessible(false);

            Field field = profile.getClass().getDeclaredField("SSID");
            field.setAccessible(true);
            field.set(profile, wifiConfig.SSID);
            field.setAccessible(false);

            field = profile.getClass().getDeclaredField("BSSID");
            field.setAccessible(true);
            field.set(profile, wifiConfig.BSSID);
            field.setAccessible(false);

            if (!TextUtils.isEmpty(password)) {
                field = profile.getClass().getDeclaredField("secureType");
                field.setAccessible(true);
                field.set(profile, "wpa2-psk");
                field.setAccessible(false);

                field = profile.getClass().getDeclaredField("key");
                field.setAccessible(true);
                field.set(profile, password);
                field.setAccessible(false);
            } else {
                field = profile.getClass().getDeclaredField("secureType");
                field.setAccessible(true);
                field.set(profile, "open");
                field.setAccessible(false);
            }

            field = profile.getClass().getDeclaredField("dhcpEnable");
            field.setAccessible(true);
            field.setInt(profile, 1);
            field.setAccessible(false);

            field = profile.getClass().getDeclaredField("maxConns");
            field.setAccessible(true);
            field.setInt(profile, maxClients);
            field.setAccessible(false);

            field = profile.getClass().getDeclaredField("maxDhcpClients");
            field.setAccessible(true);
            field.setInt(profile, maxClients);
            field.setAccessible(false);

            field = profile.getClass().getDeclaredField("ipAddress");
            field.setAccessible(true);
            field.set(profile, "192.168.43.1");
            field.setAccessible(false);

            field = profile.getClass().getDeclaredField("startingIP");
            field.setAccessible(true);
            field.set(profile, "192.168.43.20");
            field.setAccessible(false);

            field = profile.getClass().getDeclaredField("dhcpSubnetMask");
            field.setAccessible(true);
            field.set(profile, "255.255.255.0");
            field.setAccessible(false);

            field = profile.getClass().getDeclaredField("hiddenSSID");
            field.setAccessible(true);
            field.setBoolean(profile, false);
            field.setAccessible(false);
        } catch (Exception ignore) {
        }

        // apBand is 1 when fiveGhz is true and 0 otherwise. Just below, apChannel is always 0.
        // Each reflected field gets its own try, so a missing one does not block the others.
        try {
            Field field = WifiConfiguration.class.getDeclaredField("apBand");
            field.setAccessible(true);
            if (fiveGhz) {
                field.setInt(wifiConfig, 1);
            } else {
                field.setInt(wifiConfig, 0);
            }
            field.setAccessible(false);
        } catch (Exception ignore) {
        }

        try {
            Field field = WifiConfiguration.class.getDeclaredField("apChannel");
            field.setAccessible(true);
            field.setInt(wifiConfig, 0);
            field.setAccessible(false);
        } catch (Exception ignore) {
        }

        try {
            Field field = WifiConfiguration.class.getDeclaredField("macaddrAcl");
            field.setAccessible(true);
            field.setInt(wifiConfig, 3);
            field.setAccessible(false);
        } catch (Exception ignore) {
        }

        // Only on devices that the NetworkUtils check accepts, the band flag (1 or 0, as above),
        // both channel settings (0) and the client limit are also written to system settings
        // through the app's content resolver.
        if (NetworkUtils.isLgDevice()) {
            ContentResolver resolver = ServerManager.appContext.getContentResolver();

            if (fiveGhz) {
                NetworkUtils.putSettingInt(resolver, "mhs_frequency", 1);
            } else {
                NetworkUtils.putSettingInt(resolver, "mhs_frequency", 0);
            }
            NetworkUtils.putSettingInt(resolver, "mhs_2g_channel", 0);
            NetworkUtils.putSettingInt(resolver, "mhs_5g_channel", 0);
            NetworkUtils.putSettingInt(resolver, "mhs_max_client", maxClients);
        }

        return wifiConfig;
    }

    /**
     * Returns the raw WIFI_STATE_* value, which connectToSsid polls until it reads enabled.
     */
    public static int getWifiState() {
        return wifiManager.getWifiState();
    }
}
