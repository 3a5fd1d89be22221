/*
 * Builds the lists the media screens show, or moves the splash screen on to the main screen,
 * depending on which constructor made the task. Constructors 0 and 1 only call jumpToMain. The
 * other five read the loader's application and mode, fill a MediaGroup with Sections of
 * TransferItems, call countFiles and hand the group to the loader's results.onLoaded. That last
 * call is made on every path that does not throw. Shared state comes from static fields on
 * ResourceManager: selectedTreeUri is read under the class lock, recentPaths and recentList are
 * copied before use, and primaryStoragePath is filled in on first need. A missing storage
 * permission never throws: it is reported by setting groupType 2 on a group with no sections.
 */
package app.media.loader;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import cn.qshareapp.android.R;

import com.quavito.app.activity.SplashActivity;

import app.util.DayUtils;

import app.group.LinkLog;
import app.media.AppNameComparator;
import app.media.AudioLoader;
import app.media.DateComparator;
import app.media.DateDescComparator;
import app.media.DirectoryLoader;
import app.media.DocumentUtils;
import app.media.FolderFirstComparator;
import app.media.HiddenFileFilter;
import app.media.ImageLoader;
import app.media.MediaGroup;
import app.media.MediaQueries;
import app.media.PackageLoader;
import app.media.ResourceManager;
import app.media.Section;
import app.media.StorageDirs;
import app.media.MountedVolume;
import app.media.StorageVolumes;
import app.media.TransferItem;
import app.media.VideoLoader;
import app.mime.FileOpener;
import app.mime.FileSizeFormatter;
import app.mime.StringKeyUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One Runnable type serves several targets: the constructor chosen sets a numeric tag, and run()
 * switches on that tag to cast target back to its real type.
 */
public final class MediaLoadTask implements Runnable {
    /**
     * Tag set only by the constructors: 0 splash activity, 1 splash ad handler, 2 packages, 3
     * directory, 4 images, 5 audio, 6 videos. Value 6 has no case label and is reached through the
     * default branch of run().
     */
    public final int kind;
    /**
     * Held as Object; run() casts it according to kind, so kind and target must always come from
     * the same constructor.
     */
    public final Object target;

    public MediaLoadTask(SplashActivity activity) {
        this.kind = 0;
        this.target = activity;
    }

    /**
     * The handler itself is not used for work; run() reaches through its activity field to call
     * jumpToMain.
     */
    public MediaLoadTask(SplashAdHandler handler) {
        this.kind = 1;
        this.target = handler;
    }

    /**
     * Kind 6 is the only constructor without a matching case in run(); its work happens in
     * loadVideos through the switch default.
     */
    public MediaLoadTask(VideoLoader loader) {
        this.kind = 6;
        this.target = loader;
    }

    public MediaLoadTask(PackageLoader loader) {
        this.kind = 2;
        this.target = loader;
    }

    public MediaLoadTask(DirectoryLoader loader) {
        this.kind = 3;
        this.target = loader;
    }

    public MediaLoadTask(ImageLoader loader) {
        this.kind = 4;
        this.target = loader;
    }

    public MediaLoadTask(AudioLoader loader) {
        this.kind = 5;
        this.target = loader;
    }

