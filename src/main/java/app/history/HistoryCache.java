/*
 * Remembers per peer where an item was saved so a repeated offer can be matched. Entries live in
 * private SharedPreferences with the key peer, content key and absolute folder joined by newlines,
 * and the value "length|path"; lookup rebuilds the key the same way and checks the file against
 * the stored length.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import app.transfer.core.TransferManager;

/**
 * What was received before: for a peer, an item or entry key and the folder it went to, the file
 * it became and that file's length (-1 for a folder). Kept in the preferences "history_cache", so a
 * resent or retried item is not received a second time.
 */
public class HistoryCache {
    public static HistoryCache instance;
    public final SharedPreferences preferences;

    public HistoryCache(Context context) {
        preferences = context.getSharedPreferences("history_cache", Context.MODE_PRIVATE);
    }

    /**
     * Lazily created with the application context from TransferManager.appContext, which has to be
     * set first.
     */
    public static synchronized HistoryCache getInstance() {
        if (instance == null) {
            instance = new HistoryCache(TransferManager.appContext);
        }
        return instance;
    }

    private static String entryKey(String peer, String contentKey, String dir) {
        // The folder is made absolute so relative and absolute spellings of the same folder give
        // the same key.
        return peer + "\n" + contentKey + "\n" + new File(dir).getAbsolutePath();
    }

    /** Null when nothing of this key from this peer went to dir. */
    public CheckResult lookup(String peer, String contentKey, String dir) {
        String value = preferences.getString(entryKey(peer, contentKey, dir), null);
        if (value == null) {
            return null;
        }
        // The first bar splits the value; the length part never holds one, so the path may contain
        // bars.
        int bar = value.indexOf('|');
        long length = Long.parseLong(value.substring(0, bar));
        File file = new File(value.substring(bar + 1));
        // Example: stored "-1|" plus a folder path is valid while that path is a directory; stored
        // "1024|" plus a file path is valid only if the file is exactly 1024 bytes, and a file
        // that has shrunk to 1000 bytes makes the result invalid.
        boolean valid = file.exists() && (length < 0 ? file.isDirectory() : file.length() == length);
        return new CheckResult(file, valid);
    }

    public void store(String peer, String contentKey, File file) {
        // -1 marks a folder, so folder entries are checked by type rather than by size.
        long length = file.isDirectory() ? -1 : file.length();
        // Keyed by the file's parent folder, so lookup has to be given the folder the file sits
        // in, not the file itself; apply writes to disk in the background.
        preferences.edit().putString(entryKey(peer, contentKey, file.getParent()),
                length + "|" + file.getAbsolutePath()).apply();
    }
}
