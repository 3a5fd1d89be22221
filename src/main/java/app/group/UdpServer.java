/*
 * Answers UDP discovery probes with a fixed reply that encodes a TCP port and an optional SSID.
 * open binds one socket to the first free port in the candidate list, offset by a hash of the
 * SSID. The thread then replies to every datagram it receives with the same precomputed bytes,
 * sent back to the sender's address and port.
 */
package app.group;

import android.text.TextUtils;
import app.context.ServerManager;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UdpServer extends Thread {

    public DatagramSocket socket;
    public static final int[] BASE_PORTS = {31500, 34500, 39500, 44500, 49500, 54500, 21500, 26500, 11500, 16500};
    public boolean running;
    public byte[] buffer = new byte[128];
    public byte[] response;
    public int tcpPort;
    public int ssidHash;


    /**
     * Sums the SSID's bytes as unsigned values from 0 to 255 in the default charset and reduces
     * the sum modulo 5000. For example, "ab" gives 97 + 98 = 195. The sum can only turn negative
     * through int overflow.
     */
    public static int hashSsid(String ssid) {
        int sum = 0;
        byte[] name = ssid.getBytes();
        for (byte b : name) {
            // Mask off MSBs to form unsigned bytes
            sum += (b & 0x00FF);
        }
        if (sum < 0) {
            sum = -sum;
        }
        return sum % 5000;
    }


    public UdpServer(int tcpPort, String ssid) {
        this.tcpPort = tcpPort;
        ByteBuffer payload = ByteBuffer.allocate(128);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        // Clients parse this same little-endian layout; with no SSID the reply is just the 4-byte
        // port.
        payload.putInt(tcpPort);
        if (!TextUtils.isEmpty(ssid)) {
            byte[] name = ssid.getBytes();
            // A length byte, then a zero flag byte, which the client requires before it accepts
            // the SSID.
            payload.put((byte) name.length);
            payload.put((byte) 0);
            payload.put(name);
        }
        // flip trims the reply to the bytes actually written. For example, a four-byte SSID gives
        // 4 + 2 + 4 = 10 bytes.
        payload.flip();
        this.response = new byte[payload.remaining()];
        payload.get(response);
        this.ssidHash = hashSsid(ssid);
    }

    /**
     * If creating the socket fails, socket stays null and the thread is not started.
     */
    public synchronized void open() {
        try {
            this.socket = new DatagramSocket(null);
            SocketFactories.activeFactory.bindUdp(this.socket);
            this.socket.setReuseAddress(true);
            this.socket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (this.socket == null) {
            return;
        }

        // Ports are tried in candidate order, and the first bind that succeeds ends the search.
        for (int port : candidatePorts(ssidHash)) {
            boolean bound = false;
            try {
                this.socket.bind(new InetSocketAddress(port));
                bound = true;
            } catch (SocketException e) {
            }
            if (!bound) {
                continue;
            }
            if (ServerManager.inited) {
                LinkLog.logWarn("UdpServer", "server Port = " + port);
            }
            break;
        }

        this.running = true;
        start();
    }

    @Override
    public void run() {
        // One packet object and buffer are reused for every receive. setLength restores the full
        // 128-byte capacity that each receive shrinks to the datagram size.
        DatagramPacket datagramPacket = new DatagramPacket(this.buffer, 128);
        while (true) {
            if (this.running && !Thread.interrupted()) {

                // listening request packet.
                try {
                    datagramPacket.setLength(128);
                    this.socket.receive(datagramPacket);

                    // Every datagram gets the reply, whatever its content.
                    reply(datagramPacket);
                } catch (Exception e) {
                    // Exceptions are logged and listening resumes. An AssertionError, which is not
                    // an Exception, is caught separately and ignored.
                    LinkLog.logWarn("UdpServer", "recv exception " + e);
                } catch (AssertionError e) {
                }
            } else {
                return;
            }
        }
    }

    public final void reply(DatagramPacket packet) {
        DatagramPacket datagramPacket = new DatagramPacket(this.response, this.response.length);
        datagramPacket.setPort(packet.getPort());
        datagramPacket.setAddress(packet.getAddress());

        try {
            this.socket.send(datagramPacket);
        } catch (IOException e) {
            LinkLog.logWarn("UdpServer", "send exception " + e);
        }
    }

    /**
     * Returns 11 ports: 30888 first, then each base port plus offset. For example, offset 195
     * gives 30888, 31695, 34695, 39695 and so on up to 16695. An offset below 5000 keeps every
     * port under 59500.
     */
    public static int[] candidatePorts(int offset) {
        int[] ports = new int[BASE_PORTS.length + 1];
        ports[0] = 30888;
        for (int i = 0; i < BASE_PORTS.length; i++) {
            ports[i + 1] = BASE_PORTS[i] + offset;
        }
        return ports;
    }
}
