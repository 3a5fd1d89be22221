package host;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host setup: another phone of the group, at its own loopback address (127.0.0.2, 127.0.0.3, ...;
 * the app is 127.0.0.1). It speaks the group's TCP frames: a 16-byte big-endian header (type,
 * code, body length, address) and the body. As a member it connects to the app's group server
 * and logs in; as a host it listens and answers the app's login with the member list.
 */
public class FakePeer implements Closeable {
    public final String address;
    public final JSONObject device = new JSONObject();
    public ServerSocket server;
    public Socket socket;
    public DataInputStream in;
    public DataOutputStream out;
    /** As a member: the host's answer to the login (Users, ToAddress, GrpType). */
    public JSONObject group;
    /** The app's login, once a host got it. */
    public volatile JSONObject login;

    public static class Frame {
        public int type;
        public int code;
        public int flags;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The address named in the header: the sender of a relayed frame. */
        public String address() throws IOException {
            byte[] b = {(byte) (flags >> 24), (byte) (flags >> 16), (byte) (flags >> 8), (byte) flags};
            return InetAddress.getByAddress(b).getHostAddress();
        }
    }

    public FakePeer(String address) throws Exception {
        this.address = address;
        device.put("deviceId", "peer-" + address);
        device.put("nickname", "Peer " + address);
        device.put("os", "Android 14");
    }

    /** As a member: connects from this peer's address to the host's group server and logs in. */
    public FakePeer join(String hostAddress, int port) throws Exception {
        socket = new Socket();
        socket.bind(new InetSocketAddress(address, 0));
        socket.connect(new InetSocketAddress(hostAddress, port), 5000);
        open();
        JSONObject login = new JSONObject(device.toString());
        login.put("HostAddress", hostAddress);
        send(1, 0, login.toString().getBytes(StandardCharsets.UTF_8), null);
        return this;
    }

    /**
     * As a host: listens on this peer's address and, on its own thread, takes the app's
     * connection and login and answers with the member list. Returns the port.
     */
    public int host() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(address, 0));
        Thread thread = new Thread(() -> {
            try {
                socket = server.accept();
                open();
                JSONObject request = new JSONObject(receive(1).text());
                device.put("address", request.getString("HostAddress"));
                JSONObject group = new JSONObject();
                group.put("Users", new JSONArray().put(device.toString()));
                group.put("ToAddress", socket.getInetAddress().getHostAddress());
                group.put("GrpType", 0);
                login = request;
                send(2, 0, group.toString().getBytes(StandardCharsets.UTF_8), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "fake-host-" + address);
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private void open() throws IOException {
        socket.setSoTimeout(20000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Sends a frame; to names another member when the host is to relay it. */
    public synchronized void send(int type, int code, byte[] body, String to) throws IOException {
        int flags = 0;
        if (to != null) {
            for (byte b : InetAddress.getByName(to).getAddress()) {
                flags = (flags << 8) | (b & 0xff);
            }
        }
        out.writeInt(type);
        out.writeInt(code);
        out.writeInt(body == null ? 0 : body.length);
        out.writeInt(flags);
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    public Frame receive() throws IOException {
        Frame frame = new Frame();
        frame.type = in.readInt();
        frame.code = in.readInt();
        int length = in.readInt();
        frame.flags = in.readInt();
        frame.body = new byte[Math.max(length, 0)];
        in.readFully(frame.body);
        return frame;
    }

    /** The next frame of this type; frames of other types are skipped. */
    public Frame receive(int type) throws IOException {
        Frame frame;
        do {
            frame = receive();
        } while (frame.type != type);
        return frame;
    }

    /** Returns once the other side logs out (frame 4) or closes the connection. */
    public void awaitEnd() throws IOException {
        try {
            while (receive().type != 4) {
            }
        } catch (EOFException | SocketException closed) {
        }
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        if (server != null) {
            server.close();
        }
    }
}
