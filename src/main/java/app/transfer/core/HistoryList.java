/*
 * Holds, per session key, the rows a list shows, and turns store callbacks into messages for the
 * listener. All access to taskMaps runs under this object's lock. The Handler uses the main looper
 * with the listener as its callback, so handleMessage runs on the main thread whichever thread
 * reports the change.
 */
package app.transfer.core;

import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import app.history.ChangeListener;
import app.history.PooledRecord;

/**
 * Keeps a history list up to date: QueryRunnable fills the rows of its query, and the store's
 * changes reach the list as message 1 (a row, TransferTask) and 2 (a new session, BatchCallback)
 * on the main thread.
 */
public class HistoryList implements ChangeListener {
    /** The list screen; it handles the messages. */
    public interface TransferListener extends Handler.Callback {
    }

    public ExecutorService executor;
    public volatile boolean loading;
    public final QueryBuilder query;
    public final TransferListener listener;
    public final Handler handler;
    public final HashMap<String, LongSparseArray<TransferTask>> taskMaps = new HashMap<>();

    public HistoryList(QueryBuilder query, TransferListener listener) {
        this.query = query;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper(), listener);
    }

    /** The rows shown of one session, by row id. */
    public synchronized LongSparseArray<TransferTask> getTaskMap(String key) {
        // The map is created on first request, so asking for an unknown key leaves an empty map
        // behind.
        LongSparseArray<TransferTask> map = taskMaps.get(key);
        if (map == null) {
            map = new LongSparseArray<>();
            taskMaps.put(key, map);
        }
        return map;
    }

    @Override
    public synchronized void onKeyDeleted(String key) {
        // Later changes for that key find no map and send nothing.
        taskMaps.remove(key);
    }

    @Override
    public synchronized void onRecordChanged(PooledRecord record) {
        LongSparseArray<TransferTask> map = taskMaps.get(record.getKey());
        TransferTask task = map != null ? map.get(record.getId()) : null;
        // A row is reported only if it is already in a session map, some column differs from the
        // record, and the query still matches. The message carries the held task, not the record.
        if (task != null && record.diffMask(task) != 0 && query.matches(task)) {
            handler.sendMessage(handler.obtainMessage(1, task));
        }
    }

    @Override
    public synchronized void onBatchAdded(BatchCallback batch) {
        // The first row alone decides whether the whole batch belongs to this query. An empty
        // batch is dropped.
        if (batch.getCount() == 0 || !query.matches(batch.tasks.valueAt(0))) {
            return;
        }
        LongSparseArray<TransferTask> map = getTaskMap(batch.id);
        // Copying the rows in lets later onRecordChanged calls find them.
        for (int i = 0; i < batch.getCount(); i++) {
            map.put(batch.tasks.keyAt(i), batch.tasks.valueAt(i));
        }
        handler.sendMessage(handler.obtainMessage(2, batch));
    }
}
