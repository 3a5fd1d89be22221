package app.group;

import app.context.TaskListener;
import app.device.Device;
import java.util.List;

/**
 * Items must be Device; for each one the cache entry is removed before listeners hear of it.
 */
public class DeviceListNotifier implements Runnable {

    public final List devices;
    public final EventDispatcher dispatcher;

    public DeviceListNotifier(EventDispatcher dispatcher, List list) {
        this.dispatcher = dispatcher;
        this.devices = list;
    }

    @Override
    public void run() {
        for (Object obj : devices) {
            EventDispatcher.deviceCache.remove((Device) obj);
            for (TaskListener listener : dispatcher.listeners) {
                listener.onRemoved((Device) obj);
            }
        }
    }
}
