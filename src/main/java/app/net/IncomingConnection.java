/*
 * Holds a client socket the data server accepted until the transfer layer takes it over or closes
 * it.
 */
package app.net;

import java.io.IOException;
import java.net.Socket;

/**
 * A socket accepted by the data server (HttpServer), handed to the transfer layer.
 */
public class IncomingConnection {
    public final Socket client;

    public IncomingConnection(Socket client) {
        this.client = client;
    }

    /**
     * Swallows the IOException, so closing never throws and a repeated close does no harm.
     */
    public void close() {
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }
}
