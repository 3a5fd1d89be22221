/*
 * Abstract byte source used by CacheWriter.sendEntry: open, optionally skip, read until -1, then
 * close; length and mimeType describe the data.
 */
package app.proxy;

import java.io.Closeable;
import java.io.IOException;

public abstract class DataSource implements Closeable
{
    public abstract long length();

    public abstract boolean open();

    public abstract int read(byte[] buffer, int offset, int count) throws IOException;

    public abstract long skip(long value);

    public String mimeType() {
        return "*/*";
    }
}
