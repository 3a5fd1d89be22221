/*
 * Reads an index file line by line and returns one typed record per call to next. The type tells
 * what the value holds: StartEntry for 1, RootEntry for 5, FileEntry for 100, and null for 2 and
 * 6. open must succeed before next is called, and close may follow either way.
 */
package archive;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the index that app.io.AppListWriter writes, one record a call:
 * <pre>
 * index  := record*
 * record := "#FS#" name NL                          type 1, StartEntry: a manifest starts
 *         | "#/FS#" NL                              type 2: the manifest ends
 *         | "#TAG#SET" NL d* "#/TAG#" NL            type 5, RootEntry: a member of a set starts
 *         | "#TAG#SET-END" NL "#/TAG#" NL           type 6: back to the default root
 *         | "#F#" size TAB key TAB prefix TAB path NL   type 100, FileEntry (size -1: a directory)
 * d      := "%D1%" path | "%D2%" key | "%D3%" name | "%D4%1"   (each line optional)
 * </pre>
 * Other lines are skipped. A FileEntry whose line does not parse has a null info. Entries carry
 * their whole path, so no record of type 3 or 4 (DirEntry: a directory entered, left) is written.
 */
public class ArchiveReader {
    public final String path;
    /**
     * The reader stays null until open succeeds, and next dereferences it.
     */
    public BufferedReader reader;

    public ArchiveReader(String path) {
        this.path = path;
    }

    public boolean open() {
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            // A missing or unreadable file gives false and leaves reader null.
            return false;
        }
    }

    public void close() {
        try {
            // The null check lets close run even when open failed. Close errors are dropped.
            if (reader != null) reader.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Null at the end of the index, or when it cannot be read further.
     */
    public Record next() {
        try {
            String line;
            // Lines are matched by exact text or by prefix. The prefixes don't overlap, so the
            // order of the checks doesn't change the result.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#F#")) {
                    return new Record(100, parseFile(line.substring(3)));
                } else if (line.startsWith("#FS#")) {
                    return new Record(1, new StartEntry(line.substring(4)));
                } else if (line.equals("#/FS#")) {
                    return new Record(2, null);
                } else if (line.equals("#TAG#SET-END")) {
                    // The line after SET-END is consumed without checking that it is "#/TAG#".
                    reader.readLine();
                    return new Record(6, null);
                } else if (line.equals("#TAG#SET")) {
                    RootEntry root = new RootEntry();
                    // Reading stops at "#/TAG#" or at end of file, so an unclosed block still
                    // returns its root.
                    while ((line = reader.readLine()) != null && !line.equals("#/TAG#")) {
                        // Lines shorter than four chars give an empty value. A later line with the
                        // same prefix overwrites an earlier one, and unknown lines are ignored.
                        String value = line.length() >= 4 ? line.substring(4) : "";
                        if (line.startsWith("%D1%")) root.path = value;
                        else if (line.startsWith("%D2%")) root.key = value;
                        else if (line.startsWith("%D3%")) root.name = value;
                        else if (line.startsWith("%D4%")) root.cached = "1".equals(value);
                    }
                    return new Record(5, root);
                }
            }
        } catch (IOException ignored) {
        }
        // Read errors end the walk just as end of file does, so callers can't tell the two apart.
        return null;
    }

    private static FileEntry parseFile(String line) {
        FileEntry entry = new FileEntry();
        // The limit of 4 keeps any further tabs inside the path. Example: "12\tk\t\ta/b" gives
        // size 12, key "k", prefix null and info "a/b".
        String[] parts = line.split("\t", 4);
        if (parts.length == 4) {
            try {
                // Size is parsed first, so a bad number leaves every field unset: info null and
                // size 0. A line with fewer than four parts ends the same way.
                entry.size = Long.parseLong(parts[0]);
                entry.key = parts[1].isEmpty() ? null : parts[1];
                entry.prefix = parts[2].isEmpty() ? null : parts[2];
                entry.info = parts[3];
            } catch (NumberFormatException ignored) {
            }
        }
        return entry;
    }

    public static class Record {
        public final int type;
        public final Object value;

        public Record(int type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    public static class StartEntry {
        public final String name;

        public StartEntry(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * next never produces this type.
     */
    public static class DirEntry {
        public String name;
    }

    /** path: %D1%, relative to external storage ("." is its root); cached: %D4%, a folder. */
    public static class RootEntry {
        public String path;
        public String key;
        public String name;
        public boolean cached;
    }

    /** info holds the path once the line has parsed. */
    public static class FileEntry {
        public String info;
        public long size;
        public String key;
        public String prefix;

        public String getName() {
            return info;
        }
    }
}
