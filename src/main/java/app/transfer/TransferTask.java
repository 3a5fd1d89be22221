/*
 * Base for transfer tasks: it holds the session, the connection streams and the cancel flag, and
 * provides the framed request and response exchange and a resumable file download. A request is
 * written as a fixed int, the UTF-8 length, then the header text, and ResponseHeader parses the
 * responses. receiveFile streams a response body into a file from the offset the header reports,
 * updating progress and speed as it goes. Static helpers pick collision-free names and read
 * package info from received files.
 */
package app.transfer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StatFs;
import android.os.SystemClock;

import app.context.ServerManager;
import app.history.RequestHeader;
import app.history.ResponseHeader;
import app.media.StorageDirs;
import app.transfer.core.SpeedStats;
import app.transfer.core.TransferManager;

import app.util.NameEncoder;

import com.quavito.app.sdk.service.QuaviToException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;

import scan.IndexedList;

/**
 * 任务基类：消息的收发,支持读入1个文件到指定位置
 */
public abstract class TransferTask {
    public DownloadSession session;
    public InputStream input;
    public OutputStream output;
    /**
     * Per-source cache directory under the thumbnails directory; ReceiveTask downloads into it
     * before moving the files out.
     */
    public File file;
    /**
     * volatile so that a cancel set from another thread is seen by checkCancelled inside the
     * loops.
     */
    public volatile boolean cancelled;
    public String baseDir;

    public TransferTask(DownloadSession session) {
        this.session = session;
        String thumbs = StorageDirs.thumbsDir.getAbsolutePath();
        String encodedTitle = NameEncoder.encode(session.record.getSource());
        file = new File(thumbs + File.separator + encodedTitle);
        // Root for received files, taken from the record's thumbnail field.
        baseDir = this.session.record.getThumbnail();
    }

    public abstract void execute();

    /**
     * Returns the path unchanged when nothing exists there. Otherwise it inserts -1, -2 and so on
     * before the last dot, so a.tar.gz becomes a.tar-1.gz; a name with no dot, or only a leading
     * dot, gets the number at the end, so .cfg becomes .cfg-1.
     */
    public static String uniqueFile(File file) {
        String oldName = file.getAbsolutePath();
        if(!file.exists()) return oldName;
        oldName = file.getName();
        String parentPath;

        int suffixIndex = oldName.lastIndexOf(".");
        String suffix = "";
        String prefix = oldName;
        if(suffixIndex > 0) {
            suffix = oldName.substring(suffixIndex);
            prefix = oldName.substring(0, suffixIndex);
            parentPath = file.getParent();
            prefix = parentPath + File.separator + prefix;
        } else {
            prefix = file.getAbsolutePath();
        }

        for(int seq = 1; true; ++seq) {
            String newName = prefix + "-" + seq + suffix;
            if(!new File(newName).exists()) {
                return newName;
            }
        }
    }

    public static PackageInfo getApkInfo(File file) {
        String path;
        if(file.isDirectory()) {
            // For a folder, the first file that IndexedList lists is used; an empty folder gives
            // null.
            List<File> files = new IndexedList(file.getAbsolutePath()).listFiles();
            if(files.size() <= 0) return null;
            path = files.get(0).getAbsolutePath();
        } else {
            path = file.getAbsolutePath();
            // A single file counts only when it ends in .apk or .APK.
            if(!path.endsWith(".apk") && !path.endsWith(".APK") ) {
                return null;
            }
        }
        PackageManager manager = TransferManager.appContext.getPackageManager();
        // Returns null when the file does not parse as a package.
        return manager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
    }

    public void checkCancelled() throws QuaviToException {
        // Type 3 marks cancellation; toErrorCode reports it as 300.
        if(cancelled) throw new QuaviToException(3, null);
    }

    public int toErrorCode(QuaviToException error) {
        // Type 2 gives 600 when the source device is no longer found, and 300 otherwise. Type 1
        // gives 400 when the path in the message has less than 1 MiB free or cannot be measured,
        // since availMem then stays 0.
        if(error.getType() == 2) {
            boolean exist = ServerManager.getInstance().findDevice(session.record.getSource()) != null;
            if(!exist) return 600;
        } else if (error.getType() == 1) {
            String dirPath = error.getMessage();
            if (dirPath != null) {
                long availMem = 0L;
                try {
                    StatFs statFs = new StatFs(dirPath);
                    availMem = statFs.getAvailableBytes();
                } catch (Exception ex) {
                }
                if (availMem < 1024 * 1024) {
                    return 400;
                }
            }
        }
        return 300;
    }

