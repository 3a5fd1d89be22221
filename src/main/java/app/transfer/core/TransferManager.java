/*
 * Process-wide singleton that owns one HandlerThread named transfer_work, on which both fileWorker
 * and dataWorker are built. Its DeviceCache callback routes device events to them. New connections
 * start a ClientThread bound to fileWorker, offline devices are reported to both workers, and
 * incoming binary and JSON messages are parsed and sent on according to their type. The static
 * executor must be set before binary messages arrive.
 */
package app.transfer.core;

import android.content.Context;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;

import app.net.IncomingConnection;
import app.device.Device;
import app.cache.DeviceCache;
import app.format.FormatHelper;
import app.history.TaskUpdate;
import app.history.TaskRequest;
import app.proxy.ClientThread;
import app.proxy.ProxyHandler;
import app.transfer.TransferHandler;

public class TransferManager {
    public static TransferManager instance;
    public static ExecutorService executor;
    public static Context appContext;
    public static FormatHelper formatter;
    public static NameFormatter folderFormatter;
    public final ProxyHandler fileWorker;
    public final TransferHandler dataWorker;
    public boolean started;
    public DeviceCache callback = new DeviceCache(4)
        {
            @Override
            public void onDeviceConnected(Device device, IncomingConnection connection)
            {
                ProxyHandler worker = TransferManager.getInstance().fileWorker;
                new ClientThread(connection, device, worker).start();
            }

            @Override
            public void onDeviceOffline(Device device)
            {
                // Both workers hear about the device: fileWorker receives the Device, dataWorker
                // only its key.
                fileWorker.handler.sendMessage(fileWorker.handler.obtainMessage(3, device));
                dataWorker.handler.sendMessage(dataWorker.handler.obtainMessage(3, device.address));
            }

            @Override
            public void onDeviceOnline(Device device)
            {

            }

            @Override
            public void onMessage(final int deviceType, final byte[] data, final String clientId)
            {
                // Parsing runs on the executor, off the calling thread, and a message that fails
                // to parse is dropped silently.
                executor.submit(new Runnable(){
                    @Override
                    public void run(){
                        try {
                            TaskRequest request = new TaskRequest(data);
                            request.deviceId = clientId;
                            // Type -1 goes to dataWorker as message 0, -3 to dataWorker as message
                            // 2 and -4 to fileWorker as message 2; any other type is dropped.
                            if (deviceType == -1){
                                TransferManager.getInstance().dataWorker.handler.sendMessage(TransferManager.getInstance().dataWorker.handler.obtainMessage(0, request));
                            } else if (deviceType == -3){
                                TransferManager.getInstance().dataWorker.handler.sendMessage(TransferManager.getInstance().dataWorker.handler.obtainMessage(2, request));
                            } else if (deviceType == -4){
                                TransferManager.getInstance().fileWorker.handler.sendMessage(TransferManager.getInstance().fileWorker.handler.obtainMessage(2, request));
                            }
                        } catch (Exception ex){
                        }
                    }
                });
            }

            @Override
            public void onJsonMessage(String source)
            {
                try{
                    // Parsed on the calling thread: update type 1 goes to dataWorker as message 4
                    // and any other type to fileWorker as message 7, while invalid JSON is
                    // ignored.
                    TaskUpdate request = new TaskUpdate(source);
                    if (request.type == 1){
                        dataWorker.handler.sendMessage(dataWorker.handler.obtainMessage(4, request));
                    } else{
                        fileWorker.handler.sendMessage(fileWorker.handler.obtainMessage(7, request));
                    }
                } catch (JSONException ex){
                }
            }
        };

    public TransferManager(){
        // Both workers are built on this single started thread.
        HandlerThread workThread = new HandlerThread("transfer_work");
        workThread.start();
        this.fileWorker = new ProxyHandler(workThread);
        this.dataWorker = new TransferHandler(workThread);
    }

    public static TransferManager getInstance()
    {
        // The unlocked check returns an existing instance quickly, and the second check inside the
        // lock ensures that concurrent first calls still create only one manager.
        if (instance != null) {
            return instance;
        }
        synchronized (TransferManager.class)
        {
            if (instance == null) {
                instance = new TransferManager();
            }
            return instance;
        }
    }
}
