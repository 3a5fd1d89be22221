/*
 * Builds and parses the control-channel request that lists items. The no-argument constructor
 * makes a fresh outgoing request with random ids and a 30-second expiry; the byte constructor
 * parses a received payload, reading the header and then item frames until a non-zero marker.
 * writeHeader produces the header half; cancel deletes the index files the items prepared.
 */
package app.history;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import app.backup.BackupItem;
import app.transfer.core.NameFormatter;
import app.transfer.core.TransferManager;

/**
 * One offer (-3), thumbnail request (-4) or item list (-1) of the control channel. Its payload is
 * the header (requestId, session key and time, as writeUTF, writeUTF, writeLong) followed by one
 * BackupItem.writeEntry frame per item.
 */
public class TaskRequest {
    /** The peer's key (Device.address). */
    public String deviceId;
    /** The session key, session_id of every row the request makes. */
    public String folder;
    public String requestId;
    public long timestamp;
    /** elapsedRealtime after which an unanswered offer is dropped. */
    public long expiry;
    public List<BackupItem> items = new LinkedList<>();
    /**
     * Starts with the shared folder formatter from TransferManager.
     */
    public NameFormatter formatter = TransferManager.folderFormatter;

    public TaskRequest() {
        requestId = UUID.randomUUID().toString();
        folder = UUID.randomUUID().toString();
        timestamp = System.currentTimeMillis();
        // elapsedRealtime keeps running in deep sleep and is not changed by clock adjustments, so
        // the 30000 ms deadline holds even if the wall clock moves.
        expiry = SystemClock.elapsedRealtime() + 30000;
    }

    public TaskRequest(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        requestId = in.readUTF();
        folder = in.readUTF();
        timestamp = in.readLong();
        int marker;
        // Each frame begins with a 0 byte; any other byte, including -1 at end of stream, ends the
        // list without error.
        while ((marker = in.read()) == 0) {
            BackupItem item = new BackupItem();
            // The item's fields travel as a JSON block with one-letter keys; a missing "a" or "d"
            // gives null, a missing "g" or "h" gives the empty string, and a missing "f" gives
            // version 1.
            JSONObject meta = new JSONObject(new String(readBlock(in), StandardCharsets.UTF_8));
            item.uid = meta.optString("a", null);
            item.size = meta.optLong("b");
            item.type = meta.optInt("c");
            item.title = meta.optString("d", null);
            item.category = meta.optInt("e");
            item.version = meta.optInt("f", 1);
            item.requestId = meta.optString("g");
            item.note = meta.optString("h");
            marker = in.read();
            // An optional binary block follows only when the next byte is 1; otherwise that byte
            // is the frame end.
            if (marker == 1) {
                item.payload = readBlock(in);
                marker = in.read();
            }
            // Every frame has to close with 0x5a; e.g. 0, meta block, 1, payload block, 0x5a is
            // one full item, and any other closing byte fails the whole request.
            if (marker != 0x5a) {
                throw new IOException("bad item frame");
            }
            items.add(item);
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        // Length is a 4-byte big-endian int; readFully throws EOFException when the data is
        // shorter than that length.
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    public void writeHeader(DataOutputStream out) {
        try {
            // Same order as the parsing constructor reads: requestId, folder, then timestamp; a
            // write error is swallowed, leaving a partial header.
            out.writeUTF(requestId);
            out.writeUTF(folder);
            out.writeLong(timestamp);
        } catch (IOException ignored) {
        }
    }

    /**
     * The offer died unanswered: the index files its items prepared are not needed any more.
     */
    public void cancel() {
        for (BackupItem item : items) {
            if (item.listFile != null) {
                // Only items that prepared an index file have listFile set; a delete that fails is
                // ignored.
                new File(item.listFile).delete();
            }
        }
    }
}
