package app.group;

import java.net.InetAddress;

public class IpEndpoint {
    public int seq;
    public int timeout;
    public int port;
    public byte[] payload;
    public int ipv4;


    public IpEndpoint(int seq2, int timeout2, byte[] payload2) {
        this.port = seq2;
        this.timeout = timeout2;
        this.ipv4 = 0;
        this.payload = payload2;
    }

    public String getHostAddress2() {
        int x = this.ipv4;
        byte[] b = new byte[4];
        for (int i = 3; i >= 0; i--) {// most significant byte first
            int offset = i * 8;
            b[4 - i - 1] = (byte) (x >> offset);
        }
        String str = "";
        try {
            str = InetAddress.getByAddress(b).getHostAddress();
        } catch (Exception ignored) {
        }
        return str;
    }

    public void setHost(String host) {
        try {
            this.ipv4 = 0;
            if (host != null) {
                InetAddress address = InetAddress.getByName(host);
                byte[] ipAddr = address.getAddress();
                for (int i = 0; i < ipAddr.length; i++) {
                    this.ipv4 |= (ipAddr[i] & 0xFF) << (8 * (4 - i - 1));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public IpEndpoint(int seq2, int timeout2, byte[] payload2, String host) {
        this.port = seq2;
        this.timeout = timeout2;
        setHost(host);
        this.payload = payload2;
    }
}
