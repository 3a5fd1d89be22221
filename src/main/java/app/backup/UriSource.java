/*
 * Wraps a Uri as a backup source. A "file" Uri is handed to a FileSource built from its path. Any
 * other Uri is opened read-only through the ContentResolver to learn its length, and the
 * descriptor is closed in finally whether or not the work succeeded. Any exception while opening
 * yields null, or no list entry in writeTo.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import app.io.AppListWriter;
import app.util.NameEncoder;
import app.proxy.SourceFactory;
import app.transfer.core.TransferManager;

public class UriSource extends BackupSource {

    public Uri uri;
    public String title;
    public int type;
    /**
     * Set only in the constructor and only for "file" Uris; when non-null, buildItem and getInfo
     * return its results directly.
     */
    public FileSource fileDelegate;

    public UriSource(Uri uri, String name, int type) {
        this.uri = uri;
        this.title = name;
        this.type = type;

        // An empty name falls back to an encoded form of the Uri string.
        if (TextUtils.isEmpty(name)) {
            this.title = NameEncoder.encode(uri.toString());
        }

        if ("file".equals(this.uri.getScheme())) {
            fileDelegate = new FileSource(this.uri.getPath());
        }
    }

    @Override
    public BackupItem buildItem() {
        if (fileDelegate != null) {
            return fileDelegate.buildItem();
        }
        AssetFileDescriptor afd = null;
        try {
            ContentResolver cr = TransferManager.appContext.getContentResolver();
            afd = cr.openAssetFileDescriptor(uri, "r");
            BackupItem item = new BackupItem();
            // getLength returns AssetFileDescriptor.UNKNOWN_LENGTH (-1) when the provider reports
            // no length, and that value is stored as is.
            item.size = afd.getLength();
            item.type = type;
            item.title = title;
            // The key pairs the Uri with its length.
            item.uid = SourceFactory.cacheKey(uri, afd.getLength());

            return item;
        } catch (Exception exception) {
        } finally {
            // Runs on success and failure alike; an error while closing is ignored and does not
            // change the result.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException exception) {

                }
            }
        }
        return null;
    }

    @Override
    public BackupSource.Info getInfo() {
        if (fileDelegate != null) {
            return fileDelegate.getInfo();
        }
        AssetFileDescriptor afd = null;
        try {
            ContentResolver cr = TransferManager.appContext.getContentResolver();
            afd = cr.openAssetFileDescriptor(uri, "r");
            BackupSource.Info info = new BackupSource.Info();
            // directory stays false for content Uris, so a set lists them as single files.
            info.path = SourceFactory.cacheKey(uri, afd.getLength());
            info.name = title;

            return info;
        } catch (Exception exception) {
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException exception) {

                }
            }
        }
        return null;
    }

    @Override
    public void writeTo(AppListWriter out) {
        // Builds a new FileSource from the path here, and writes the root only if it exists on
        // disk.
        if ("file".equals(uri.getScheme())) {
            FileSource fs = new FileSource(uri.getPath());
            if (fs.rootFile.exists()) {
                fs.writeFile(fs.rootFile, out);
            }
        } else {
            AssetFileDescriptor afd = null;
            try {
                ContentResolver cr = TransferManager.appContext.getContentResolver();
                afd = cr.openAssetFileDescriptor(uri, "r");
                // Placed at the list root under title. If opening fails, no entry is added.
                out.addFile(SourceFactory.cacheKey(uri, afd.getLength()), File.separator + title, afd.getLength());
            } catch (Exception exception) {
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException exception) {

                    }
                }
            }
        }
    }
}
