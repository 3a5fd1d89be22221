/*
 * Tells whether the device runs API 29 or later, the same check as OsVersion.isAtLeastQ.
 */
package app.util;

import android.os.Build;

/**
 * Joins use the network-request path (WifiNetworkSpecifier, ConnectivityManager) from API 29 on,
 * where apps may no longer add Wi-Fi networks themselves.
 */
public class WifiDirectSupport {
    public static boolean useNetworkRequest() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
