package app.proxy;

import java.io.Closeable;

public abstract class DataSource implements Closeable
{
    public abstract long length();

    public abstract boolean open();

    public abstract int read(byte[] buffer, int offset, int count);

    public abstract long skip(long value);

    public String mimeType() {
        return "*/*";
    }
}
