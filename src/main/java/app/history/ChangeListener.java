/*
 * Callback contract for history changes; ChangeNotifier holds listeners weakly, so an implementer
 * has to stay referenced elsewhere to keep hearing changes.
 */
package app.history;

import app.transfer.core.BatchCallback;

/**
 * Hears what HistoryStore changes: a session deleted, a row updated, a session added.
 */
public interface ChangeListener {
    void onKeyDeleted(String key);

    void onRecordChanged(PooledRecord record);

    void onBatchAdded(BatchCallback batch);
}
