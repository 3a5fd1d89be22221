/*
 * Runs one receive session: it requests the index archive from the sender, then walks the index
 * records and requests each file entry in turn, writing the files under a local root. execute uses
 * receiveList when the record count is 2, where root records can switch the target directory, and
 * receiveTree otherwise, which places everything under one unique folder. Both walkers share
 * downloadItem, which reuses a history hit or else downloads into a key-named cache file and
 * renames it into place. Names from the index pass through checkName, which rejects any ".."
 * segment. Progress and the final path go to the session as numbered values and are flushed.
 */
package app.transfer;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import app.group.LinkLog;
import app.history.CheckResult;
import app.history.HistoryCache;
import app.history.RequestHeader;
import app.history.ResponseHeader;
import app.media.StorageDirs;

import archive.ArchiveReader;
import app.util.NameEncoder;

import com.quavito.app.QSApplication;
import com.quavito.app.sdk.service.QuaviToException;

import cursor.PathCursor;

import java.io.File;
import java.io.IOException;

/**
 * 接收任务：先下载索引，再按索引逐个接收文件
 */
public class ReceiveTask extends TransferTask {

    /**
     * Set once in the static block; receiveList resolves root-record paths against it, with "."
     * meaning this directory itself.
     */
    public static File externalStorageDir;
    public ReceiveTask(DownloadSession session) {
        super(session);
    }

    @Override
    public void execute() {

        // Stays 0 on success; unexpected errors use 300, and toErrorCode maps the exception types.
        int errNo = 0;
        try {
            // Clears progress slots 13 and 14 before the index download starts.
            session.setValue(0, 13);
            session.setValue(0, 14);
            session.flush();

            // The index is stored in a check file for this record's id and key with a .qstree
            // suffix; its size is sent with the request so the sender can resume it.
            CheckResult check = new CheckResult(session.record.getId(), session.record.getKey(), ".qstree");
            downloadIndex(check);
            File result;
            // A count of 2 selects the list layout; any other count goes through receiveTree.
            if (session.record.getCount() == 2) {
                result = receiveList(check.file.getAbsolutePath());
            } else {
                result = receiveTree(check);
            }
            session.setValue(result.getAbsolutePath(), 17);
            // For kind 5, the package name and version code are read from the result when it
            // parses as a package archive, and stored in slots 18 and 19.
            if(session.record.getKind() == 5) {
                PackageInfo packageInfo = getApkInfo(result);
                if(packageInfo != null) {
                    session.setValue(packageInfo.packageName, 18);
                    session.setValue(packageInfo.versionCode, 19);
                }
            }
        } catch (QuaviToException ex) {
            errNo = toErrorCode(ex);
        } catch (Throwable ex) {
            // String.valueOf keeps a null message loggable as "null".
            LinkLog.logError("RECV_T", String.valueOf(ex.getMessage()));
            errNo = 300;
        }
        // Runs on success and on failure alike (errNo 0 on success), followed by a final flush.
        session.applyDelay(errNo);
        session.flush();
    }

