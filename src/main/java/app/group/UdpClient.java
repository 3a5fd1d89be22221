/*
 * Discovers a peer's TCP port over UDP. It sends a one-byte probe to every candidate port derived
 * from its port value, either as a broadcast or to a given IP, then waits for a reply carrying the
 * peer's port and possibly an SSID. open creates the socket and starts the thread. run re-binds
 * and re-probes after each one-second receive timeout, and stops once a reply sets peerPort or
 * close is called. peerPort and peerSsid are volatile so other threads can poll them.
 */
package app.group;

import android.text.TextUtils;
import app.context.ServerManager;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UdpClient extends Thread {
    public int port;
    public InetAddress peerAddress;
    public volatile int peerPort = -1;
    public volatile String peerSsid;
    public boolean running;
    public DatagramSocket socket;
    public byte[] buffer = new byte[128];

    /**
     * A null or empty peer IP means the limited broadcast address. An unresolvable name leaves
     * peerAddress null.
     */
    public UdpClient(int port, String peerIp) {
        this.port = port;
        try {
            if (TextUtils.isEmpty(peerIp)) {
                peerAddress = InetAddress.getByName("255.255.255.255");
            } else {
                peerAddress = InetAddress.getByName(peerIp);
            }
            if (ServerManager.inited) {
                LinkLog.logInfo("UdpClient", "peer ip " + peerIp);
            }
        } catch (UnknownHostException ignored) {
        }

    }

    /**
     * Reads the little-endian reply as an int port, followed by an optional length byte, a flag
     * byte and that many SSID bytes. Parsing runs over the full 128-byte buffer, whatever number
     * of bytes arrived.
     */
    public final void parseResponse() {
        ByteBuffer buffer = ByteBuffer.wrap(this.buffer);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.peerPort = buffer.getInt();
        if (buffer.remaining() > 1) {
            byte ssidLen = buffer.get();
            byte flag = buffer.get();
            // The length byte is signed, so values of 128 and above read as negative and are
            // rejected, along with zero and lengths longer than the bytes left. Returning here
            // leaves peerSsid unchanged and skips the logging.
            if (ssidLen <= 0 || buffer.remaining() < ssidLen) {
                return;
            }
            byte[] ssid = new byte[ssidLen];
            buffer.get(ssid);
            // The SSID is kept only when the flag byte is 0, decoded with the platform default
            // charset.
            if (flag == 0) {
                peerSsid = new String(ssid);
            }
        }
        if (ServerManager.inited) {
            LinkLog.logInfo("UdpClient", "peerPort = " + peerPort);
            LinkLog.logInfo("UdpClient", "peerSSID = " + peerSsid);
        }
    }

    /**
     * Binding is deferred to the thread. If the socket cannot be created, the thread is never
     * started.
     */
    public synchronized void open() {

        try {
            this.socket = new DatagramSocket(null);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (this.socket == null) {
            return;
        }
        this.running = true;
        start();
    }

    @Override
    public void run() {
        // The socket is bound through the shared factory on the worker thread, before any probe is
        // sent.
        SocketFactories.activeFactory.bindUdp(this.socket);
        try {
            this.socket.setSoTimeout(1000);
            this.socket.setBroadcast(true);
        } catch (SocketException e) {
            LinkLog.logWarn("UdpClient", "setSoTimeout " + e);
        }
        try {
            sendProbes();
        } catch (Exception e) {
            LinkLog.logWarn("UdpClient", "sendRequest " + e);
        }
        DatagramPacket datagramPacket = new DatagramPacket(this.buffer, 128);
        while (this.running && !Thread.interrupted()) {
            try {
                datagramPacket.setLength(128);
                this.socket.receive(datagramPacket);
                parseResponse();
                // peerPort starts at -1, so the first parsed reply ends the thread. Both branches
                // return, and the first only adds a log line.
                if (this.peerPort != -1) {
                    if (ServerManager.inited) {
                        LinkLog.logInfo("UdpClient", "got peerPort then exit.");
                        return;
                    }
                    return;
                }
            } catch (SocketTimeoutException e) {
                // Each timeout re-binds through the factory and sends a fresh round of probes, so
                // probing repeats about once a second until a reply arrives.
                SocketFactories.activeFactory.bindUdp(this.socket);
                if (ServerManager.inited) {
                    LinkLog.logInfo("UdpClient", "SocketTimeoutException");
                }
                try {
                    sendProbes();
                } catch (Exception sendError) {
                    LinkLog.logWarn("UdpClient", "sendRequest " + sendError);
                }
            } catch (Throwable e) {
                // Other errors, such as those after close shuts the socket, are logged, and the
                // loop then rechecks running.
                LinkLog.logWarn("UdpClient", "recv exception " + e);
            }
        }
    }

    /**
     * Sends a single zero byte to each port in candidatePorts(port), which is port 30888 and then
     * each base port plus this client's port value. For example, a value of 12 gives 30888, 31512,
     * 34512 and so on.
     */
    public final void sendProbes() throws IOException {
        int[] ports = UdpServer.candidatePorts(port);
        byte[] probe = new byte[1];
        probe[0] = 0;
        for (int i = 0; i < ports.length; i++) {
            DatagramPacket datagram = new DatagramPacket(probe, 1);
            datagram.setAddress(peerAddress);
            datagram.setPort(ports[i]);
            socket.send(datagram);
        }
    }

    /**
     * Acts only while running. Closing the socket also unblocks a pending receive, so the thread
     * sees running is false and exits.
     */
    public synchronized void close() {
        if (running) {
            running = false;
            interrupt();
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
    }
}
