/*
 * A test helper that is both a static toolkit and a ProtocolHandler installed as the group's
 * protocol. setUp must run first. It tears down static app state from earlier tests in a set
 * order, starts the transfer manager and server, and waits for the group layer. It then swaps in a
 * LoopbackPeer, so sendData feeds packets to EventDispatcher.deviceCache, which setUp pointed at
 * the manager's callback. The other helpers build files, start sends, read the history table and
 * wait on the app's threads (await, settle, Gate). restartHistory and stopHistory end the history
 * store so that its next use starts anew.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowEnvironment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.context.ServerManager;
import app.device.DeviceDefaults;
import app.group.EventDispatcher;
import app.group.IpEndpoint;
import app.group.ProgressTask;
import app.group.ProtocolHandler;
import app.history.ChangeListener;
import app.history.ChangeNotifier;
import app.history.HistoryCache;
import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.PooledRecord;
import app.media.StorageDirs;
import app.media.TransferItem;
import app.transfer.ReceiveTask;
import app.transfer.SendFilesTask;
import app.transfer.core.BatchCallback;
import app.transfer.MediaScanner;
import app.transfer.core.TransferManager;
import lifecycle.ExecutorHub;

/**
 * Host setup: a group in which the app is its own peer at 127.0.0.1. The group's control channel
 * (the protocol that ServerManager.sendData hands packets to) gives every packet straight back to
 * the app's transfer callback as a member's message from 127.0.0.1, and the data connections go to
 * the app's own data server. setUp also resets what the app keeps in static fields from an earlier
 * test (the history store and its thread, the transfer workers, the shared pool) and makes the
 * receive folders, as MainActivity does once storage may be written. As on a device, the public
 * folders (Pictures, Download, ...) are in the external storage directory.
 */
public class LoopbackPeer extends ProtocolHandler {
    public static final String ADDRESS = "127.0.0.1";

    public static void setUp() throws Exception {
        // The history store is told to stop while its old instance is still reachable, before its
        // folders and singletons are cleared.
        stopHistory();
        // The chained assignment sets all four folders to null.
        HistoryStore.dataDir = HistoryStore.treeDir = HistoryStore.dbDir = HistoryStore.thumbDir = null;
        HistoryCache.instance = null;
        ChangeNotifier.instance = null;
        MediaScanner.instance = null;
        TransferManager old = TransferManager.instance;
        TransferManager.instance = null;
        if (old != null) {
            // The old manager is detached first, then its file worker's looper quits; quitSafely
            // still runs the messages already due and drops later ones.
            old.fileWorker.handler.getLooper().quitSafely();
        }
        // What the app's start does with a new transfer manager.
        TransferManager manager = TransferManager.getInstance();
        // getInstance built a fresh manager, since instance was nulled above.
        manager.started = true;
        ServerManager server = ServerManager.getInstance();
        server.core.setEnabled(true);
        server.startServer();
        // Packets that sendData forwards land in this callback.
        EventDispatcher.deviceCache = manager.callback;

        // Once the group layer is up (idle, state 1), this device is a member at 127.0.0.1.
        await(() -> {
            // Each poll runs the main looper so the group layer's main-thread work can advance;
            // await gives up after 60 s.
            shadowOf(Looper.getMainLooper()).idle();
            return server.core.connState.state == 1;
        });
        DeviceDefaults.localDevice.address = ADDRESS;
        // The protocol is swapped only after the wait, so from here on every packet ServerManager
        // hands to the protocol reaches sendData below.
        server.core.connState.protocol = new LoopbackPeer();

        // As on a device, the public folders are in the external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // ReceiveTask keeps its own copy, so it is updated after the shadow moves the directory.
        ReceiveTask.externalStorageDir = Environment.getExternalStorageDirectory();
        ExecutorHub.instance = null;
        // With the flag cleared, createDirsAsync makes the folders again, and it does so on the
        // fresh pool because ExecutorHub was reset just before.
        StorageDirs.initialized = false;
        StorageDirs.createDirsAsync();
        // The temp folder's existence is taken as the sign that the asynchronous creation has
        // finished.
        await(() -> StorageDirs.tempDir.isDirectory());
    }

    /**
     * Ends the history store's thread, as when the app's process ends, once it has written what
     * was queued; the next use opens the database again.
     */
    public static void restartHistory() throws Exception {
        // Needs a live store; with a null instance the pendingRecords access fails.
        HistoryStore store = HistoryStore.instance;
        await(() -> {
            // Read under the list's own lock, since the history thread drains it.
            synchronized (store.pendingRecords) {
                return store.pendingRecords.size() == 0;
            }
        });
        stopHistory();
    }

    private static void stopHistory() {
        HistoryStore store = HistoryStore.instance;
        if (store != null) {
            // State 2 and the dirty flag are set, then notify wakes a thread waiting on wakeLock
            // so it sees them. The instance is then dropped, so getInstance builds a new store.
            store.state = 2;
            synchronized (store.wakeLock) {
                store.dirty = true;
                store.wakeLock.notify();
            }
        }
        HistoryStore.instance = null;
    }

