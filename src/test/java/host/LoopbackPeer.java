package host;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.context.ServerManager;
import app.device.DeviceDefaults;
import app.group.EventDispatcher;
import app.group.IpEndpoint;
import app.group.ProgressTask;
import app.group.ProtocolHandler;
import app.history.HistoryCache;
import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.media.StorageDirs;
import app.transfer.MediaScanner;
import app.transfer.core.TransferManager;
import lifecycle.ExecutorHub;

/**
 * Host setup: a group in which the app is its own peer at 127.0.0.1. The group's control channel
 * (the protocol that ServerManager.sendData hands packets to) gives every packet straight back to
 * the app's transfer callback as a member's message from 127.0.0.1, and the data connections go to
 * the app's own data server. setUp also resets what the app keeps in static fields from an earlier
 * test (the history store and its thread, the transfer workers) and makes the receive folders, as
 * MainActivity does once storage may be written.
 */
public class LoopbackPeer extends ProtocolHandler {
    public static final String ADDRESS = "127.0.0.1";

    public static void setUp() throws Exception {
        HistoryStore store = HistoryStore.instance;
        if (store != null) {
            store.state = 2;
            synchronized (store.wakeLock) {
                store.dirty = true;
                store.wakeLock.notify();
            }
        }
        HistoryStore.instance = null;
        HistoryStore.dataDir = HistoryStore.treeDir = HistoryStore.dbDir = HistoryStore.thumbDir = null;
        HistoryCache.instance = null;
        MediaScanner.instance = null;
        TransferManager old = TransferManager.instance;
        TransferManager.instance = null;
        if (old != null) {
            old.fileWorker.handler.getLooper().quitSafely();
        }
        // What the app's start does with a new transfer manager.
        TransferManager manager = TransferManager.getInstance();
        manager.started = true;
        ServerManager server = ServerManager.getInstance();
        server.core.setEnabled(true);
        server.startServer();
        EventDispatcher.executor = manager.callback;

        // Once the group layer is up (idle, state 1), this device is a member at 127.0.0.1.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return server.core.connState.state == 1;
        });
        DeviceDefaults.localDevice.address = ADDRESS;
        server.core.connState.protocol = new LoopbackPeer();

        ExecutorHub.instance = null;
        StorageDirs.initialized = false;
        StorageDirs.createDirsAsync();
        await(() -> StorageDirs.tempDir.isDirectory());
    }

    /** Every history row as the app sees it: the table with the changes not yet written. */
    public static List<HistoryRecord> rows() {
        HistoryStore store = HistoryStore.getInstance();
        store.ensureOpen();
        List<HistoryRecord> rows = new ArrayList<>();
        store.rwLock.readLock().lock();
        try (Cursor cursor = store.helper.getReadableDatabase().query("history", null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                HistoryRecord record = new HistoryRecord(cursor, null);
                store.applyCached(record);
                rows.add(record);
            }
        } finally {
            store.rwLock.readLock().unlock();
        }
        return rows;
    }

    /** Waits up to 20 s for the condition, which the app's own threads make true. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    @Override
    public void onFailure(IpEndpoint packet, String address) {
        if (packet.code == -2) {
            EventDispatcher.executor.onGroupMessage(new String(packet.body, StandardCharsets.UTF_8));
        } else {
            EventDispatcher.executor.onUserMessage(packet.code, packet.body, address);
        }
    }

    @Override
    public void onOpen(ProgressTask channel) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean handlePacket(IpEndpoint packet, ProgressTask channel) {
        return false;
    }

    @Override
    public void onPeerLost(ProgressTask channel) {
    }
}
