/*
 * Single shared registry that fans out history events to weakly held listeners, pruning the ones
 * that have been collected.
 */
package app.history;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.transfer.core.BatchCallback;

/**
 * The listeners of the history store. Callers hold the notifier's lock while they walk or change
 * the list.
 */
public class ChangeNotifier {
    public static ChangeNotifier instance;
    public final List<WeakReference<ChangeListener>> listeners = new LinkedList<>();

    /**
     * Lazily created on first call; synchronized so two threads cannot create two registries.
     */
    public static synchronized ChangeNotifier getInstance() {
        if (instance == null) {
            instance = new ChangeNotifier();
        }
        return instance;
    }

    /**
     * Runs every callback while holding the notifier's lock, so a listener that blocks holds up
     * registration and other notifications.
     */
    public synchronized void notifyBatch(BatchCallback batch) {
        Iterator<WeakReference<ChangeListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ChangeListener listener = iterator.next().get();
            if (listener == null) {
                // Removed through the iterator, which is allowed during the walk, unlike removing
                // from the list directly.
                iterator.remove();
            } else {
                listener.onBatchAdded(batch);
            }
        }
    }
}