    //接收单个文件
    public final String downloadItem(ArchiveReader.FileEntry fileEntry, PathCursor path, int index, long offset) throws QuaviToException {
        File file;
        // An entry is handled only when it has info and either has a size of zero or less or
        // carries a key; otherwise null is returned, and callers neither list the entry nor add
        // its size.
        boolean receivable = fileEntry.info != null &&
                (fileEntry.size <= 0
                        || !TextUtils.isEmpty(fileEntry.key));

        if (receivable) {
            // Publishes the entry index in slot 16 and the running byte offset in slot 13, and
            // resets slot 14, before any request is sent.
            session.setValue(index, 16);
            session.setValue(0, 14);
            session.setValue(offset, 13);
            session.flush();

            // checkName makes a ".." in the entry name fail the whole receive instead of leaving
            // the current directory.
            File writePath = new File(path.current, checkName(fileEntry.getName()));
            // A negative size marks a directory: it is created and its path returned without any
            // request to the sender.
            if (fileEntry.size < 0) {
                writePath.mkdirs();
                return writePath.getAbsolutePath();
            }

            // A valid history entry for this source, key and parent directory means the file was
            // already received; its stored path is returned and nothing is requested.
            CheckResult check = HistoryCache.getInstance().lookup(session.record.getSource(), fileEntry.key, writePath.getParent());
            if (check != null && check.isValid()) {
                return (String) check.payload;
            } else {

                //先下载到缓存文件夹，命名为key，下载成功后，再重命名
                File cacheFile = new File(this.file, NameEncoder.encode(fileEntry.key));
                //发送请求头,获取已接收的字节对象

                RequestHeader request = new RequestHeader();
                request.content = fileEntry.key;
                request.index = index;
                request.offset = offset;
                // The cache file's current length tells the sender where to resume; a missing file
                // sends 0.
                request.bytes = cacheFile.length();
                session.markProgress(0);
                sendRequest(request);
                //循环直至收到含文件数据的响应
                ResponseHeader response;
                // Headers with this magic value or with status 2 carry no file data and are
                // skipped; cancellation is checked before each read.
                do {
                    checkCancelled();
                    response = readHeader();
                } while (response.magic == 2018915346 || response.status == 2);
                // The sender could not open this entry: nothing of it is saved.
                if (response.status != 0) QuaviToException.throwWithoutMessage();

                //下载文件
                receiveFile(response, cacheFile);
                // If photo.jpg already exists this yields photo-1.jpg, then photo-2.jpg, and so
                // on.
                String uniquePath = uniqueFile(new File(path.current, fileEntry.getName()));
                File result = new File(uniquePath);
                File parentDir = result.getParentFile();
                if (!parentDir.exists()) parentDir.mkdirs();
                // On a successful rename the key is stored in history so a later run finds it, and
                // kinds 1, 2 and 3 are handed to the media scanner.
                if (cacheFile.renameTo(result)) {
                    HistoryCache.getInstance().store(session.record.getSource(), fileEntry.key, result);
                    int kind = session.record.getKind();
                    if (kind == 2
                            || kind == 3
                            || kind == 1) {
                        MediaScanner.scan(uniquePath);
                    }
                    return uniquePath;
                }
                // 无法移动到目标位置时，改存到临时目录
                String fileKey = fileEntry.key;
                String tempDir = StorageDirs.tempDir.getAbsolutePath();
                // A file already kept in the temp directory for this key is reused, and the new
                // cache copy is deleted.
                CheckResult tempCheck = HistoryCache.getInstance().lookup(session.record.getSource(), fileKey, tempDir);
                if (tempCheck != null && tempCheck.isValid()) {
                    cacheFile.delete();
                    tempCheck.release();
                    file = tempCheck.file;
                } else {
                    // Otherwise the file gets a unique name in the temp directory, taken from the
                    // record's path instead of the entry name.
                    String uniqueFile = uniqueFile(new File(tempDir, checkName(session.record.getPath())));
                    File targetFile = new File(uniqueFile);
                    if (cacheFile.renameTo(targetFile)) {
                        HistoryCache.getInstance().store(session.record.getSource(), fileKey, targetFile);
                        file = targetFile;
                    } else {
                        // Kept nowhere: the file is not received.
                        cacheFile.delete();
                        // Type 1 with the temp directory as the message lets toErrorCode check the
                        // free space there and report 400 when less than 1 MiB is left.
                        throw new QuaviToException(1, tempDir);
                    }
                }
            }
            // Reached only from the temp-directory branches, which always set file.
            return file.getAbsolutePath();
        }
        // Null tells the walkers that the entry was skipped.
        return null;
    }

    /**
     * Requests the index under the content name INDEX with index -1 and sends the byte count
     * already held in check, then appends whatever remains through the check's output.
     */
    public final void downloadIndex(CheckResult check) throws QuaviToException {
        //发送请求头,获取已接收的字节对象
        RequestHeader request = new RequestHeader();
        request.content = "INDEX";
        request.index = -1;
        request.offset = 0;
        request.bytes = check.size;
        sendRequest(request);
        //下载索引文件
        ResponseHeader response = readHeader();
        // Nothing is written when the sender reports no remaining bytes, as when the index is
        // already complete.
        if (response.getRemaining() > 0) {
            byte[] buffer = new byte[65536];
            try {
                check.open();
                long left = response.getRemaining();
                while (left > 0) {
                    checkCancelled();
                    // readInput caps each read at the buffer size or at the bytes left, so the
                    // loop never reads past this response.
                    int bytes = readInput(buffer, left);
                    // A negative count means the stream ended early, which fails the receive.
                    if (bytes < 0) QuaviToException.throwWithoutMessage();
                    try {

                        // Bytes are written only when open produced an output; otherwise they are
                        // read and dropped.
                        if (check.payload != null) {
                            ((ResumableFileOutput) check.payload).write(buffer, 0, bytes);
                        }
                    } catch (IOException e) {
                        QuaviToException.throwWithMessage(check.file.getAbsolutePath());
                    }
                    left -= bytes;
                }
            } finally {
                // Closes the check output even when the loop fails.
                check.close();
            }
        }
    }

