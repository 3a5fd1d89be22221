/*
 * Runs on a HandlerThread looper and keeps two maps: pendingTasks, which holds outstanding
 * requests per device id, and taskQueues, which holds ProxyTask lists per source address. Other
 * threads drive it only through message codes. Codes 0 and 1 track a relay's start and end, 2 and
 * 4 send request data to a device, and 3 drops everything for a device. Code 5 is a repeating
 * expiry sweep, and 6 to 9 change queued statuses and notify the source device. Both maps are
 * plain HashMaps, changed here in handleMessage and in enqueue, which case 2 calls on the same
 * thread.
 */
package app.proxy;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.backup.BackupItem;
import app.context.ServerManager;
import app.device.Device;
import app.device.DeviceDefaults;
import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.ItemList;
import app.history.TaskRequest;
import app.history.TaskUpdate;
import app.io.ByteArrayBuffer;
import app.transfer.core.TransferManager;
import app.transfer.core.TransferTask;

public class ProxyHandler implements ProxyTask.TaskListener, Handler.Callback {
    public final Handler handler;
    /**
     * Each SourceRegistry maps a request id to its TaskRequest, which is looked up again when a
     * reply comes in.
     */
    public final HashMap<String,SourceRegistry> pendingTasks;
    /**
     * Each ItemList keeps idle and active ProxyTasks for one source, keyed by the device address.
     */
    public final HashMap<String,ItemList<ProxyTask>> taskQueues;

    public ProxyHandler(HandlerThread thread) {
        handler=new Handler(thread.getLooper(),this);
        pendingTasks=new HashMap<>();
        taskQueues=new HashMap<>();
    }

