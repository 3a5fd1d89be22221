/*
 * Builds three shared bit sets, BASE, EXTENDED and FULL, once when the class loads. Each is built
 * from the running Android API level and, for some bits, from the app's target SDK as reported by
 * AppInfo. Each set starts at 0 and ORs in the values 1, 2, 4, 8 and 16 when the condition for
 * that value holds. Readers then test bits in the public flags field.
 */
package app.context;

import android.os.Build;

import util.AppInfo;

public class CapabilityFlags {
    
    public static final CapabilityFlags BASE;
    public static final CapabilityFlags EXTENDED;
    public static final CapabilityFlags FULL;
    
    static {
        // BASE on API 26 or newer gets 16|1|4 = 21, on API 23 to 25 it gets only 2, and below API
        // 23 it stays 0.
        BASE = new CapabilityFlags(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BASE.flags |= 16;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BASE.flags |= 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BASE.flags |= 4;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            BASE.flags |= 2;
        }
        // EXTENDED gets only 16 on API 26 to 28. On API 29 or newer it gets 1|4 = 5 when the
        // target SDK is below 29, and 8 otherwise.
        EXTENDED = new CapabilityFlags(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            EXTENDED.flags |= 16;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfo.getTargetSdkVersion() < Build.VERSION_CODES.Q) {
            EXTENDED.flags |= 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfo.getTargetSdkVersion() < Build.VERSION_CODES.Q) {
            EXTENDED.flags |= 4;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfo.getTargetSdkVersion() >= Build.VERSION_CODES.Q) {
            EXTENDED.flags |= 8;
        }
        // FULL gets 16 on API 26 to 28 and 16|1|4 = 21 on API 29 or newer, plus 8 (making 29) when
        // the target SDK is also 29 or more.
        FULL = new CapabilityFlags(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FULL.flags |= 16;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FULL.flags |= 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FULL.flags |= 4;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfo.getTargetSdkVersion() >= Build.VERSION_CODES.Q) {
            FULL.flags |= 8;
        }
        CapabilityFlags flags = new CapabilityFlags(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            flags.flags |= 16;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags.flags |= 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags.flags |= 4;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppInfo.getTargetSdkVersion() >= Build.VERSION_CODES.Q) {
            flags.flags |= 8;
        }
    }

    /**
     * Public and not final: the static initializer ORs bits into it after construction.
     */
    public int flags = 0;

    public CapabilityFlags(int flags) {
        this.flags = flags;
    }
}
