package app.proxy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.context.ServerManager;
import device.Device;
import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.HttpRequestParser;
import app.history.HttpResponse;
import history.Packet;
import app.group.LinkLog;
import net.IncomingConnection;
import org.json.JSONException;
import util.Numbers;

public class ClientThread extends Thread {
    public final ProxyTask.TaskListener listener;

    public String cacheKey;
    public OutputStream out;
    public final IncomingConnection socket;

    public ClientThread(IncomingConnection socket, Device device, ProxyTask.TaskListener listener) {
        if(null!=device) cacheKey= device.name;
        this.socket=socket;
        this.listener=listener;
    }

    public void serveFile(HttpRequestParser.RangeRequest request,String path) {
        DataSource2 source= SourceFactory.createSource(path);
        HttpResponse.RangeResponse rr=new HttpResponse.RangeResponse();
        if (!source.open()) {
            rr.status=404;rr.reason="Not Found";
            writeResponse(rr);
            try { source.close(); } catch(IOException e) { }
            return;
        }
        if(request.rangeEnd<0) request.rangeEnd=source.length()-1;
        rr.totalSize=source.length();
        source.skip2(request.rangeStart);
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
        long bytesToWrite=request.rangeEnd-request.rangeStart+1;
        /* write out file from start location to end location */
        int bytesread=buffer.length;
        int plen;
        try {
            while(bytesToWrite>0) {
                plen=bytesread>bytesToWrite?(int)bytesToWrite:buffer.length;
                bytesread=source.read2(buffer,0,plen);
                if(bytesread<0) break;
                out.write(buffer,0,bytesread);
                bytesToWrite-=bytesread;
            }
            out.flush();
        }
        catch(IOException e) {}
        try { source.close(); } catch(IOException e) { }
    }

    public final void writeResponse(HttpResponse reply) {
        try {
            out.write(reply.serialize().getBytes());
            out.flush();
        } catch(IOException e) {
            LinkLog.logDebug("SendThread",e.getMessage());
        }
    }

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
        store.lock.readLock().lock();
        HistoryStore.Selection selection=new HistoryStore.Selection();
        selection.add(store.column(3),"=",new String[]{key});
        selection.add(store.column(6),"=",new String[]{device});
        selection.add(store.column(4),"=",new Integer[]{0});
        SQLiteDatabase db=store.helper.getReadableDatabase();
        String where=selection.clause.toString();
        String[] whereArgs=new String[selection.args.size()];
        Cursor cursor=db.query("history",null,where,selection.args.toArray(whereArgs),null,null,null,"1");
        HistoryRecord tr=null;
        if(cursor!=null) {
            HistoryRecord.Columns columns=new HistoryRecord.Columns(cursor);
            while(cursor.moveToNext()) {
                tr=store.readRecord(cursor,columns);
                if(tr!=null) {
                    store.cacheRecord(tr);
                    break;
                }
            }
            cursor.close();
        }
        store.lock.readLock().unlock();
        if(tr!=null && tr.getStatus()!=30) {
            ProxyTask task=new ProxyTask(tr);
            task.streams=new CacheWriter(out,origin,task);
            response.status=200;
            response.reason="OK";
            writeResponse(response);
            task.applyDelay(20);
            task.flush();
            ((ProxyHandler)(listener)).handler.sendMessage(((ProxyHandler)(listener)).handler.obtainMessage(0,task));
            CacheWriter writer=task.streams;
            int throttle=300;
            try {
                // relay packets from the client until it ends, is cancelled or a write fails
                while(true) {
                    if(writer.cancelled) break;
                    Packet packet=new Packet();
                    packet.readFrom(writer.input);
                    if(packet.end) {
                        LinkLog.logDebug("SendThread","end !!");
                        throttle=Numbers.toInt(packet.result);
                        break;
                    }
                    if(packet.size<0) {
                        if(!writer.handleControl(packet.payload)) break;
                        continue;
                    }
                    if(!writer.writePacket(packet)) break;
                }
            } catch(JSONException | IOException e) {
            } finally {
                if(throttle==300 && ServerManager.getInstance().findTask(writer.state.record.getSource())==null) throttle=600;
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
            out=new BufferedOutputStream(socket.client.getOutputStream());
            in=socket.client.getInputStream();
        } catch(IOException e1) {
            socket.close();
            return;
        }
        try {
            HttpRequestParser request= HttpRequestParser.parse(in);
            if(null!=request) {
                if(request.isQst) serveCached(request.path,in);
                else serveFile(request.isQst?new HttpRequestParser.RangeRequest():(HttpRequestParser.RangeRequest)request.request,request.path);
            } else {
                HttpResponse.RangeResponse response=new HttpResponse.RangeResponse();
                response.status=501;
                response.reason="Not Implemented";
                writeResponse(response);
            }
        } finally {
            if(null!=out) try { out.close(); } catch(IOException e) { }
            if(null!=in) try { in.close(); } catch(IOException e) { }
            socket.close();
        }
    }
}
