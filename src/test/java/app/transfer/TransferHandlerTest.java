/*
 * Exercises transfer control over the loopback peer by posting messages straight to the data
 * worker's handler: 5 cancels a task, 8 retries a session by key and source, and 6 deletes a
 * session. A Gate holds an 8 MiB send partway so a cancel or a member leaving can land mid-file.
 * awaitStatuses polls for exactly two rows with the given sent and received statuses.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceDefaults;
import app.group.EventDispatcher;
import app.history.HistoryRecord;
import app.history.HistoryStore;
import app.history.PooledRecord;
import app.media.StorageDirs;
import app.transfer.core.TransferManager;
import app.transfer.core.TransferTask;
import host.LoopbackPeer;

@RunWith(RobolectricTestRunner.class)
public class TransferHandlerTest {
    /**
     * 8 << 20 is 8,388,608 bytes.
     */
    static final long SIZE = 8 << 20;

    @Before
    public void setUp() throws Exception {
        LoopbackPeer.setUp();
    }

    static void awaitStatuses(int sent, int received) throws Exception {
        LoopbackPeer.await(() -> LoopbackPeer.rows().size() == 2
                && LoopbackPeer.row(0).getStatus() == sent && LoopbackPeer.row(1).getStatus() == received);
    }

    static void post(Handler handler, int what, Object obj) {
        // Builds the message on the same handler it goes to, with what and obj only.
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    @Test
    public void progressReachesListenersWhileTheFileMoves() throws Exception {
        List<Long> progress = new ArrayList<>();
        // This Gate collects column 14 of each received record (rank 1) that it is notified of
        // with status 20.
        LoopbackPeer.Gate listener = new LoopbackPeer.Gate() {
            @Override
            public void onRecordChanged(PooledRecord record) {
                if (record.getRank() == 1 && record.getStatus() == 20) {
                    progress.add(record.getLong(14));
                }
            }
        };

        LoopbackPeer.send(LoopbackPeer.file("big.bin", SIZE));

        awaitStatuses(0, 0);
        // Progress must include at least one value strictly between 0 and SIZE, and the values
        // must come in non-decreasing order.
        assertTrue(progress.stream().anyMatch(bytes -> bytes > 0 && bytes < SIZE));
        assertEquals(progress.stream().sorted().collect(java.util.stream.Collectors.toList()), progress);
    }

    @Test
    public void receiverCancelsAFileAndBothRowsTurnCancelled() throws Exception {
        LoopbackPeer.Gate gate = new LoopbackPeer.Gate();
        LoopbackPeer.send(LoopbackPeer.file("big.bin", SIZE));
        gate.reached.await();

        // Cancels from the receiving side, using a TransferTask built from row 1, while the
        // transfer is held.
        post(TransferManager.getInstance().dataWorker.handler, 5, new TransferTask(LoopbackPeer.row(1)));
        LoopbackPeer.settle();
        gate.release.countDown();

        awaitStatuses(30, 30);
        // A cancelled file leaves no partial copy in otherDir.
        assertFalse(new File(StorageDirs.otherDir, "big.bin").exists());
    }

    @Test
    public void aLeavingMemberFailsItsTasksAndARetryReceivesTheRest() throws Exception {
        LoopbackPeer.Gate gate = new LoopbackPeer.Gate();
        File source = LoopbackPeer.file("big.bin", SIZE);
        LoopbackPeer.send(source);
        gate.reached.await();

        EventDispatcher.deviceCache.remove(DeviceDefaults.localDevice);
        LoopbackPeer.settle();
        gate.release.countDown();
        awaitStatuses(600, 600);

        HistoryRecord received = LoopbackPeer.row(1);
        // The retry is keyed by the received row's key and source, and it must bring the file to
        // its full SIZE.
        post(TransferManager.getInstance().dataWorker.handler, 8, new String[]{received.getKey(), received.getSource()});
        awaitStatuses(0, 0);
        assertEquals(SIZE, new File(StorageDirs.otherDir, "big.bin").length());
    }

    @Test
    public void deletingASessionRemovesItsRowsAndFiles() throws Exception {
        File dir = LoopbackPeer.file("album/a.jpg", 100).getParentFile();
        LoopbackPeer.file("album/b.jpg", 200);
        LoopbackPeer.send(dir);
        awaitStatuses(0, 0);
        HistoryRecord received = LoopbackPeer.row(1);
        // Each session has a folder named by its key under dbDir, which holds a <row id>.qstree
        // file for the received folder.
        File files = new File(HistoryStore.dbDir, received.getKey());
        assertTrue(new File(files, received.getId() + ".qstree").exists());

        post(TransferManager.getInstance().dataWorker.handler, 6, new String[]{received.getKey(), received.getSource()});

        // The delete must remove both the rows and that session folder.
        LoopbackPeer.await(() -> LoopbackPeer.rows().isEmpty() && !files.exists());
    }
}
