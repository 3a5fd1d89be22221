/*
 * Reads and writes the JSON part of a framed request message. A frame is a 4-byte magic value, a
 * 4-byte length, then that many bytes of UTF-8 JSON. An eof frame carries only a status, and a
 * data frame carries content, index, bytes and offset. toString rebuilds the JSON payload only,
 * without magic or length.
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

public class RequestHeader {
    public String content = null;
    public int index;
    public long bytes;
    public long offset;
    public boolean eof = false;
    public int status;
    /**
     * readFrom overwrites this with the value read, so after a failed check it holds the wrong
     * value.
     */
    public int magic = 0x55AA5A5A;

    public void readFrom(InputStream in) throws IOException, JSONException {
        DataInputStream input = new DataInputStream(in);
        magic = input.readInt();
        if (magic != 0x55AA5A5A) {
            LinkLog.logError("QSTRequestHeader", magic + " is not magic");
            throw new IOException("magic error");
        }

        // DataInputStream reads both ints big-endian.
        int length = input.readInt();
        byte[] bytes = readPayload(input, length);

        JSONObject jo = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The two frame kinds fill different fields. Fields the current frame does not set keep
        // their values from an earlier read on the same object.
        if (jo.optInt("eof", 0) == 1) {
            eof = true;
            status = jo.optInt("status", 0);
        } else {
            eof = false;
            content = jo.optString("content", "");
            index = jo.optInt("index", 0);
            this.bytes = jo.optLong("bytes", 0);
            offset = jo.optLong("offset", 0);
        }
    }

    /**
     * Reads in chunks of at most 8192 bytes and loops over short reads. The buffer's starting
     * capacity is capped, so a large declared length does not preallocate memory. Running out of
     * data before length bytes throws IOException.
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
        // Mirrors readFrom: eof frames write only eof and status, and data frames write the four
        // data fields.
        final JSONObject jo = new JSONObject();
        try {
            if (eof) {
                jo.put("eof", 1);
                jo.put("status", status);
            } else {
                jo.put("content", content);
                jo.put("index", index);
                jo.put("bytes", bytes);
                jo.put("offset", offset);
            }
        } catch (JSONException e) {
            /* ignore */
        }
        return jo.toString();
    }
}
