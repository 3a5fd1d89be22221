package app.mime;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.media.TransferItem;
import cn.qshareapp.android.R;

/**
 * File helpers: the kind of a file from its name, the artist a song's file name gives, and
 * opening a file with the app the system picks for its type.
 */
public class FileOpener {

    /** The MIME type for the name's extension, or null. */
    public static String getMimeType(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * 1 music, 2 video, 3 image, 12 an app package, 0 anything else.
     */
    public static int getFileType(String nameOrPath) {
        String mime = getMimeType(nameOrPath);
        if (mime == null) {
            return 0;
        }
        if (mime.startsWith("audio/")) {
            return 1;
        }
        if (mime.startsWith("video/")) {
            return 2;
        }
        if (mime.startsWith("image/")) {
            return 3;
        }
        return "application/vnd.android.package-archive".equals(mime) ? 12 : 0;
    }

    /**
     * The artist in a file name such as "Artist - Title.mp3", or null. anySeparator also splits
     * at a bare "-" or "_"; artistLast takes the part after the separator ("Title - Artist").
     */
    public static String guessArtist(String fileName, boolean anySeparator, boolean artistLast) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        String[] parts = name.split(anySeparator ? "\\s*[-_]\\s*" : " - ", 2);
        if (parts.length < 2) {
            return null;
        }
        String artist = (artistLast ? parts[1] : parts[0]).trim();
        return artist.isEmpty() ? null : artist;
    }

    /**
     * Removes the file or folder at path with all it holds; true when nothing is left there.
     */
    public static boolean delete(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * The item's content Uri, or a shareable Uri for the path it holds.
     */
    public static Uri toUri(Context context, TransferItem item) {
        if (item.uri != null && !"file".equals(item.uri.getScheme())) {
            return item.uri;
        }
        if (item.path != null && item.path.startsWith(File.separator)) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(item.path));
        }
        return item.path != null ? Uri.parse(item.path) : item.uri;
    }

    /**
     * Shows the item with the app the system picks for its type; a toast when there is none.
     */
    public static void open(Context context, TransferItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = getMimeType(item.name);
        if (type == null) {
            type = getMimeType(item.path);
        }
        intent.setDataAndType(toUri(context, item), type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.open_not_support, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the item at index of a list; there is no viewer of its own, so the view and callback
     * of a shared-element transition are not used.
     */
    public static void openFiles(Activity activity, ArrayList<TransferItem> items, int index, View sharedView,
                                 boolean transition, SharedElementCallback callback) {
        if (index >= 0 && index < items.size()) {
            open(activity, items.get(index));
        }
    }
}
