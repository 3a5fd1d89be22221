/*
 * Turns the picked items into one list of sources. Then, on the calling thread, it runs one
 * BuildResultTask per device, one after another, all sharing that same list.
 */
package app.transfer;

import java.util.ArrayList;
import java.util.List;

import app.backup.BaseSource;
import app.backup.ContentSource;
import app.backup.InstalledAppSource;
import app.backup.UriSource;
import app.device.Device;
import app.media.TransferItem;
import app.transfer.core.BuildResultTask;
import app.transfer.core.TransferManager;

/**
 * Sends the picked items to each of the devices: an installed app by its package, a document
 * folder as a tree, anything else by its uri (a local folder is walked). The item's picture model
 * goes along as the source's name, from which the thumbnail is made.
 */
public class SendFilesTask implements Runnable {
    public final ArrayList<TransferItem> items;
    public final List<Device> devices;

    public SendFilesTask(ArrayList<TransferItem> items, List<Device> devices) {
        this.items = items;
        this.devices = devices;
    }

    @Override
    public void run() {
        List<BaseSource> sources = new ArrayList<>();
        for (TransferItem item : items) {
            BaseSource source;
            // Type 5 with a contentId wins even when a uri is set. Any other item without a uri is
            // skipped and reaches no device.
            if (item.type == 5 && item.contentId != null) {
                source = new InstalledAppSource(item.contentId);
            } else if (item.uri == null) {
                continue;
            } else if (item.isFolder && "content".equals(item.uri.getScheme())) {
                source = new ContentSource(item.uri);
            } else {
                source = new UriSource(item.uri, item.name, item.resolveType());
            }
            // This replaces whatever name the source was built with.
            source.name = item.fileName;
            sources.add(source);
        }
        // With no usable items, each device still gets a task, with an empty list.
        for (Device device : devices) {
            new BuildResultTask(TransferManager.getInstance(), sources, device.address).run();
        }
    }
}
