/*
 * An answer that keeps its socket, so the caller can go on reading and writing the session after
 * the header.
 */
package app.net;

import java.io.IOException;
import java.net.Socket;

/**
 * A connection whose socket goes on carrying the session after the answer's header.
 */
public class HttpSocketConnection extends HttpConnection {
    public final Socket socket;

    public HttpSocketConnection(Socket socket) {
        this.socket = socket;
    }

    /**
     * Swallows the IOException, so it can be called from catch blocks or called twice without
     * throwing.
     */
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
