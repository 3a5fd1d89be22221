/*
 * Reads the wifi_state extra, falling back to WifiUtils.stateDisabled when it is absent.
 */
package app.group;

import android.content.Intent;

import app.network.WifiUtils;

public class WifiStateReader {
    public static int getWifiState(Intent intent) {
        return intent.getIntExtra("wifi_state", WifiUtils.stateDisabled);
    }
}
