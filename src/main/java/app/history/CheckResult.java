/*
 * Wraps either a history row's side file, which can be rewritten as text, or a cached earlier
 * receipt, with whether that receipt still holds up.
 */
package app.history;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.transfer.ResumableFileOutput;

/**
 * Either a file kept beside a history row (db_files/key/id.ext: the index of a received item, or
 * the list of the paths it wrote), or what HistoryCache found for an item received before.
 */
public class CheckResult {
    public File file;
    /** Length of the row's file when made; the receiver sends it as the index's resume size. */
    public long size;
    /** The row's file opened for writing, or the path (String) HistoryCache holds. */
    public Object payload;
    public boolean valid;

    public CheckResult(long rowId, String sessionKey, String ext) {
        file = HistoryStore.recordFile(sessionKey, rowId, ext);
        // File.length gives 0 for a file that does not exist, so a row with no file yet reports
        // size 0.
        size = file.length();
    }

    public CheckResult(File file, boolean valid) {
        this.file = file;
        // For a cached receipt the payload is the path string, not a writer.
        this.payload = file.getAbsolutePath();
        this.valid = valid;
    }

    /** Starts the row's file over; payload stays null when it cannot be written. */
    public void open() {
        try {
            file.getParentFile().mkdirs();
            // Positions 0 and 0 start the file from the beginning; parent folders are created
            // first so the open does not fail on a new session.
            payload = new ResumableFileOutput(file, 0, 0);
        } catch (IOException e) {
            payload = null;
        }
    }

    public void write(String text) {
        try {
            // Does nothing before open or after close, and write errors are swallowed, so a failed
            // write leaves a short file with no signal.
            if (payload != null) {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                ((ResumableFileOutput) payload).write(bytes, 0, bytes.length);
            }
        } catch (IOException ignored) {
        }
    }

    public void close() {
        try {
            if (payload != null) {
                ((ResumableFileOutput) payload).close();
            }
        } catch (IOException ignored) {
        }
        // Cleared even if closing failed, so later writes become no-ops.
        payload = null;
    }

    /** The file received before is still there, whole. */
    public boolean isValid() {
        return valid;
    }

    public void release() {
    }
}
