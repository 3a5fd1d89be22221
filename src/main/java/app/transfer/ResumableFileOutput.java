/*
 * Buffered file output that can continue a partly written file from a given offset. The
 * constructor picks one of three modes from the start offset and the file's current length. write
 * collects small writes in an internal buffer and passes large ones straight to the stream, and
 * close flushes the buffer before closing. bytesWritten starts at the resume point and grows by
 * every length passed to write.
 */
package app.transfer;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class ResumableFileOutput implements Closeable {
    public File file;
    public OutputStream out = null;
    public long bytesWritten;
    public int bufferedCount;
    public byte[] buffer;

    public ResumableFileOutput(File file, int bufSize, long startOffset) throws FileNotFoundException {
        // Offset 0 or an empty file truncates and starts over. A file longer than the offset is
        // opened read-write and positioned at the offset, so new bytes overwrite the tail.
        // Otherwise the output appends at the end; for example, a 500-byte file with offset 800
        // continues at 500.
        if (0 == startOffset || 0 == file.length()) {
            bytesWritten = 0;
            out = new FileOutputStream(file);
        } else if (file.length() > startOffset) {
            // 从断点处继续写入
            long offset = startOffset;
            bytesWritten = offset;
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            ParcelFileDescriptor.AutoCloseOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);

            FileChannel channel = fos.getChannel();
            try {
                if (channel != null) channel.position(offset);
            } catch (IOException e) {
            }
            out = fos;
        } else {
            bytesWritten = file.length();
            out = new FileOutputStream(file, true);
        }
        // A size of zero or less selects the default 8 KiB buffer; receiveFile passes 0.
        if (bufSize <= 0) bufSize = 8 * 1024;
         buffer = new byte[bufSize];
        this.file = file;
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            flushBuffer();
        } finally {
            out.close();
        }
    }

    public final void flushBuffer() throws IOException {
        if (bufferedCount > 0) {
            out.write(buffer, 0, bufferedCount);
            bufferedCount = 0;
        }
    }

    public synchronized void write(byte[] buffer, int off,int len) throws IOException {

        if (this.buffer == null) throw new IOException("RandomAccessFile is closed");
        if (buffer == null) throw new NullPointerException("buffer == null");

        bytesWritten += len;

        // A write at least as large as the buffer first flushes the pending bytes, which keeps the
        // order, then goes straight to the stream.
        if (len >= this.buffer.length) {
            flushBuffer();
            out.write(buffer, off, len);
            return;
        }

        if (off < 0
                || off > buffer.length - len) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + off);
        }
        if (len < 0) {
            throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + len);
        }

        // Flushes when the new bytes would fill the buffer; for example, with 8192 bytes of room
        // and 8000 pending, a 192-byte write flushes first.
        if (len >= this.buffer.length - bufferedCount) {
            flushBuffer();
        }
        System.arraycopy(buffer, off, this.buffer, bufferedCount, len);
        bufferedCount += len;
    }

}
