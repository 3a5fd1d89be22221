/*
 * Logs group events through a shared FileLogWriter: each log call builds a thread-and-tag prefix
 * with formatMessage and, once ServerManager.inited is set, queues the tag and message for the
 * file writer. The writer formats each record on its executor's thread, opens its file under the
 * app's external linklogs folder on first use, and keeps that stream for all later records. Only
 * logError also sends its line to the platform log.
 */
package app.group;

import android.util.Log;

import app.context.ServerManager;
import app.util.LogBuilder;
import app.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;

public class LinkLog {
    /**
     * One writer for the whole process; enabled and executor have to be set on it before any
     * record is written.
     */
    public static FileLogWriter writer = new FileLogWriter();

    public static class FileLogWriter {
        public ExecutorService executor;
        public boolean enabled;
        public OutputStream stream;

        /**
         * Drops the record unless enabled is true and both tag and message are non-null; a
         * non-null executor is required once those pass.
         */
        public void write(final String type, final String tag, final String message, final Throwable throwable) {
            if (this.enabled && message != null && tag != null) {
                // The time is taken here, on the caller's thread, so each record carries the
                // moment it was logged rather than the moment the executor got to it.
                final long now = System.currentTimeMillis();
                this.executor.execute(new Runnable() {
                    public void run() {
                        if (message != null && type != null && tag != null) {
                            // Opened lazily on the executor thread and then kept; if opening
                            // fails, stream stays null, this record is lost, and opening is tried
                            // again with the next record.
                            if (FileLogWriter.this.stream == null) {
                                try {
                                    Date now = new Date();
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    // One folder per day, named by the date on which the stream is
                                    // opened; a stream opened before midnight keeps writing to
                                    // that day's folder.
                                    String dateDir = dateFormat.format(now);
                                    File root = ServerManager.appContext.getExternalFilesDir("linklogs");
                                    File dirFile = new File(root, dateDir);
                                    dirFile.mkdirs();
                                    String fileName = new SimpleDateFormat("").format(now);
                                    File file = new File(dirFile, fileName);
                                    if (!file.exists()) {
                                        file.createNewFile();
                                    }
                                    // FileOutputStream without append starts the file empty, so a
                                    // file of the same name already there is overwritten.
                                    FileLogWriter.this.stream = new BufferedOutputStream(new FileOutputStream(file));
                                } catch (IOException ignored) {
                                }
                            }
                            if (FileLogWriter.this.stream != null) {
                                try {
                                    SimpleDateFormat logDateFormat = new SimpleDateFormat("");
                                    // Record layout: time, then ":<", type and ">", then tag in
                                    // square brackets, the message and a newline, and, when a
                                    // throwable is given, its stack trace and another newline.
                                    FileLogWriter.this.stream.write(logDateFormat.format(new Date(now)).getBytes());
                                    FileLogWriter.this.stream.write(":<".getBytes());
                                    FileLogWriter.this.stream.write(type.getBytes());
                                    FileLogWriter.this.stream.write(">".getBytes());
                                    FileLogWriter.this.stream.write("[".getBytes());
                                    FileLogWriter.this.stream.write(tag.getBytes());
                                    FileLogWriter.this.stream.write("]".getBytes());
                                    FileLogWriter.this.stream.write(message.getBytes());
                                    FileLogWriter.this.stream.write("\n".getBytes());
                                    if (throwable != null) {
                                        FileLogWriter.this.stream.write(Log.getStackTraceString(throwable).getBytes());
                                        FileLogWriter.this.stream.write("\n".getBytes());
                                    }
                                    // Flushed after every record, since the buffered stream is not
                                    // closed here and unflushed bytes would otherwise sit in
                                    // memory.
                                    FileLogWriter.this.stream.flush();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Before ServerManager.inited is set the call does nothing; after that the record goes only to
     * the file, not to the platform log.
     */
    public static void logDebug(String tag, String message) {
        if (ServerManager.inited) {
            formatMessage(tag);
        }
        if (ServerManager.inited) {
            writer.write("", tag, message, null);
        }
    }

    public static void logInfo(String tag, String message) {
        if (ServerManager.inited) {
            formatMessage(tag);
        }
        if (ServerManager.inited) {
            writer.write("", tag, message, null);
        }
    }

    public static void logWarn(String tag, String message) {
        // The prefix is built even before initialisation, but only the file record is written.
        formatMessage(tag);
        if (ServerManager.inited) {
            writer.write("", tag, message, null);
        }
    }

    public static void logError(String tag, String message) {
        String content = formatMessage(tag) + message;
        // The only level that reaches the platform log, under the tag Q-GROUP with the prefix
        // before the message; this happens whether or not ServerManager.inited is set.
        Log.e("Q-GROUP", content);
        if (ServerManager.inited) {
            writer.write("", tag, message, null);
        }
    }

    /**
     * The throwable reaches only the file record, where its stack trace follows the message.
     */
    public static void logException(String tag, String message, Throwable throwable) {
        formatMessage(tag);
        if (ServerManager.inited) {
            writer.write("", tag, message, throwable);
        }
    }

    /**
     * Once ServerManager.inited is set, the prefix holds the current thread's name, a dash and its
     * id, then the tag between "]{" and "}"; before that it is the tag between braces, built by
     * StringUtils.wrap.
     */
    public static String formatMessage(String tag) {
        if (ServerManager.inited) {
            StringBuilder sb = LogBuilder.start("")
                    .append(Thread.currentThread().getName())
                    .append("-")
                    .append(Thread.currentThread().getId())
                    .append("]{")
                    .append(tag)
                    .append("}");
            return sb.toString();
        }
        return StringUtils.wrap("{", tag, "}");
    }
}
