/*
 * Runs the receive side of a single-file transfer over streams that are already connected. It
 * first asks HistoryCache whether a valid copy from the same source and title exists under
 * baseDir; if one does, it only sends the sender an end-of-stream request. Otherwise it requests
 * the file, reads response headers until one says data follows, and writes the data to a temporary
 * name in this.file. It then moves the file to a unique path under baseDir, or falls back to
 * adoptFile and the temp directory when that rename fails. The package details and final path go
 * into the session, and the outcome status is always applied and flushed at the end.
 */
package app.transfer;

import android.content.pm.PackageInfo;

import com.quavito.app.sdk.service.QuaviToException;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import app.group.LinkLog;
import app.history.CheckResult;
import app.history.HistoryCache;
import app.history.RequestHeader;
import app.history.ResponseHeader;
import app.media.ContextHolder;
import app.media.StorageDirs;
import app.transfer.core.TransferManager;
import app.util.LogBuilder;
import app.util.NameEncoder;

public class ApkDownloadWorker extends TransferTask {
    public ApkDownloadWorker(DownloadSession session) {
        super(session);
    }

    @Override
    public void execute() {
        File cacheFile;

        // status is the value applied to the session at the end. It stays 300 unless one of the
        // two success paths sets it to 0 or a QuaviToException is mapped through toErrorCode.
        int status = 300;
        // 意外异常时上报的状态，传输阶段结束后为 0
        int failureStatus = 300;

        try {
            // A valid cache hit for the same source and title under baseDir skips the whole
            // transfer. A null or invalid result falls through to a real download.
            CheckResult check = HistoryCache.getInstance().lookup(session.record.getSource(), session.record.getTitle(), baseDir);
            if (check != null && check.isValid()) {
                // 已存在完整文件
                session.setValue((String) check.payload, 17);
                // From here a complete file exists, so an unexpected Throwable later still reports
                // 0 rather than 300.
                failureStatus = 0;
                // 获取包信息
                PackageInfo installed = getApkInfo(new File((String) check.payload));
                if (installed != null) {
                    session.setValue(installed.packageName, 18);
                    session.setValue(installed.versionCode, 19);
                }
                // The sender is still told the exchange is over, and a failure to send this is
                // ignored because the local copy is already complete.
                RequestHeader outgoing = new RequestHeader();
                outgoing.eof = true;
                try {
                    sendRequest(outgoing);
                } catch (QuaviToException ignore) {

                }
                status = 0;
            } else {
                File outputFile;

                String fileName = session.record.getTitle();

                RequestHeader outgoing;
                boolean received;
                outputFile = new File(this.file, NameEncoder.encode(fileName));
                outgoing = new RequestHeader();
                outgoing.content = session.record.getTitle();
                outgoing.index = 0;
                outgoing.offset = 0;
                // The current length of the temporary file is sent as bytes; File.length returns 0
                // for a missing file, so a fresh download asks from 0.
                outgoing.bytes = outputFile.length();
                session.markProgress(0);
                sendRequest(outgoing);

                // Each pass checks for cancellation before blocking on the next header. Headers
                // carrying the magic value are skipped without looking at their status.
                load:
                while (true) {
                    checkCancelled();
                    ResponseHeader incoming = readHeader();
                    if (incoming.magic != 2018915346) {
                        switch (incoming.status) {
                            // Status 2 only means read the next header.
                            case 2: {
                                continue;
                            }
                            // Status 0 means the body follows: it is written to outputFile, and
                            // the closing request is marked end-of-stream.
                            case 0: {
                                receiveFile(incoming, outputFile);
                                outgoing.eof = true;
                                received = true;
                                break load;
                            }
                            // Any other status ends the loop without data. The closing request
                            // then carries 404, received stays false, and status remains 300.
                            default: {
                                outgoing.status = 404;
                                outgoing.eof = true;
                                received = false;
                                break load;
                            }
                        }
                    }
                }

                // The closing request is sent on both outcomes, and its failure is swallowed so it
                // cannot undo a file already received.
                try {
                    sendRequest(outgoing);
                } catch (QuaviToException ignore) {

                }

                if (received) {
                    File target = new File(baseDir, session.record.getPath());
                    // The record's path is resolved against baseDir and must stay strictly inside
                    // it. A path such as ../x makes isInside false, so the temporary file is
                    // deleted before throwWithoutMessage is called.
                    if (!isInside(new File(baseDir), target)) {
                        outputFile.delete();
                        QuaviToException.throwWithoutMessage();
                    }
                    failureStatus = 0;
                    cacheFile = outputFile;

                    // 转移文件
                    String newPath = uniqueFile(target);

                    File toFile = new File(newPath);

                    // If renaming to the path from uniqueFile fails, for example across file
                    // systems, adoptFile moves the file into the temp directory and returns where
                    // it ended up.
                    if (!cacheFile.renameTo(toFile)) {
                        // rename
                        cacheFile = adoptFile(cacheFile);
                    } else {
                        HistoryCache.getInstance().store(session.record.getSource(), session.record.getTitle(), toFile);

                        // Only kinds 1, 2 and 3 are passed to MediaScanner, and only after a
                        // successful rename into baseDir.
                        if (session.record.getKind() == 2 ||
                                session.record.getKind() == 3 ||
                                session.record.getKind() == 1) {
                            // 安装文件
                            MediaScanner.scan(newPath);
                        }
                        cacheFile = toFile;
                    }

                    // 更新包信息
                    PackageInfo installed = getApkInfo(cacheFile);
                    // Package info is read from wherever the file finally landed, so it reflects
                    // the adopted copy when the rename fell back.
                    if (installed != null) {
                        session.setValue(installed.packageName, 18);
                        session.setValue(installed.versionCode, 19);
                    }
                    // 导出文件名
                    session.setValue(cacheFile.getAbsolutePath(), 17);

                    status = 0;
                }
            }
        } catch (QuaviToException e) {
            // A QuaviToException carries its own code through toErrorCode. Anything else is logged
            // under RECV_T and reported as failureStatus.
            status = toErrorCode(e);
        } catch (Throwable e) {
            LinkLog.logError("RECV_T", LogBuilder.start("").append(e.getMessage()).toString());
            status = failureStatus;
        }

        // 完成工作
        session.applyDelay(status);
        // applyDelay followed by flush runs on every path, including the cache hit and both error
        // branches.
        session.flush();
    }

