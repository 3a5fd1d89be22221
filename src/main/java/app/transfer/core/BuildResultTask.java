/*
 * Runnable that turns sources into a TaskRequest for the device with the given key and hands it to
 * fileWorker as message 4. When ServerManager does not find that device, nothing is sent.
 */
package app.transfer.core;

import java.util.List;

import app.backup.BackupItem;
import app.backup.BaseSource;
import app.context.ServerManager;
import app.history.TaskRequest;
import app.proxy.ProxyHandler;

public class BuildResultTask implements Runnable
{

    public final TransferManager manager;
    public final List<BaseSource> items;
    public final String key;

    public BuildResultTask(TransferManager manager, List<BaseSource> items, String key){
        this.manager = manager;
        this.items = items;
        this.key = key;
    }

    @Override
    public void run() {
        ProxyHandler worker = this.manager.fileWorker;

        if (ServerManager.getInstance().findDevice(key) != null){
            TaskRequest need = new TaskRequest();
            need.deviceId = key;
            for (BaseSource source: this.items){
                BackupItem item = source.buildItem();
                // Sources whose buildItem returns null are skipped, and the request is still sent
                // if none remain.
                if (item != null){
                    item.note = source.name;
                    need.items.add(item);
                }
            }
            worker.handler.sendMessage(worker.handler.obtainMessage(4, need));
        }
    }
}
