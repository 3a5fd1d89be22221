/*
 * Loads transfer history on a background thread and hands it to the TransferFragment. run reads
 * the history table under the store's read lock, using a WHERE clause built from the query. It
 * drops records pending deletion or failing the in-memory recheck, then groups the rest by key
 * into BatchCallback sessions and records each task in the HistoryList task map. Finally it lets
 * the fragment turn each batch into list items and posts the list to the fragment's handler. The
 * listener must be a TransferFragment, since it is cast without a check.
 */
package app.transfer.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.resource.TransferFragment;

public class QueryRunnable implements Runnable
{
    public final HistoryList task;
    public QueryRunnable(HistoryList manager){
        this.task = manager;
    }

    @Override
    public void run(){
        task.loading = true;
        HistoryList manager = this.task;

        LinkedHashMap<String, BatchCallback> queues = new LinkedHashMap<>();
        HistoryStore configStore = HistoryStore.getInstance();
        QueryBuilder query = manager.query;
        configStore.ensureOpen();
        List<HistoryRecord> tasks = new LinkedList<HistoryRecord>();
        // The read lock is held from opening the database until the cursor is closed.
        configStore.rwLock.readLock().lock();
        Cursor cr = null;
        SQLiteDatabase db = configStore.helper.getReadableDatabase();
        String whereClause;
        // Conditions become placeholders joined by "and": operator 0 on status plus operator 6 on
        // trans_type with two values gives "status=? and trans_type in (?,?)". Unknown operator
        // codes fall back to "=".
        if (query.conditions.size() == 0) {
            whereClause = null;
        } else {
            StringBuffer condtions = new StringBuffer();
            boolean started = false;
            for (QueryBuilder.Condition row: query.conditions) {
                if (started) {
                    condtions.append(" and ");
                }
                condtions.append(ColumnDef.COLUMNS[row.column].name);
                int operator = row.operator;
                String operatorString;
                if (operator == 0) {
                    operatorString = "=";
                } else if (operator == 1) {
                    operatorString = "<>";
                } else if (operator == 6) {
                    operatorString = " in ";
                } else if (operator == 7) {
                    operatorString = " not in ";
                } else if (operator == 5) {
                    operatorString = ">";
                } else if (operator == 4) {
                    operatorString = ">=";
                } else if (operator == 3) {
                    operatorString = "<";
                } else if (operator == 2) {
                    operatorString = "<=";
                } else {
                    operatorString = "=";
                }
                condtions.append(operatorString);
                if ((row.operator != 6) && (row.operator != 7)) {
                    condtions.append("?");
                } else {
                    condtions.append("(");
                    // An empty values list gives "()" and adds no arguments.
                    if (row.values.size() > 0) {
                        for (int i = 0; i < row.values.size() - 1; i++) {
                            condtions.append("?,");
                        }
                        condtions.append("?");
                    }
                    condtions.append(")");
                }
                if (!started) {
                    started = true;
                }
            }
            whereClause = condtions.toString();
        }
        LinkedList<String> selectionArgs = new LinkedList<String>();
        // Arguments are collected in the same condition order as the placeholders, one per value
        // for in and not in, so the clause above would receive the status value and then both
        // trans_type values.
        for (QueryBuilder.Condition row: query.conditions) {
            if ((row.operator != 6) && (row.operator != 7)){
                selectionArgs.add(String.valueOf(row.value));
            }
            else {
                for (Object value: row.values) {
                    selectionArgs.add(String.valueOf(value));
                }
            }
        }
        cr = db.query("history", null, whereClause, (String[])selectionArgs.toArray(new String[selectionArgs.size()]), null, null, query.orderBy.length() > 0 ? query.orderBy.toString() : null);
        if (cr != null) {
            HistoryRecord.CursorColumns columnsInfo = new HistoryRecord.CursorColumns(cr);
            while (cr.moveToNext()) {
                TransferTask task2add = new TransferTask(cr, columnsInfo);
                // pendingDeletes is read under its own lock, and rows whose key it contains are
                // left out.
                synchronized (configStore.pendingDeletes) {
                    if (configStore.pendingDeletes.contains(task2add.getKey())) {
                        continue;
                    }
                }
                // The record is rechecked with query.matches only when applyCached's bits overlap
                // filterMask; otherwise the SQL filter alone decides.
                boolean tempMatches = (configStore.applyCached(task2add) & query.filterMask) != 0;
                if (tempMatches && !query.matches(task2add)) {
                    continue;
                }
                tasks.add(task2add);
            }
        }
        if (cr != null) {
            cr.close();
        }
        configStore.rwLock.readLock().unlock();
        Iterator iterator = tasks.iterator();
        while (iterator.hasNext()) {
            TransferTask task2add = (TransferTask)iterator.next();
            // The LinkedHashMap keeps sessions in the order their first task appears in the
            // cursor, so orderBy decides the session order.
            BatchCallback batch = (BatchCallback)queues.get(task2add.getKey());
            if (batch == null) {
                batch = new BatchCallback(task2add);
                queues.put(task2add.getKey(), batch);
            }
            batch.add(task2add);
            this.task.getTaskMap(task2add.getKey()).put(task2add.getId(), task2add);
        }
        HistoryList.TransferListener listener = this.task.listener;
        List batches = new LinkedList(queues.values());
        TransferFragment fragment = (TransferFragment) listener;
        LinkedList<TransferFragment.ListItem> targetList = new LinkedList<TransferFragment.ListItem>();
        // latestTime starts at 0, and each addSessionItems call returns the value passed to the
        // next one.
        long latestTime = 0L;
        for (BatchCallback request2add: (List<BatchCallback>) batches) {
            latestTime = fragment.addSessionItems(request2add, targetList, latestTime);
        }
        // A type-6 item always ends the list, even when no history was found.
        TransferFragment.ListItem emptyItem = new TransferFragment.ListItem();
        emptyItem.type = 6;
        targetList.add(emptyItem);
        fragment.handler.sendMessage(fragment.handler.obtainMessage(0, targetList));
    }
}
