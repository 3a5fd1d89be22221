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
import app.media.StorageVolume2;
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

public final class MediaLoadTask implements Runnable {
    public final int kind;
    public final Object target;

    public MediaLoadTask(SplashActivity activity) {
        this.kind = 0;
        this.target = activity;
    }

    public MediaLoadTask(SplashAdHandler handler) {
        this.kind = 1;
        this.target = handler;
    }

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

    private void loadVideos() {
        MediaGroup imageGroup;
        VideoLoader loader = (VideoLoader) this.target;
        Context context = loader.application;
        if (loader.loadCount == 1) {
            String[] buckets = ResourceManager.BUCKET_NAMES;
            imageGroup = new MediaGroup();
            if (!ResourceManager.hasStoragePermission(context)) {
                imageGroup.groupType = 2;
            } else {
                MediaQueries.QueryResult q = ResourceManager.queryVideoByBuckets(ResourceManager.getBucketHashes(), context);
                if (q.isEmpty() || q.getCount() == 0) {
                    List<String> bucketList = new ArrayList<>();
                    MediaQueries.QueryResult q2 = MediaQueries.queryMedia(context, MediaQueries.videoUris(), new String[]{}, null, null, null, true);
                    Map<String, String> dMap = new HashMap<>();
                    if (!q2.isEmpty()) {
                        try {
                            while (q2.cursor.moveToNext()) {
                                String key = q2.cursor.getString(1);
                                String value = q2.cursor.getString(0);
                                dMap.put(key, value);
                            }
                        } finally {
                            q2.close();
                        }
                    }
                    for (Map.Entry<String, String> entry : dMap.entrySet()) {
                        if (entry.getValue() != null && (entry.getValue().equals("") || entry.getValue().equals("Camera") || entry.getValue().equals(""))) {
                            bucketList.add(entry.getKey());
                        }
                    }
                    if (bucketList.size() > 0) {
                        q.close();
                        q = ResourceManager.queryVideoByBuckets(bucketList.toArray(new String[bucketList.size()]), context);
                    }
                }
                if (q.isEmpty() || q.getCount() == 0) {
                    q.close();
                    q = ResourceManager.queryVideoByBuckets(null, context);
                }
                List<TransferItem> transfers = new ArrayList<>();
                if (!q.isEmpty()) {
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
                        try {
                            long dur = q.cursor.getLong(durIndex);
                            String title = q.cursor.getString(titleIndex);
                            transfer.duration = dur;
                            transfer.title = title;
                            String videoId = String.valueOf(q.cursor.getLong(idIndex));
                            if (fileName != null) {
                                transfer.name = fileName;
                            } else {
                                transfer.name = transfer.title;
                            }
                            transfer.size = q.cursor.getLong(sizeIndex);
                            transfer.timestamp = q.cursor.getLong(dateIndex);
                            if (transfer.timestamp < 1000) {
                                transfer.timestamp = q.cursor.getLong(modifyIndex);
                            }
                            // seconds to milliseconds
                            if (transfer.timestamp < 1000000000000L) {
                                transfer.timestamp *= 1000L;
                            }
                            transfer.uri = Uri.withAppendedPath(q.uri, videoId);
                            transfer.mimeType = transfer.uri.toString();
                            transfer.fileName = transfer.mimeType;
                            transfers.add(transfer);
                        } catch (Exception e) {
                            Log.e("ResourceManager", "exception:", e);
                        }
                    }
                }
                q.close();
                Set<TransferItem> hashSet = new LinkedHashSet<>(transfers);
                ArrayList<TransferItem> list = new ArrayList<>(hashSet);
                Collections.sort(list, DateDescComparator.INSTANCE);
                Section section = new Section();
                section.items = list;
                section.title = context.getString(R.string.video_camera);
                if (list.size() > 0) {
                    imageGroup.sections.add(section);
                }
            }
        } else {
            imageGroup = ResourceManager.loadFolders(context, true);
        }
        imageGroup.countFiles();
        loader.listeners.onLoaded(imageGroup);
    }

    @Override
    public void run() {
        String[] Media;
        switch (this.kind) {
            case 0:
                int i = SplashActivity.NO_FLAGS;
                ((SplashActivity) this.target).jumpToMain();
                return;
            case 1:
                int i2 = SplashActivity.NO_FLAGS;
                ((SplashAdHandler) this.target).activity.jumpToMain();
                return;
            case 2:
                MediaGroup packageGroup;
                PackageLoader loader = (PackageLoader) this.target;
                Context context = loader.application;
                boolean isInstall = loader.loadCount == 1;
                String[] buckets = ResourceManager.BUCKET_NAMES;
                MediaGroup packageGroup2 = new MediaGroup();
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(128);
                if (packages == null || packages.isEmpty()) {
                    packageGroup = packageGroup2;
                    if (Build.VERSION.SDK_INT >= 30) {
                        packageGroup.groupType = 1;
                    }
                } else {
                    ArrayList<TransferItem> accept = new ArrayList<>();
                    ArrayList<TransferItem> denied = new ArrayList<>();
                    for (PackageInfo pack : packages) {
                        TransferItem item = null;
                        try {
                            TransferItem item2 = new TransferItem(5);
                            item2.type = 5;
                            String name = pack.applicationInfo.loadLabel(pm).toString();
                            item2.name = name + ".apk";
                            item2.title = name;
                            item2.fileName = "pkg:" + pack.packageName;
                            item2.mimeType = pack.applicationInfo.sourceDir;
                            item2.timestamp = pack.lastUpdateTime;
                            item2.subtitle = StringKeyUtils.sortKey(name);
                            item2.contentId = pack.packageName;
                            item = item2;
                        } catch (Exception e2) {
                            Log.e("", "exception:" + e2);
                        }
                        if (!(pack.applicationInfo == null || pack.applicationInfo.sourceDir == null || item == null)) {
                            // non-system apps, or system apps that can be launched
                            if (((pack.applicationInfo.flags & 1) == 0 && (pack.applicationInfo.flags & 128) == 0) || pm.getLaunchIntentForPackage(pack.applicationInfo.packageName) != null) {
                                File appFile = new File(pack.applicationInfo.sourceDir);
                                if (appFile.canRead()) {
                                    item.size = appFile.length();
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
                    Collections.sort(accept, DateComparator.instance);
                    ArrayList<TransferItem> recent = new ArrayList<>(accept.subList(0, Math.min(accept.size(), 8)));
                    if (isInstall && recent.size() > 0) {
                        Section updateSection = new Section();
                        Collections.sort(recent, new AppNameComparator(true));
                        updateSection.items = recent;
                        updateSection.title = context.getString(R.string.app_update) + "(" + accept.size() + ")";
                        packageGroup = packageGroup2;
                        packageGroup2.sections.add(updateSection);
                    } else {
                        packageGroup = packageGroup2;
                    }
                    Section thirdSection = new Section();
                    Collections.sort(accept, new AppNameComparator(true));
                    thirdSection.items = accept;
                    thirdSection.title = context.getString(R.string.all_apps) + "(" + accept.size() + ")";
                    packageGroup.sections.add(thirdSection);
                    if (denied.size() > 0) {
                        Section systemSection = new Section();
                        Collections.sort(denied, new AppNameComparator(true));
                        systemSection.items = denied;
                        systemSection.title = context.getString(R.string.app_system) + "(" + denied.size() + ")";
                        packageGroup.sections.add(systemSection);
                    }
                }
                packageGroup.countFiles();
                loader.listeners.onLoaded(packageGroup);
                return;
            case 3:
                MediaGroup urisGroup;
                DirectoryLoader loader2 = (DirectoryLoader) this.target;
                Context context2 = loader2.application;
                String treeUriString = loader2.source;
                String[] buckets2 = ResourceManager.BUCKET_NAMES;
                MediaGroup urisGroup2 = new MediaGroup();
                Section section2 = new Section();
                if (TextUtils.equals(treeUriString, "inbox:")) {
                    ArrayList<TransferItem> uris = new ArrayList<>();
                    TransferItem vt = ResourceManager.folderInfo(StorageDirs.videoDir);
                    vt.status = R.drawable.inbox_app;
                    vt.title = null;
                    vt.titleResId = R.string.app_title;
                    vt.isHidden = true;
                    uris.add(vt);
                    TransferItem it = ResourceManager.folderInfo(StorageDirs.imageDir);
                    it.title = null;
                    it.status = R.drawable.inbox_image;
                    it.titleResId = R.string.gallery_title;
                    it.isHidden = true;
                    uris.add(it);
                    TransferItem at = ResourceManager.folderInfo(StorageDirs.audioDir);
                    at.title = null;
                    at.status = R.drawable.inbox_video;
                    at.titleResId = R.string.video_title;
                    at.isHidden = true;
                    uris.add(at);
                    TransferItem ti = ResourceManager.folderInfo(StorageDirs.downloadDir);
                    ti.title = null;
                    ti.status = R.drawable.inbox_music;
                    ti.titleResId = R.string.music_title;
                    ti.isHidden = true;
                    uris.add(ti);
                    TransferItem documentItem = ResourceManager.folderInfo(StorageDirs.otherDir);
                    documentItem.title = null;
                    documentItem.status = R.drawable.inbox_folder;
                    documentItem.titleResId = R.string.file_title;
                    documentItem.isHidden = true;
                    uris.add(documentItem);
                    TransferItem tt = ResourceManager.folderInfo(StorageDirs.tempDir);
                    tt.title = null;
                    tt.status = R.drawable.inbox_misc;
                    tt.titleResId = R.string.misc_title;
                    tt.isHidden = true;
                    uris.add(tt);
                    section2.items = uris;
                    urisGroup = urisGroup2;
                    urisGroup.sections.add(section2);
                    section2.title = "";
                } else {
                    urisGroup = urisGroup2;
                    if (TextUtils.equals("disk:", treeUriString)) {
                        ArrayList<TransferItem> paths = new ArrayList<>();
                        List<StorageVolume2> volumes = StorageVolumes.getVolumes();
                        for (StorageVolume2 volume : volumes) {
                            TransferItem pathItem = new TransferItem();
                            Objects.requireNonNull(volume);
                            long freeSpace = 0;
                            long totalSpace = 0;
                            try {
                                StatFs stats = new StatFs(volume.path);
                                freeSpace = stats.getAvailableBytes();
                                try {
                                    totalSpace = stats.getTotalBytes();
                                } catch (Exception e4) {
                                }
                            } catch (Exception e5) {
                            }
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
                            pathItem.mimeType = volume.path;
                            pathItem.isFolder = true;
                            pathItem.isHidden = true;
                            pathItem.description = String.format("", FileSizeFormatter.format(context2, freeSpace), FileSizeFormatter.format(context2, totalSpace));
                            paths.add(pathItem);
                        }
                        section2.items = paths;
                        section2.filtered = true;
                        urisGroup.sections.add(section2);
                        section2.title = "";
                    } else if ("scoped-storage:".equals(treeUriString)) {
                        ArrayList<TransferItem> drus = new ArrayList<>();
                        TransferItem permRecent = new TransferItem();
                        permRecent.titleResId = R.string.pri_recent;
                        permRecent.status = R.drawable.ic_pri_recent;
                        permRecent.mimeType = "sd-recent:";
                        permRecent.isFolder = true;
                        permRecent.isHidden = true;
                        permRecent.type = 6;
                        permRecent.size = ResourceManager.recentPaths.size();
                        drus.add(permRecent);
                        TransferItem permTree = new TransferItem();
                        permTree.titleResId = R.string.pri_folder;
                        permTree.description = context2.getString(R.string.pri_folder_sub);
                        permTree.status = R.drawable.ic_pri_folder;
                        permTree.mimeType = "sd-tree:";
                        permTree.isFolder = true;
                        permTree.isHidden = true;
                        permTree.type = 6;
                        drus.add(permTree);
                        TransferItem permFile = new TransferItem();
                        permFile.titleResId = R.string.pri_file;
                        permFile.description = context2.getString(R.string.pri_file_sub);
                        permFile.status = R.drawable.ic_pri_file;
                        permFile.mimeType = "sd-file:";
                        permFile.isFolder = true;
                        permFile.isHidden = true;
                        permFile.type = 6;
                        drus.add(permFile);
                        section2.items = drus;
                        section2.filtered = true;
                        urisGroup.sections.add(section2);
                        section2.title = "";
                    } else if ("sd-tree:".equals(treeUriString)) {
                        ArrayList<TransferItem> folders = new ArrayList<>();
                        String treeUri;
                        synchronized (ResourceManager.class) {
                            treeUri = ResourceManager.selectedArtist;
                        }
                        if (treeUri != null) {
                            TransferItem folderItem = DocumentUtils.queryFileInfo(treeUri, context2);
                            if (folderItem != null) {
                                folderItem.status = R.drawable.web_folder;
                                folders.add(folderItem);
                            }
                        }
                        section2.items = folders;
                        urisGroup.sections.add(section2);
                        section2.title = "";
                    } else if ("sd-recent:".equals(treeUriString)) {
                        section2.items = ResourceManager.loadFileInfos(context2, new LinkedList<>(ResourceManager.recentPaths));
                        urisGroup.sections.add(section2);
                        section2.title = "";
                    } else if ("sd-file:".equals(treeUriString)) {
                        section2.items = ResourceManager.loadFileInfos(context2, new LinkedList<>(ResourceManager.recentList));
                        urisGroup.sections.add(section2);
                        section2.title = "";
                    } else if (treeUriString.startsWith(File.separator)) {
                        if (ResourceManager.selectedBucket == null) {
                            String pathStr;
                            List<StorageVolume2> volumes2 = StorageVolumes.getVolumes();
                            Iterator<StorageVolume2> it2 = volumes2.iterator();
                            // first primary volume, otherwise the default external storage
                            while (true) {
                                if (!it2.hasNext()) {
                                    pathStr = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    break;
                                }
                                StorageVolume2 volume2 = it2.next();
                                if (volume2.primary) {
                                    pathStr = volume2.path;
                                    break;
                                }
                            }
                            ResourceManager.selectedBucket = pathStr;
                        }
                        // paths on the primary storage need the storage permission
                        if (!treeUriString.startsWith(ResourceManager.selectedBucket) || ((treeUriString.length() != ResourceManager.selectedBucket.length() && treeUriString.charAt(ResourceManager.selectedBucket.length()) != File.separatorChar)) || ResourceManager.hasStoragePermission(context2)) {
                            List<File> fileList = new ArrayList<>();
                            File sourceDir = new File(treeUriString);
                            if (sourceDir.exists()) {
                                File[] fileArr = sourceDir.listFiles();
                                if (fileArr != null) {
                                    Collections.addAll(fileList, fileArr);
                                }
                            }
                            ArrayList<TransferItem> transfers2 = new ArrayList<>();
                            int size = fileList.size();
                            for (int i3 = 0; i3 < size; i3++) {
                                File file = fileList.get(i3);
                                TransferItem item3 = new TransferItem(6);
                                String fileName2 = file.getName();
                                item3.name = fileName2;
                                item3.title = fileName2;
                                item3.isFolder = file.isDirectory();
                                String path = file.getPath();
                                long lastModified = file.lastModified();
                                if (!item3.isFolder) {
                                    item3.size = file.length();
                                } else {
                                    Media = file.list(new HiddenFileFilter());
                                    item3.size = Media != null ? Media.length : 0L;
                                }
                                item3.timestamp = lastModified;
                                item3.mimeType = path;
                                item3.uri = Uri.fromFile(file);
                                if (file.isFile()) {
                                    int type = FileOpener.getFileType(fileName2);
                                    if (type == 12) {
                                        item3.fileName = "apk:" + path;
                                    } else if (type == 3 || type == 2) {
                                        item3.fileName = path;
                                    } else {
                                        item3.status = ResourceManager.getFileIcon(fileName2);
                                    }
                                } else {
                                    item3.status = R.drawable.web_folder;
                                }
                                if (!file.isHidden()) {
                                    String title = file.getName();
                                    item3.title = title;
                                    item3.name = title;
                                    transfers2.add(item3);
                                }
                            }
                            Collections.sort(transfers2, new FolderFirstComparator(true));
                            section2.items = transfers2;
                            section2.title = "";
                            if (transfers2.size() > 0) {
                                urisGroup.sections.add(section2);
                            }
                        } else {
                            urisGroup.groupType = 2;
                        }
                    } else {
                        ContentResolver resolver = context2.getContentResolver();
                        Uri rootUri = Uri.parse(treeUriString);
                        String docId = DocumentsContract.getDocumentId(rootUri);
                        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, docId);
                        ArrayList<TransferItem> uris2 = new ArrayList<>();
                        Cursor cursor = null;
                        try {
                            cursor = resolver.query(childrenUri, new String[]{"mime_type", "_display_name", "last_modified", "_size", "document_id"}, null, null, null);
                            while (cursor.moveToNext()) {
                                TransferItem item4 = new TransferItem(6);
                                String title2 = cursor.getString(1);
                                item4.title = title2;
                                item4.name = title2;
                                item4.isFolder = "vnd.android.document/directory".equals(cursor.getString(0));
                                item4.timestamp = cursor.getLong(2);
                                item4.uri = DocumentsContract.buildDocumentUriUsingTree(rootUri, cursor.getString(4));
                                item4.mimeType = item4.uri.toString();
                                if (item4.isFolder) {
                                    item4.size = DocumentUtils.countChildren(item4.uri, context2);
                                } else {
                                    item4.size = cursor.getLong(3);
                                }
                                uris2.add(item4);
                            }
                        } catch (Exception e7) {
                        } catch (Throwable th) {
                            DocumentUtils.closeQuietly(cursor);
                            throw th;
                        }
                        DocumentUtils.closeQuietly(cursor);
                        for (TransferItem transferItem : uris2) {
                            if (transferItem.isFolder) {
                                transferItem.status = R.drawable.web_folder;
                            } else {
                                transferItem.status = ResourceManager.getFileIcon(transferItem.name);
                            }
                        }
                        Collections.sort(uris2, new FolderFirstComparator(true));
                        section2.items = uris2;
                        urisGroup.sections.add(section2);
                        section2.title = "";
                    }
                }
                urisGroup.countFiles();
                loader2.listeners.onLoaded(urisGroup);
                return;
            case 4:
                MediaGroup imageGroup;
                ImageLoader loader3 = (ImageLoader) this.target;
                Application app = loader3.application;
                if (loader3.loadCount == 1) {
                    String[] buckets3 = ResourceManager.BUCKET_NAMES;
                    imageGroup = new MediaGroup();
                    if (!ResourceManager.hasStoragePermission(app)) {
                        imageGroup.groupType = 2;
                    } else {
                        MediaQueries.QueryResult q3 = ResourceManager.queryAudioByBuckets(ResourceManager.getBucketHashes(), app);
                        if (q3.isEmpty() || q3.getCount() == 0) {
                            List<String> bucketList2 = new ArrayList<>();
                            MediaQueries.QueryResult q4 = MediaQueries.queryMedia(app, MediaQueries.imageUris(), new String[]{}, null, null, null, true);
                            Map<String, String> dMap2 = new HashMap<>();
                            if (!q4.isEmpty()) {
                                try {
                                    while (q4.cursor.moveToNext()) {
                                        String key2 = q4.cursor.getString(1);
                                        String value2 = q4.cursor.getString(0);
                                        dMap2.put(key2, value2);
                                    }
                                } finally {
                                    q4.close();
                                }
                            }
                            for (Map.Entry<String, String> entry2 : dMap2.entrySet()) {
                                if (entry2.getValue() != null && (entry2.getValue().equals("") || entry2.getValue().equals("Camera") || entry2.getValue().equals(""))) {
                                    bucketList2.add(entry2.getKey());
                                }
                            }
                            if (bucketList2.size() > 0) {
                                q3.close();
                                q3 = ResourceManager.queryAudioByBuckets(bucketList2.toArray(new String[0]), app);
                            }
                        }
                        if (!q3.isEmpty()) {
                            if (q3.getCount() == 0) {
                                q3.close();
                            } else {
                                int dateIndex2 = q3.cursor.getColumnIndex("datetaken");
                                int idIndex2 = q3.cursor.getColumnIndex("_id");
                                int nameIndex2 = q3.cursor.getColumnIndex("_display_name");
                                int sizeIndex2 = q3.cursor.getColumnIndex("_size");
                                int modifyIndex2 = q3.cursor.getColumnIndex("date_modified");
                                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
                                ArrayList<TransferItem> imageItems = null;
                                Section section3 = null;
                                while (q3.cursor.moveToNext()) {
                                    String fileName3 = q3.cursor.getString(nameIndex2);
                                    TransferItem item5 = new TransferItem(3);
                                    try {
                                        String videoId2 = String.valueOf(q3.cursor.getLong(idIndex2));
                                        if (fileName3 != null) {
                                            item5.name = fileName3;
                                        } else {
                                            item5.name = q3.cursor.getString(q3.cursor.getColumnIndex("title"));
                                        }
                                        item5.title = item5.name;
                                        item5.size = q3.cursor.getLong(sizeIndex2);
                                        item5.timestamp = q3.cursor.getLong(dateIndex2);
                                        if (item5.timestamp < 1000) {
                                            item5.timestamp = q3.cursor.getLong(modifyIndex2);
                                        }
                                        // seconds to milliseconds
                                        if (item5.timestamp < 1000000000000L) {
                                            item5.timestamp *= 1000;
                                        }
                                        item5.uri = Uri.withAppendedPath(q3.uri, videoId2);
                                        item5.mimeType = item5.uri.toString();
                                        item5.fileName = item5.mimeType;
                                        if (imageItems == null) {
                                            imageItems = new ArrayList<>();
                                        }
                                        // start a new section for each day
                                        if (section3 == null || section3.lastModified != DayUtils.startOfDay(item5.timestamp)) {
                                            if (section3 != null) {
                                                section3.title = simpleDateFormat2.format(new Date(section3.lastModified)) + " (" + imageItems.size() + ")";
                                            }
                                            section3 = new Section();
                                            section3.visible = true;
                                            section3.lastModified = DayUtils.startOfDay(item5.timestamp);
                                            imageItems = new ArrayList<>();
                                            section3.items = imageItems;
                                            imageGroup.sections.add(section3);
                                        }
                                        imageItems.add(item5);
                                    } catch (Exception e1) {
                                        Log.e("ResourceManager", "gl exception:", e1);
                                    }
                                }
                                q3.close();
                                if (section3 != null) {
                                    section3.title = simpleDateFormat2.format(new Date(section3.lastModified)) + " (" + imageItems.size() + ")";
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
                loader3.listeners.onLoaded(imageGroup);
                return;
            case 5:
                MediaGroup artistGroup;
                Section noArtistSection = null;
                AudioLoader loader4 = (AudioLoader) this.target;
                Context context3 = loader4.application;
                boolean isFolder = loader4.loadCount == 1;
                String[] buckets4 = ResourceManager.BUCKET_NAMES;
                MediaGroup artistGroup2 = new MediaGroup();
                if (!ResourceManager.hasStoragePermission(context3)) {
                    artistGroup2.groupType = 2;
                    artistGroup = artistGroup2;
                } else if (isFolder) {
                    ArrayList<TransferItem> musics = ResourceManager.loadAudioTracks(context3, false);
                    if (musics.size() > 0) {
                        Section section5 = new Section();
                        section5.items = musics;
                        section5.title = context3.getString(R.string.all_song);
                        artistGroup2.sections.add(section5);
                    }
                    artistGroup = artistGroup2;
                } else {
                    List<TransferItem> items = ResourceManager.loadAudioTracks(context3, true);
                    Section section6 = null;
                    ArrayList<TransferItem> titems = null;
                    if (items.size() > 0) {
                        for (int i4 = 0; i4 < items.size(); i4++) {
                            TransferItem titem = items.get(i4);
                            if (titems == null) {
                                titems = new ArrayList<>();
                            }
                            if (section6 == null || !TextUtils.equals(section6.key, titem.thumbnail)) {
                                section6 = new Section();
                                section6.visible = true;
                                section6.key = titem.thumbnail;
                                titems = new ArrayList<>();
                                section6.items = titems;
                                if (!TextUtils.equals(section6.key, "<unknown>")) {
                                    artistGroup2.sections.add(section6);
                                } else {
                                    noArtistSection = section6;
                                    section6 = noArtistSection;
                                }
                            }
                            titems.add(titem);
                        }
                        if (noArtistSection != null) {
                            artistGroup2.sections.add(noArtistSection);
                        }
                    }
                    for (Section section : artistGroup2.sections) {
                        section.title = section.key + "(" + (section.items == null ? 0 : section.items.size()) + ")";
                    }
                    artistGroup = artistGroup2;
                }
                artistGroup.countFiles();
                loader4.listeners.onLoaded(artistGroup);
                return;
            default:
                loadVideos();
                return;
        }
    }
}
