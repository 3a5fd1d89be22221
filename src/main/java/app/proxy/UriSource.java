/*
 * Reads a content URI by opening an asset file descriptor for reading through the ContentResolver,
 * then taking its length and an input stream from it. open releases anything already held before
 * reopening, so each open starts from the first byte. Any failure leaves both handles null and
 * returns false.
 */
package app.proxy;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import app.transfer.core.TransferManager;

public class UriSource extends DataSource
{
    public AssetFileDescriptor descriptor;
    public InputStream stream;
    /**
     * Taken from the descriptor, which can report -1 when the size is unknown; releaseResources
     * does not reset it.
     */
    public long length;
    public final String uri;

    public UriSource(String uri)
    {
        this.uri = uri;
    }

    @Override
    public void close() throws IOException
    {
        releaseResources();
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public boolean open() {
        releaseResources();

        boolean result = false;
        Uri target = Uri.parse(uri);

        try
        {
            ContentResolver resolver = TransferManager.appContext.getContentResolver();
            descriptor = resolver.openAssetFileDescriptor(target, "r");
            length = descriptor.getLength();
            stream = descriptor.createInputStream();
            result = true;
        }
        catch (Exception x)
        {
        }
        finally
        {
            if(!result)
                releaseResources();
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException
    {
        int result = -1;
        // Returns -1 when the source is not open.
        if(stream != null)
        {
            result = stream.read(buffer, offset, count);
        }
        return result;
    }

    @Override
    public long skip(long value) {
        long result = 0;
        if(stream != null)
        {
            try {
                result = stream.skip(value);
            } catch (IOException x) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Closes the stream before its descriptor, ignoring close errors, and clears both, so it can
     * be called any number of times.
     */
    public final void releaseResources()
    {
        if(stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }

        if(descriptor != null)
        {
            try {
                descriptor.close();
            } catch (IOException ignore) {
            }
        }

        stream = null;
        descriptor = null;
    }
}
