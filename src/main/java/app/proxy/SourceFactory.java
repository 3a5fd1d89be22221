/*
 * Maps a content key to the DataSource that serves it: the start page from memory, the app's own
 * apk, an installed package's apk, or any other content URI. Keys built by fileKey, cacheKey and
 * appUrl join a URI, "|" and a trailing number. The class also implements a Glide Encoder that
 * writes a ByteBuffer to a file, and a Lifecycle that starts each listener at once.
 */
package app.proxy;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.util.ByteBufferUtil;
import com.google.android.material.shape.ShapePath;

import app.transfer.core.TransferManager;

@SuppressWarnings("WeakerAccess")
public class SourceFactory implements Encoder<Object>, Lifecycle
{
    public SourceFactory(int type) {}

    public static DataSource createSource(String cacheKey)
    {
        // an empty key or index.html serves the generated start page
        if(TextUtils.isEmpty(cacheKey) || cacheKey.equalsIgnoreCase("index.html"))
        {
            // With no formatter or no page, an EmptySource makes the request fail at open.
            byte[] page = TransferManager.formatter != null? TransferManager.formatter.getPage(): null;
            return page == null ? new EmptySource(): new BufferSource(page, "text/html; charset=utf-8");
        }
        else if(cacheKey.equalsIgnoreCase("quavito.apk")) {
            // The app's own installed apk file.
            return new BufferSource(TransferManager.appContext.getApplicationInfo().sourceDir);
        }

        // substring(6) strips the "app://" prefix
        String[] parts = cacheKey.split("\\|");
        // Only the part before the first "|" picks the source, so a trailing modification time or
        // split id does not change which file is read; splits are chosen by "@" in PackageSource.
        return cacheKey.startsWith("app://")? new PackageSource(parts[0].substring(6)): new UriSource(parts[0]);
    }

    public static String fileKey(File f)
    {
        // The file's URI, "|" and its modification time, so a change to the file yields a new key.
        return Uri.fromFile(f).toString() + "|" + f.lastModified();
    }

    public static String cacheKey(Uri uri, long lastModifyTime)
    {
        return uri.toString() + "|" + lastModifyTime;
    }

    public static String appUrl(String packageName, int splitId)
    {
        return "app://" + packageName + "|" + splitId;
    }

    @Override
    public void addListener(LifecycleListener listener)
    {
        // The listener is started at once and not stored, so removeListener has nothing to undo.
        listener.onStart();
    }

    @Override
    public boolean encode(Object data, File file, Options options)
    {
        // Expects a ByteBuffer; a failed write returns false.
        ByteBuffer buffer = (ByteBuffer) data;
        boolean success = false;
        try {
            ByteBufferUtil.toFile(buffer, file);
            success = true;
        } catch (IOException ignore) {
        }
        return success;
    }

    @Override
    public void removeListener(LifecycleListener listener) {}

    public void e(Activity activity) {}

    public void buildPath(ShapePath path, float first, float second, float third)
    {
        throw null;
    }
}
