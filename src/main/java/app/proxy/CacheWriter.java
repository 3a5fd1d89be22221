/*
 * Streams data to a peer over one OutputStream, each block preceded by a header from writeHeader.
 * sendIndexFile sends a record's stored index file, or only a header when the peer already holds
 * one of the same size. sendEntry resolves a content key through SourceFactory, resumes at the
 * requested byte count and copies the source. While copying it updates the shared ProxyTask and
 * the download speed stats. Both copy loops use the one 128 KiB buffer and stop when cancelled is
 * set from another thread.
 */
package app.proxy;

import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.RequestHeader;
import app.history.ResponseHeader;
import app.transfer.core.SpeedStats;

public class CacheWriter
{
    public final OutputStream out;
    public final InputStream input;
    /**
     * Shared by both send methods, so one instance must not run two transfers at once.
     */
    public final byte[] buffer = new byte[131072];
    /**
     * Volatile so a cancel set from another thread is seen by the copy loops on their next pass.
     */
    public volatile boolean cancelled;
    public final ProxyTask state;

    public CacheWriter(OutputStream out, InputStream input, ProxyTask state)
    {
        this.out = out;
        this.input = input;
        this.state = state;
    }

    /**
     * size is the index length the receiver reports holding. Returns true only when the whole file
     * was written, or when only the header was needed and it went out.
     */
    public final boolean sendIndexFile(long size)
    {
        HistoryRecord record = state.record;
        long recordId = record.getId();
        File indexFile = HistoryStore.recordFile(record.getKey(), recordId, ".qstree");

        indexFile.length();
        boolean sent = false;

        // With no index file nothing is written and false is returned.
        if(!indexFile.exists())
            return sent;

        ResponseHeader response = new ResponseHeader();

        response.content = "INDEX";
        response.index = -1;
        response.bytes = 0;

        // the receiver already has an index of the same size: send only the header
        if(indexFile.length() == size)
        {
            response.length = 0;

            return writeHeader(response);
        }
        else response.length = indexFile.length();

        response.status = 0;
        writeHeader(response);

        // The body follows the header as exactly length raw bytes, with no further framing.
        FileInputStream reader = null;
        try
        {
            reader = new FileInputStream(indexFile);
            int read;

            while(!cancelled)
            {
                read = reader.read(buffer, 0, buffer.length);

                // End of file counts as success only after the flush; a read or write failure
                // leaves sent false.
                if(read < 0)
                {
                    out.flush();
                    sent = true;
                    break;
                }
                else out.write(buffer, 0, read);
            }
        }
        catch (IOException x)
        {
        }
        finally {
            if(reader != null)
            {
                try {
                    reader.close();
                } catch (IOException ignore) {

                }
            }
        }
        return sent;
    }

    /**
     * Writes either a lone marker int, or a marker int followed by the UTF-8 length of the header
     * text and the text itself, big-endian through DataOutputStream. Returns false on any IO
     * failure.
     */
    public final boolean writeHeader(ResponseHeader response)
    {
        try
        {
            // Wrapped fresh per call and never closed, since closing it would also close out.
            DataOutputStream dataOutput = new DataOutputStream(out);
            byte[] data;

            // A header whose magic already equals this marker is sent as that int alone, with no
            // text.
            if(response.magic == 2018915346)
                dataOutput.writeInt(2018915346);
            else
            {
                // Example: 40 bytes of UTF-8 header text go out as the 4 marker bytes, then 40 as
                // an int, then the 40 bytes.
                data = response.toString().getBytes(StandardCharsets.UTF_8);
                dataOutput.writeInt(305419896);
                dataOutput.writeInt(data.length);
                dataOutput.write(data);
            }
            out.flush();
            return true;
        }
        catch (IOException x)
        {
            return false;
        }
    }

    /**
     * Sends a header with status 0 and the source length, or status 1 when the source cannot open,
     * then copies the bytes after request.bytes. Returns true when the copy reaches the end of the
     * source, or when nothing remains to copy.
     */
    public final boolean sendEntry(RequestHeader request)
    {
        DataSource source = SourceFactory.createSource(request.content);
        ResponseHeader response = new ResponseHeader();

        response.content = request.content;
        response.index = request.index;

        // A failed open still sends a header so the receiver learns of the failure; with length 0
        // nothing is copied after it.
        if(!source.open()) {
            response.status = 1;
            response.length = 0;
            response.bytes = 0;
        }
        else {
            // Moves past the bytes the receiver already has; the header echoes request.bytes as
            // the start, whatever skip reports.
            source.skip(request.bytes);

            response.status = 0;
            response.length = source.length();
            response.bytes = request.bytes;
        }

        if(!writeHeader(response)) {

            try {
                source.close();
            } catch (IOException ignore) {
            }

            return false;
        }

        // Publishes the entry index, the request offset and the starting byte count on the shared
        // task before any data flows.
        state.setValue(request.index, 16);
        state.setValue(request.offset, 13);
        state.setValue(response.bytes, 14);
        state.flush();

        // Position across the whole request: an offset of 1000 plus 200 resumed bytes starts at
        // 1200 and grows with each block.
        long lastOffset = response.bytes + request.offset;

        // Stores a window end 65536 bytes past the start and a time 1500 ms ahead on the task; the
        // loop then passes each new offset to throttle.
        state.windowEnd = lastOffset + 65536L;
        state.throttleUntil = SystemClock.elapsedRealtime() + 1500;

        long lastNotify = response.bytes;

        boolean success = false;

        if(response.getRemaining() > 0)
        {
            try
            {
                int read;

                // Sets the stats' last time to now before the first block is counted.
                SpeedStats.downloadStats.lastTime = SystemClock.elapsedRealtime();

                while(!cancelled)
                {
                    read = source.read(buffer, 0, buffer.length);

                    if(read < 0) {
                        out.flush();
                        success = true;
                        break;
                    }
                    else out.write(buffer, 0, read);

                    lastOffset += read;
                    lastNotify += read;

                    SpeedStats.downloadStats.addBytes(read);
                    SpeedStats.downloadStats.computeSpeed();

                    // lastNotify counts bytes within this entry, while lastOffset is the position
                    // across the request.
                    state.setValue(lastNotify, 14);
                    state.throttle(lastOffset);
                }
            }
            catch (IOException x)
            {
            }
            finally {
                // The source is closed whether the loop ends at end of data, on cancel or on an
                // exception.
                try {
                    source.close();
                } catch (IOException ignore) {

                }
            }
        }
        else {
            try {
                source.close();
            } catch (IOException ignore) {
            }
            success = true;
        }

        return success;
    }
}
