/*
 * Serves an installed app's apk, or one of its split apks. At open time it looks up the file path
 * through the package manager, then reads that file as a BufferSource. A name of the form
 * "package@split" selects the split whose file name equals the part after "@".
 */
package app.proxy;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import app.transfer.core.TransferManager;

public class PackageSource extends BufferSource
{
    public String packageName;
    public String splitName;

    public PackageSource(String packageName)
    {
        this.packageName = packageName;

        // "package@split" selects a split apk of the package
        if(packageName.contains("@"))
        {
            String[] items = packageName.split("@");

            // Names with more than one "@" are kept whole and treated as a plain package name.
            if(items.length == 2)
            {
                this.packageName = items[0];
                this.splitName = items[1];
            }
        }
    }

    @Override
    public boolean open()
    {
        PackageManager manager = TransferManager.appContext.getPackageManager();

        try {
            PackageInfo result = manager.getPackageInfo(packageName, 0);
            ApplicationInfo info = result.applicationInfo;

            if(splitName == null)
                this.filePath = info.sourceDir;
            else
            {
                // If no split file matches, filePath keeps its earlier value, null at first, and
                // the inherited open then returns false.
                if(info.splitSourceDirs != null)
                {
                    for(String path : info.splitSourceDirs)
                    {
                        if(new File(path).getName().equals(splitName))
                        {
                            this.filePath = path;
                            break;
                        }
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException x)
        {
        }
        // An unknown package also reaches here with filePath unset, so open returns false instead
        // of throwing.
        return super.open();
    }
}
