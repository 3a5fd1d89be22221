/*
 * Serves bytes either from an in-memory array or from a file opened through a counting, buffered
 * stream, behind the DataSource interface. The data field holds one or the other. A byte[] means
 * filePath carries the MIME type and position is the read cursor. A SizedBufferedStream means
 * filePath is a path and position holds the byte count found at open time. In file mode, open must
 * come before read or skip, and close releases only the stream.
 */
package app.proxy;

import android.webkit.MimeTypeMap;

import java.io.IOException;

public class BufferSource extends DataSource
{
    /**
     * Either a byte[] or a SizedBufferedStream; stays null in file mode until open succeeds.
     */
    public Object data;
    /**
     * A file path in file mode, but the MIME type when built from a byte array.
     */
    public String filePath;
    /**
     * Read cursor for an array; for a file, the remaining byte count taken when it was opened,
     * which length then reports.
     */
    public long position;

    /**
     * Array mode: open returns true at once and mimeType returns the given string.
     */
    public BufferSource(byte[] data, String mimeType)
    {
        this.data = data;
        this.filePath = mimeType;
    }

    /**
     * File mode: nothing is opened until open is called.
     */
    public BufferSource(String path)
    {
        this.filePath = path;
    }

    public BufferSource() {
    }

    @Override
    public void close()
    {
        if(data != null)
        {
            // An array has nothing to release and is kept, so the source can still answer length
            // and read afterwards.
            if(data instanceof byte[])
                return;

            SizedBufferedStream buffered = (SizedBufferedStream)data;
            if(buffered != null)
            {
                try {
                    buffered.close();
                } catch (IOException ignore) {
                }
            }
            data = null;
        }
    }

    @Override
    public long length() {
        // For a file this is the stream's remaining count at open time, not a live value, so a
        // later skip does not lower it.
        return data instanceof byte[] ? ((byte[])data).length : position;
    }

    @Override
    public boolean open()
    {
        // First open in file mode wraps the file so its total size is known before any byte is
        // read.
        if(data == null)
        {
            if (filePath != null)
            {
                try {
                    SizedBufferedStream bufferedStream = new SizedBufferedStream(new FileLengthStream(filePath));
                    data = bufferedStream;
                    position = bufferedStream.remaining();
                    return true;
                } catch (IOException x) {
                    // remaining can throw after data has been set, so the new stream is closed
                    // here before data is cleared.
                    if (data != null)
                    {
                        try {
                            ((SizedBufferedStream) data).close();
                        } catch (IOException ignore) {
                        }
                    }
                    data = null;
                }
            }
            return false;
        }
        else if(data instanceof byte[])
            return true;

        // Reaching here means a stream is already open: it is closed and the file reopened, so
        // reading restarts from the first byte.
        if(data != null)
        {
            try {
                ((SizedBufferedStream)data).close();
            } catch (IOException ignore) {

            }
        }
        data = null;
        position = 0;

        if(filePath != null)
        {
            try
            {
                SizedBufferedStream bufferedStream = new SizedBufferedStream(new FileLengthStream(filePath));
                data = bufferedStream;
                position = bufferedStream.remaining();
                return true;
            }
            catch (IOException x)
            {
                if(data != null)
                {
                    try {
                        ((SizedBufferedStream) data).close();
                    }
                    catch (IOException ignore){
                    }
                }
                data = null;
            }
        }
        return false;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException
    {
        if(data == null)
            return -1;

        int result = -1;
        if(data instanceof byte[])
        {
            byte[] array = (byte[]) data;
            // Example: a 10-byte array with position 4 leaves 6; a request for 8 copies 6, and the
            // next call returns -1.
            int remaining = (int)(array.length - position);

            if(remaining > 0) {

                result = remaining < count ? remaining: count;

                System.arraycopy(array, (int)position, buffer, offset, result);
                position += result;
            }
        }
        else
        {
            SizedBufferedStream stream = (SizedBufferedStream)data;
            if(stream != null)
            {
                result = stream.read(buffer, offset, count);
            }
        }
        return result;
    }

    @Override
    public long skip(long value)
    {
        long result  = 0;
        if(data instanceof byte[])
        {
            byte[] array = (byte[]) data;
            // Past the end the skip is clamped: with 10 bytes, position 7 and value 5, it returns
            // 3 and position becomes 10.
            if (value + position > array.length)
            {
                result = array.length - position;
                position = array.length;
            } else
            {
                result = value;
                position += value;
            }
        }
        else {
            SizedBufferedStream stream = (SizedBufferedStream)data;
            if(stream != null) {
                try {
                    // An IOException from the stream is swallowed and reported as 0 bytes skipped.
                    result = stream.skip(value);
                } catch (IOException x) {
                }
            }
        }
        return result;
    }

    @Override
    public String mimeType()
    {
        // In file mode the type is guessed from the path's extension; in array mode filePath
        // already holds the type.
        if(!(data instanceof byte[]))
        {
            String result = "*/*";
            String fileName = filePath;

            if(fileName == null || fileName.length() == 0)
                return result;

            int dot = fileName.lastIndexOf('.');
            String ext = dot > 0 ? fileName.substring(dot + 1).toLowerCase():"";

            if(!"".equals(ext)){
                MimeTypeMap mime = MimeTypeMap.getSingleton();

                if (mime.hasExtension(ext)) {
                    result = mime.getMimeTypeFromExtension(ext);
                } else {
                    // Fallback table for extensions the platform map lacks; every row is checked,
                    // so a later matching row wins.
                    for(int i = 0; i < ColumnTypes.mimeTypes.length; i ++)
                    {
                        if(ext.equals(ColumnTypes.mimeTypes[i][0]))
                            result = ColumnTypes.mimeTypes[i][1];
                    }
                }
            }

            return result;
        }
        else
            return filePath;
    }
}
