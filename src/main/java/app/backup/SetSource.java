package app.backup;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import app.history.HistoryStore;
import app.io.AppListWriter;
import app.util.LogBuilder;

public class SetSource extends BaseSource {

    /**
     * Entries are written in list order.
     */
    public List<SetEntry> entries = new LinkedList<>();
    public int sortOrder;
    public String title;

    public SetSource(String title, int sortType) {
        this.sortOrder = sortType;
        // A null or empty title is stored as "".
        if (TextUtils.isEmpty(title)) {
            this.title = "";
        } else {
            this.title = title;
        }
    }

    @Override
    public BackupItem buildItem() {
        String listFile = HistoryStore.newTreeFilePath();
        AppListWriter out = new AppListWriter(listFile);
        if (!out.open()) {
            return null;
        }
        for (SetEntry entry : entries) {
            // getInfo may open the underlying file or Uri; a null result means neither header nor
            // body is written.
            BackupSource.Info info = entry.source.getInfo();
            if (info == null) {
                continue;
            }
            String fileUri = info.path;
            String fileName = info.name;
            String tag = entry.tag;
            boolean isDirectory = info.directory;

            // 集合项头部
            try {
                out.writer.write("#TAG#");
                out.writer.write("SET");
                out.writer.newLine();
                // The %D1% line is present only when a tag was given.
                if (tag != null) {
                    out.writer.write("%D1%");
                    out.writer.write(tag);
                    out.writer.newLine();
                }
                out.writer.write("%D2%");
                out.writer.write(fileUri);
                out.writer.newLine();
                out.writer.write("%D3%");
                out.writer.write(fileName);
                out.writer.newLine();
                // The %D4% line appears only for directories; its absence means a single file.
                if (isDirectory) {
                    out.writer.write("%D4%");
                    out.writer.write("1");
                    out.writer.newLine();
                }
                out.writer.write("#/TAG#");
                out.writer.newLine();
            } catch (Exception e) {
                out.failed = true;
            }
            // Written between the markers even if the header write failed; the item is then
            // not offered.
            entry.source.writeTo(out);
            // 集合项结束
            try {
                out.writer.write("#TAG#");
                out.writer.write("SET-END");
                out.writer.newLine();
                out.writer.write("#/TAG#");
                out.writer.newLine();
            } catch (Exception e) {
                out.failed = true;
            }
        }
        out.close();
        // An index that could not be written whole is not offered.
        if (out.failed) {
            return null;
        }

        BackupItem item = new BackupItem();

        // A new random UUID each call, so building the same set twice gives two different keys.
        item.uid = LogBuilder.start("push-set://").append(UUID.randomUUID().toString()).toString();

        item.title = title;
        item.category = 2;
        // type holds the sort order passed to the constructor, not a file type.
        item.type = sortOrder;
        item.size = out.totalSize;
        // The count spans the entries of every source in the set.
        item.version = out.count;
        item.listFile = listFile;

        return item;
    }

    /**
     * Pairs a source with an optional tag written into its header.
     */
    public static class SetEntry {
        public BackupSource source;
        public String tag;

        public SetEntry(BackupSource data, String tag) {
            this.source = data;
            this.tag = tag;
        }
    }

}
