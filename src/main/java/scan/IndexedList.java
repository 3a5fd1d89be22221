/*
 * Reads the folder's manifest line by line into APK file paths and keeps the main entry at the
 * front of the list.
 */
package scan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The APK files of a received split app folder, read from its ".app_list" manifest (lines
 * "main|base.apk", "sub|split.apk", relative to the folder), the base APK first.
 */
public class IndexedList {
    public final File dir;

    public IndexedList(String dir) {
        this.dir = new File(dir);
    }

    public List<File> listFiles() {
        ArrayList<File> files = new ArrayList<>();
        // A missing or unreadable manifest ends the reading quietly; whatever was read so far,
        // possibly an empty list, is returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, ".app_list")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Everything after the first '|' is the file name, and a line with no '|' uses the
                // whole line, since indexOf returns -1. For example, "sub|split.apk" gives
                // dir/split.apk.
                File apk = new File(dir, line.substring(line.indexOf('|') + 1));
                if (line.startsWith("main|")) {
                    // Inserted at index 0, so the main APK comes first wherever its line is. If
                    // there are two main lines, the later one ends up first.
                    files.add(0, apk);
                } else {
                    files.add(apk);
                }
            }
        } catch (IOException ignored) {
        }
        return files;
    }
}
