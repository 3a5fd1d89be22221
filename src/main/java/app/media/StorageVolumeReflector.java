/*
 * Looks up public methods of the platform storage volume class and of StorageManager by name,
 * once, when the class loads. Any method that cannot be found is stored as null. invokeForString
 * calls such a Method and turns its result into a String. Callers must allow for any Method field
 * being null; invokeForString accepts a null Method and returns null.
 */
package app.media;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;

public class StorageVolumeReflector {

    public static final Method getPathMethod;
    public static final Method isPrimaryMethod;
    public static final Method getStateMethod;
    public static final Method getDescriptionMethod;
    public static final Method getVolumeListMethod;

    static {
        // If the class cannot be loaded this stays null, and findMethod then gives null for all
        // four volume methods. getVolumeListMethod is looked up on StorageManager on its own.
        Class<?> storageVolumeClazz = null;
        try {
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
        } catch (ClassNotFoundException ignored) {
        }
        getPathMethod = findMethod(storageVolumeClazz, "getPath");
        isPrimaryMethod = findMethod(storageVolumeClazz, "isPrimary");
        getStateMethod = findMethod(storageVolumeClazz, "getState");
        // This is looked up with a Context parameter, so invoking it needs a Context argument.
        getDescriptionMethod = findMethod(storageVolumeClazz, "getDescription", Context.class);
        getVolumeListMethod = findMethod(StorageManager.class, "getVolumeList");
    }

    public static Method findMethod(Class<?> clz, String methodName, Class<?>... types) {
        if (clz == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, including inherited ones.
            return clz.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Any exception from invoke is swallowed and gives null. A non-String result goes through
     * toString, so a Boolean true from isPrimary becomes "true".
     */
    public static String invokeForString(Method method, Object object, String defaultValue, Object... args) {
        Object v = null;
        if (method != null) {
            try {
                v = method.invoke(object, args);
            } catch (Exception ignored) {
            }
        }
        if (v instanceof String) {
            return (String) v;
        } else if (v != null) {
            return v.toString();
        } else {
            return null;
        }
    }
}
