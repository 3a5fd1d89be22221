/*
 * A buffered stream that can tell how many bytes are left in total: the bytes still in its buffer
 * plus those the wrapped FileLengthStream has not yet handed over.
 */
package app.proxy;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SizedBufferedStream extends BufferedInputStream
{
    public SizedBufferedStream(InputStream inputStream) {
        super(inputStream);
    }

    public synchronized long remaining() throws IOException
    {
        if(this.in instanceof  FileLengthStream)
        {
            InputStream input = this.in;
            if (buf == null || input == null) {
                throw new IOException("BufferedInputStream is closed");
            }
            // Example: 1000 left in the file stream plus 200 unread in the buffer gives 1200.
            return ((FileLengthStream)input).remaining + (count - pos);
        }
        else return available();
    }
}
