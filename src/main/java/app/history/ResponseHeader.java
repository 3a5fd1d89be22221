/*
 * Reads and writes the JSON part of a framed response message, using the same 4-byte magic, 4-byte
 * length and UTF-8 JSON layout as the request frame. One alternate magic value ends the read with
 * no payload. getRemaining reports how much of the declared length is still outstanding.
 */
package app.history;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.group.LinkLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHeader {
    public String content = null;
    /**
     * Stays -1 until a frame sets it. Before any read, getRemaining therefore returns -1 - 0 = -1.
     */
    public long length = -1;
    public long bytes;
    public int index;
    public int status;

    public int magic = 0x12345678;

    /**
     * For example, length 1000 with bytes 400 gives 600.
     */
    public long getRemaining() {
        return length - bytes;
    }

    public void readFrom(InputStream in) throws IOException, JSONException {
        DataInputStream input = new DataInputStream(in);
        magic = input.readInt();
        // Returns before reading a length or payload. All fields except magic keep their previous
        // values.
        if (magic == 0x78563412) {
            return;
        }
        if (magic != 0x12345678) {
            LinkLog.logError("QSTResponseHeader", magic + " is not magic");
            throw new IOException("magic error");
        }

        int length = input.readInt();
        byte[] bytes = readPayload(input, length);
        JSONObject jo = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        content = jo.optString("content", "");
        // A missing "length" becomes 0, not the -1 the field starts with.
        this.length = jo.optLong("length", 0);
        this.bytes = jo.optLong("bytes", 0);
        this.index = jo.optInt("index");
        this.status = jo.optInt("status", 0);
    }

    /**
     * Same chunked, short-read-tolerant loop as the request frame's reader. A stream that ends
     * before length bytes throws IOException.
     */
    private static byte[] readPayload(DataInputStream input, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length " + length);
        }
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int i = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (i == -1) {
                throw new IOException("EOF !");
            }
            out.write(chunk, 0, i);
            remaining -= i;
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        final JSONObject jo = new JSONObject();
        try {
            jo.put("content", content);
            jo.put("length", length);
            jo.put("bytes", bytes);
            jo.put("index", index);
            jo.put("status", status);
        } catch (JSONException e) {
            /* ignore */
        }
        return jo.toString();
    }
}
