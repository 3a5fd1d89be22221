package app.proxy;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.transfer.core.TransferManager;

@SuppressWarnings("WeakerAccess")
public class SourceFactory implements o1.a_2, d2.h_2, d2.g_2
{
    public SourceFactory(int type) {}

    public static DataSource createSource(String cacheKey)
    {
        // an empty key or index.html serves the generated start page
        if(TextUtils.isEmpty(cacheKey) || cacheKey.equalsIgnoreCase("index.html"))
        {
            byte[] page = TransferManager.formatter != null? TransferManager.formatter.getPage(): null;
            return page == null ? new EmptySource(): new BufferSource(page, "text/html; charset=utf-8");
        }
        else if(cacheKey.equalsIgnoreCase("quavito.apk")) {
            return new BufferSource(TransferManager.appContext.getApplicationInfo().sourceDir);
        }

        // substring(6) strips the "app://" prefix
        String[] parts = cacheKey.split("\\|");
        return cacheKey.startsWith("app://")? new PackageSource(parts[0].substring(6)): new UriSource(parts[0]);
    }

    public static String fileKey(File f)
    {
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
    public void a(d2.i_2 listener)
    {
        listener.l();
    }

    @Override
    public boolean c(Object data, File file, o1.d_2 options)
    {
        ByteBuffer buffer = (ByteBuffer) data;
        boolean success = false;
        try {
            k2.a_2.b(buffer, file);
            success = true;
        } catch (IOException ignore) {
        }
        return success;
    }

    @Override
    public void d(d2.i_2 listener) {}

    @Override
    public void e(Activity activity) {}

    public void buildPath(v5.l_2 path, float first, float second, float third)
    {
        throw null;
    }
}