    /** Every history row as the app sees it: the table with the changes not yet written. */
    public static List<HistoryRecord> rows() {
        HistoryStore store = HistoryStore.getInstance();
        // Opens the database again if stopHistory closed the store's use of it.
        store.ensureOpen();
        List<HistoryRecord> rows = new ArrayList<>();
        // The read lock covers the query and every row read. try-with-resources closes the cursor
        // before the finally block unlocks.
        store.rwLock.readLock().lock();
        // All columns are read, ordered by _id.
        try (Cursor cursor = store.helper.getReadableDatabase().query("history", null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                HistoryRecord record = new HistoryRecord(cursor, null);
                // Overlays the cached changes that are not yet written onto the row read from the
                // table.
                store.applyCached(record);
                rows.add(record);
            }
        } finally {
            store.rwLock.readLock().unlock();
        }
        return rows;
    }

    /** A file of size bytes in the phone's Documents folder. */
    public static File file(String name, long size) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The file is sized first and the name is then written at its start: file("a.txt",
            // 1000) gives 1000 bytes that begin with a.txt and are zero after it. A size smaller
            // than the name's bytes ends up the name's length.
            out.setLength(size);
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Picks the files and sends them to this device, as the send screen does. */
    public static void send(File... files) {
        ArrayList<TransferItem> items = new ArrayList<>();
        for (File file : files) {
            // Only uri, name and fileName are filled in.
            TransferItem item = new TransferItem(0);
            item.uri = Uri.fromFile(file);
            item.name = file.getName();
            item.fileName = file.getPath();
            items.add(item);
        }
        // Runs on the calling thread, not on an executor. The only target is the local device,
        // whose address setUp made 127.0.0.1.
        new SendFilesTask(items, Collections.singletonList(DeviceDefaults.localDevice)).run();
    }

    /** The first row sent (rank 0) or received (rank 1). */
    public static HistoryRecord row(int rank) {
        // Reads the whole table on each call; returns null when no row has that rank.
        for (HistoryRecord row : rows()) {
            if (row.getRank() == rank) {
                return row;
            }
        }
        return null;
    }

    /**
     * Holds the receiving thread when it first reports progress, until released: a transfer that
     * is under way for as long as a test needs.
     */
    public static class Gate implements ChangeListener {
        /**
         * reached opens once, when the receiving thread is held; the test counts release down to
         * let it go on.
         */
        public final CountDownLatch reached = new CountDownLatch(1);
        public final CountDownLatch release = new CountDownLatch(1);

        public Gate() {
            ChangeNotifier notifier = ChangeNotifier.getInstance();
            synchronized (notifier) {
                // The notifier keeps only a weak reference, so the test must keep the Gate
                // referenced for as long as it should hold the thread.
                notifier.listeners.add(new java.lang.ref.WeakReference<>(this));
            }
        }

        @Override
        public void onRecordChanged(PooledRecord record) {
            // Only the first change that meets every condition blocks, since reached is zero
            // afterwards and later changes pass through.
            if (record.getRank() == 1 && record.getStatus() == 20 && record.getLong(14) > 0 && reached.getCount() > 0) {
                reached.countDown();
                try {
                    // The thread is held for at most 20 s; an interrupt also ends the wait.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        @Override
        public void onKeyDeleted(String key) {
        }

        @Override
        public void onBatchAdded(BatchCallback batch) {
        }
    }

    /** Lets the transfer thread handle what was posted to it, and what that posts in turn. */
    public static void settle() throws Exception {
        // Two rounds. Because the handler runs messages in order, the first countDown runs after
        // everything already queued and the second after what those messages posted. Each wait has
        // no timeout.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            TransferManager.getInstance().fileWorker.handler.post(done::countDown);
            done.await();
        }
    }

    /** Waits up to 60 s (a busy machine is slow) for the condition, which the app's own threads make true. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 1200 rounds of 50 ms make 60 s; the condition is checked once more after the loop, so
        // the last sleep still counts.
        for (int i = 0; i < 1200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    @Override
    public void sendData(IpEndpoint packet, String address) {
        // A packet with code -2 carries UTF-8 text for onGroupMessage; any other code goes to
        // onUserMessage with the raw body and the address.
        if (packet.code == -2) {
            EventDispatcher.deviceCache.onGroupMessage(new String(packet.body, StandardCharsets.UTF_8));
        } else {
            EventDispatcher.deviceCache.onUserMessage(packet.code, packet.body, address);
        }
    }

    @Override
    public void onOpen(ProgressTask channel) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public boolean exitGroup() {
        // Leaving the group always reports success; nothing is torn down.
        return true;
    }

    @Override
    public boolean handlePacket(IpEndpoint packet, ProgressTask channel) {
        // Returns false for every packet.
        return false;
    }

    @Override
    public void onPeerLost(ProgressTask channel) {
    }
}
