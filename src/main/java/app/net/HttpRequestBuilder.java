/*
 * Looks up the device for key in ServerManager, connects to its data server and writes a QST
 * request line with the request's headers. It then reads the answer header, parses the status code
 * and returns an HttpSocketConnection whose socket stays open. The caller owns that socket and
 * must close it. On any failure the socket is closed here and the error comes back as an
 * IOException.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.context.ServerManager;
import app.device.Device;

/**
 * Opens a QST session with the data server of the group member whose key is key: writes the
 * request and reads the answer's header, byte by byte so that nothing after it is taken from the
 * socket.
 */
public class HttpRequestBuilder {
    public String key;

    public HttpConnection connect(HttpRequest request) throws IOException {
        Device device = ServerManager.getInstance().findDevice(key);
        // A missing device or a non-positive port means there is nothing to connect to, so no
        // socket is created.
        if (device == null || device.port <= 0) {
            throw new IOException("no data server for " + key);
        }
        // The connection wraps the socket before connecting, so the catch below can close it
        // whatever step fails.
        Socket socket = new Socket();
        HttpSocketConnection connection = new HttpSocketConnection(socket);
        try {
            // Gives up after 10000 ms if the server does not accept.
            socket.connect(new InetSocketAddress(device.address, device.port), 10000);
            // The path is appended as is, so it must already be URL-encoded; a blank line after
            // the headers ends the request.
            StringBuilder head = new StringBuilder("QST /").append(request.path).append(" HTTP/1.1\r\n");
            for (String line : request.headers.lines) {
                head.append(line).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int c;
            // The loop stops at the blank line that closes the header. Reading single bytes leaves
            // any body bytes unread in the stream for the caller.
            while (!answer.toString().endsWith("\r\n\r\n")) {
                if ((c = in.read()) < 0) {
                    throw new IOException("connection closed in the header");
                }
                answer.write(c);
            }
            // For an answer starting "HTTP/1.1 200 OK", the first line splits on spaces to
            // "HTTP/1.1", "200", "OK", and status[1] gives 200.
            String[] status = answer.toString("UTF-8").split("\r\n")[0].split(" ");
            connection.statusCode = Integer.parseInt(status[1]);
            return connection;
        } catch (IOException | RuntimeException e) {
            connection.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }
}
