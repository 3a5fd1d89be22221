/*
 * Coordinates incoming transfers on a single HandlerThread, where handleMessage switches on
 * msg.what. The messages persist newly offered items into the history database, rebuild work from
 * stored rows, apply remote status updates, reject or expire tasks while telling the source
 * device, and request thumbnails. Work is grouped per source device in tasks, a map of TaskQueue
 * keyed by device id. Each queue holds idle and active DownloadSession objects, and dispatch
 * starts a DownloadWorker thread for at most maxActive of them. Workers report back by posting
 * message 1, which frees the slot and dispatches the next idle session on the looper thread.
 */
package app.transfer;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.backup.BackupItem;
import app.context.ServerManager;
import app.device.Device;
import app.device.DeviceDefaults;
import app.history.ChangeNotifier;
import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.ItemList;
import app.history.TaskRequest;
import app.history.TaskUpdate;
import app.transfer.core.BatchCallback;
import app.transfer.core.ColumnDef;
import app.transfer.core.TransferTask;
import app.io.ByteArrayBuffer;
import app.util.NameEncoder;

public class TransferHandler implements Handler.Callback, DownloadSession.TransferOwner {
    public final Handler handler;
    public final HashMap<String, TaskQueue> tasks;

    public TransferHandler(HandlerThread handlerThread) {
        // Messages are processed one at a time on the looper of the given thread, so the handler's
        // own changes to tasks do not interleave.
        this.handler = new Handler(handlerThread.getLooper(), this);
        this.tasks = new HashMap<>();
    }

    /**
     * Lazily creates a queue for a device with maxActive 1, so each source device downloads one
     * session at a time. Later calls with the same id return the same queue.
     */
    public final TaskQueue obtainQueue(String ownerId) {
        TaskQueue queue = tasks.get(ownerId);
        if (queue == null) {
            queue = new TaskQueue(ownerId, 1);
            tasks.put(ownerId, queue);
        }
        return queue;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // 任务入队（分发）
        if (msg.what == 0) {
            TaskRequest taskRequest = (TaskRequest) msg.obj;
            Device remote = ServerManager.getInstance().findDevice(taskRequest.deviceId);
            if (remote == null) {
                return true;
            }

            for (BackupItem item : taskRequest.items) {
                // Thumbnail bytes go to thumbDir, then the encoded device id, then the encoded
                // note. Write errors are ignored, but note is still replaced by the absolute path,
                // so the row stores that path even if the file was not written.
                if (item.payload != null) {
                    String subPath = NameEncoder.encode(taskRequest.deviceId);
                    String fileName = NameEncoder.encode(item.note);
                    HistoryStore.ensureDirs();
                    File folder = new File(HistoryStore.thumbDir, subPath);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File thumbnail = new File(folder, fileName);
                    FileOutputStream fos = null;
                    try {
                        thumbnail.createNewFile();
                        fos = new FileOutputStream(thumbnail);
                        fos.write(item.payload);
                    } catch (IOException ignore) {
                        // We ignore file thumbnail persist issue
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignore) {

                            }
                        }
                    }
                    item.note = thumbnail.getAbsolutePath();
                }
            }

            HistoryStore historyStore = HistoryStore.getInstance();
            historyStore.ensureOpen(); // 确保打开

