/*
 * Used when there is nothing to serve: open always fails, so CacheWriter reports status 1, reads
 * end at once and the length is 0.
 */
package app.proxy;

import java.io.IOException;

public class EmptySource extends DataSource
{
    @Override
    public void close() throws IOException {
    }

    @Override
    public long length() {
        return 0;
    }

    @Override
    public boolean open() {
        return false;
    }

    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        return -1;
    }

    @Override
    public long skip(long value)
    {
        return 0;
    }

    @Override
    public String mimeType() {
        return "*/*";
    }
}