    /**
     * Unpacks the index as a tree under one local root. A root already recorded for this source
     * and title is reused; otherwise a unique folder named after the record path is created under
     * baseDir and recorded. Records then move a directory cursor (3 enters, 4 leaves), open and
     * commit manifests (1 and 2), and download files (100).
     */
    public final File receiveTree(CheckResult indexCheck) throws QuaviToException {
        CheckResult checker = HistoryCache.getInstance().lookup(session.record.getSource(), session.record.getTitle(), baseDir);
        File file;

        if (checker != null && checker.isValid()) {
            file = new File((String) checker.payload);
        } else {
            String uniquePath = uniqueFile(new File(baseDir, checkName(session.record.getPath())));
            File localRoot = new File(uniquePath);
            localRoot.mkdirs();
            file = localRoot;
            HistoryCache.getInstance().store(session.record.getSource(), session.record.getTitle(), localRoot);
        }
        String path = indexCheck.file.getAbsolutePath();
        ArchiveReader input = new ArchiveReader(path);
        // An unreadable index fails with type 4 and its path.
        if(!input.open()) {
            throw new QuaviToException(4, path);
        }
        // fileIndex is the sequential file index sent as request.index, and it counts every type
        // 100 entry. bytes sums the sizes of entries that returned a path and is sent as the
        // offset.
        int fileIndex = 0;
        long bytes = 0;
        AtomicFileWriter manifest = null;
        try {

            PathCursor pathStack = new PathCursor(file);
            pathStack.root = file;
            ArchiveReader.Record entry;
            while ((entry = input.next()) != null) {
                checkCancelled();
                int type = entry.type;
                switch (type) {
                    case 3 :{
                        // 进入子目录
                        ArchiveReader.DirEntry dir = (ArchiveReader.DirEntry) entry.value;
                        String newDir = checkName(dir.name);
                        pathStack.current = new File(pathStack.current, newDir);
                        break;
                    }
                    case 4:
                        // 返回上级目录
                        if (!pathStack.current.equals(pathStack.root)) {
                            pathStack.current = pathStack.current.getParentFile();
                        }
                        break;
                    case 1:{
                        // 开始写入清单文件
                        ArchiveReader.StartEntry startEntry = (ArchiveReader.StartEntry) entry.value;
                        String name = startEntry.getName();
                        File manifestFile = new File(pathStack.current, checkName(name));
                        // The manifest is created in the current directory and collects the
                        // entries downloaded until the end record.
                        manifest = new AtomicFileWriter(manifestFile);
                        manifest.open();
                        break;
                    }
                    case 2:
                        // 清单文件结束
                        if(manifest != null) {
                            // Clearing the reference after commit keeps the finally block from
                            // discarding a committed manifest.
                            manifest.commit();
                            manifest = null;
                        }
                        break;
                    case 100:{
                        // 普通文件
                        ArchiveReader.FileEntry fileEntry = (ArchiveReader.FileEntry) entry.value;
                        String fileName = downloadItem(fileEntry, pathStack, fileIndex, bytes);
                        if (fileName != null) {
                            // Directories (negative size) are not listed in the manifest.
                            if(fileEntry.size >= 0 && manifest != null) {
                                manifest.writeEntry(fileEntry.prefix, fileName);
                            }
                            bytes += fileEntry.size;
                        }
                        ++fileIndex;
                    }
                    break;
                }
            }

            // The end request is best effort: failing to send it does not fail a receive whose
            // files all arrived.
            try {
                RequestHeader request = new RequestHeader();
                request.eof = true;
                sendRequest(request);
            } catch (QuaviToException ex) {
            }

            return file;
        } finally {
            // A manifest still open here had no end record, or the walk failed; its temp file is
            // removed.
            if(manifest != null) manifest.discard();
            input.close();
        }
    }

