/*
 * Owns the SQLite history table and the app's data folders as a lazily created singleton. Inserts
 * run synchronously under the write lock. Column updates (cacheUpdate) and key deletions
 * (scheduleDelete) are only queued in shared collections; a background thread started by the
 * constructor sleeps on wakeLock until dirty is set, then writes them in one transaction. Until
 * that flush, readRecord hides rows whose key is queued for deletion, and applyCached overlays
 * queued column values onto a freshly read record. Queued changes and insert batches are also
 * announced to ChangeNotifier listeners.
 */
package app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.LongSparseArray;

import app.backup.BackupItem;
import app.proxy.SourceFactory;
import app.transfer.core.BatchCallback;
import app.transfer.core.ColumnDef;
import app.transfer.core.TransferManager;
import app.transfer.core.TransferTask;
import app.util.BitOps;
import app.device.Device;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HistoryStore implements Runnable {
    /**
     * 0 until openDatabase runs, then 1; the writer thread loops only while it stays 1.
     */
    public int state;
    public SQLiteOpenHelper helper = null;

    /**
     * Set with wakeLock held whenever work is queued, so a notify sent before the writer starts
     * waiting is not lost: the writer skips wait when it finds dirty already set.
     */
    public boolean dirty;
    public final Object wakeLock;
    public final ReentrantReadWriteLock rwLock;
    /**
     * Keys queued for deletion; guarded by synchronizing on the set itself.
     */
    public final HashSet<String> pendingDeletes;
    /**
     * Queued column changes keyed by row id, holding at most one merged PooledRecord per id;
     * guarded by synchronizing on the array.
     */
    public final LongSparseArray<PooledRecord> pendingRecords;

    public final String idColumn;
    public final String statusColumn;

    public static File dataDir;
    public static File dbDir;
    public static File treeDir;
    public static volatile File thumbDir;

    public static HistoryStore instance;

    public static final class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, "qsdb", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds one column per ColumnDef entry in index order, so table position i matches
            // columns[i]; with entries a and b of types X and Y the statement reads CREATE TABLE
            // history(a X,b Y), the last entry being added apart so that no comma trails it.
            StringBuffer tableDef;
            try {
                db.execSQL("DROP TABLE IF EXISTS history");
                tableDef = new StringBuffer();
                tableDef.append("CREATE TABLE ");
                tableDef.append("history");
                tableDef.append("(");
                for (int i = 0; i < ColumnDef.COLUMN_COUNT - 1; i++) {
                    tableDef.append(ColumnDef.COLUMNS[i].name);
                    tableDef.append(" ");
                    tableDef.append(ColumnDef.COLUMNS[i].sqlType);
                    tableDef.append(",");
                }

                int n = ColumnDef.COLUMN_COUNT - 1;
                tableDef.append(ColumnDef.COLUMNS[n].name);
                tableDef.append(" ");
                tableDef.append(ColumnDef.COLUMNS[n].sqlType);
                tableDef.append(")");
                db.execSQL(tableDef.toString());
            }
            catch (SQLException e) {
                throw e;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (int n = oldVersion + 1; n <= newVersion; ++n) {
            }
        }
    }

    public static final class SelectionBuilder {
        public StringBuilder whereClause = new StringBuilder();
        public List<String> whereArgs = new ArrayList<String>();

        /**
         * Each call adds one (column cmp ?) group, joined to earlier ones with AND, and appends
         * every list value through toString; an empty column or operator leaves the builder
         * unchanged. Example: addCondition("status", "=", 600) then addCondition("key", "=", "a")
         * yields (status=?) AND (key=?) with the arguments "600" and "a".
         */
        public <T> SelectionBuilder addCondition(String whereClause, String cmp, T... list) {
            if (TextUtils.isEmpty(whereClause) || TextUtils.isEmpty(cmp))
                return this;
            if (this.whereClause.length() != 0) {
                this.whereClause.append(" AND ");
            }
            this.whereClause.append("(").append(whereClause).append(cmp).append("?").append(")");
            for (T key : list) {
                this.whereArgs.add(key.toString());
            }
            return this;
        }
    }

    /**
     * Each new store starts its own writer thread, which opens the database before entering its
     * loop.
     */
    public HistoryStore() {
        helper = null;
        pendingDeletes = new HashSet<>();
        rwLock = new ReentrantReadWriteLock();
        wakeLock = new Object();
        pendingRecords = new LongSparseArray<>();
        idColumn = ColumnDef.COLUMNS[0].name;
        statusColumn = ColumnDef.COLUMNS[20].name;
        (new Thread(this, "db")).start();
    }

    public static String newTreeFilePath() {
        ensureDirs();
        return new File(treeDir, String.valueOf(UUID.randomUUID())).getAbsolutePath();
    }

    /**
     * Rows with the same key share the folder db_files/<key>, the same folder the writer thread
     * removes when that key is deleted; the directory is not created here.
     */
    public static File recordFile(String key, long recordId, String ext) {
        ensureDirs();
        File dir = new File(dbDir, key);
        return new File(dir, recordId + ext);
    }

    public static HistoryStore getInstance() {
        HistoryStore store = instance;
        if (store == null) {
            synchronized (HistoryStore.class) {
                if (instance == null)
                    instance = new HistoryStore();
                store = instance;
            }
        }
        return store;
    }

    /**
     * Creates data, tree_files, db_files and thumb under the app files directory the first time
     * any of them is needed.
     */
    public static void ensureDirs() {
        File base;
        // thumbDir is set last, so a caller that sees it set also sees the other three.
        if (thumbDir == null) {
            synchronized (SourceFactory.class) {
                base = TransferManager.appContext.getFilesDir();
                if (dataDir == null) {
                    dataDir = new File(base, "data");
                    dataDir.mkdir();
                }
                if (treeDir == null) {
                    treeDir = new File(base, "tree_files");
                    treeDir.mkdir();
                }
                if (dbDir == null) {
                    dbDir = new File(base, "db_files");
                    dbDir.mkdir();
                }
                if (thumbDir == null) {
                    thumbDir = new File(base, "thumb");
                    thumbDir.mkdir();
                }
            }
        }
    }

    /**
     * Unlocked fast path; openDatabase checks state again under the write lock, so a race with the
     * writer thread still opens the database only once.
     */
    public final void ensureOpen() {
        if (this.state == 0) {
            this.openDatabase();
        }
    }

    public final String columnName(int n) {
        return ColumnDef.COLUMNS[n].name;
    }

    /**
     * Only queues the key: the row and its file folder are removed later by the writer thread,
     * while readRecord already drops records with this key. Listeners are told at once, and
     * cleared weak references are pruned as the list is walked.
     */
    public void scheduleDelete(String s) {
        final HashSet<String> pd = this.pendingDeletes;
        synchronized (pd) {
            this.pendingDeletes.add(s);
        }
        synchronized (this.wakeLock) {
            this.dirty = true;
            this.wakeLock.notify();
        }
        ChangeNotifier notifier = ChangeNotifier.getInstance();
        synchronized (notifier) {
            if (notifier.listeners.size() != 0) {
                Iterator<WeakReference<ChangeListener>> iterator = notifier.listeners.iterator();
                while (iterator.hasNext()) {
                    ChangeListener listener = iterator.next().get();
                    if (listener == null) {
                        // listener was garbage collected
                        iterator.remove();
                        continue;
                    }
                    listener.onKeyDeleted(s);
                }
            }
        }
    }

    /**
     * Writes one row per item in a single transaction and mirrors every stored value into the
     * returned HistoryRecord, so callers get records matching the rows without rereading them.
     * Each row starts at status 10 and takes its key (column 2) from request.folder.
     */
    public List<HistoryRecord> insertRecords(List<BackupItem> list, Device device, TaskRequest request) {
        this.ensureOpen();
        BatchCallback batchCallback = new BatchCallback(0, request, device);
        LinkedList<HistoryRecord> records = new LinkedList<HistoryRecord>();
        // The lock and the transaction are released whatever the loop throws.
        this.rwLock.writeLock().lock();
        try {
            this.helper.getWritableDatabase().beginTransaction();
            try {
                for (BackupItem item : list) {
                    HistoryRecord record = new HistoryRecord();
                    ContentValues values = new ContentValues();
                    values.put(columnName(1), device.id);
                    record.columns[1] = device.id;
                    values.put(columnName(3), item.requestId);
                    record.columns[3] = item.requestId;
                    values.put(this.statusColumn, 10);
                    record.columns[20] = 10;
                    values.put(this.columnName(8), item.uid);
                    record.columns[8] = item.uid;
                    values.put(this.columnName(6), device.address);
                    record.columns[6] = device.address;
                    values.put(this.columnName(7), device.profile.nickname);
                    record.columns[7] = device.profile.nickname;
                    values.put(this.columnName(4), 0);
                    record.columns[4] = 0;
                    values.put(this.columnName(11), item.type);
                    record.columns[11] = item.type;
                    values.put(this.columnName(10), item.title);
                    record.columns[10] = item.title;
                    values.put(this.columnName(12), item.size);
                    record.columns[12] = item.size;
                    values.put(this.columnName(5), item.category);
                    record.columns[5] = item.category;
                    // Without a note, the ColumnDef default set by the HistoryRecord constructor
                    // stays in the record and the column is left out of the insert.
                    if (item.note != null) {
                        values.put(this.columnName(9), item.note);
                        record.columns[9] = item.note;
                    }
                    values.put(this.columnName(15), item.version);
                    record.columns[15] = item.version;
                    values.put(this.columnName(21), request.timestamp);
                    record.columns[21] = request.timestamp;
                    values.put(this.columnName(2), request.folder);
                    record.columns[2] = request.folder;
                    // insert returns the new row id, or -1 if the row could not be written; that
                    // value becomes slot 0 and so getId.
                    long n = this.helper.getWritableDatabase().insert("history", null, values);
                    record.columns[0] = n;
                    batchCallback.add(new TransferTask(record));
                    records.add(record);
                    // An item's list file is moved to db_files/<key>/<id>.qstree, creating the key
                    // folder on first use, so a later delete of the key removes it along with the
                    // row.
                    if (item.listFile != null) {
                        long id = record.getId();
                        File recordFile = recordFile(record.getKey(), id, ".qstree");
                        recordFile.length();
                        if (!recordFile.getParentFile().exists()) {
                            recordFile.getParentFile().mkdir();
                        }
                        new File(item.listFile).renameTo(recordFile);
                    }
                }
                // Reached only when every item was inserted; if the loop throws, endTransaction
                // rolls all rows back.
                this.helper.getWritableDatabase().setTransactionSuccessful();
            } finally {
                this.helper.getWritableDatabase().endTransaction();
            }
        } finally {
            this.rwLock.writeLock().unlock();
        }
        if (batchCallback.getCount() > 0) {
            ChangeNotifier.getInstance().notifyBatch(batchCallback);
        }
        return records;
    }

    /**
     * Returns null instead of a record whose key is queued in pendingDeletes, so rows awaiting
     * deletion by the writer stay hidden from readers.
     */
    public final HistoryRecord readRecord(Cursor cursor, HistoryRecord.CursorColumns cursorColumns) {
        HistoryRecord rec = new HistoryRecord(cursor, cursorColumns);
        synchronized (pendingDeletes) {
            if (pendingDeletes.contains(rec.getKey())) {
                return null;
            }
            else {
                return rec;
            }
        }
    }

    /**
     * Runs its body once per store: the first caller moves state from 0 to 1 under the write lock,
     * creates the helper and rewrites statuses, and any later call finds state 1 and only takes
     * and releases the lock.
     */
    public final void openDatabase() {
        rwLock.writeLock().lock();
        if (state == 0) {
            state = 1;
            helper = new DbHelper(TransferManager.appContext);
            // rows left with status 20 or 10 are moved to status 600
            ContentValues values = new ContentValues();
            values.put(statusColumn, 600);
            helper.getWritableDatabase().beginTransaction();
            helper.getWritableDatabase().update("history", values, statusColumn + "=" + 20 + " or " + statusColumn + "=" + 10, null);
            helper.getWritableDatabase().setTransactionSuccessful();
            helper.getWritableDatabase().endTransaction();
        }
        rwLock.writeLock().unlock();
    }

    /**
     * Overlays queued, not yet written column changes for this row id onto the record and returns
     * a bit mask of the columns diffMask stored; returns 0 when nothing is queued for the id.
     */
    public final int applyCached(HistoryRecord record) {
        synchronized (this.pendingRecords) {
            PooledRecord pooledCopy = this.pendingRecords.get(record.getId());
            if (pooledCopy != null) {
                return pooledCopy.diffMask(record);
            }
        }
        return 0;
    }

    /**
     * A second update for a queued id is merged into the queued copy: each changed column
     * overwrites it and its bit is ORed into the mask, so earlier queued columns survive. For
     * example, a queued change to column 4 followed by one to column 8 leaves bits 4 and 8 set. A
     * new id gets its own pooled copy, acquired so that the writer's single recycle returns it to
     * the pool.
     */
    public void cacheUpdate(PooledRecord record) {
        synchronized (this.pendingRecords) {
            PooledRecord pooledCopy2 = this.pendingRecords.get(record.getId());
            PooledRecord pooledCopy3;
            if (pooledCopy2 != null) {
                for (int i = 0; i < ColumnDef.COLUMN_COUNT; ++i) {
                    if (BitOps.isSet(record.changedMask, i)) {
                        pooledCopy2.columns[i] = record.columns[i];
                        pooledCopy2.changedMask = BitOps.setBit(pooledCopy2.changedMask, i);
                    }
                }
            }
            else {
                pooledCopy3 = PooledRecord.obtain(record);
                pooledCopy3.acquire();
                this.pendingRecords.put(record.getId(), pooledCopy3);
            }
        }
        synchronized (this.wakeLock) {
            this.dirty = true;
            this.wakeLock.notify();
        }
        ChangeNotifier notifier = ChangeNotifier.getInstance();
        synchronized (notifier) {
            if (notifier.listeners.size() != 0) {
                Iterator<WeakReference<ChangeListener>> iterator = notifier.listeners.iterator();
                // Listeners share one pooled copy, acquired once and recycled after the loop; a
                // listener that keeps it past the call has to acquire it itself, or that recycle
                // clears it and pools it.
                PooledRecord copy = PooledRecord.obtain(record);
                copy.acquire();
                while (iterator.hasNext()) {
                    ChangeListener listener = iterator.next().get();
                    if (listener == null) {
                        // listener was garbage collected
                        iterator.remove();
                        continue;
                    }
                    listener.onRecordChanged(copy);
                }
                copy.recycle();
            }
        }
    }

    @Override
    public void run() {
        this.openDatabase();
        LinkedList<PooledRecord> pendingRecords = new LinkedList<>();
        LinkedList<String> pendingDeletes = new LinkedList<>();
        while (state == 1) {
            synchronized (wakeLock) {
                if (!dirty) {
                    try {
                        wakeLock.wait();
                    } catch (final InterruptedException ex) {}
                }
                // Cleared before draining: anything queued after the drain sets dirty again and is
                // picked up on the next pass.
                dirty = false;
            }
            this.rwLock.writeLock().lock();
            synchronized (this.pendingRecords) {
                for (int i = 0; i < this.pendingRecords.size(); ++i) {
                    pendingRecords.add(this.pendingRecords.valueAt(i));
                }
                this.pendingRecords.clear();
            }
            synchronized (this.pendingDeletes) {
                pendingDeletes.addAll(this.pendingDeletes);
                this.pendingDeletes.clear();
            }
            if (pendingRecords.size() != 0 || pendingDeletes.size() != 0) {
                this.helper.getWritableDatabase().beginTransaction();
                for (String s : pendingDeletes) {
                    this.helper.getWritableDatabase().delete("history", columnName(2) + "=?", new String[] { s });
                }
                final ContentValues values = new ContentValues();
                for (PooledRecord pooledCopy : pendingRecords) {
                    values.clear();
                    // Only columns with their bit set in changedMask are written; strings go in as
                    // text and any Number as a long, while other values, null included, are left
                    // out.
                    if (!pooledCopy.isUnchanged()) {
                        for (int j = 0; j < ColumnDef.COLUMN_COUNT; ++j) {
                            if (BitOps.isSet(pooledCopy.changedMask, j)) {
                                if (pooledCopy.columns[j] instanceof String) {
                                    values.put(ColumnDef.COLUMNS[j].name, (String) pooledCopy.columns[j]);
                                }
                                else if (pooledCopy.columns[j] instanceof Number) {
                                    values.put(ColumnDef.COLUMNS[j].name, ((Number) pooledCopy.columns[j]).longValue());
                                }
                            }
                        }
                    }
                    if (values.size() > 0) {
                        this.helper.getWritableDatabase().update("history", values, this.idColumn + "=" + pooledCopy.getId(), null);
                    }
                    // Drops the reference taken in cacheUpdate, which returns the copy to the
                    // pool.
                    pooledCopy.recycle();
                }
                this.helper.getWritableDatabase().setTransactionSuccessful();
                this.helper.getWritableDatabase().endTransaction();
            }
            this.rwLock.writeLock().unlock();
            // Files are removed outside the lock; only entries directly inside db_files/<key> are
            // deleted before the folder itself.
            for (String s : pendingDeletes) {
                HistoryStore.ensureDirs();
                File dirToDel = new File(dbDir, s);
                File[] content = dirToDel.listFiles();
                if (content != null) {
                    for (int j = 0; j < content.length; j++)
                        content[j].delete();
                }
                dirToDel.delete();
            }
            pendingRecords.clear();
            pendingDeletes.clear();
        }
    }
}
