package app.context;

import android.os.Build;

import util.AppInfo;

/**
 * Three preset flag sets, built once from the platform level and the target SDK; the bit values 1,
 * 2, 4, 8 and 16 are combined with OR.
 */
public class CapabilityFlags {
    
    public static final CapabilityFlags BASE;
    public static final CapabilityFlags EXTENDED;
    public static final CapabilityFlags FULL;
    
    static {
        // BASE gets bits 16, 1 and 4 on 26+, only bit 2 on 23 to 25, and stays 0 below 23.
        CapabilityFlags tmp = new CapabilityFlags(0);
        BASE = tmp;
        if (Build.VERSION.SDK_INT >= 26) {
            tmp.flags |= 16;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            BASE.flags |= 1;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            BASE.flags |= 4;
        }
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 26) {
            BASE.flags |= 2;
        }
        // EXTENDED gets bit 16 on 26 to 28. On 29+ it gets bits 1 and 4 when the target SDK is
        // below 29, and bit 8 otherwise.
        CapabilityFlags tmp2 = new CapabilityFlags(0);
        EXTENDED = tmp2;
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29) {
            tmp2.flags |= 16;
        }
        if (Build.VERSION.SDK_INT >= 29 && AppInfo.getTargetSdkVersion() < 29) {
            EXTENDED.flags |= 1;
        }
        if (Build.VERSION.SDK_INT >= 29 && AppInfo.getTargetSdkVersion() < 29) {
            EXTENDED.flags |= 4;
        }
        if (Build.VERSION.SDK_INT >= 29 && AppInfo.getTargetSdkVersion() >= 29) {
            EXTENDED.flags |= 8;
        }
        // FULL gets bit 16 on 26+ and bits 1 and 4 on 29+, plus bit 8 when the target SDK is also
        // 29+.
        CapabilityFlags tmp3 = new CapabilityFlags(0);
        FULL = tmp3;
        if (Build.VERSION.SDK_INT >= 26) {
            tmp3.flags |= 16;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            FULL.flags |= 1;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            FULL.flags |= 4;
        }
        if (Build.VERSION.SDK_INT >= 29 && AppInfo.getTargetSdkVersion() >= 29) {
            FULL.flags |= 8;
        }
        CapabilityFlags flags = new CapabilityFlags(0);
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29) {
            flags.flags |= 16;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            flags.flags |= 1;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            flags.flags |= 4;
        }
        if (Build.VERSION.SDK_INT >= 29 && AppInfo.getTargetSdkVersion() >= 29) {
            flags.flags |= 8;
        }
    }

    public int flags = 0;

    public CapabilityFlags(int flags) {
        this.flags = flags;
    }
}
