/*
 * A HistoryRecord with a bit mask of the columns changed through setColumn, reused through a
 * static free list. obtain takes a recycled instance or makes a new one, then copies all columns
 * and the mask into it. acquire and recycle count references, and a recycle at a count below 2
 * clears the record and returns it to the pool.
 */
package app.history;

import app.transfer.core.ColumnDef;
import app.util.BitOps;

public class PooledRecord extends HistoryRecord {
    public static final Object poolLock;
    // free list of recycled records, capped at 50 entries
    public static PooledRecord pool;
    public static int poolSize;
    public int changedMask;
    public int refCount;
    public PooledRecord nextFree;

    public PooledRecord() {
        this.changedMask = 0;
    }

    public PooledRecord(HistoryRecord rec) {
        super(rec);
    }

    static public PooledRecord obtain(PooledRecord src) {
        PooledRecord dst;
        synchronized (poolLock) {
            if (pool != null) {
                dst = pool;
                pool = dst.nextFree;
                dst.nextFree = null;
                --poolSize;
            }
            else {
                dst = new PooledRecord();
            }
        }
        for (int i=0; i<ColumnDef.COLUMN_COUNT; ++i)
        {
            dst.columns[i] = src.columns[i];
        }
        dst.changedMask = src.changedMask;
        return dst;
    }

    @Override
    public boolean setColumn(Object o, int pos) {
        final boolean set = super.setColumn(o, pos);
        if (set) {
            this.changedMask = BitOps.setBit(this.changedMask, pos);
        }
        return set;
    }

    public boolean isUnchanged() {
        return BitOps.isEmpty(this.changedMask);
    }

    /**
     * With refCount below 2 the record is cleared and pooled; otherwise only the count drops. A
     * record acquired twice survives one recycle and is pooled on the second.
     */
    public synchronized void recycle() {
        if (refCount < 2) {
            this.refCount = 0;
            for (int i=0; i<ColumnDef.COLUMN_COUNT; i++) {
                this.columns[i] = null;
            }
            this.changedMask = 0;
            synchronized (poolLock) {
                if (poolSize < 50) {
                    ++poolSize;
                    this.nextFree = pool;
                    pool = this;
                }
            }
        }
        else {
            --this.refCount;
        }
    }

    public synchronized void acquire() {
        ++this.refCount;
    }

    /**
     * Applies this copy's changed columns to rec when the ids match and returns a mask of the ones
     * rec actually stored; an empty mask or a different id returns 0 without touching rec.
     */
    public int diffMask(HistoryRecord rec) {
        int mask = 0;
        if (!BitOps.isEmpty(this.changedMask) && this.getId()==rec.getId()) {
            for (int i = 0; i < ColumnDef.COLUMN_COUNT; ++i) {
                if (BitOps.isSet(this.changedMask, i)) {
                    if (rec.setColumn(this.columns[i], i))
                        mask = BitOps.setBit(mask, i);
                }
            }
        }
        return mask;
    }

    static {
        poolLock = new Object();
    }
}
