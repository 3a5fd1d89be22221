/*
 * Holds the single local Device and the settings shared by code that starts groups, filled from
 * the build's model and release on class load.
 */
package app.device;

import android.os.Build;

/**
 * This device as the group sees it, and the names it starts groups with.
 */
public class DeviceDefaults {
    public static final Device localDevice = new Device();
    public static final Settings settings = new Settings();

    static {
        // Set once when the class loads; deviceId, address and port stay unset until other code
        // assigns them.
        localDevice.osName = "Android " + Build.VERSION.RELEASE;
        localDevice.profile.nickname = Build.MODEL;
    }

    public static class Settings {
        /**
         * Empty until something assigns a name.
         */
        public String groupName = "";
        public DeviceInfo deviceInfo = new DeviceInfo();
    }

    public static class DeviceInfo {
        /** Name given to the group start tasks; the legacy Wi-Fi Direct owner shows it. */
        public String ssid = Build.MODEL;
    }
}
