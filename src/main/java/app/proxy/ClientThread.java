/*
 * Serves one accepted proxy connection on its own thread. run wraps the socket streams, parses a
 * single HTTP request and sends it to one of two paths. serveFile streams a byte range from a
 * DataSource behind a 200 or 206 header. serveCached looks up a history row for the connecting
 * device and relays packets through a CacheWriter. run must assign the shared out stream before
 * either path runs, and serveCached reports a task's start and end to the ProxyHandler through
 * handler messages 0 and 1.
 */
package app.proxy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.context.ServerManager;
import app.device.Device;
import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.HttpRequestParser;
import app.history.HttpResponse;
import app.history.RequestHeader;
import app.group.LinkLog;
import app.net.IncomingConnection;
import org.json.JSONException;

public class ClientThread extends Thread {
    public final ProxyTask.TaskListener listener;

    /**
     * Stays null when the constructor gets no device, and serveCached then answers with status 402
     * without touching the store.
     */
    public String cacheKey;
    /**
     * A buffered wrapper over the client socket output, assigned in run. writeResponse and both
     * serve methods write to it, so none of them may be called before run has set it.
     */
    public OutputStream out;
    public final IncomingConnection socket;

    public ClientThread(IncomingConnection socket, Device device, ProxyTask.TaskListener listener) {
        if(null!=device) cacheKey= device.address;
        this.socket=socket;
        this.listener=listener;
    }

    /**
     * Answers 404 and closes the source when it cannot be opened. Otherwise it writes the header
     * first and then the body. For example, with length 1000, rangeStart 200 and no end, rangeEnd
     * becomes 999 and 800 bytes are sent.
     */
    public void serveFile(HttpRequestParser.RangeRequest request,String path) {
        DataSource source= SourceFactory.createSource(path);
        HttpResponse.RangeResponse rr=new HttpResponse.RangeResponse();
        if (!source.open()) {
            rr.status=404;rr.reason="Not Found";
            writeResponse(rr);
            try { source.close(); } catch(IOException e) { }
            return;
        }
        // A negative rangeEnd means the request gave no end, so the range runs to the last byte of
        // the source.
        if(request.rangeEnd<0) request.rangeEnd=source.length()-1;
        rr.totalSize=source.length();
        // Skipping first makes the read loop start at rangeStart instead of at byte zero.
        source.skip(request.rangeStart);
        rr.contentType=source.mimeType();
        rr.rangeStart=request.rangeStart;
        rr.rangeEnd=request.rangeEnd;
        if(request.hasRange) {
            rr.status=206;
            rr.reason="Partial Content";
        } else {
            rr.status=200;
            rr.reason="OK";
        }
        writeResponse(rr);
        byte[] buffer = new byte[131072];
        // The range is inclusive, so start 0 and end 99 gives 100 bytes.
        long bytesToWrite=request.rangeEnd-request.rangeStart+1;
        /* write out file from start location to end location */
        int bytesread=buffer.length;
        int plen;
        try {
            while(bytesToWrite>0) {
                // Each read is capped at the remaining byte count. With 800 bytes left it asks for
                // 800, not the full 131072-byte buffer.
                plen=buffer.length>bytesToWrite?(int)bytesToWrite:buffer.length;
                bytesread=source.read(buffer,0,plen);
                // A negative read means the source has ended, and the loop stops.
                if(bytesread<0) break;
                out.write(buffer,0,bytesread);
                bytesToWrite-=bytesread;
            }
            out.flush();
        }
        catch(IOException e) {}
        try { source.close(); } catch(IOException e) { }
    }

    /**
     * Serializes the header and flushes at once, so the status reaches the client before any body
     * bytes. A failure is only logged and the caller carries on.
     */
    public final void writeResponse(HttpResponse reply) {
        try {
            out.write(reply.serialize().getBytes());
            out.flush();
        } catch(IOException e) {
            LinkLog.logDebug("SendThread",e.getMessage());
        }
    }

