/*
 * Reads platform system properties by reflection, looking up the hidden class and method again on
 * every call. Any exception, a missing class included, is swallowed.
 */
package app.system;

import java.lang.reflect.Method;

/**
 * Reads the platform's system properties through the hidden android.os.SystemProperties. Any
 * failure gives the empty string or the default.
 */
public class SystemProperties {
    public static String get(String key) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            // The method is static, so the receiver is null.
            return (String) method.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod("getBoolean", String.class, boolean.class);
            // The boxed result is unboxed here, and defaultValue comes back whenever the lookup
            // throws.
            return (Boolean) method.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
