/*
 * Pairs a history record with a pooled copy that collects its edits; subclasses supply flush and
 * cancel.
 */
package app.history;

public abstract class PendingItem {
    public int delay;
    public PooledRecord pooled;
    public HistoryRecord record;
    public boolean expired;
    public boolean attached;

    public PendingItem(HistoryRecord rec) {
        this.record = rec;
        this.pooled = new PooledRecord(rec);
    }

    abstract public void flush();

    public synchronized void arm(final int itemDelay, final boolean cancel) {
        this.attached = true;
        this.delay = itemDelay;
        if (cancel) {
            this.cancel();
        }
    }

    public void setValue(Object value, int column) {
        this.record.setColumn(value, column);
        this.pooled.setColumn(value, column);
    }

    abstract public void cancel();

    public void applyDelay(int itemDelay) {
        // Writes into column 20. With attached set and delay 300, applyDelay(5) stores 300 while
        // applyDelay(0) stores 0; when the item is not attached, the given value is stored.
        this.setValue(this.attached ? (itemDelay != 0? this.delay : itemDelay) : itemDelay, 20);
    }
}