    //顺序接收单个文件
    public final File receiveList(String listFile) throws QuaviToException {
        // Same walk as receiveTree, but the default root is baseDir itself, a type 5 record
        // switches to another root and type 6 returns to the default; every received file path is
        // also appended, one per line, to a .qslist check file for this record.
        ArchiveReader input = new ArchiveReader(listFile);
        if(!input.open()) {
            throw new QuaviToException(4, listFile);
        }
        CheckResult checking = null;
        int fileIndex = 0;
        long bytes = 0;
        AtomicFileWriter manifest = null;
        try {
            File file = new File(baseDir);
            checking = new CheckResult(session.record.getId(), session.record.getKey(), ".qslist");


            checking.open();
            PathCursor cursor = new PathCursor(file);
            cursor.root = file;
            ArchiveReader.Record entry;
            while ((entry = input.next()) != null) {
                checkCancelled();
                if(entry.type == 5) {
                    // 切换根目录
                    cursor.root = file;
                    cursor.current = file;
                    ArchiveReader.RootEntry pathEntry = (ArchiveReader.RootEntry) entry.value;
                    // An empty path keeps baseDir, "." means the external storage root, and any
                    // other path is resolved under that root.
                    File extPath = !TextUtils.isEmpty(pathEntry.path) ?
                            ( ".".equals(pathEntry.path) ? externalStorageDir :
                            new File(externalStorageDir, pathEntry.path) ) : file;
                    String extAbsPath = extPath.getAbsolutePath();
                    boolean available = true;
                    // 仅当路径位于允许的目录下时才使用该路径
                    if (QSApplication.targetSdkVersion >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        available = false;
                        for (String allowedDir : StorageDirs.allowedPaths) {
                            if (extAbsPath.startsWith(allowedDir)) {
                                available = true;
                                break;
                            }
                        }
                    }
                    // A ".." segment in the root path also falls back to baseDir rather than
                    // failing the receive.
                    if(!available || hasParentRef(pathEntry.path)) {
                        extPath = file;
                    }
                    // A cached root gets its own unique subfolder named after the entry and
                    // remembered by key, so a resumed transfer reuses it; an uncached root writes
                    // straight into the resolved directory.
                    if(pathEntry.cached) {
                        CheckResult checker = HistoryCache.getInstance().lookup(session.record.getSource(), pathEntry.key, extPath.getAbsolutePath());

                        if (checker != null && checker.isValid()) {
                            cursor.current = cursor.root = new File((String) checker.payload);
                        } else {
                            String uniquePath = uniqueFile(new File(extPath, checkName(pathEntry.name)));
                            File localRoot = new File(uniquePath);
                            localRoot.mkdirs();
                            cursor.current = cursor.root = localRoot;
                            HistoryCache.getInstance().store(session.record.getSource(), pathEntry.key, localRoot);
                        }
                    } else {
                        cursor.current = cursor.root = extPath;
                    }
                    continue;
                }
                if(entry.type == 6) {
                    // 恢复默认根目录
                    cursor.root = file;
                    cursor.current = file;
                    continue;
                }

                int type = entry.type;
                switch (type) {
                    case 4:{
                        // 返回上级目录
                        if (!cursor.current.equals(cursor.root)) {
                            cursor.current = cursor.current.getParentFile();
                        }
                        break;
                    }
                    case 3:{
                        // 进入子目录
                        ArchiveReader.DirEntry dir = (ArchiveReader.DirEntry) entry.value;
                        String newDir = checkName(dir.name);
                        cursor.current = new File(cursor.current, newDir);
                        break;
                    }
                    case 100:{
                        // 普通文件
                        ArchiveReader.FileEntry fileEntry = (ArchiveReader.FileEntry) entry.value;
                        String fileName = downloadItem(fileEntry, cursor, fileIndex, bytes);
                        if (fileName != null) {
                            // Only files, not directories, go into the .qslist file and the
                            // manifest.
                            if(fileEntry.size >= 0) {
                                checking.write(fileName);
                                checking.write("\n");
                                if(manifest != null) {
                                    manifest.writeEntry(fileEntry.prefix, fileName);
                                }


                            }
                            bytes += fileEntry.size;
                        }
                        ++fileIndex;
                    }
                    break;
                    case 1:{
                        // 开始写入清单文件
                        ArchiveReader.StartEntry startEntry = (ArchiveReader.StartEntry) entry.value;
                        String name = startEntry.getName();
                        File manifestFile = new File(cursor.current, checkName(name));
                        manifest = new AtomicFileWriter(manifestFile);
                        manifest.open();
                        break;
                    }
                    case 2:
                        // 清单文件结束
                        if(manifest != null) {
                            manifest.commit();
                            manifest = null;
                        }
                        break;
                }

            }

            // Best effort, as in receiveTree: a failed end request does not fail the receive.
            try {
                RequestHeader request = new RequestHeader();
                request.eof = true;
                sendRequest(request);
            } catch (QuaviToException ex) {
            }
            return file;
        } finally {
            if(manifest != null) manifest.discard();
            input.close();
            if(checking != null) checking.close();
        }
    }

    /**
     * Splits on both slash and backslash, so "a/../b" and "a\..\b" both count while a name like
     * "..a" does not; null has no parent reference.
     */
    private static boolean hasParentRef(String name) {
        if (name == null) return false;
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) return true;
        }
        return false;
    }

    /**
     * Returns the name unchanged, or throws type 4 with the name, which toErrorCode reports as
     * 300.
     */
    private static String checkName(String name) throws QuaviToException {
        if (hasParentRef(name)) {
            throw new QuaviToException(4, name);
        }
        return name;
    }

    static {
        externalStorageDir = Environment.getExternalStorageDirectory();
    }
}