    /**
     * The key is the request path. It takes the first row whose column 3 matches the key, column 6
     * matches this device's address and column 4 is 0. A usable row without status 30 starts a
     * relay that answers 200; any other outcome answers 400.
     */
    public void serveCached(final String key, InputStream origin) {
        HttpResponse.QstResponse response=new HttpResponse.QstResponse();
        if (cacheKey==null) {
            response.status=402;
            response.reason="ERROR";
            writeResponse(response);
            return;
        }
        HistoryStore store=HistoryStore.getInstance();
        String device=cacheKey;
        store.ensureOpen();
        // The read lock covers the query and the cursor reads, and it is released before the relay
        // loop, which can run for a long time.
        store.rwLock.readLock().lock();
        HistoryStore.SelectionBuilder selection=new HistoryStore.SelectionBuilder();
        selection.addCondition(store.columnName(3),"=",new String[]{key});
        selection.addCondition(store.columnName(6),"=",new String[]{device});
        selection.addCondition(store.columnName(4),"=",new Integer[]{0});
        SQLiteDatabase db=store.helper.getReadableDatabase();
        String where=selection.whereClause.toString();
        // The array is sized to the argument count so toArray fills it in place.
        String[] whereArgs=new String[selection.whereArgs.size()];
        Cursor cursor=db.query("history",null,where,selection.whereArgs.toArray(whereArgs),null,null,null,"1");
        HistoryRecord tr=null;
        if(cursor!=null) {
            HistoryRecord.CursorColumns columns=new HistoryRecord.CursorColumns(cursor);
            // Rows for which readRecord returns null are skipped, and the first non-null record
            // gets applyCached and ends the scan.
            while(cursor.moveToNext()) {
                tr=store.readRecord(cursor,columns);
                if(tr!=null) {
                    store.applyCached(tr);
                    break;
                }
            }
            cursor.close();
        }
        store.rwLock.readLock().unlock();
        // A record with status 30 is treated like no record and falls through to the 400 reply.
        if(tr!=null && tr.getStatus()!=30) {
            ProxyTask task=new ProxyTask(tr);
            // The writer gets both the client output and the rest of the request input, and the
            // relay loop reads packets from that input.
            task.streams=new CacheWriter(out,origin,task);
            response.status=200;
            response.reason="OK";
            writeResponse(response);
            // The task is persisted with delay 20 before message 0 moves it into its source's
            // active list on the handler thread.
            task.applyDelay(20);
            task.flush();
            ((ProxyHandler)(listener)).handler.sendMessage(((ProxyHandler)(listener)).handler.obtainMessage(0,task));
            CacheWriter writer=task.streams;
            // Keeps 300 unless a clean end packet supplies its own status.
            int throttle=300;
            try {
                // relay packets from the client until it ends, is cancelled or a write fails
                while(true) {
                    if(writer.cancelled) break;
                    RequestHeader packet=new RequestHeader();
                    packet.readFrom(writer.input);
                    if(packet.eof) {
                        LinkLog.logDebug("SendThread","end !!");
                        throttle=packet.status;
                        break;
                    }
                    // A negative index marks an index-file packet. The loop goes on unless sending
                    // it fails.
                    if(packet.index<0) {
                        if(!writer.sendIndexFile(packet.bytes)) break;
                        continue;
                    }
                    if(!writer.sendEntry(packet)) break;
                }
            } catch(JSONException | IOException e) {
            } finally {
                // When throttle is still 300 and ServerManager no longer finds the record's source
                // device, 600 is applied instead. This finally block runs after a clean end, a
                // cancel, a failed send or an exception.
                if(throttle==300 && ServerManager.getInstance().findDevice(writer.state.record.getSource())==null) throttle=600;
                writer.state.applyDelay(throttle);
                writer.state.flush();
            }
            ((ProxyHandler)(listener)).handler.sendMessage(((ProxyHandler)(listener)).handler.obtainMessage(1,task));
            return;
        }
        response.status=400;
        response.reason="ERROR";
        writeResponse(response);
    }

    @Override
    public void run() {
        InputStream in;
        try {
            // If either stream cannot be obtained, the socket is closed and nothing is written.
            out=new BufferedOutputStream(socket.client.getOutputStream());
            in=socket.client.getInputStream();
        } catch(IOException e) {
            socket.close();
            return;
        }
        try {
            HttpRequestParser request= HttpRequestParser.parse(in);
            if(null!=request) {
                // In the else branch isQst is always false, so the parsed request is always cast
                // to RangeRequest there.
                if(request.isQst) serveCached(request.path,in);
                else serveFile(request.isQst?new HttpRequestParser.RangeRequest():(HttpRequestParser.RangeRequest)request.request,request.path);
            } else {
                // parse returned null, so the client gets 501.
                HttpResponse.RangeResponse response=new HttpResponse.RangeResponse();
                response.status=501;
                response.reason="Not Implemented";
                writeResponse(response);
            }
        } finally {
            // out, in and the socket are closed on every path, including after an exception.
            if(null!=out) try { out.close(); } catch(IOException e) { }
            if(null!=in) try { in.close(); } catch(IOException e) { }
            socket.close();
        }
    }
}
