/*
 * Encodes and decodes the JSON bodies of group packets carried in IpEndpoint. The builders turn a
 * member list or a plain string into a packet body. The parsers read the body back as text and map
 * it to GroupInfo, HostLogin or a raw string. They turn every JSON error into a PacketException,
 * so callers deal with one failure type.
 */
package app.group;

import com.quavito.app.sdk.service.PacketException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.Device;

public class GroupCodec {
    /**
     * Decoded type-2 body: the members, the address assigned to the receiver, and the group type,
     * which is -1 when the body has no GrpType; Users must be present or parsing fails.
     */
    public static class GroupInfo {
        public List<Device> users;
        public String toAddress;
        public int grpType;
    }

    /**
     * Decoded login body: the sender's device, read from the whole JSON object, plus the optional
     * HostAddress field, which is empty when absent.
     */
    public static class HostLogin {
        public Device peer;
        public String hostAddress;
    }

    /**
     * Users becomes an array holding each device's toString text, which parseGroupInfo reads back
     * as one JSON object per element; the packet type is 2.
     */
    public static IpEndpoint buildGroupPacket(List<Device> users, String assignedAddress, int groupType) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray arr = new JSONArray();
        for (Device dev : users)
            arr.put(dev.toString());
        json.put("Users", arr);
        json.put("ToAddress", assignedAddress);
        json.put("GrpType", groupType);
        return buildPacket(2, 0, json.toString(), null);
    }

    public static IpEndpoint buildPacket(int type, int code, String data, String hostName) {
        // A null data string gives a packet with a null body, which every parser here rejects with
        // "body is empty".
        byte[] bodyBytes = data != null ? data.getBytes() : null;
        return new IpEndpoint(type, code, bodyBytes, null);
    }

    public static HostLogin parseHostLogin(IpEndpoint packet) throws PacketException {
        if (packet.body == null)
            throw new PacketException("body is empty");
        String payload = new String(packet.body);
        try {
            JSONObject json = new JSONObject(payload);
            HostLogin out = new HostLogin();
            out.peer = new Device(json);
            out.hostAddress = json.optString("HostAddress");
            return out;
        } catch (JSONException ex) {
            throw new PacketException(ex.getMessage());
        }
    }

    public static GroupInfo parseGroupInfo(IpEndpoint p) throws PacketException {
        if (p.body == null)
            throw new PacketException("body is empty");
        GroupInfo info = new GroupInfo();
        String s = new String(p.body);
        try {
            JSONObject jsonObject = new JSONObject(s);
            info.toAddress = jsonObject.optString("ToAddress");
            info.grpType = jsonObject.optInt("GrpType", -1);
            JSONArray jsonArray = new JSONArray(jsonObject.getString("Users"));
            info.users = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String jsonString = jsonArray.getString(i);
                Device device = new Device(new JSONObject(jsonString));
                info.users.add(device);
            }
            return info;
        } catch (JSONException e) {
            throw new PacketException(e.getMessage());
        }
    }

    public static String parseBody(IpEndpoint p) throws PacketException {
        if (p.body == null)
            throw new PacketException("body is empty");
        return new String(p.body);
    }
}
