/*
 * Turns a document Uri into a backup item. A single document becomes one item carrying its size. A
 * directory is walked recursively into a new list file, and the writer's totals fill the item.
 * rootNode is opened on first use by any of the three overrides and then reused. relativePath
 * measures against rootNode, so it must be set before writeNode runs.
 */
package app.backup;

import android.net.Uri;

import java.io.File;
import java.util.List;

import app.history.HistoryStore;
import app.io.AppListWriter;
import app.io.DocumentTree;
import app.proxy.SourceFactory;
import app.transfer.core.TransferManager;

public class ContentSource extends BackupSource {

    public Uri uri;
    public DocumentTree rootNode;

    public ContentSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public BackupItem buildItem() {
        // Opened lazily and kept, so later calls reuse the same tree node instead of reopening the
        // Uri.
        if (rootNode == null) {
            rootNode = DocumentTree.open(uri, TransferManager.appContext);
        }
        // Opening can fail, in which case no item is produced.
        if (rootNode == null) {
            return null;
        }
        if (!rootNode.directory) {

            BackupItem item = new BackupItem();
            item.size = rootNode.size;
            item.type = 0;
            item.title = rootNode.name;
            // The key combines the Uri with the document's last-modified time.
            item.uid = SourceFactory.cacheKey(uri, rootNode.lastModified);

            return item;
        } else {

            String listFile = HistoryStore.newTreeFilePath();
            AppListWriter out = new AppListWriter(listFile);
            if (!out.open()) {
                return null;
            }

            // Only the root's children are written, so paths in the list start below the root and
            // the root itself gets no line.
            List<DocumentTree> treeList = DocumentTree.listChildren(uri, TransferManager.appContext);
            for (DocumentTree tree : treeList) {
                writeNode(tree, out);
            }

            out.close();
            // An index that could not be written whole is not offered.
            if (out.failed) {
                return null;
            }

            BackupItem item = new BackupItem();

            item.uid = SourceFactory.cacheKey(uri, rootNode.lastModified);

            item.title = rootNode.name;
            item.category = 1;
            item.type = 0;
            // Size and entry count come from the writer after close; version holds the count here
            // rather than its default of 1.
            item.size = out.totalSize;
            item.version = out.count;
            item.listFile = listFile;

            return item;
        }
    }

    @Override
    public Info getInfo() {
        if (rootNode == null) {
            rootNode = DocumentTree.open(uri, TransferManager.appContext);
        }
        if (rootNode != null) {
            BackupSource.Info info = new BackupSource.Info();
            info.name = rootNode.name;
            info.path = SourceFactory.cacheKey(uri, rootNode.lastModified);
            info.directory = rootNode.directory;
            return info;
        }
        return null;
    }

    @Override
    public void writeTo(AppListWriter out) {
        if (rootNode == null) {
            rootNode = DocumentTree.open(uri, TransferManager.appContext);
        }
        if (rootNode != null) {
            // Unlike buildItem, this writes the root node itself, so it appears in the list as "/"
            // plus its name with its contents beneath it.
            writeNode(rootNode, out);
        }
    }

    /**
     * Files get a key and their size; a directory gets a null key and size -1 and is written
     * before its children, so each directory line precedes its contents. Recursion depth follows
     * the tree depth.
     */
    public final void writeNode(DocumentTree tree, AppListWriter out) {
        if (!tree.directory) {
            out.addFile(SourceFactory.cacheKey(tree.uri, tree.lastModified), relativePath(tree), tree.size);
        } else {
            out.addFile(null, relativePath(tree), -1L);
            List<DocumentTree> treeList = DocumentTree.listChildren(tree.uri, TransferManager.appContext);
            for (DocumentTree child : treeList) {
                writeNode(child, out);
            }
        }
    }

    /**
     * Lengths alone pick the case. With root path "/a/b", a node at "/a/b/c/d.txt" gives
     * "/c/d.txt", and the root itself gives the separator plus its name. A shorter path is
     * returned whole.
     */
    public final String relativePath(DocumentTree tree) {
        if (tree.path.length() == rootNode.path.length()) {
            return File.separator + tree.name;
        } else if (tree.path.length() > rootNode.path.length()) {
            return tree.path.substring(rootNode.path.length());
        }
        return tree.path;
    }

}