    /**
     * Fallback used when the rename into baseDir fails. A valid cached copy of the same source and
     * title in StorageDirs.tempDir wins: the new file is deleted, the lookup result released, and
     * the cached file returned. Otherwise the file is renamed to a unique path in the temp
     * directory and stored in HistoryCache. If that rename also fails, the file is deleted and a
     * QuaviToException with code 1 and the folder path is thrown, which execute turns into a
     * status through toErrorCode.
     */
    public final File adoptFile(File cacheFile) throws QuaviToException {
        // Fails at once with NullPointerException when TransferManager.folderFormatter is null.
        Objects.requireNonNull((ContextHolder) TransferManager.folderFormatter);
        String targetFolder = StorageDirs.tempDir.getAbsolutePath();
        CheckResult ret = HistoryCache.getInstance().lookup(session.record.getSource(), session.record.getTitle(), targetFolder);
        if (ret != null && ret.isValid()) {
            // 存在文件
            // 删除文件
            cacheFile.delete();
            ret.release();
            return ret.file;
        } else {
            // 迁移文件
            // 转移文件
            File target = new File(targetFolder, session.record.getPath());
            if (!isInside(new File(targetFolder), target)) {
                cacheFile.delete();
                return cacheFile;
            }
            String newPath = uniqueFile(target);

            File toFile = new File(newPath);

            if (!cacheFile.renameTo(toFile)) {
                // Kept nowhere: the file is not received.
                cacheFile.delete();
                throw new QuaviToException(1, targetFolder);
            } else {
                HistoryCache.getInstance().store(session.record.getSource(), session.record.getTitle(), toFile);
            }

            // 重命名
            return toFile;
        }
    }

    /**
     * Compares canonical paths, so links and .. segments are resolved first. The base gets a
     * trailing separator so that /data/x does not accept /data/xy/f, and a target equal to the
     * base itself is rejected. Any IOException during resolution counts as outside.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