    /**
     * Mode 1 builds one camera-video section from MediaStore rows; any other mode delegates to
     * ResourceManager.loadFolders with true, passing false from the image path. Up to three
     * queries are tried in turn until one returns rows: preset bucket hashes, then buckets found
     * by name, then a call with null for the bucket list.
     */
    private void loadVideos() {
        MediaGroup videoGroup;
        VideoLoader loader = (VideoLoader) this.target;
        Context context = loader.application;
        if (loader.mode == 1) {
            videoGroup = new MediaGroup();
            // Without permission the group keeps no sections and groupType 2, but it is still
            // counted and delivered below, so the caller always receives a result.
            if (!ResourceManager.hasStoragePermission(context)) {
                videoGroup.groupType = 2;
            } else {
                // First attempt: restrict to the bucket hashes ResourceManager supplies.
                MediaQueries.QueryResult q = ResourceManager.queryVideoByBuckets(ResourceManager.getBucketHashes(), context);
                // An empty result object or zero rows both count as failure and trigger the
                // name-based lookup.
                if (q.isEmpty() || q.getCount() == 0) {
                    List<String> bucketList = new ArrayList<>();
                    // Column 1 is used as the map key and column 0 as the value. Because a HashMap
                    // is used, many rows for the same key collapse to one entry, keeping the last
                    // value read.
                    MediaQueries.QueryResult bucketResult = MediaQueries.queryMedia(context, MediaQueries.videoUris(), new String[]{}, null, null, null, true);
                    Map<String, String> bucketNames = new HashMap<>();
                    if (!bucketResult.isEmpty()) {
                        try {
                            while (bucketResult.cursor.moveToNext()) {
                                String key = bucketResult.cursor.getString(1);
                                String value = bucketResult.cursor.getString(0);
                                bucketNames.put(key, value);
                            }
                        } finally {
                            // Closed in finally so the bucket cursor is released even if reading a
                            // row throws.
                            bucketResult.close();
                        }
                    }
                    // Keys whose name matches one of the accepted names are collected; entries
                    // with a null name are skipped by the null test.
                    for (Map.Entry<String, String> entry : bucketNames.entrySet()) {
                        if (entry.getValue() != null && (entry.getValue().equals("") || entry.getValue().equals("Camera") || entry.getValue().equals(""))) {
                            bucketList.add(entry.getKey());
                        }
                    }
                    // The first result is only replaced when at least one key matched. Otherwise
                    // the empty q is kept, and the next check sends it to the final fallback.
                    if (bucketList.size() > 0) {
                        q.close();
                        q = ResourceManager.queryVideoByBuckets(bucketList.toArray(new String[bucketList.size()]), context);
                    }
                }
                // The final fallback passes null instead of a bucket array; the earlier result is
                // closed first so no cursor is left open.
                if (q.isEmpty() || q.getCount() == 0) {
                    q.close();
                    q = ResourceManager.queryVideoByBuckets(null, context);
                }
                List<TransferItem> transfers = new ArrayList<>();
                if (!q.isEmpty()) {
                    // Column indexes are resolved once before the loop rather than per row. A
                    // column the cursor lacks yields -1 from getColumnIndex.
                    int idIndex = q.cursor.getColumnIndex("_id");
                    int nameIndex = q.cursor.getColumnIndex("_display_name");
                    int dateIndex = q.cursor.getColumnIndex("datetaken");
                    int modifyIndex = q.cursor.getColumnIndex("date_modified");
                    int sizeIndex = q.cursor.getColumnIndex("_size");
                    int durIndex = q.cursor.getColumnIndex("duration");
                    int titleIndex = q.cursor.getColumnIndex("title");
                    while (q.cursor.moveToNext()) {
                        String fileName = q.cursor.getString(nameIndex);
                        TransferItem transfer = new TransferItem(1);
                        // A per-row try means one unreadable row is logged and dropped while the
                        // loop continues with the next row.
                        try {
                            long dur = q.cursor.getLong(durIndex);
                            String title = q.cursor.getString(titleIndex);
                            transfer.duration = dur;
                            transfer.title = title;
                            String videoId = String.valueOf(q.cursor.getLong(idIndex));
                            // When the display name is null, the title from the same row is used
                            // as the name.
                            if (fileName != null) {
                                transfer.name = fileName;
                            } else {
                                transfer.name = transfer.title;
                            }
                            transfer.size = q.cursor.getLong(sizeIndex);
                            transfer.timestamp = q.cursor.getLong(dateIndex);
                            // A datetaken below 1000 is treated as missing, and date_modified is
                            // used instead.
                            if (transfer.timestamp < 1000) {
                                transfer.timestamp = q.cursor.getLong(modifyIndex);
                            }
                            // seconds to milliseconds
                            if (transfer.timestamp < 1000000000000L) {
                                // For example, a stored value of 1700000000 is below the threshold
                                // and becomes 1700000000000, while a value already at
                                // 1700000000000 is left as it is.
                                transfer.timestamp *= 1000L;
                            }
                            // The content URI is the query's base URI with the row id appended,
                            // for example the base followed by "/42". path and fileName both carry
                            // that URI string rather than a file path.
                            transfer.uri = Uri.withAppendedPath(q.uri, videoId);
                            transfer.path = transfer.uri.toString();
                            transfer.fileName = transfer.path;
                            transfers.add(transfer);
                        } catch (Exception e) {
                            Log.e("ResourceManager", "exception:", e);
                        }
                    }
                }
                q.close();
                // A LinkedHashSet drops items that TransferItem.equals reports as equal, keeping
                // the first one seen and its order, before the newest-first sort.
                Set<TransferItem> hashSet = new LinkedHashSet<>(transfers);
                ArrayList<TransferItem> list = new ArrayList<>(hashSet);
                Collections.sort(list, DateDescComparator.INSTANCE);
                Section section = new Section();
                section.items = list;
                section.title = context.getString(R.string.video_camera);
                // An empty list adds no section, so the delivered group may have zero sections
                // even with permission granted.
                if (list.size() > 0) {
                    videoGroup.sections.add(section);
                }
            }
        } else {
            videoGroup = ResourceManager.loadFolders(context, true);
        }
        // countFiles runs on the finished group just before delivery, after every section has been
        // filled.
        videoGroup.countFiles();
        loader.results.onLoaded(videoGroup);
    }

