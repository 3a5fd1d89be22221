/*
 * Reports whether tethering needs a provisioning check. It returns true only when the framework
 * array config_mobile_hotspot_provision_app has exactly two entries and the property
 * net.tethering.noprovisioning is not true. Any throwable, such as a missing resource, gives
 * false.
 */
package app.context;

import android.content.Context;
import android.content.res.Resources;

import app.system.SystemProperties;

public class HotspotHelper {
    public static boolean needsHotspotProvisioning(Context context) {
        try {
            Resources res = Resources.getSystem();
            int resId = res.getIdentifier("config_mobile_hotspot_provision_app", "array", "android");
            String[] arr = context.getResources().getStringArray(resId);
            if (SystemProperties.getBoolean("net.tethering.noprovisioning", false) || arr == null || arr.length != 2) {
                return false;
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }
}
