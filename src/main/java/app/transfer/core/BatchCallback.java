/*
 * Collects the rows of one session. add files each row by id, adds its bytes to size, and puts it
 * on the list for its kind. One constructor starts a session from an offer and a peer; the other
 * rebuilds it from a stored row.
 */
package app.transfer.core;

import android.util.LongSparseArray;

import java.util.LinkedList;
import java.util.List;

import app.device.Device;
import app.history.TaskRequest;

/**
 * One session of the history list: the rows one offer made with one peer, by row id and by kind.
 */
public class BatchCallback {
    /** session_id. */
    public String id;
    /** The peer's key, dev_id (Device.address). */
    public String address;
    /** The peer's name, dev_name. */
    public String name;
    /** 0 sent, 1 received (trans_type). */
    public int direction;
    public long timestamp;
    /** Bytes of all rows. */
    public long size;
    public final LongSparseArray<TransferTask> tasks = new LongSparseArray<>();
    public final List<TransferTask> apps = new LinkedList<>();
    public final List<TransferTask> images = new LinkedList<>();
    public final List<TransferTask> music = new LinkedList<>();
    public final List<TransferTask> videos = new LinkedList<>();
    public final List<TransferTask> files = new LinkedList<>();

    public BatchCallback(int direction, TaskRequest request, Device device) {
        this.direction = direction;
        this.id = request.folder;
        this.address = device.address;
        this.name = device.profile.nickname;
        this.timestamp = request.timestamp;
    }

    /**
     * Fields come from the first row: rank gives direction, key the session id, source the peer
     * key, column 7 the name, and long column 21 the time.
     */
    public BatchCallback(TransferTask first) {
        this.direction = first.getRank();
        this.id = first.getKey();
        this.address = first.getSource();
        this.name = (String) first.columns[7];
        this.timestamp = first.getLong(21);
    }

    public void add(TransferTask task) {
        // A row added twice keeps one entry in tasks, but its bytes count twice and it sits twice
        // on its kind list.
        tasks.put(task.getId(), task);
        size += task.getTotalBytes();
        // Kind 5 goes to apps, 1 to images, 2 to music and 3 to videos. Any other value, such as
        // 4, goes to files.
        int kind = task.getKind();
        (kind == 5 ? apps : kind == 1 ? images : kind == 2 ? music : kind == 3 ? videos : files).add(task);
    }

    /** Number of rows. */
    public int getCount() {
        return tasks.size();
    }
}
