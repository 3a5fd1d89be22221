package app.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose backing array and count can be read without a copy.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {
    public ByteArrayBuffer(int size) {
        super(size);
    }

    public byte[] buffer() {
        return buf;
    }

    public int length() {
        return count;
    }
}