            // 准备
            LinkedList<HistoryRecord> records = new LinkedList<>();
            // The write lock is held across the whole batch of inserts, and the rows are committed
            // together when the loop ends.
            historyStore.rwLock.writeLock().lock();
            historyStore.helper.getWritableDatabase().beginTransaction();
            BatchCallback batch = new BatchCallback(1, taskRequest, remote);
            for (BackupItem item : taskRequest.items) {

                HistoryRecord record = new HistoryRecord();
                ContentValues cv = new ContentValues();

                // Each value goes both into ContentValues for the database and into
                // record.columns, so the in-memory record matches the row without reading it back.
                // Status is stored as 10 in column 20.
                cv.put(historyStore.columnName(1), remote.id);
                record.columns[1] = remote.id;

                cv.put(historyStore.columnName(3), item.requestId);
                record.columns[3] = item.requestId;

                cv.put(historyStore.statusColumn, 10);
                record.columns[20] = 10;

                cv.put(historyStore.columnName(8), item.uid);
                record.columns[8] = item.uid;

                cv.put(historyStore.columnName(6), remote.address);
                record.columns[6] = remote.address;

                cv.put(historyStore.columnName(7), remote.profile.nickname);
                record.columns[7] = remote.profile.nickname;

                cv.put(historyStore.columnName(4), 1);
                record.columns[4] = 1;

                cv.put(historyStore.columnName(11), item.type);
                record.columns[11] = item.type;

                cv.put(historyStore.columnName(10), item.title);
                record.columns[10] = item.title;

                cv.put(historyStore.columnName(12), item.size);
                record.columns[12] = item.size;

                cv.put(historyStore.columnName(5), item.category);
                record.columns[5] = item.category;

                if (item.note != null) {
                    cv.put(ColumnDef.COLUMNS[9].name, item.note);
                    record.columns[9] = item.note;
                }

                cv.put(historyStore.columnName(15), item.version);
                record.columns[15] = item.version;

                cv.put(historyStore.columnName(17), taskRequest.formatter.buildName(item));
                record.columns[17] = taskRequest.formatter.buildName(item);

                cv.put(historyStore.columnName(21), taskRequest.timestamp);
                record.columns[21] = taskRequest.timestamp;

                cv.put(historyStore.columnName(2), taskRequest.folder);
                record.columns[2] = taskRequest.folder;

                // 生成数据记录
                record.columns[0] = historyStore.helper.getWritableDatabase().insert("history", null, cv);

                batch.add(new TransferTask(record));

                records.add(record);

            }

                historyStore.helper.getWritableDatabase().setTransactionSuccessful();
                historyStore.helper.getWritableDatabase().endTransaction();
                historyStore.rwLock.writeLock().unlock();

            // Listeners are only told when the batch actually holds tasks, so an empty item list
            // sends nothing.
            if (batch.getCount() > 0) {
                // 通知变更
                ChangeNotifier.getInstance().notifyBatch(batch);
            }

            // 入队列中
            TaskQueue taskQueue = obtainQueue(taskRequest.deviceId);
            for (HistoryRecord record : records) {
                // A record whose id is already in the queue is skipped, so repeating a request
                // does not add a second session for it. New sessions start idle with status 10,
                // and dispatch decides which ones run.
                if (!taskQueue.contains(record.getId())) {

                    //创建任务
                    DownloadSession session = new DownloadSession(record, this);

                    // 按照等待任务添加
                    taskQueue.idleItems.items.add(session);
                    session.applyDelay(10);
                    session.flush();
                }
            }

