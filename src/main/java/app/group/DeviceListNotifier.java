/*
 * Runnable that, for each device in the given list and in list order, first drops the device from
 * the dispatcher's shared static cache and then reports it as removed to every listener.
 */
package app.group;

import app.context.TaskListener;
import app.device.Device;
import java.util.List;

public class DeviceListNotifier implements Runnable {

    public final List<Device> devices;
    public final EventDispatcher dispatcher;

    public DeviceListNotifier(EventDispatcher dispatcher, List<Device> devices) {
        this.dispatcher = dispatcher;
        this.devices = devices;
    }

    @Override
    public void run() {
        for (Device device : devices) {
            EventDispatcher.deviceCache.remove(device);
            for (TaskListener listener : dispatcher.listeners) {
                listener.onRemoved(device);
            }
        }
    }
}
