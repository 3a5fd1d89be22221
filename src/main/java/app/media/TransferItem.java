package app.media;

import android.net.Uri;
import android.text.TextUtils;

import app.mime.FileOpener;
import com.quavito.app.QSApplication;

public class TransferItem {
    public long size;
    public long duration;
    public  String name;
    public String fileName;
    public  String title;
    public String subtitle;
    public String description;
    public boolean isFolder;
    public String thumbnail;
    public Uri uri;
    public int titleResId;
    public int type;
    public int status;
    public String path;
    public boolean isHidden;
    public String contentId;
    public long timestamp;

    public TransferItem() {
    }

    /**
     * Returns the explicit title first, then the string resource, else the empty string, so the
     * result is never null.
     */
    public String getTitle() {
        if (!TextUtils.isEmpty(title)){
            return title;
        }
        if (titleResId != 0){
            return QSApplication.instance.getString(titleResId);
        }
        return "";
    }

    public int resolveType() {
        int resolved = type;
        // Types 5, 2, 1 and 3 are kept as set. Any other type, including 0 and 4, is derived from
        // path on every call, and the field itself is not changed.
        if (5 != resolved && 2 != resolved && 1 != resolved && 3 != resolved) {
            // Derive the type from the file's category
            int fileType = FileOpener.getFileType(path);
            // File type 1 maps to 2, 2 to 1, 3 to 3, 12 to 0, and anything else to 4.
            if (1 == fileType) {
                resolved = 2;
            } else if (2 == fileType) {
                resolved = 1;
            } else if (3 == fileType) {
                resolved = 3;
            } else if (12 == fileType) {
                resolved = 0;
            } else {
                resolved = 4;
            }
        }
        return resolved;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransferItem)) {
            return false;
        }
        TransferItem item = (TransferItem) obj;
        // Type 5 items with a contentId compare by contentId alone. Otherwise the types must
        // match, and a null path on this side matches any path.
        if (type == 5 && contentId != null) {
            return contentId.equals(item.contentId);
        }
        if (type != item.type) {
            return false;
        }
        return path == null || path.equals(item.path);
    }

    @Override
    public int hashCode() {
        // Type 5 items with a contentId hash as they compare, by contentId. Items whose path
        // is null use the identity hash.
        if (type == 5 && contentId != null) {
            return contentId.hashCode();
        }
        return path != null ? path.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public TransferItem(int type) {
        this.type = type;
    }
}
