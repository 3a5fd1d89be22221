/*
 * Describes an installed package through PackageManager. A package with no split APKs becomes one
 * item of type 5, titled with its label plus ".apk". A split package becomes a list file. In it, a
 * #FS# block named ".app_list" holds a "main|" entry for the base APK and a "sub|" entry for each
 * split. A package that is not found yields null from buildItem and getInfo, and nothing from
 * writeTo.
 */
package app.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

import app.history.HistoryStore;
import app.io.AppListWriter;
import app.proxy.SourceFactory;
import app.transfer.core.TransferManager;

public class InstalledAppSource extends BackupSource {

    public String packageName;

    public InstalledAppSource(String pkg) {
        this.packageName = pkg;
    }

    @Override
    public BackupItem buildItem() {
        // Needs TransferManager.appContext to be set before any of these methods runs.
        Context context = TransferManager.appContext;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Without a base APK path there is nothing to back up.
            if (appInfo.sourceDir == null) {
                return null;
            }
            // A null or empty split list means the base APK alone makes up the app.
            if (appInfo.splitSourceDirs == null || appInfo.splitSourceDirs.length <= 0) {
                File apk = new File(appInfo.sourceDir);
                BackupItem item = new BackupItem();
                item.size = apk.length();
                item.type = 5;
                item.title = appInfo.loadLabel(pm).toString() + ".apk";
                // The key is built from the package name and versionCode.
                item.uid = SourceFactory.appUrl(packageName, packageInfo.versionCode);

                return item;
            } else {

                String listFile = HistoryStore.newTreeFilePath();
                AppListWriter out = new AppListWriter(listFile);
                if (!out.open()) {
                    return null;
                }

                BackupItem item = new BackupItem();

                item.uid = SourceFactory.appUrl(packageName, packageInfo.versionCode);

                File apk = new File(appInfo.sourceDir);
                // 文件夹开始标记
                try {
                    // Entries are wrapped in #FS# ... #/FS# markers. A write error sets failed;
                    // the entries are still added and the writer is still closed.
                    out.writer.write("#FS#");
                    // Opens the folder block under the name ".app_list"; every entry below belongs
                    // to it until the closing marker.
                    out.writer.write(File.separator + ".app_list");
                    out.writer.newLine();
                } catch (IOException exception) {
                    out.failed = true;
                }
                // The base APK goes first, prefixed "main|" and placed at the folder root under
                // its file name.
                out.addEntry("main|", SourceFactory.appUrl(packageName, packageInfo.versionCode), "/" + apk.getName(), apk.length());
                for (String sub : appInfo.splitSourceDirs) {
                    apk = new File(sub);
                    out.addEntry("sub|",
                            "app://" + packageName + "@" + apk.getName() + "|" + packageInfo.versionCode, "/" + apk.getName(), apk.length());
                }
                // 文件夹结束标记
                try {
                    // Closes the folder block opened above.
                    out.writer.write("#/FS#");
                    out.writer.newLine();
                } catch (IOException exception) {
                    out.failed = true;
                }
                out.close();
                // An index that could not be written whole is not offered.
                if (out.failed) {
                    return null;
                }
                // Unlike the single-APK case, the title carries no ".apk" suffix.
                item.title = appInfo.loadLabel(pm).toString();
                item.category = 3;
                item.type = 5;
                item.size = out.totalSize;
                // Counts all entries written, base and splits together.
                item.version = out.count;
                item.listFile = listFile;

                return item;

            }
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }

    @Override
    public Info getInfo() {
        Context context = TransferManager.appContext;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            Info info = new Info();
            info.path = SourceFactory.appUrl(packageName, packageInfo.versionCode);
            // directory stays false, so a set treats even a split package as one file.
            info.name = packageInfo.applicationInfo.loadLabel(pm).toString() + ".apk";
            return info;
        } catch (PackageManager.NameNotFoundException exception) {
        }
        return null;
    }

    @Override
    public void writeTo(AppListWriter out) {
        Context context = TransferManager.appContext;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Only the base APK is written, at the list root under the label plus ".apk"; splits
            // are not added here.
            if (appInfo.sourceDir != null) {
                File apk = new File(appInfo.sourceDir);
                String apkName = appInfo.loadLabel(pm).toString() + ".apk";
                String uid = SourceFactory.appUrl(packageName, packageInfo.versionCode);
                out.addFile(uid, File.separator + apkName, apk.length());
            }
        } catch (PackageManager.NameNotFoundException exception) {
        }
    }
}
