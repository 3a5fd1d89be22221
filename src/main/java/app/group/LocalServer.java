/*
 * Accepts TCP connections on all interfaces and can start a UDP discovery server on the bound
 * port. open binds the channel, preferring port 25555 and falling back to a port the system picks.
 * AcceptThread then hands each accepted SocketChannel to a weakly held ServerListener, tagged with
 * listenerId. close is synchronized and acts once per open because of the closed flag. It stops
 * the channel, the accept thread and the UDP server.
 */
package app.group;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class LocalServer {
    public AcceptThread acceptThread;
    public boolean closed;
    public int listenerId;
    /**
     * Held weakly: once the listener is collected, new clients are closed at once instead of
     * delivered.
     */
    public WeakReference<ServerListener> listenerRef;
    public int boundPort;
    public ServerSocketChannel serverChannel;
    public UdpServer udpServer;

    public class AcceptThread extends Thread {
        public boolean running;

        public AcceptThread() {
        }

        @Override
        public void interrupt() {
            // running is cleared before the base interrupt, so the loop condition is false once
            // accept returns or throws.
            this.running = false;
            super.interrupt();
        }

        @Override
        public void run() {
            while (this.running) {
                try {
                    if (LocalServer.this.serverChannel == null || !LocalServer.this.serverChannel.isOpen()) {
                        break;
                    }
                    // accept blocks here. When close() on another thread closes the channel, this
                    // call throws and the catch below ends the loop.
                    final SocketChannel client = LocalServer.this.serverChannel.accept();
                    if (client != null) {
                        WeakReference<ServerListener> weakReference = LocalServer.this.listenerRef;
                        if (weakReference != null) {
                            final ServerListener listener = weakReference.get();
                            if (listener == null || LocalServer.this.closed) {
                                try {
                                    client.close();
                                } catch (IOException ignored) {
                                }
                            } else {
                                listener.onAccepted(client, LocalServer.this.listenerId);
                            }
                        } else {
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                    break;
                }
            }
            // onClosed fires only when the loop ended without close() having run, such as after an
            // accept error; a deliberate close gives no callback. The close() call after it shuts
            // everything down if that has not happened yet.
            WeakReference<ServerListener> weakReference = LocalServer.this.listenerRef;
            if (weakReference != null) {
                final ServerListener listener = weakReference.get();
                if (listener != null && !LocalServer.this.closed) {
                    listener.onClosed(LocalServer.this.listenerId);
                }
            }
            LocalServer.this.close();
        }

        @Override
        public void start() {
            this.running = true;
            super.start();
        }
    }

    public interface ServerListener {
        void onAccepted(SocketChannel socketChannel, int socketId);

        void onClosed(int socketId);
    }

    public LocalServer(int listenerId) {
        this.listenerId = listenerId;
        // The server starts as closed, so close() does nothing until open has run.
        this.closed = true;
    }

    public int open() {
        // Try to use the default port 25555;
        // if it is already taken, listen on a random port.
        this.closed = false;
        // closed was cleared just before this line because close() does nothing while it is true,
        // and the failure paths below rely on close() acting.
        try {
            this.serverChannel = ServerSocketChannel.open();
            this.serverChannel.socket().setReuseAddress(true);
            if (bindPort(25555)) {
                this.boundPort = 25555;
                return 25555;
            } else if (bindPort(0)) {
                int randomPort = this.serverChannel.socket().getLocalPort();
                this.boundPort = randomPort;
                return randomPort;
            }
        } catch (IOException ignored) {
        }
        // This point is reached when both binds failed or an IOException was thrown. The channel
        // is closed and a new one is opened, this time without address reuse, for one more try at
        // a system-chosen port.
        close();
        // close() has just set closed to true, so it is cleared again to keep the retry channel
        // closable.
        this.closed = false;
        this.boundPort = 0;
        try {
            this.serverChannel = ServerSocketChannel.open();
            if (bindPort(0)) {
                int randomPort = this.serverChannel.socket().getLocalPort();
                this.boundPort = randomPort;
                return randomPort;
            }
        } catch (IOException ignored) {
        }
        close();
        // -1 means no port could be bound. The channel is closed and boundPort stays 0.
        return -1;
    }

    public final boolean bindPort(int port) {
        try {
            // Binds on every IPv4 interface with a backlog of up to 1024 pending connections. Port
            // 0 asks the system for a free port.
            this.serverChannel.socket().bind(new InetSocketAddress("0.0.0.0", port), 1024);
            return true;
        } catch (IOException e) {
            LinkLog.logWarn("Server Socket bindLocal false : ", e + " port: " + port);
            return false;
        }
    }

    public synchronized void close() {
        if (!this.closed) {
            this.closed = true;
            if (this.serverChannel != null) {
                try {
                    this.serverChannel.close();
                } catch (IOException ignored) {
                }
                this.serverChannel = null;
            }
            if (this.acceptThread != null) {
                this.acceptThread.interrupt();
                this.acceptThread = null;
            }
            if (this.udpServer != null) {
                // The UDP server object is locked while its running flag is changed and its socket
                // is closed.
                synchronized (this.udpServer) {
                    if (this.udpServer.running) {
                        this.udpServer.running = false;
                        this.udpServer.interrupt();
                        if (this.udpServer.socket != null && !this.udpServer.socket.isClosed()) {
                            this.udpServer.socket.close();
                        }
                    }
                }
            }
        }
    }

    public synchronized void startDiscovery(String ssid) {
        // The UDP server takes boundPort, so open must have succeeded first; otherwise the server
        // is given 0.
        this.udpServer = new UdpServer(this.boundPort, ssid);
        this.udpServer.open();
    }
}