    @Override
    public void run() {
        String[] children;
        // Each case ends with return, so exactly one branch runs per task.
        switch (this.kind) {
            case 0:
                ((SplashActivity) this.target).jumpToMain();
                return;
            case 1:
                ((SplashAdHandler) this.target).activity.jumpToMain();
                return;
            case 2:
                MediaGroup packageGroup;
                PackageLoader loader = (PackageLoader) this.target;
                Context context = loader.application;
                // Mode 1 adds an extra section of recently updated apps ahead of the full list.
                boolean isInstall = loader.mode == 1;
                MediaGroup newPackageGroup = new MediaGroup();
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(128);
                // A null or empty package list yields a group with no sections. On SDK 30 and
                // later it is also marked with groupType 1; earlier versions keep the default
                // group type.
                if (packages == null || packages.isEmpty()) {
                    packageGroup = newPackageGroup;
                    if (Build.VERSION.SDK_INT >= 30) {
                        packageGroup.groupType = 1;
                    }
                } else {
                    ArrayList<TransferItem> accept = new ArrayList<>();
                    ArrayList<TransferItem> denied = new ArrayList<>();
                    for (PackageInfo pack : packages) {
                        // item stays null if building the entry throws, for example on a null
                        // applicationInfo, and the null check below then skips that package.
                        TransferItem item = null;
                        try {
                            TransferItem appItem = new TransferItem(5);
                            appItem.type = 5;
                            String name = pack.applicationInfo.loadLabel(pm).toString();
                            appItem.name = name + ".apk";
                            appItem.title = name;
                            // fileName holds a "pkg:" prefix plus the package name, while path
                            // holds the APK source directory and contentId the bare package name.
                            appItem.fileName = "pkg:" + pack.packageName;
                            appItem.path = pack.applicationInfo.sourceDir;
                            appItem.timestamp = pack.lastUpdateTime;
                            // subtitle holds a sort key derived from the label, not text meant for
                            // display.
                            appItem.subtitle = StringKeyUtils.sortKey(name);
                            appItem.contentId = pack.packageName;
                            item = appItem;
                        } catch (Exception e) {
                            Log.e("", "exception:" + e);
                        }
                        if (!(pack.applicationInfo == null || pack.applicationInfo.sourceDir == null || item == null)) {
                            // non-system apps, or system apps that can be launched
                            if (((pack.applicationInfo.flags & 1) == 0 && (pack.applicationInfo.flags & 128) == 0) || pm.getLaunchIntentForPackage(pack.applicationInfo.packageName) != null) {
                                File appFile = new File(pack.applicationInfo.sourceDir);
                                // Only packages whose APK file is readable are listed; their size
                                // is the APK file's length.
                                if (appFile.canRead()) {
                                    item.size = appFile.length();
                                    // Launchable apps that still carry either system flag bit
                                    // reach this point through the launch-intent test, and they go
                                    // to the system list.
                                    if ((pack.applicationInfo.flags & 1) != 0 || (pack.applicationInfo.flags & 128) != 0) {
                                        denied.add(item);
                                    } else if (pack.applicationInfo.packageName.startsWith("com.android.") || pack.applicationInfo.packageName.startsWith("com.oneplus.") || pack.applicationInfo.packageName.startsWith("com.android.") || pack.applicationInfo.packageName.startsWith("com.android.") || pack.applicationInfo.packageName.startsWith("com.nearme.") || pack.applicationInfo.packageName.startsWith("com.heytap.")) {
                                        denied.add(item);
                                    } else {
                                        accept.add(item);
                                    }
                                }
                            }
                        }
                    }
                    // accept is sorted by DateComparator and its first items, up to eight, are
                    // copied into recent. With 20 apps recent holds 8; with 3 it holds 3. Because
                    // the ArrayList constructor copies, the name sort of accept below does not
                    // reorder recent.
                    Collections.sort(accept, DateComparator.instance);
                    ArrayList<TransferItem> recent = new ArrayList<>(accept.subList(0, Math.min(accept.size(), 8)));
                    if (isInstall && recent.size() > 0) {
                        Section updateSection = new Section();
                        // The recent subset is re-sorted by name for display. Its title shows the
                        // count of all accepted apps, not of the subset, so 20 apps give a section
                        // of 8 titled with "(20)".
                        Collections.sort(recent, new AppNameComparator(true));
                        updateSection.items = recent;
                        updateSection.title = context.getString(R.string.app_update) + "(" + accept.size() + ")";
                        packageGroup = newPackageGroup;
                        newPackageGroup.sections.add(updateSection);
                    } else {
                        packageGroup = newPackageGroup;
                    }
                    // The all-apps section is always added when packages were returned, even if
                    // every app was filtered out, giving a title ending in "(0)".
                    Section thirdSection = new Section();
                    Collections.sort(accept, new AppNameComparator(true));
                    thirdSection.items = accept;
                    thirdSection.title = context.getString(R.string.all_apps) + "(" + accept.size() + ")";
                    packageGroup.sections.add(thirdSection);
                    // The system section is added only when at least one app landed in it.
                    if (denied.size() > 0) {
                        Section systemSection = new Section();
                        Collections.sort(denied, new AppNameComparator(true));
                        systemSection.items = denied;
                        systemSection.title = context.getString(R.string.app_system) + "(" + denied.size() + ")";
                        packageGroup.sections.add(systemSection);
                    }
                }
                packageGroup.countFiles();
                loader.results.onLoaded(packageGroup);
                return;
            case 3:
                MediaGroup urisGroup;
                DirectoryLoader directoryLoader = (DirectoryLoader) this.target;
                Context directoryContext = directoryLoader.application;
                // The source string selects what is listed: fixed pseudo-sources ending in a
                // colon, an absolute file path, or otherwise a document tree URI.
                String treeUriString = directoryLoader.source;
                MediaGroup newUrisGroup = new MediaGroup();
                Section directorySection = new Section();
                // The inbox lists six fixed folders from StorageDirs. For each, title is cleared
                // and titleResId set instead, with the icon resource kept in status.
                if (TextUtils.equals(treeUriString, "inbox:")) {
                    ArrayList<TransferItem> uris = new ArrayList<>();
                    TransferItem appsFolder = ResourceManager.folderInfo(StorageDirs.appsDir);
                    appsFolder.status = R.drawable.inbox_app;
                    appsFolder.title = null;
                    appsFolder.titleResId = R.string.app_title;
                    appsFolder.isHidden = true;
                    uris.add(appsFolder);
                    TransferItem imagesFolder = ResourceManager.folderInfo(StorageDirs.imageDir);
                    imagesFolder.title = null;
                    imagesFolder.status = R.drawable.inbox_image;
                    imagesFolder.titleResId = R.string.gallery_title;
                    imagesFolder.isHidden = true;
                    uris.add(imagesFolder);
                    TransferItem videosFolder = ResourceManager.folderInfo(StorageDirs.videoDir);
                    videosFolder.title = null;
                    videosFolder.status = R.drawable.inbox_video;
                    videosFolder.titleResId = R.string.video_title;
                    videosFolder.isHidden = true;
                    uris.add(videosFolder);
                    TransferItem musicFolder = ResourceManager.folderInfo(StorageDirs.musicDir);
                    musicFolder.title = null;
                    musicFolder.status = R.drawable.inbox_music;
                    musicFolder.titleResId = R.string.music_title;
                    musicFolder.isHidden = true;
                    uris.add(musicFolder);
                    TransferItem documentItem = ResourceManager.folderInfo(StorageDirs.otherDir);
                    documentItem.title = null;
                    documentItem.status = R.drawable.inbox_folder;
                    documentItem.titleResId = R.string.file_title;
                    documentItem.isHidden = true;
                    uris.add(documentItem);
                    TransferItem miscFolder = ResourceManager.folderInfo(StorageDirs.tempDir);
                    miscFolder.title = null;
                    miscFolder.status = R.drawable.inbox_misc;
                    miscFolder.titleResId = R.string.misc_title;
                    miscFolder.isHidden = true;
                    uris.add(miscFolder);
                    directorySection.items = uris;
                    urisGroup = newUrisGroup;
                    urisGroup.sections.add(directorySection);
                    // The title is set after the section is added; this still applies because the
                    // group holds the same Section object.
                    directorySection.title = "";
                } else {
                    urisGroup = newUrisGroup;
                    // Lists one entry per mounted volume with its free and total bytes.
                    if (TextUtils.equals("disk:", treeUriString)) {
                        ArrayList<TransferItem> paths = new ArrayList<>();
                        List<MountedVolume> volumes = StorageVolumes.getVolumes();
                        for (MountedVolume volume : volumes) {
                            TransferItem pathItem = new TransferItem();
                            // A null volume in the list throws here, which ends run() before
                            // onLoaded is called.
                            Objects.requireNonNull(volume);
                            long freeSpace = 0;
                            long totalSpace = 0;
                            // If StatFs fails, both sizes stay 0. Total bytes has its own try, so
                            // a failure there still keeps the free space already read.
                            try {
                                StatFs stats = new StatFs(volume.path);
                                freeSpace = stats.getAvailableBytes();
                                try {
                                    totalSpace = stats.getTotalBytes();
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                            }
                            // The primary volume uses the internal-storage string. Other volumes
                            // use their label when present and the generic SD card string when the
                            // label is empty.
                            if (volume.primary) {
                                pathItem.titleResId = R.string.internal_storage;
                                pathItem.status = R.drawable.ic_storage_phone;
                            } else {
                                if (TextUtils.isEmpty(volume.label)) {
                                    pathItem.titleResId = R.string.external_sdcard;
                                } else {
                                    pathItem.title = volume.label;
                                }
                                pathItem.status = R.drawable.ic_sdcard;
                            }
                            pathItem.path = volume.path;
                            pathItem.isFolder = true;
                            pathItem.isHidden = true;
                            pathItem.description = String.format("", FileSizeFormatter.format(directoryContext, freeSpace), FileSizeFormatter.format(directoryContext, totalSpace));
                            paths.add(pathItem);
                        }
                        directorySection.items = paths;
                        // Both the disk list and the scoped-storage list set filtered; the other
                        // branches leave it at its default.
                        directorySection.filtered = true;
                        urisGroup.sections.add(directorySection);
                        directorySection.title = "";
                    } else if ("scoped-storage:".equals(treeUriString)) {
                        // Three fixed entries whose paths are the "sd-recent:", "sd-tree:" and
                        // "sd-file:" sources that later branches of this same switch handle. Only
                        // the recent entry gets a size, taken from the number of recentPaths.
                        ArrayList<TransferItem> scopedItems = new ArrayList<>();
                        TransferItem permRecent = new TransferItem();
                        permRecent.titleResId = R.string.pri_recent;
                        permRecent.status = R.drawable.ic_pri_recent;
                        permRecent.path = "sd-recent:";
                        permRecent.isFolder = true;
                        permRecent.isHidden = true;
                        permRecent.type = 6;
                        permRecent.size = ResourceManager.recentPaths.size();
                        scopedItems.add(permRecent);
                        TransferItem permTree = new TransferItem();
                        permTree.titleResId = R.string.pri_folder;
                        permTree.description = directoryContext.getString(R.string.pri_folder_sub);
                        permTree.status = R.drawable.ic_pri_folder;
                        permTree.path = "sd-tree:";
                        permTree.isFolder = true;
                        permTree.isHidden = true;
                        permTree.type = 6;
                        scopedItems.add(permTree);
                        TransferItem permFile = new TransferItem();
                        permFile.titleResId = R.string.pri_file;
                        permFile.description = directoryContext.getString(R.string.pri_file_sub);
                        permFile.status = R.drawable.ic_pri_file;
                        permFile.path = "sd-file:";
                        permFile.isFolder = true;
                        permFile.isHidden = true;
                        permFile.type = 6;
                        scopedItems.add(permFile);
                        directorySection.items = scopedItems;
                        directorySection.filtered = true;
                        urisGroup.sections.add(directorySection);
                        directorySection.title = "";
                    } else if ("sd-tree:".equals(treeUriString)) {
                        ArrayList<TransferItem> folders = new ArrayList<>();
                        String treeUri;
                        // Only the read of selectedTreeUri is done under the ResourceManager class
                        // lock; the query after it works on the local copy.
                        synchronized (ResourceManager.class) {
                            treeUri = ResourceManager.selectedTreeUri;
                        }
                        if (treeUri != null) {
                            // If there is no chosen tree or its info cannot be read, the section
                            // is still added, just with no items.
                            TransferItem folderItem = DocumentUtils.queryFileInfo(treeUri, directoryContext);
                            if (folderItem != null) {
                                folderItem.status = R.drawable.web_folder;
                                folders.add(folderItem);
                            }
                        }
                        directorySection.items = folders;
                        urisGroup.sections.add(directorySection);
                        directorySection.title = "";
                    } else if ("sd-recent:".equals(treeUriString)) {
                        // The recent paths are copied into a new LinkedList, so loadFileInfos
                        // works on a snapshot rather than the shared collection.
                        directorySection.items = ResourceManager.loadFileInfos(directoryContext, new LinkedList<>(ResourceManager.recentPaths));
                        urisGroup.sections.add(directorySection);
                        directorySection.title = "";
                    } else if ("sd-file:".equals(treeUriString)) {
                        directorySection.items = ResourceManager.loadFileInfos(directoryContext, new LinkedList<>(ResourceManager.recentList));
                        urisGroup.sections.add(directorySection);
                        directorySection.title = "";
                    } else if (treeUriString.startsWith(File.separator)) {
                        // The primary storage path is worked out once and cached in a static
                        // field. It is the first volume marked primary, or the external storage
                        // directory when no volume is marked.
                        if (ResourceManager.primaryStoragePath == null) {
                            String pathStr;
                            List<MountedVolume> volumes = StorageVolumes.getVolumes();
                            Iterator<MountedVolume> volumeIterator = volumes.iterator();
                            // first primary volume, otherwise the default external storage
                            while (true) {
                                if (!volumeIterator.hasNext()) {
                                    pathStr = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    break;
                                }
                                MountedVolume volume = volumeIterator.next();
                                if (volume.primary) {
                                    pathStr = volume.path;
                                    break;
                                }
                            }
                            ResourceManager.primaryStoragePath = pathStr;
                        }
                        // paths on the primary storage need the storage permission
                        if (!treeUriString.startsWith(ResourceManager.primaryStoragePath) || ((treeUriString.length() != ResourceManager.primaryStoragePath.length() && treeUriString.charAt(ResourceManager.primaryStoragePath.length()) != File.separatorChar)) || ResourceManager.hasStoragePermission(directoryContext)) {
                            List<File> fileList = new ArrayList<>();
                            File sourceDir = new File(treeUriString);
                            // A missing directory, or listFiles returning null, leaves the list
                            // empty, so no section is added below.
                            if (sourceDir.exists()) {
                                File[] fileArr = sourceDir.listFiles();
                                if (fileArr != null) {
                                    Collections.addAll(fileList, fileArr);
                                }
                            }
                            ArrayList<TransferItem> fileItems = new ArrayList<>();
                            int size = fileList.size();
                            for (int i = 0; i < size; i++) {
                                File file = fileList.get(i);
                                TransferItem fileItem = new TransferItem(6);
                                String fileName = file.getName();
                                fileItem.name = fileName;
                                fileItem.title = fileName;
                                fileItem.isFolder = file.isDirectory();
                                String path = file.getPath();
                                long lastModified = file.lastModified();
                                if (!fileItem.isFolder) {
                                    fileItem.size = file.length();
                                } else {
                                    // For a folder, size holds the number of entries accepted by
                                    // HiddenFileFilter, or 0 when list returns null, rather than a
                                    // byte count.
                                    children = file.list(new HiddenFileFilter());
                                    fileItem.size = children != null ? children.length : 0L;
                                }
                                fileItem.timestamp = lastModified;
                                fileItem.path = path;
                                fileItem.uri = Uri.fromFile(file);
                                if (file.isFile()) {
                                    // File type 12 gets an "apk:" prefix on its path, types 2 and
                                    // 3 keep the bare path in fileName, and every other type gets
                                    // an icon from getFileIcon instead.
                                    int type = FileOpener.getFileType(fileName);
                                    if (type == 12) {
                                        fileItem.fileName = "apk:" + path;
                                    } else if (type == 3 || type == 2) {
                                        fileItem.fileName = path;
                                    } else {
                                        fileItem.status = ResourceManager.getFileIcon(fileName);
                                    }
                                } else {
                                    fileItem.status = R.drawable.web_folder;
                                }
                                // Hidden files are built but never added, so they appear neither
                                // in the list nor in the section.
                                if (!file.isHidden()) {
                                    String title = file.getName();
                                    fileItem.title = title;
                                    fileItem.name = title;
                                    fileItems.add(fileItem);
                                }
                            }
                            // FolderFirstComparator with true orders the listing before it is
                            // stored in the section.
                            Collections.sort(fileItems, new FolderFirstComparator(true));
                            directorySection.items = fileItems;
                            directorySection.title = "";
                            // An empty listing adds no section, so the caller gets a group with
                            // zero sections but groupType left unchanged.
                            if (fileItems.size() > 0) {
                                urisGroup.sections.add(directorySection);
                            }
                        } else {
                            // groupType 2 signals missing permission for a path inside primary
                            // storage; no listing is attempted.
                            urisGroup.groupType = 2;
                        }
                    } else {
                        // Any other source is parsed as a document tree URI, and its children are
                        // listed through DocumentsContract.
                        ContentResolver resolver = directoryContext.getContentResolver();
                        Uri rootUri = Uri.parse(treeUriString);
                        String docId = DocumentsContract.getDocumentId(rootUri);
                        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, docId);
                        ArrayList<TransferItem> documents = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            // The projection order fixes the indexes used below: 0 mime type, 1
                            // display name, 2 last modified, 3 size, 4 document id.
                            cursor = resolver.query(childrenUri, new String[]{"mime_type", "_display_name", "last_modified", "_size", "document_id"}, null, null, null);
                            while (cursor.moveToNext()) {
                                TransferItem documentItem = new TransferItem(6);
                                String title = cursor.getString(1);
                                documentItem.title = title;
                                documentItem.name = title;
                                // The directory mime type marks folders. A folder's size is its
                                // child count from DocumentUtils.countChildren, while a file's
                                // size comes from column 3.
                                documentItem.isFolder = "vnd.android.document/directory".equals(cursor.getString(0));
                                documentItem.timestamp = cursor.getLong(2);
                                documentItem.uri = DocumentsContract.buildDocumentUriUsingTree(rootUri, cursor.getString(4));
                                documentItem.path = documentItem.uri.toString();
                                if (documentItem.isFolder) {
                                    documentItem.size = DocumentUtils.countChildren(documentItem.uri, directoryContext);
                                } else {
                                    documentItem.size = cursor.getLong(3);
                                }
                                documents.add(documentItem);
                            }
                        } catch (Exception e) {
                        } catch (Throwable th) {
                            DocumentUtils.closeQuietly(cursor);
                            throw th;
                        }
                        DocumentUtils.closeQuietly(cursor);
                        // Icons are assigned after the cursor is closed, from the folder flag or
                        // the display name.
                        for (TransferItem transferItem : documents) {
                            if (transferItem.isFolder) {
                                transferItem.status = R.drawable.web_folder;
                            } else {
                                transferItem.status = ResourceManager.getFileIcon(transferItem.name);
                            }
                        }
                        Collections.sort(documents, new FolderFirstComparator(true));
                        directorySection.items = documents;
                        // Unlike the file-path branch, this section is added even when no
                        // documents were read.
                        urisGroup.sections.add(directorySection);
                        directorySection.title = "";
                    }
                }
                urisGroup.countFiles();
                directoryLoader.results.onLoaded(urisGroup);
                return;
            case 4:
                MediaGroup imageGroup;
                ImageLoader imageLoader = (ImageLoader) this.target;
                Application app = imageLoader.application;
                // Mode 1 builds photo sections grouped by day; any other mode delegates to
                // loadFolders with false.
                if (imageLoader.mode == 1) {
                    imageGroup = new MediaGroup();
                    if (!ResourceManager.hasStoragePermission(app)) {
                        imageGroup.groupType = 2;
                    } else {
                        // Same bucket fallback as the video path, but without the final query that
                        // passes null, so no rows from either attempt leaves the group empty.
                        MediaQueries.QueryResult imageResult = ResourceManager.queryImageByBuckets(ResourceManager.getBucketHashes(), app);
                        if (imageResult.isEmpty() || imageResult.getCount() == 0) {
                            List<String> bucketList = new ArrayList<>();
                            MediaQueries.QueryResult bucketResult = MediaQueries.queryMedia(app, MediaQueries.imageUris(), new String[]{}, null, null, null, true);
                            Map<String, String> bucketNames = new HashMap<>();
                            if (!bucketResult.isEmpty()) {
                                try {
                                    while (bucketResult.cursor.moveToNext()) {
                                        String key = bucketResult.cursor.getString(1);
                                        String value = bucketResult.cursor.getString(0);
                                        bucketNames.put(key, value);
                                    }
                                } finally {
                                    bucketResult.close();
                                }
                            }
                            for (Map.Entry<String, String> entry : bucketNames.entrySet()) {
                                if (entry.getValue() != null && (entry.getValue().equals("") || entry.getValue().equals("Camera") || entry.getValue().equals(""))) {
                                    bucketList.add(entry.getKey());
                                }
                            }
                            if (bucketList.size() > 0) {
                                imageResult.close();
                                imageResult = ResourceManager.queryImageByBuckets(bucketList.toArray(new String[0]), app);
                            }
                        }
                        if (!imageResult.isEmpty()) {
                            // A result with zero rows is closed without adding sections; an empty
                            // result object is only logged as a warning.
                            if (imageResult.getCount() == 0) {
                                imageResult.close();
                            } else {
                                int dateIndex = imageResult.cursor.getColumnIndex("datetaken");
                                int idIndex = imageResult.cursor.getColumnIndex("_id");
                                int nameIndex = imageResult.cursor.getColumnIndex("_display_name");
                                int sizeIndex = imageResult.cursor.getColumnIndex("_size");
                                int modifyIndex = imageResult.cursor.getColumnIndex("date_modified");
                                // Day titles use this year-month-day pattern, followed by the
                                // day's item count in parentheses.
                                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                                ArrayList<TransferItem> dayItems = null;
                                Section daySection = null;
                                while (imageResult.cursor.moveToNext()) {
                                    String fileName = imageResult.cursor.getString(nameIndex);
                                    TransferItem imageItem = new TransferItem(3);
                                    try {
                                        String imageId = String.valueOf(imageResult.cursor.getLong(idIndex));
                                        if (fileName != null) {
                                            imageItem.name = fileName;
                                        } else {
                                            // The title column index is looked up on each row that
                                            // has no display name, not once before the loop.
                                            imageItem.name = imageResult.cursor.getString(imageResult.cursor.getColumnIndex("title"));
                                        }
                                        imageItem.title = imageItem.name;
                                        imageItem.size = imageResult.cursor.getLong(sizeIndex);
                                        imageItem.timestamp = imageResult.cursor.getLong(dateIndex);
                                        // Same rules as the video path: a value below 1000 falls
                                        // back to date_modified, and a value under the threshold
                                        // is scaled from seconds to milliseconds.
                                        if (imageItem.timestamp < 1000) {
                                            imageItem.timestamp = imageResult.cursor.getLong(modifyIndex);
                                        }
                                        // seconds to milliseconds
                                        if (imageItem.timestamp < 1000000000000L) {
                                            imageItem.timestamp *= 1000;
                                        }
                                        imageItem.uri = Uri.withAppendedPath(imageResult.uri, imageId);
                                        imageItem.path = imageItem.uri.toString();
                                        imageItem.fileName = imageItem.path;
                                        if (dayItems == null) {
                                            dayItems = new ArrayList<>();
                                        }
                                        // start a new section for each day
                                        if (daySection == null || daySection.lastModified != DayUtils.startOfDay(imageItem.timestamp)) {
                                            if (daySection != null) {
                                                // The previous section gets its title only when a
                                                // new day starts, using the item count at that
                                                // moment; for example, five photos give a " (5)"
                                                // suffix.
                                                daySection.title = dayFormat.format(new Date(daySection.lastModified)) + " (" + dayItems.size() + ")";
                                            }
                                            daySection = new Section();
                                            daySection.visible = true;
                                            daySection.lastModified = DayUtils.startOfDay(imageItem.timestamp);
                                            dayItems = new ArrayList<>();
                                            daySection.items = dayItems;
                                            imageGroup.sections.add(daySection);
                                        }
                                        dayItems.add(imageItem);
                                    } catch (Exception e) {
                                        Log.e("ResourceManager", "gl exception:", e);
                                    }
                                }
                                imageResult.close();
                                // The last day's section never sees a following day, so it is
                                // titled here after the loop.
                                if (daySection != null) {
                                    daySection.title = dayFormat.format(new Date(daySection.lastModified)) + " (" + dayItems.size() + ")";
                                }
                            }
                        } else {
                            LinkLog.logWarn("ResourceManager", "No photo 2");
                        }
                    }
                } else {
                    imageGroup = ResourceManager.loadFolders(app, false);
                }
                imageGroup.countFiles();
                imageLoader.results.onLoaded(imageGroup);
                return;
            case 5:
                MediaGroup artistGroup;
                Section noArtistSection = null;
                AudioLoader audioLoader = (AudioLoader) this.target;
                Context audioContext = audioLoader.application;
                // Mode 1 gives one flat all-songs list; any other mode groups tracks by the key
                // held in each track's thumbnail field.
                boolean isFolder = audioLoader.mode == 1;
                MediaGroup newArtistGroup = new MediaGroup();
                if (!ResourceManager.hasStoragePermission(audioContext)) {
                    newArtistGroup.groupType = 2;
                    artistGroup = newArtistGroup;
                } else if (isFolder) {
                    // loadAudioTracks is called with false for the flat list and true for the
                    // grouped one.
                    ArrayList<TransferItem> musics = ResourceManager.loadAudioTracks(audioContext, false);
                    // No tracks means no section, although permission was granted.
                    if (musics.size() > 0) {
                        Section songSection = new Section();
                        songSection.items = musics;
                        songSection.title = audioContext.getString(R.string.all_song);
                        newArtistGroup.sections.add(songSection);
                    }
                    artistGroup = newArtistGroup;
                } else {
                    List<TransferItem> items = ResourceManager.loadAudioTracks(audioContext, true);
                    Section artistSection = null;
                    ArrayList<TransferItem> artistItems = null;
                    if (items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            TransferItem track = items.get(i);
                            if (artistItems == null) {
                                artistItems = new ArrayList<>();
                            }
                            // A new section starts whenever the key changes from the current
                            // section's key, so grouping follows the order loadAudioTracks
                            // returns. The "<unknown>" section is not added right away but held
                            // aside.
                            if (artistSection == null || !TextUtils.equals(artistSection.key, track.thumbnail)) {
                                artistSection = new Section();
                                artistSection.visible = true;
                                artistSection.key = track.thumbnail;
                                artistItems = new ArrayList<>();
                                artistSection.items = artistItems;
                                if (!TextUtils.equals(artistSection.key, "<unknown>")) {
                                    newArtistGroup.sections.add(artistSection);
                                } else {
                                    noArtistSection = artistSection;
                                    artistSection = noArtistSection;
                                }
                            }
                            artistItems.add(track);
                        }
                        // The held "<unknown>" section is appended last, after every named group.
                        if (noArtistSection != null) {
                            newArtistGroup.sections.add(noArtistSection);
                        }
                    }
                    // Every section gets its key and item count as the title; for example, key "X"
                    // with 3 tracks gives "X(3)".
                    for (Section section : newArtistGroup.sections) {
                        section.title = section.key + "(" + (section.items == null ? 0 : section.items.size()) + ")";
                    }
                    artistGroup = newArtistGroup;
                }
                // Every audio branch ends here, so countFiles and delivery happen even for the
                // no-permission group.
                artistGroup.countFiles();
                audioLoader.results.onLoaded(artistGroup);
                return;
            default:
                // Reached for kind 6 and for any other value without a case.
                loadVideos();
                return;
        }
    }
}
