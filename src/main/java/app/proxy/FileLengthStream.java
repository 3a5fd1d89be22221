/*
 * Wraps a FileInputStream and counts down remaining from the file's length as bytes are read or
 * skipped. This lets SizedBufferedStream report the bytes left without asking the file again.
 */
package app.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileLengthStream extends InputStream
{
    public InputStream stream;
    /**
     * Starts at the file length taken at construction and is forced to 0 at end of stream, even if
     * the file changed size.
     */
    public long remaining;

    public FileLengthStream(String path) throws FileNotFoundException {
        File file = new File(path);
        stream = new FileInputStream(file);
        remaining = file.length();
    }

    public int available() throws IOException
    {
        // Clamped because available returns an int: a 3 GB file reports Integer.MAX_VALUE.
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    public void close() throws IOException
    {
        stream.close();
    }

    public int read() throws IOException {
        int result = stream.read();
        if(result == -1)
            remaining = 0;
        else
            remaining --;
        return result;
    }

    public long skip(long value) throws IOException
    {
        long result = stream.skip(value);
        remaining -= result;
        return result;
    }

    public int read(byte[] buffer, int offset, int count) throws IOException
    {
        int result = stream.read(buffer, offset, count);
        if(result == -1)
            remaining = 0;
        else
            remaining -= result;
        return result;
    }
}
