/*
 * Runs one download on its own thread. The constructor picks the TransferTask implementation from
 * the record's count. run opens an HTTP connection to the record's source through
 * HttpRequestBuilder, hands the socket streams to that task and lets it execute. It then posts
 * message 1 with the session to the owning TransferHandler so its queue can move on.
 */
package app.transfer;

import android.os.Handler;

import com.quavito.app.sdk.service.QuaviToException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import app.context.ServerManager;
import app.net.HttpConnection;
import app.net.HttpRequest;
import app.net.HttpRequestBuilder;
import app.net.HttpSocketConnection;
import app.net.HttpStatusMapper;

public class DownloadWorker extends Thread {
    public final TransferTask stream;
    public final DownloadSession task;

    public DownloadWorker(DownloadSession session) {
        // A count of 0 selects ApkDownloadWorker, the single-file path; any other count uses
        // ReceiveTask.
        if (session.record.getCount() == 0) {
            stream = new ApkDownloadWorker(session);
        } else {
            stream = new ReceiveTask(session);
        }
        this.task = session;
    }

    public final void attachConnection(HttpConnection resource) throws QuaviToException {
        try {
            OutputStream os = ((HttpSocketConnection) resource).socket.getOutputStream();
            InputStream is = ((HttpSocketConnection) resource).socket.getInputStream();
            // Both streams are set while holding the task's monitor, so code synchronizing on the
            // same task sees them together.
            synchronized(stream) {
                stream.output = os;
                stream.input = is;
            }
        } catch (IOException e) {
            QuaviToException.throwWithoutMessage();
        }
    }

    @Override
    public void run() {
        HttpConnection connection = null;
        Objects.requireNonNull(task.owner);
        // Status 20 is applied and flushed before any network work, so the session changes state
        // even if connecting fails.
        task.applyDelay(20);
        task.flush();
        HttpRequestBuilder connectionPool = new HttpRequestBuilder();
        HttpRequest connectionRequest = new HttpRequest();
        String remoteAddr = task.record.getSource();
        connectionPool.key = remoteAddr;
        try {
            // The request path is the URL-encoded owner. UTF-8 is always supported, so the empty
            // catch is not reached.
            connectionRequest.path = URLEncoder.encode(task.record.getOwner(), "UTF-8");
        } catch (UnsupportedEncodingException ignore) {

        }
        connectionRequest.headers.add("Version", "1");
        try {
            try {
                try {
                    connection = connectionPool.connect(connectionRequest);
                } catch (IOException e) {
                    QuaviToException.throwWithoutMessage();
                }
                int statusCode = connection.statusCode;
                // Only a 200 response hands the socket to the task. Other codes are translated by
                // HttpStatusMapper, and the task never runs.
                if (statusCode == 200) {
                    attachConnection(connection);
                    stream.execute();
                } else {
                    task.applyDelay(HttpStatusMapper.mapStatus(statusCode));
                    task.flush();
                }
            } catch (QuaviToException e) {
                // Connection and protocol failures report 600 when ServerManager no longer finds
                // the source device, and 300 otherwise.
                ServerManager svr = ServerManager.getInstance();
                // 源设备不存在时任务失效
                task.applyDelay(svr.findDevice(task.record.getSource()) == null ? 600 : 300);
                task.flush();
            }
        } catch (Throwable e) {
            // Unexpected throwables close the connection and are rethrown, so the completion
            // message at the end is not posted on that path.
            if (connection != null) {
                ((HttpSocketConnection) connection).close();
            }
            throw e;
        }

        if (connection != null) {
            ((HttpSocketConnection) connection).close();
        }

        // 通知任务线程结束
        Handler svc = ((TransferHandler) task.owner).handler;
        // Message 1 is handled on the handler thread, which clears the worker, removes the session
        // from its queue and dispatches the next one.
        svc.sendMessage(svc.obtainMessage(1, task));
    }
}
