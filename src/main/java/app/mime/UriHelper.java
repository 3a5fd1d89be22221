package app.mime;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.quavito.app.QSApplication;

import java.io.File;

/**
 * Hands the app's files to other apps: through the FileProvider from Android N on.
 */
public class UriHelper {
    public static Uri toUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(QSApplication.instance,
                    QSApplication.instance.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static void grantReadUri(Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
