/*
 * Runnable that installs either a single file or every file that IndexedList lists for a
 * directory, through one PackageInstaller full-install session. Each file is streamed into the
 * session, synced and closed, and then the session is committed with a broadcast PendingIntent
 * that carries the path. An empty file list, or any exception, ends in
 * AppInstallActivity.broadcastInstall with the path. On an exception, a session that was already
 * opened is abandoned first.
 */
package app.media.loader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.quavito.app.QSApplication;
import com.quavito.app.activity.AppInstallActivity;

import scan.IndexedList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ApkInstallTask implements Runnable {

    public final String apkPath;

    public ApkInstallTask(AppInstallActivity activity, String apkPath) {
        this.apkPath = apkPath;
    }

    @Override
    public void run() {
        PackageInstaller.Session installSession = null;
        try {
            List<File> apkFiles;
            File path = new File(apkPath);
            if (path.isDirectory()) {
                apkFiles = new IndexedList(apkPath).listFiles();
            } else {
                apkFiles = new ArrayList<>();
                apkFiles.add(path);
            }
            // An empty directory creates no session. It makes the same broadcast call used on
            // failure.
            if (apkFiles.size() == 0) {
                AppInstallActivity.broadcastInstall(apkPath);
                return;
            }
            final PackageManager pm = QSApplication.instance.getPackageManager();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

            PackageInstaller packageInstaller = pm.getPackageInstaller();
            // The session id is also used below as the PendingIntent request code.
            int sessionId = packageInstaller.createSession(params);
            installSession = packageInstaller.openSession(sessionId);
            int i = 0;
            for (File file : apkFiles) {
                // Entries are named by index (0.apk, 1.apk and so on), so two source files with
                // the same name still get distinct entry names. The declared size is the file's
                // length.
                OutputStream out = installSession.openWrite((i++) + ".apk", 0, file.length());
                // Copies in 1 MiB chunks. A read result of 0 or -1 ends the loop.
                byte[] buf = new byte[1048576];
                FileInputStream fis = new FileInputStream(file);
                int read;
                while ((read = fis.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
                fis.close();
                // fsync runs before close so the written bytes are persisted to the session before
                // commit.
                installSession.fsync(out);
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            Intent actionIntent = new Intent("install.action");
            actionIntent.setPackage(QSApplication.instance.getPackageName());
            actionIntent.putExtra("pkgPath", apkPath);
            // The commit result comes back as an install.action broadcast to this app's own
            // package, with the path in extra pkgPath. The session id keeps each install's
            // pending intent, and its path, apart from an earlier one's.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(QSApplication.instance, sessionId, actionIntent, 0);
            IntentSender statusReceiver = pendingIntent.getIntentSender();
            installSession.commit(statusReceiver);
        } catch (Exception ex) {
            // Any exception, whether from file IO or the session, abandons an opened session so it
            // is not left pending. It then broadcasts the path, as in the empty case.
            if (installSession != null) installSession.abandon();
            AppInstallActivity.broadcastInstall(apkPath);
        }
    }
}
