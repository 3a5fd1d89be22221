/*
 * Helpers for finding the hotspot's IPv4 address, reading the Wi-Fi MAC address, and reading and
 * writing integer system settings. getHotspotIp first picks candidate interface names:
 * preferredInterface if it is set, otherwise the tethered interfaces reported through reflection
 * on ConnectivityManager, or a fixed fallback list. That choice is cached in tetherInterfaces. It
 * then scans the device's interfaces for a matching name that has a suitable IPv4 address.
 * getSettingInt and putSettingInt both use -1 to mean no value, so a value read as -1 is never
 * written back.
 */
package app.network;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.context.ServerManager;
import app.system.SystemProperties;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtils {
    /**
     * When this is non-empty it replaces tether discovery entirely.
     */
    public static String preferredInterface;
    /**
     * Filled on the first call that needs it and reused after that; setting it to null makes the
     * next call look up the interfaces again.
     */
    public static String[] tetherInterfaces;

    public static String getHotspotIp() {
        String[] interfaces;
        Context context = ServerManager.appContext;
        if (!TextUtils.isEmpty(preferredInterface)) {
            interfaces = new String[]{preferredInterface};
        } else {
            if (tetherInterfaces == null) {
                String[] arr = null;
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Called by reflection; any failure, including the method not being found,
                    // leaves arr null.
                    arr = (String[]) connectivityManager.getClass().getMethod("getTetheredIfaces")
                            .invoke(connectivityManager);
                } catch (Exception ignored) {
                }
                // An empty or failed result falls back to a list of common hotspot interface
                // names, and that list is cached as well.
                tetherInterfaces = (arr == null || arr.length == 0) ? new String[]{"wlan0", "softap0", "ap0", "wl0.1", "uap0", "tiwlan0", "tiap0", "wlan1"} : arr;
            }
            interfaces = tetherInterfaces;
        }
        if (interfaces == null || interfaces.length == 0) {
            return null;
        }
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // Interfaces are checked in the order the system returns them, and the first match
            // wins; the order of names in interfaces sets no priority.
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                String name = networkInterface.getName();
                boolean containsInterface = false;
                if (interfaces.length != 0) {
                    for (String iface : interfaces) {
                        if (iface.equals(name)) {
                            containsInterface = true;
                            break;
                        }
                    }
                }
                if (containsInterface) {
                    Enumeration<InetAddress> interfaceAddresses = networkInterface.getInetAddresses();
                    if (interfaceAddresses != null) {
                        while (interfaceAddresses.hasMoreElements()) {
                            InetAddress addr = interfaceAddresses.nextElement();
                            // Loopback and multicast addresses are excluded, and IPv6 addresses
                            // fail the dotted-quad pattern.
                            if (isValidIpv4(addr)) {
                                String hostAddress = addr.getHostAddress();
                                // Before API 28 only the .1 address of the hotspot is accepted
                                boolean useFirstIp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
                                if (useFirstIp) {
                                    if (hostAddress != null) {
                                        return addr.getHostAddress();
                                    }
                                } else if (hostAddress != null && hostAddress.endsWith(".1")) {
                                    return addr.getHostAddress();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no interface matches or when enumeration throws.
        return null;
    }

    /**
     * Returns -1 on any failure, including a setting that does not exist.
     */
    public static int getSettingInt(ContentResolver contentResolver, String key) {
        try {
            return Settings.System.getInt(contentResolver, key);
        } catch (Exception e) {
            return -1;
        }
    }

    public static String formatMacAddress(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns a signed byte such as -1 into 255, printed as "ff". Single
            // hex digits are padded, so the bytes 0x0A and 0xFF give "0a:ff".
            String hexString = Integer.toHexString(bytes[i] & 255);
            if (hexString.length() == 1) {
                hexString = "0" + hexString;
            }
            sb.append(hexString);
            if (i < bytes.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    public static boolean isLgDevice() {
        return Build.BRAND.contains("LGE") || Build.BRAND.contains("lge");
    }

    public static boolean isValidIpv4(InetAddress addr) {
        // The pattern checks for four dot-separated groups of one to three digits; it does not
        // check that each group is at most 255.
        return !addr.isLoopbackAddress() && !addr.isMulticastAddress() && addr.getHostAddress() != null && addr.getHostAddress().matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
    }

    public static String readMacAddress() {
        // The interface name comes from a system property; if that is empty, wlan0 is used.
        String wifiInterface = SystemProperties.get("wifi.interface");
        if (TextUtils.isEmpty(wifiInterface)) {
            wifiInterface = "wlan0";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream("/sys/class/net/" + wifiInterface + "/address")));
            // Returns only the first line of the interface's sysfs address file, or null on any
            // failure.
            return reader.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void putSettingInt(ContentResolver contentResolver, String key, int value) {
        // -1 is treated as no value, matching getSettingInt. Write failures are ignored.
        if (value != -1) {
            try {
                Settings.System.putInt(contentResolver, key, value);
            } catch (Exception ignored) {
            }
        }
    }
}
