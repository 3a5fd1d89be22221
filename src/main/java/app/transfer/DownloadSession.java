/*
 * A pending history row for one download. flush pushes its changed columns to the HistoryStore
 * cache, cancel stops the running worker by closing its streams, and markProgress moves the resume
 * point and the retry deadline forward.
 */
package app.transfer;

import android.os.SystemClock;

import java.io.Closeable;
import java.io.IOException;

import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.PendingItem;

public class DownloadSession extends PendingItem {
    public TransferOwner owner;

    public DownloadSession(HistoryRecord record, TransferOwner owner) {
        super(record);
        this.owner = owner;
    }

    @Override
    public void flush() {
        // Nothing is written when no column changed or the session expired. Clearing changedMask
        // after the write makes the next flush skip until a column changes again.
        if (pooled.isUnchanged() || expired) {
            return;
        }
        HistoryStore hs = HistoryStore.getInstance();
        hs.cacheUpdate(pooled);
        pooled.changedMask = 0;
    }

    // 下载线程
    public DownloadWorker worker;

    @Override
    public void cancel() {
        // worker is read once, so a concurrent change of worker can't swap it mid-cancel.
        DownloadWorker current = worker;
        if (current != null) {
            // 标记取消并关闭连接流
            TransferTask stream = current.stream;
            // The flag and both closes happen under the stream's lock. Close errors are ignored,
            // and a null side is skipped.
            synchronized (stream) {
                stream.cancelled = true;
                Closeable output = stream.output;
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignore) {

                    }
                }
                Closeable input = stream.input;
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignore) {

                    }
                }
            }
        }
    }

    public static interface TransferOwner {
    }

    public void markProgress(long contentOffset) {
        // Example: contentOffset 1000000 gives resumeOffset 1065536 and a deadline 1500 ms later
        // on the elapsedRealtime clock.
        resumeOffset = contentOffset + (65536);
        retryDeadline = SystemClock.elapsedRealtime() + 1500;
    }
    public long resumeOffset;
    public long retryDeadline;
}