            taskQueue.dispatch();
            return true;
        }

        // 移除设备队列
        if (msg.what == 3) {
            String id = (String) msg.obj;
            TaskQueue taskQueue = tasks.remove(id);
            if (taskQueue != null) {
                taskQueue.armAll(600, true);
            }
            return true;
        }

        // 开始应用传输状态
        if (msg.what == 4) {
            TaskUpdate statusRequest = (TaskUpdate) msg.obj;
            // Only kind 0 updates are applied, on the queue named by key. The status is set first
            // for every listed owner, then for every listed key.
            if (statusRequest.kind == 0) {
                TaskQueue taskQueue = tasks.get(statusRequest.key);
                if (taskQueue != null) {

                    for (String owner : statusRequest.owners) {
                        // 更新状态
                        taskQueue.updateByOwner(owner, statusRequest.status);
                    }

                    for (String key : statusRequest.keys) {
                        // 更新状态
                        taskQueue.updateByKey(key, statusRequest.status, true);
                    }

                }
            }
            return true;
        }

        // 服务端任务结束（立即）
        if (msg.what == 5) {
            // Message 5 marks the task with 30 locally, then sends the source device a JSON
            // command whose ids array holds the record's owner.
            HistoryRecord record = (TransferTask) msg.obj;
            TaskQueue taskQueue = tasks.get(record.getSource());
            if (taskQueue != null) {
                taskQueue.updateById(record.getId(), 30, false);
            }
            // 发送指令给源设备
            JSONArray ids = new JSONArray();
            JSONArray uids = new JSONArray();
            JSONObject json = new JSONObject();
            try {
                json.put("from", DeviceDefaults.localDevice.address);
                json.put("action", 0);
                json.put("status", 30);
                json.put("to", 0);
                // The arrays are filled after being put into json. org.json keeps the same array
                // objects, so their later contents appear in toString.
                json.put("ids", ids);
                json.put("ss", uids);
            } catch (JSONException ignore) {

            }
            ids.put(record.getOwner());
            String targetId = record.getSource();
            ServerManager.getInstance().sendData(-2, json.toString().getBytes(StandardCharsets.UTF_8), targetId);
            return true;
        }

        // 任务过期
        if (msg.what == 6) {
            // Message 6 carries an owner and a device id. expire is called on the device queue if
            // one exists, and scheduleDelete runs for the owner even when no queue is present.
            String[] pair = (String[]) msg.obj;
            String owner = pair[0];
            String targetId = pair[1];
            TaskQueue taskQueue = tasks.get(targetId);
            if (taskQueue != null) {

                taskQueue.expire(owner);

            }
            HistoryStore.getInstance().scheduleDelete(owner);
            return true;
        }

        // 拒绝任务并通知源设备
        if (msg.what == 7) {
            // Mirrors message 5 with two differences: the queue is updated by key rather than by
            // id, and the owner goes into the ss array while ids stays empty.
            String[] pair = (String[]) msg.obj;
            String owner = pair[0];
            String targetId = pair[1];

            TaskQueue taskQueue = tasks.get(targetId);
            if (taskQueue != null) {
                taskQueue.updateByKey(owner, 30, false);
            }

            // 发送指令给源设备
            JSONArray ids = new JSONArray();
            JSONArray uids = new JSONArray();
            JSONObject json = new JSONObject();
            try {
                json.put("from", DeviceDefaults.localDevice.address);
                json.put("action", 0);
                json.put("status", 30);
                json.put("to", 0);
                json.put("ids", ids);
                json.put("ss", uids);
            } catch (JSONException ignore) {

            }
            uids.put(pair[0]);
            ServerManager.getInstance().sendData(-2, json.toString().getBytes(StandardCharsets.UTF_8), targetId);
            return true;
        }

        // 服务端拉取任务
        if (msg.what == 8) {
            // Message 8 rebuilds work from the database. Under the read lock it reads rows where
            // column 2 equals the owner, column 4 is 1 and status is at least 300, and refreshes
            // each through applyCached. The rows are then queued for device pair[1] the same way
            // as in message 0.
            String[] pair = (String[]) msg.obj;
            // 检索状态任务添加待处理
            HistoryStore historyStore = HistoryStore.getInstance();
            String owner = pair[0];
            historyStore.ensureOpen(); // 确保打开
            historyStore.rwLock.readLock().lock();

            LinkedList<HistoryRecord> records = new LinkedList<>();

                    HistoryStore.SelectionBuilder selectionBuilder = new HistoryStore.SelectionBuilder();
                    selectionBuilder.addCondition(historyStore.columnName(2), "=", new String[]{owner});
                    selectionBuilder.addCondition(historyStore.columnName(4), "=", new Integer[]{1});
                    selectionBuilder.addCondition(historyStore.statusColumn, ">=", new Integer[]{300});
                            // 检索
                            Cursor cursor = historyStore.helper.getReadableDatabase().query("history", null, selectionBuilder.whereClause.toString(), selectionBuilder.whereArgs.toArray(new String[selectionBuilder.whereArgs.size()]), null, null, null, null);

                            // A null cursor yields no records, and the read lock is still released
                            // below.
                            if (cursor != null) {

                            HistoryRecord.CursorColumns columns = new HistoryRecord.CursorColumns(cursor);

                                while (cursor.moveToNext()) {

                            HistoryRecord record = historyStore.readRecord(cursor, columns);
                                    if (record != null) {

                                historyStore.applyCached(record);

                                        records.add(record);
                                    }
                                }
                            }

                            if (cursor != null) {
                            cursor.close();
                            }

            historyStore.rwLock.readLock().unlock();

            // 处理批量任务
            TaskQueue taskQueue = obtainQueue(pair[1]);
            for (HistoryRecord record : records) {
                if (!taskQueue.contains(record.getId())) {
                    //创建任务
                    DownloadSession session = new DownloadSession(record, this);
                    // 按照等待任务添加
                    taskQueue.idleItems.items.add(session);
                    session.applyDelay(10);
                    session.flush();
                }
            }

            taskQueue.dispatch();

            return true;
        }

        // 任务线程结束
        if (msg.what == 1) {
            // Message 1 comes from DownloadWorker when its thread ends. Clearing worker lets
            // dispatch start a new thread for this session if it is queued again.
            DownloadSession task = (DownloadSession) msg.obj;
            // 线程空闲
            task.worker = null;
            // 移除任务
            TaskQueue taskQueue = tasks.get(task.record.getSource());
            if (taskQueue != null) {
                taskQueue.remove(task);
            }

            // Attached sessions are not requeued; if they have also expired, their .qstree and
            // .qslist files for the record's key and id are deleted. Detached sessions whose
            // record still has status 10 go back to idle, and the queue is recreated if message 3
            // removed it meanwhile.
            if (task.attached) {
                if (task.expired) {
                    String keyId = task.record.getKey();
                    long id = task.record.getId();
                    // 删除临时文件
                    HistoryStore.recordFile(keyId, id, ".qstree").delete();
                    // 删除缓存文件
                    HistoryStore.recordFile(keyId, id, ".qslist").delete();
                }
            } else if (task.record.getStatus() == 10) {
                // 重新放入等待队列
                if (taskQueue == null) {
                    taskQueue = obtainQueue(task.record.getSource());
                }
                taskQueue.idleItems.items.add(task);
            }

            // Dispatch runs whenever a queue exists, so the freed slot is reused at once.
            if (taskQueue != null) {
                // 调整下载
                taskQueue.dispatch();
            }
            return true;
        }

        // 开始下载任务
        if (msg.what == 2) {
            // Message 2 builds one binary request for thumbnails. writeHeader comes first, then
            // one record for each item that still lacks a file under thumbDir, the encoded folder
            // and the encoded note. Items that already have a file are removed from the request.
            TaskRequest taskRequest = (TaskRequest) msg.obj;
            Iterator<BackupItem> pointer = taskRequest.items.iterator();
            ByteArrayOutputStream buffer = new ByteArrayBuffer(4096);
            DataOutputStream dos = new DataOutputStream(buffer);

            taskRequest.writeHeader(dos);

            while (pointer.hasNext()) {
                BackupItem taskItem = pointer.next();
                String folder = NameEncoder.encode(taskRequest.folder);
                String fileName = NameEncoder.encode(taskItem.note);
                HistoryStore.ensureDirs();
                File exists = new File(new File(HistoryStore.thumbDir, folder), fileName);

                if (exists.exists()) {
                    pointer.remove(); // 删除对象
                    continue;
                }

                JSONObject group = new JSONObject();

                try {
                    group.put("g", taskItem.requestId);
                } catch (Exception ignore) {

                }
                // 拉取任务的时候，每个项生成一个属性添加到列表
                String content = group.toString();
                // Each record is byte 0, a big-endian int length, the UTF-8 JSON and byte 90. For
                // requestId ab the JSON {"g":"ab"} is 10 bytes, so the record takes 16.
                try {
                    dos.write(0); // 属性头
                    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                    dos.writeInt(bytes.length); // 属性长度
                    dos.write(bytes); // 属性内容
                    dos.write(90); // 块尾
                } catch (IOException e) {
                    // 写入不用管
                }
            }
            // The whole buffer goes to taskRequest.deviceId with type -4, even when every item was
            // removed and only the header remains.
            ServerManager.getInstance().sendData(-4, buffer.toByteArray(), taskRequest.deviceId);
            return true;
        }

        return true;
    }

    /**
     * Per-device list of sessions built on ItemList, which supplies idleItems and activeItems.
     * maxActive caps how many sessions may be active at once.
     */
    public static class TaskQueue extends ItemList<DownloadSession> {
        public final int maxActive;

        public TaskQueue(String key, int max) {
            super(key);
            this.maxActive = max;
        }
        // 检查下载列表
        public void dispatch () {
            // Moves idle sessions to active in order until maxActive is reached, and starts a
            // DownloadWorker only for sessions without one. With maxActive 1, no active session
            // and idle [A, B], A becomes active and starts its thread while B waits for the next
            // dispatch.
            if (activeItems.size() >= maxActive) {
                return;
            }
            if (idleItems.size() <= 0) {
                return;
            }
            Iterator<DownloadSession> iterator = idleItems.iterator();
            while (activeItems.size() < maxActive && iterator.hasNext()) {
                DownloadSession next = iterator.next();
                iterator.remove();
                activeItems.add(next);
                if (next.worker == null) {
                    next.worker = new DownloadWorker(next);
                    next.worker.start();
                }
            }
        }
    }
}
