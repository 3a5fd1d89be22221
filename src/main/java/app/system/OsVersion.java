/*
 * Tells whether the device runs API 29 or newer.
 */
package app.system;

import android.os.Build;

public class OsVersion {
    /**
     * Android 10 (API 29) or newer.
     */
    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
