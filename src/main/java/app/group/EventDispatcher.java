/*
 * Fans device events out to registered listeners. Cache updates happen on the calling thread,
 * while listener callbacks are posted to the Android main looper and so run on the UI thread. The
 * device cache is static and shared by every dispatcher instance, and each incoming socket is
 * cached against the device whose address matches the socket's remote host.
 */
package app.group;

import android.os.Handler;
import android.os.Looper;
import app.cache.DeviceCache;
import app.context.ServerManager;
import app.context.TaskListener;
import app.device.Device;
import app.net.IncomingConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher {
    public static DeviceCache deviceCache = new DeviceCache(4);
    public Handler mainHandler;
    /**
     * Copy-on-write, so the main-thread loops can iterate while listeners are added or removed
     * from other threads.
     */
    public List<TaskListener> listeners;

    public EventDispatcher() {
        this.listeners = new CopyOnWriteArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void onSocketConnected(IncomingConnection socket) {
        ServerManager mgr = ServerManager.peekInstance();
        // With no server manager instance the socket is cached under a null device. With one, the
        // lookup can still return null for an unknown address.
        if (mgr != null) {
            String address = socket.client.getInetAddress().getHostAddress();
            Device dev = mgr.core.devices.findByAddress(address);
            deviceCache.put(dev, socket);
        } else {
            deviceCache.put(null, socket);
        }

    }

    public void notifyOnline(final Device device) {
        // The cache is updated on the caller's thread before the callback is even queued for the
        // main thread.
        deviceCache.add(device);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onAdded(device);
                }
            }
        });
    }

    public void notifyOffline(final Device device) {
        deviceCache.remove(device);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TaskListener listener : listeners) {
                    listener.onRemoved(device);
                }
            }
        });
    }
}
