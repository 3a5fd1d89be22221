package app.hotspot;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import app.context.TransferItem;
import app.group.LinkLog;
import app.group.ProgressTask;
import app.group.SocketFactories;
import app.group.Task;
import app.group.TcpSocket;

/**
 * Runs after a join: opens this member's TCP connection to the host's group server, at the
 * address the join found ("host_ip") and the port UDP discovery found ("peer_port"), else the one
 * the group's code carries, else 25555. The connection goes out as "client"; on failure "restart"
 * asks for one more join.
 */
public class SaveHotspotInfoTask extends Task {
    public TransferItem item;
    public volatile boolean cancelled;

    public SaveHotspotInfoTask(TransferItem item) {
        this.item = item;
    }

    @Override
    public void run() {
        String hostIp = (String) getAttribute("host_ip");
        Object peerPort = getAttribute("peer_port");
        int port = 25555;
        if (peerPort instanceof Integer && (Integer) peerPort > 0) {
            port = (Integer) peerPort;
        } else if (item.task.port > 0) {
            port = item.task.port;
        }
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            SocketFactories.activeFactory.bindTcp(channel.socket());
            channel.socket().connect(new InetSocketAddress(hostIp, port), 5000);
            ProgressTask client = new ProgressTask(getSessionKey());
            client.worker = new TcpSocket(channel, 0);
            result.putExtra("client", client);
            return;
        } catch (Exception e) {
            LinkLog.logWarn("SaveHotspotInfoTask", "connect " + hostIp + ":" + port + " " + e);
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (cancelled) {
            result.fail(0);
        } else {
            setAttribute("restart", true);
            result.fail(2);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getLabel() {
        return "SaveHotspotInfoTask";
    }
}
