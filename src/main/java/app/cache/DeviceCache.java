/*
 * Routes group-layer events to overridable callbacks: put, add and remove forward connections and
 * members coming and going, and the two message methods forward by message kind. Without a
 * subclass, only incoming connections get a reaction, by being closed.
 */
package app.cache;

import app.device.Device;
import app.net.IncomingConnection;

/**
 * Where the group layer hands what concerns the transfer layer: data connections, members coming
 * and going, and the members' messages. The transfer layer overrides the on* callbacks; this base
 * class only closes connections nobody serves.
 */
public class DeviceCache {
    /**
     * The capacity is not used.
     */
    public DeviceCache(int capacity) {
    }

    /** A peer opened a connection to the data server; device is null for an unknown peer. */
    public void put(Device device, IncomingConnection connection) {
        onDeviceConnected(device, connection);
    }

    public void add(Device device) {
        onDeviceOnline(device);
    }

    public void remove(Device device) {
        onDeviceOffline(device);
    }

    /** A member's message of codes -1, -3 or -4; from is the member's address. */
    public void onUserMessage(int code, byte[] body, String from) {
        onMessage(code, body, from);
    }

    /** A member's message of code -2: JSON text. */
    public void onGroupMessage(String json) {
        onJsonMessage(json);
    }

    public void onDeviceConnected(Device device, IncomingConnection connection) {
        // Closing is the base class's answer; an override that takes over the connection becomes
        // responsible for closing it.
        connection.close();
    }

    public void onDeviceOnline(Device device) {
    }

    public void onDeviceOffline(Device device) {
    }

    public void onMessage(int code, byte[] body, String from) {
    }

    public void onJsonMessage(String json) {
    }
}
