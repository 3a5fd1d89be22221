/*
 * Opens a listening socket on a port the system picks and writes that port to the local device
 * before run starts. Run on its own thread, it then accepts connections until the socket closes,
 * wrapping each one in an IncomingConnection for EventDispatcher.
 */
package app.server;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import app.device.DeviceDefaults;
import app.group.EventDispatcher;
import app.group.LinkLog;
import app.net.IncomingConnection;

/**
 * The data server. It listens on a free port, which this device's JSON (Device.port) tells the
 * group, and hands every accepted socket to EventDispatcher.onSocketConnected.
 */
public class HttpServer implements Runnable {
    public Context context;
    public ServerSocket serverSocket;

    public HttpServer(Context context) {
        this.context = context;
        try {
            // Port 0 asks for any free port. If opening fails, serverSocket stays null, the device
            // port is left unchanged, and run returns at once.
            serverSocket = new ServerSocket(0);
            DeviceDefaults.localDevice.port = serverSocket.getLocalPort();
        } catch (IOException e) {
            LinkLog.logError("HttpServer", "listen " + e);
        }
    }

    @Override
    public void run() {
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                // This call blocks. Closing serverSocket elsewhere makes accept throw, and the
                // loop then ends.
                Socket socket = serverSocket.accept();
                EventDispatcher.onSocketConnected(new IncomingConnection(socket));
            } catch (IOException e) {
                LinkLog.logDebug("HttpServer", "accept " + e);
            }
        }
    }
}
