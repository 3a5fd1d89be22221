package app.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the index of a folder, a split app or a set, one UTF-8 line a record, which
 * archive.ArchiveReader reads back. The sources write the marker lines themselves through writer:
 * "#FS#name" ... "#/FS#" around a manifest, and "#TAG#SET", "%D1%".."%D4%", "#/TAG#" ...
 * "#TAG#SET-END", "#/TAG#" around each member of a set. Each entry is one line
 * "#F#size TAB key TAB prefix TAB path": size -1 marks a directory, key and prefix may be empty,
 * and the path, relative to the current root, comes last.
 */
public class AppListWriter {
    public final String path;
    public BufferedWriter writer;
    /** Set when a line could not be written; the index is then incomplete. */
    public boolean failed;
    /** Bytes and count of the file entries (directories left out). */
    public long totalSize;
    public int count;

    public AppListWriter(String path) {
        this.path = path;
    }

    public boolean open() {
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            failed = true;
        }
    }

    public void addFile(String key, String relPath, long size) {
        addEntry(null, key, relPath, size);
    }

    /**
     * prefix tags a manifest entry ("main|" or "sub|"); the receiver writes it before the saved
     * path in the manifest.
     */
    public void addEntry(String prefix, String key, String relPath, long size) {
        try {
            writer.write("#F#" + size + "\t" + (key == null ? "" : key) + "\t" + (prefix == null ? "" : prefix) + "\t" + relPath);
            writer.newLine();
        } catch (IOException e) {
            failed = true;
            return;
        }
        if (size >= 0) {
            totalSize += size;
            count++;
        }
    }
}
