/*
 * Sends packets over a group's live connections, chosen by peer address.
 */
package app.group;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The open TCP connections of a group, each named by its peer's address. Socket threads remove
 * connections while others send, hence the copy-on-write list.
 */
public class ConnectionList {
    public List<ProgressTask> items = new CopyOnWriteArrayList<>();

    /**
     * The capacity is not used.
     */
    public ConnectionList(int capacity) {
    }

    public ProgressTask findByAddress(String address) {
        for (ProgressTask task : items) {
            // TextUtils.equals treats two nulls as equal, so a null address finds the first task
            // whose address is null.
            if (TextUtils.equals(task.getAddress(), address)) {
                return task;
            }
        }
        return null;
    }

    /** Queues the packet on the connection to address, or on every connection for null. */
    public void send(IpEndpoint packet, String address) {
        for (ProgressTask task : items) {
            // A null address is a broadcast; otherwise only connections with that exact address
            // get the packet, and a peer with two connections gets it twice.
            if (address == null || TextUtils.equals(task.getAddress(), address)) {
                task.worker.send(packet);
            }
        }
    }

    public void sendToOthers(IpEndpoint packet, String excludedAddress) {
        for (ProgressTask task : items) {
            // With a null excludedAddress every task with a non-null address gets the packet, and
            // only those with a null address are skipped.
            if (!TextUtils.equals(task.getAddress(), excludedAddress)) {
                task.worker.send(packet);
            }
        }
    }
}
