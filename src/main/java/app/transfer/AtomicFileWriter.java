/*
 * Writes a list of lines to a sibling temp file (the target path plus ".tmp") and renames it onto
 * the target only at commit, so a half-written list never appears under the target name. Callers
 * call open, then writeEntry once per entry, then commit on success or discard otherwise. If the
 * target already exists when open runs, no writer is created: writeEntry then writes nothing, and
 * commit deletes the temp file and leaves the existing target untouched.
 */
package app.transfer;

import com.quavito.app.sdk.service.QuaviToException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AtomicFileWriter {
    public File target;
    public File tempFile;
    public BufferedWriter writer;
    public String parentPath;

    public AtomicFileWriter(File target) {
        this.target = target;
        tempFile = new File(target.getAbsolutePath() + ".tmp");
        // Prefix that writeEntry strips from paths in the target's directory; for target
        // /d/list.txt it is "/d/", so "/d/a/b.jpg" is written as "a/b.jpg".
        parentPath = target.getParent() + File.separator;
    }

    public void discard() {
        if(writer != null) {
            try {
                writer.close();
            } catch (IOException ex) {
            }
        }
        // Runs even when closing failed, so a discarded write leaves no temp file behind.
        tempFile.delete();
    }

    public void open() throws QuaviToException {
        boolean exist = target.exists();
        if(!exist) {
            if(!tempFile.getParentFile().exists())
                tempFile.getParentFile().mkdirs();
            try {
                tempFile.createNewFile();
                writer = new BufferedWriter(new FileWriter(tempFile));
            } catch (IOException ex) {
                QuaviToException.throwWithMessage(tempFile.getAbsolutePath());
            }
        }
    }

    /**
     * A writer that cannot close has not written its last lines: the manifest is not moved into
     * place, and the caller's discard removes the temp file.
     */
    public void commit() throws QuaviToException {
        if(writer != null) {
            try {
                writer.close();
            } catch (IOException ex) {
                QuaviToException.throwWithMessage(tempFile.getAbsolutePath());
            }
        }
        // A target that appeared after open is kept, and the temp copy is dropped.
        if(target.exists()) {
            tempFile.delete();
        } else {
            tempFile.renameTo(target);
        }
    }

    public void writeEntry(String relPath, String path) throws QuaviToException {
        try {
            // A null writer means open found an existing target or was never called, so the entry
            // is dropped without error.
            if(writer == null) return;
            // The prefix, when present, is written directly before the path with no separator.
            if(relPath != null)
                writer.write(relPath);

            if(path.startsWith(parentPath)) {
                writer.write(path.substring(parentPath.length()));
            } else {
                writer.write(path);
            }
            writer.newLine();
        } catch (IOException ex) {
            QuaviToException.throwWithMessage(tempFile.getAbsolutePath());
        }
    }
}
