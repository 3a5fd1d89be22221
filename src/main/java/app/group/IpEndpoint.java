/*
 * Holds a typed packet (type, code, body) together with an IPv4 host packed into an int, most
 * significant byte first. setHost parses a host string into that int, and getHostAddress turns it
 * back into dotted text. Both methods swallow errors, leaving 0 or an empty string.
 */
package app.group;

import java.net.InetAddress;

public class IpEndpoint {
    public int length;
    public int code;
    public int type;
    public byte[] body;
    public int hostIPv4;


    public IpEndpoint(int type, int code, byte[] body) {
        this.type = type;
        this.code = code;
        this.hostIPv4 = 0;
        this.body = body;
    }

    public String getHostAddress() {
        byte[] b = new byte[4];
        for (int i = 3; i >= 0; i--) {// most significant byte first
            int offset = i * 8;
            b[4 - i - 1] = (byte) (this.hostIPv4 >> offset);
        }
        String address = "";
        try {
            address = InetAddress.getByAddress(b).getHostAddress();
        } catch (Exception ignored) {
        }
        return address;
    }

    public void setHost(String host) {
        try {
            // The field is reset first, so a null host or a failed lookup leaves 0 instead of an
            // earlier address.
            this.hostIPv4 = 0;
            if (host != null) {
                InetAddress address = InetAddress.getByName(host);
                byte[] ipAddr = address.getAddress();
                for (int i = 0; i < ipAddr.length; i++) {
                    this.hostIPv4 |= (ipAddr[i] & 0xFF) << (8 * (4 - i - 1));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public IpEndpoint(int type, int code, byte[] body, String host) {
        this.type = type;
        this.code = code;
        setHost(host);
        this.body = body;
    }
}
