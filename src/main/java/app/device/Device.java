/*
 * Converts a group member to and from its wire JSON, and defines identity by deviceId alone.
 */
package app.device;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of a group. Its JSON (toJson, toString) is what the group protocol carries; the same
 * device is recognised by deviceId even when it comes back with another address.
 */
public class Device {
    /** Stable id of the device (QSApplication.initDeviceId). */
    public String deviceId;
    /** The device's IPv4 address in the group; it is also the key that finds the device. */
    public String address;
    /** Id of the group in which this device was listed (IdSource base + command id). */
    public long id;
    /** Port of the device's data server (HttpServer). */
    public int port;
    public String osName;
    public Profile profile = new Profile();

    public static class Profile {
        public String nickname;
    }

    public Device() {
    }

    /**
     * Absent string keys become null rather than empty, and a missing port becomes 0; id is not in
     * the JSON, so it stays 0 here.
     */
    public Device(JSONObject json) {
        deviceId = json.optString("deviceId", null);
        address = json.optString("address", null);
        port = json.optInt("port");
        osName = json.optString("os", null);
        profile.nickname = json.optString("nickname", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so null fields are simply absent
            // from the output and read back as null.
            json.put("deviceId", deviceId);
            json.put("address", address);
            json.put("port", port);
            json.put("os", osName);
            json.put("nickname", profile.nickname);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // With a null deviceId an object equals only itself; two devices with the same deviceId
        // are equal even when address or port differ.
        return obj instanceof Device && deviceId != null && TextUtils.equals(deviceId, ((Device) obj).deviceId);
    }

    @Override
    public int hashCode() {
        // Matches equals: the deviceId's hash when there is one, otherwise identity, so devices
        // without an id stay distinct in hash sets.
        return deviceId != null ? deviceId.hashCode() : System.identityHashCode(this);
    }
}
