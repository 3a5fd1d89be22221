package app.group;

import java.net.InetAddress;

public class IpEndpoint {
    public int length;
    public int code;
    public int type;
    public byte[] body;
    public int flags;


    public IpEndpoint(int seq2, int timeout2, byte[] payload2) {
        this.type = seq2;
        this.code = timeout2;
        this.flags = 0;
        this.body = payload2;
    }

    public String getHostAddress2() {
        int x = this.flags;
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
            this.flags = 0;
            if (host != null) {
                InetAddress address = InetAddress.getByName(host);
                byte[] ipAddr = address.getAddress();
                for (int i = 0; i < ipAddr.length; i++) {
                    this.flags |= (ipAddr[i] & 0xFF) << (8 * (4 - i - 1));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public IpEndpoint(int seq2, int timeout2, byte[] payload2, String host) {
        this.type = seq2;
        this.code = timeout2;
        setHost(host);
        this.body = payload2;
    }
}