    public ResponseHeader readHeader() throws QuaviToException {
        try {
            ResponseHeader header = new ResponseHeader();
            header.readFrom(input);
            return header;
        } catch (IOException | JSONException ex) {
            QuaviToException.throwWithoutMessage();
        }
        return null;
    }

    public int readInput(byte[] buf, long bytes) throws QuaviToException {
        int need = buf.length;
        // Reads at most the buffer size or the remaining count; with a 65536-byte buffer and 1000
        // bytes left, up to 1000 are read.
        if(bytes < (long) need) need = (int) bytes;
        try {
            return input.read(buf, 0, need);
        } catch (IOException ex) {
            QuaviToException.throwWithoutMessage();
        }
        return -1;
    }

    public void receiveFile(ResponseHeader header, File output) throws QuaviToException {
        byte[] buffer = new byte[64 * 1024];

        // Creates the parent folders and an empty file first, so ResumableFileOutput has a file to
        // open.
        if(!output.exists()) {
            File parentFile = output.getParentFile();
            if (!parentFile.exists()) parentFile.mkdirs();

            try {
                output.createNewFile();
            } catch (IOException e) {
                QuaviToException.throwWithMessage(output.getAbsolutePath());
            }
        }

        ResumableFileOutput writer;
        try {
            // header.bytes is the offset the sender resumes from; a buffer size of 0 selects the
            // default.
            writer = new ResumableFileOutput(output, 0, header.bytes);
        } catch (FileNotFoundException ex) {
            QuaviToException.throwWithMessage(output.getAbsolutePath());
            return;
        }
        // Restarts the shared speed counter's clock, so the first speed sample covers only this
        // file.
        SpeedStats.uploadStats.lastTime = SystemClock.elapsedRealtime();

        try {
            long offset = header.bytes;
            long left = header.getRemaining();

            while (left > 0) {
                checkCancelled();
                int bytes = readInput(buffer, left);
                if (bytes < 0) QuaviToException.throwWithoutMessage();
                // offset is the absolute position in the file, so the progress in slot 14 includes
                // bytes from earlier attempts.
                offset += (long) bytes;
                SpeedStats.SpeedCounter avgStats = SpeedStats.uploadStats;
                avgStats.addBytes(bytes);
                avgStats.computeSpeed();
                session.setValue(offset, 14);
                DownloadSession current = session;
                // 达到字节或时间阈值时刷新进度
                if (!current.pooled.isUnchanged()
                        && (current.resumeOffset <= offset || current.retryDeadline < SystemClock.elapsedRealtime())) {
                    current.flush();
                    current.markProgress(offset);
                }
                try {
                    writer.write(buffer, 0, bytes);
                    left -= (long) bytes;
                } catch (IOException e) {
                    QuaviToException.throwWithMessage(writer.file.getAbsolutePath());
                    return;
                }
            }
            // A final flush stores the completed offset even if no threshold was crossed on the
            // last chunk.
            session.flush();

        } finally {
            try {
                // Errors on close are ignored; the bytes already written stay on disk for a later
                // resume.
                writer.close();
            } catch (IOException e) {
            }
        }
    }

    public void sendRequest(RequestHeader header) throws QuaviToException {
        try {
            // Frame layout: the fixed magic int, the big-endian byte length, then the UTF-8 header
            // text; a 42-byte header sends 4 + 4 + 42 bytes.
            DataOutputStream dataOutput = new DataOutputStream(output);
            String data = header.toString();
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            int MAGIC = 1437227610;
            dataOutput.writeInt(MAGIC);
            dataOutput.writeInt(bytes.length);
            dataOutput.write(bytes);
            // Flushes the underlying stream so the request goes out before the task blocks on
            // reading the response.
            output.flush();
        } catch (IOException ex) {
            QuaviToException.throwWithoutMessage();
        }
    }
}
