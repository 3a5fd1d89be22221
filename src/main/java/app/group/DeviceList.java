/*
 * Keeps known devices in a copy-on-write list, so iteration can run while other threads add or
 * remove. Lookup by host address checks the local default device before searching the list.
 * Removal by address chains that lookup with an equality-based removal, and getAll hands out a
 * snapshot copy rather than the live list.
 */
package app.group;

import app.context.ServerManager;
import app.device.Device;
import app.device.DeviceDefaults;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceList {
    public List<Device> devices = new CopyOnWriteArrayList<>();
    public long lastUpdate;


    public void add(Device device) {
        // Each added device takes the current lastUpdate value as its id, so devices added while
        // lastUpdate is unchanged share the same id.
        device.id = this.lastUpdate;
        devices.add(device);
    }

    public void dump() {
        // Dumping logs nothing until the server manager reports itself initialised.
        if (ServerManager.inited) {
            Iterator<Device> iterator = devices.iterator();
            LinkLog.logDebug("dump_user", "------START-----");
            while (iterator.hasNext()) {
                Device device = iterator.next();
                LinkLog.logDebug("dump_user", device.toString());
            }
            LinkLog.logDebug("dump_user", "-------END-----");
        }
    }

    public Device findByAddress(String hostAddr) {
        Device ret = null;
        // A null or empty address matches nothing. The local device wins over any list entry with
        // the same address.
        if (hostAddr == null || hostAddr.length() == 0) {
            ret = null;
        } else if (hostAddr.equals(DeviceDefaults.localDevice.address)) {
            ret = DeviceDefaults.localDevice;
        } else {
            for (Device device : devices) {
                if (hostAddr.equals(device.address)) {

                    return device;
                }
            }
        }
        return ret;
    }

    public List<Device> getAll() {
        // The caller gets a separate list, so changing it never touches the live one.
        return new ArrayList<>(this.devices);
    }

    public int size() {
        return devices.size();
    }

    public Device removeByAddress(String address) {
        Device ret = findByAddress(address);
        if (ret != null) {
            remove(ret);
        }
        return ret;
    }

    public Device remove(Device target) {
        Device device = null;
        Iterator<Device> it = devices.iterator();
        while (it.hasNext()) {
            Device temp = it.next();
            // Matching uses equals, and the instance found in the list is returned, not the target
            // argument.
            if (temp.equals(target)) {
                device = temp;
                break;
            }
        }
        if (device != null) {
            devices.remove(target);
        }
        return device;
    }
}
