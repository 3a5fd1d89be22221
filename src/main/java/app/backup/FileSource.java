/*
 * Turns a filesystem path into a backup item. A plain file becomes one item with its length. A
 * directory is walked recursively into a new list file, and the writer's totals and entry count
 * fill the item. rootPath is compared with each file's absolute path to make list paths relative
 * to the root.
 */
package app.backup;

import java.io.File;

import app.history.HistoryStore;
import app.io.AppListWriter;
import app.proxy.SourceFactory;

public class FileSource extends BackupSource {

    public String rootPath;
    public File rootFile;

    public FileSource(String root) {
        this.rootPath = root;
        this.rootFile = new File(this.rootPath);
    }

    @Override
    public BackupItem buildItem() {
        // A missing path yields no item.
        if (!rootFile.exists()) {
            return null;
        }
        if (rootFile.isFile()) {

            BackupItem item = new BackupItem();
            item.size = rootFile.length();
            item.type = 0;
            item.title = rootFile.getName();
            item.uid = SourceFactory.fileKey(rootFile);

            return item;
        } else {

            String listFile = HistoryStore.newTreeFilePath();
            AppListWriter out = new AppListWriter(listFile);
            if (!out.open()) {
                return null;
            }

            // listFiles returns null when the directory cannot be read; that case, like an empty
            // directory, writes no entries.
            File[] fileList = rootFile.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    writeFile(file, out);
                }
            }
            out.close();
            // An index that could not be written whole is not offered.
            if (out.failed) {
                return null;
            }

            BackupItem item = new BackupItem();

            item.uid = SourceFactory.fileKey(rootFile);

            item.title = rootFile.getName();
            item.category = 1;
            item.type = 0;
            item.size = out.totalSize;
            // version carries the number of list entries, not the default 1.
            item.version = out.count;
            item.listFile = listFile;

            return item;
        }
    }

    @Override
    public Info getInfo() {
        if (rootFile.exists()) {
            BackupSource.Info info = new BackupSource.Info();
            info.name = rootFile.getName();
            info.path = SourceFactory.fileKey(rootFile);
            info.directory = rootFile.isDirectory();
            return info;
        }
        return null;
    }

    @Override
    public void writeTo(AppListWriter out) {
        if (rootFile.exists()) {
            // Writes the root itself, so it appears as "/" plus its name, unlike buildItem, which
            // starts at the children.
            writeFile(rootFile, out);
        }
    }

    /**
     * Each directory is written with a null key and size -1 before its children; files carry their
     * key and length.
     */
    public final void writeFile(File file, AppListWriter out) {
        if (file.isFile()) {
            out.addFile(SourceFactory.fileKey(file), relativePath(file), file.length());
        } else {
            out.addFile(null, relativePath(file), -1L);
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File child : fileList) {
                    writeFile(child, out);
                }
            }
        }
    }

    /**
     * Example: with rootPath "/sdcard/Music", "/sdcard/Music/a/b.mp3" gives "/a/b.mp3", and the
     * root gives "/Music". A path shorter than rootPath is returned unchanged.
     */
    public final String relativePath(File file) {
        String node = file.getAbsolutePath();
        if (node.length() == rootPath.length()) {
            return File.separator + file.getName();
        } else if (node.length() > rootPath.length()) {
            return node.substring(rootPath.length());
        }
        return node;
    }
}