    /**
     * Creates the device queue on first use and skips records whose id is already queued, so the
     * same record sent in two batches is queued once. Each new task is persisted with delay 10.
     */
    public final void enqueue(List<HistoryRecord> records,String deviceName) {
        ItemList<ProxyTask> queue = taskQueues.get(deviceName);
        if(queue==null) { queue=new ItemList<>(deviceName); taskQueues.put(deviceName,queue); }
        ProxyTask candidate;
        for(HistoryRecord record:records) {
            if(queue.contains(record.getId())) continue;
            candidate = new ProxyTask(record);
            queue.idleItems.items.add(candidate);
            candidate.applyDelay(10);
            candidate.flush();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            // If the task was queued as idle, it moves to the active list and the idle copy with
            // the same id is removed. An unseen source gets a new queue.
            case 0: {
                ProxyTask task=(ProxyTask) msg.obj;
                String source=task.record.getSource();
                ItemList<ProxyTask> queue=taskQueues.get(source);
                if(queue==null) { queue=new ItemList<>(source); taskQueues.put(source,queue); }
                queue.activeItems.items.add(task);
                queue.idleItems.removeById(task.record.getId());
            } break;
            // Removes the finished task. For an expired task it also deletes the .qstree and
            // .qslist files recorded under its key and id.
            case 1: {
                ProxyTask task=(ProxyTask) msg.obj;
                ItemList<ProxyTask> queue = taskQueues.get(task.record.getSource());
                if(queue!=null) queue.remove(task);
                if(task.expired) { // 缓存文件已过期，删除相关文件
                    String key=task.record.getKey();
                    long id=task.record.getId();
                    HistoryStore.recordFile(key,id,".qstree").delete();
                    HistoryStore.recordFile(key,id,".qslist").delete();
                }
            } break;
            case 2: {
                TaskRequest request=(TaskRequest)msg.obj;
                // The reply is matched by device id and then by request id. The pending request is
                // removed so a repeated reply is ignored, and any missing piece or an unknown
                // device stops the handling silently.
                SourceRegistry dtask = pendingTasks.get(request.deviceId);
                if(dtask==null) break;
                TaskRequest pending=dtask.entries.remove(request.requestId);
                if(pending==null) break;
                Device device=ServerManager.getInstance().findDevice(pending.deviceId);
                if(device==null) break;
                LinkedList<BackupItem> items=new LinkedList<>();
                ByteArrayBuffer buffer=new ByteArrayBuffer(4096);
                ByteArrayBuffer filter=new ByteArrayBuffer(4096);
                DataOutputStream ds=new DataOutputStream(buffer);
                pending.writeHeader(ds);
                // Every pending item is written. Only items whose requestId also appears in the
                // reply get their note formatted into filter, and the rest are written with no
                // extra data.
                for(BackupItem item:pending.items) {
                    items.add(item);
                    // Filter is cleared for each item so one item's formatted note cannot carry
                    // over into the next.
                    filter.reset();
                    boolean filtered = false;
                    String requestId = item.requestId;
                    for(BackupItem b:request.items) {
                        if(TextUtils.equals(b.requestId,requestId)) {
                            filtered = true;
                            break;
                        }
                    }
                    if(filtered) {
                        String note=item.note;
                        if(TransferManager.formatter!=null && !TextUtils.isEmpty(note))
                            TransferManager.formatter.format(note,filter);
                        item.writeEntry(ds,filter.buffer(),filter.length());
                    } else item.writeEntry(ds,null,0);
                    if(buffer.length()>0x200000) { // send the batch once it exceeds 2 MB
                        enqueue(HistoryStore.getInstance().insertRecords(items,device,pending),device.address);
                        ServerManager.getInstance().sendData(-1,buffer.toByteArray(),pending.deviceId);
                        items.clear();
                        buffer.reset();
                        // Each new batch starts with a fresh random request id and its own header.
                        pending.requestId= UUID.randomUUID().toString();
                        pending.writeHeader(ds);
                    }
                }
                // Leftover items go in a final batch. If nothing is left after the last flush, no
                // empty batch is sent.
                if(items.size()>0) {
                    enqueue(HistoryStore.getInstance().insertRecords(items,device,pending),device.address);
                    ServerManager.getInstance().sendData(-1,buffer.toByteArray(),pending.deviceId);
                }
            } break;
            case 3: { // 取消任务
                // Every pending request for the device is cancelled, and its whole queue is
                // removed and armed with 600 and true.
                Device device=(Device)msg.obj;
                SourceRegistry dtask=pendingTasks.remove(device.address);
                if(dtask!=null) for(TaskRequest request:dtask.entries.values()) request.cancel();
                ItemList<ProxyTask> queue=taskQueues.remove(device.address);
                if(queue!=null) queue.armAll(600,true);
            } break;
            case 4: { // 发起任务
                TaskRequest request=(TaskRequest)msg.obj;
                Device device=ServerManager.getInstance().findDevice(request.deviceId);
                // An unknown device cancels the request without sending anything.
                if(device==null) { request.cancel(); break; }
                ByteArrayBuffer buffer=new ByteArrayBuffer(4096);
                DataOutputStream ds=new DataOutputStream(buffer);
                request.writeHeader(ds);
                // Each item is written as a 0 byte, an int length, UTF-8 JSON with g and h, and a
                // trailing 'Z'. For example, {"g":"a","h":"b"} is 17 bytes, so the record takes
                // 1+4+17+1 = 23 bytes.
                for(BackupItem item:request.items) {
                    JSONObject object=new JSONObject();
                    try { object.put("g",item.requestId); object.put("h",item.note); } catch(Exception e) { }
                    String content=object.toString();
                    try { ds.write(0); byte[] bytes=content.getBytes(StandardCharsets.UTF_8);ds.writeInt(bytes.length);
                        ds.write(bytes); ds.write('Z'); } catch(IOException e) { }
                }
                SourceRegistry dtask = pendingTasks.get(request.deviceId);
                if(dtask==null) pendingTasks.put(request.deviceId,dtask=new SourceRegistry());
                dtask.entries.put(request.requestId,request);
                // The sweep is scheduled only if none is already queued, so only one chain of
                // message 5 runs at a time.
                if(!handler.hasMessages(5)) handler.sendEmptyMessageDelayed(5,5000);
                ServerManager.getInstance().sendData(-3,buffer.toByteArray(),request.deviceId);
            } break;
            // Drops every request whose expiry is earlier than elapsedRealtime. It reschedules
            // itself every 5 seconds while any registry still holds entries, and empty registries
            // stay in the map.
            case 5: {
                boolean available=false;
                for(Map.Entry<String,SourceRegistry> task:pendingTasks.entrySet()) {
                    SourceRegistry dtask=task.getValue();
                    Iterator<Map.Entry<String,TaskRequest>> iterator=dtask.entries.entrySet().iterator();
                    while(iterator.hasNext()) {
                        if(iterator.next().getValue().expiry<SystemClock.elapsedRealtime()) iterator.remove();
                    }
                    if(dtask.entries.size()>0) available = true;
                }
                if(available) handler.sendEmptyMessageDelayed(5,5000);
            } break;
            case 6: {
                TransferTask task=(TransferTask) msg.obj;
                ItemList<ProxyTask> queue = taskQueues.get(task.getSource());
                // The task is marked with status 30 in the local queue before the source device is
                // told.
                if(queue!=null) queue.updateById(task.getId(),30,false);
                JSONArray ids=new JSONArray();
                JSONArray keys=new JSONArray();
                JSONObject jo=new JSONObject();
                try {
                    jo.put("from", DeviceDefaults.localDevice.address);
                    jo.put("action",0);
                    jo.put("status",30);
                    jo.put("to", 1);
                    jo.put("ids",ids);
                    jo.put("ss",keys);
                } catch(JSONException e) { }
                // Both arrays were put into jo first and filled afterwards. toString writes their
                // contents at send time, so ids carries the task owner and ss stays empty.
                ids.put(task.getOwner());
                String target = task.getSource();
                ServerManager.getInstance().sendData(-2,jo.toString().getBytes(StandardCharsets.UTF_8),target);
            } break;
            case 7: {
                TaskUpdate update =(TaskUpdate) msg.obj;
                // Only kind 0 is handled here, and other kinds are ignored.
                if(update.kind==0) {
                    ItemList<ProxyTask> queue = taskQueues.get(update.key);
                    if(queue==null) break;
                    for(String id:update.owners) queue.updateByOwner(id,update.status);
                    for(String key:update.keys) queue.updateByKey(key,update.status,true);
                }
            } break;
            case 8: {
                String[] arr=(String[])msg.obj;
                // arr[0] is the key and arr[1] the source address, as in case 9.
                String key=arr[0];
                String source=arr[1];
                ItemList<ProxyTask> queue = taskQueues.get(source);
                if(queue!=null) queue.expire(key);
                HistoryStore.getInstance().scheduleDelete(key);
            } break;
            case 9: {
                String[] arr=(String[])msg.obj;
                ItemList<ProxyTask> queue = taskQueues.get(arr[1]);
                if(queue!=null) queue.updateByKey(arr[0],30,false);
                
                JSONArray ids=new JSONArray();
                JSONArray keys=new JSONArray();
                JSONObject jo=new JSONObject();
                try {
                    jo.put("from", DeviceDefaults.localDevice.address);
                    jo.put("action",0);
                    jo.put("status",30);
                    jo.put("to", 1);
                    jo.put("ids",ids);
                    jo.put("ss",keys);
                } catch(JSONException e) { }
                // Unlike case 6, the key goes into ss and ids stays empty.
                keys.put(arr[0]);
                String target = arr[1];
                ServerManager.getInstance().sendData(-2,jo.toString().getBytes(StandardCharsets.UTF_8),target);
            } break;
        }
        return true;
    }
}
