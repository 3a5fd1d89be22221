/*
 * Asks the platform media scanner to index a received file so that it shows up in media apps. One
 * lazily created instance holds a MediaScannerConnection on the application context, and scan
 * reuses it for every path. If scanFile throws, devices older than Android 10 fall back to the
 * scan-file broadcast, and newer devices skip the file.
 */
package app.transfer;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import app.transfer.core.TransferManager;

import java.io.File;
import java.util.Objects;

public class MediaScanner {

    public static MediaScanner instance;

    public Context context;
    public MediaScannerConnection connection;

    public MediaScanner(Context context) {
        this.context = context;
        connection = new MediaScannerConnection(this.context,
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    public static void scan(String path) {
        // Checked again under the class lock so that two first callers do not both create and
        // connect a scanner; connect is started only at creation.
        if(instance == null)
            synchronized (MediaScanner.class) {
                if(instance == null) {
                    instance = new MediaScanner(TransferManager.appContext);
                    instance.connection.connect();
                }
            }
        MediaScanner scanner = instance;
        Objects.requireNonNull(scanner);

        try {
            // scanFile throws while the connection is not yet bound, as it may be right after
            // connect; such paths go to the broadcast fallback below.
            scanner.connection.scanFile(path, null);
        } catch (Exception ex) {
            // The scan broadcast is deprecated from Android 10 (Q), so on those versions a failed
            // scan is dropped.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = new File(path);
                Uri uri = Uri.fromFile(file);
                scannerIntent.setData(uri);
                scanner.context.sendBroadcast(scannerIntent);
            }
        }
    }

}
