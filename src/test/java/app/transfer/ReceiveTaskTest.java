/*
 * Tests the receiving side through the loopback peer. Folders must arrive as trees, sets of
 * entries must land in the folders they name, a transfer must fail when the receive and temp
 * folders are plain files, and an entry that can no longer be opened must fail without leaving an
 * empty file. receivedWhenDone waits for a given number of finished rows and returns the received
 * ones, and files lists a row's files through TransferTask.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.backup.FileSource;
import app.backup.SetSource;
import app.history.HistoryRecord;
import app.media.StorageDirs;
import app.transfer.core.BuildResultTask;
import app.transfer.core.TransferManager;
import app.transfer.core.TransferTask;
import host.LoopbackPeer;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTaskTest {
    @Before
    public void setUp() throws Exception {
        LoopbackPeer.setUp();
    }

    /**
     * count covers both sides, so one sent item needs 2. The received rows keep their store order,
     * so the second transfer's row comes at index 1.
     */
    static List<HistoryRecord> receivedWhenDone(int count) throws Exception {
        LoopbackPeer.await(() -> {
            List<HistoryRecord> rows = LoopbackPeer.rows();
            return rows.size() == count && rows.stream().allMatch(row -> row.getStatus() == 0);
        });
        return LoopbackPeer.rows().stream().filter(row -> row.getRank() == 1).collect(Collectors.toList());
    }

    static HashSet<File> files(HistoryRecord row) {
        // A set, so the comparison ignores the order in which listFiles2 returns files.
        return new HashSet<>(new TransferTask(row).listFiles2());
    }

    @Test
    public void foldersArriveAsTreesAndSetsAsLists() throws Exception {
        File album = LoopbackPeer.file("album/a.jpg", 100).getParentFile();
        LoopbackPeer.file("album/sub/b.jpg", 200);
        LoopbackPeer.send(album);

        HistoryRecord folder = receivedWhenDone(2).get(0);
        File root = new File(StorageDirs.otherDir, "album");
        // A received folder's thumbnail is the folder's own path under otherDir, and the subfolder
        // keeps its structure.
        assertEquals(root.getAbsolutePath(), folder.getThumbnail());
        assertEquals(100, new File(root, "a.jpg").length());
        assertEquals(200, new File(root, "sub/b.jpg").length());

        File song = LoopbackPeer.file("song.mp3", 300);
        SetSource set = new SetSource("picked", 0);
        // The album entry names DIRECTORY_PICTURES and lands under public Pictures/album. The
        // song's entry has null and goes to otherDir.
        set.entries.add(new SetSource.SetEntry(new FileSource(album.getPath()), Environment.DIRECTORY_PICTURES));
        set.entries.add(new SetSource.SetEntry(new FileSource(song.getPath()), null));
        new BuildResultTask(TransferManager.getInstance(), Arrays.asList(set), LoopbackPeer.ADDRESS).run();

        HistoryRecord list = receivedWhenDone(4).get(1);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "album");
        assertEquals(new HashSet<>(Arrays.asList(new File(pictures, "a.jpg"), new File(pictures, "sub/b.jpg"),
                new File(StorageDirs.otherDir, "song.mp3"))), files(list));
        assertEquals(300, new File(StorageDirs.otherDir, "song.mp3").length());
    }

    /** With the receive folder and the temp folder both files, a download can be kept nowhere. */
    @Test
    public void whatCanBeKeptNowhereIsNotReceived() throws Exception {
        for (File dir : new File[]{StorageDirs.otherDir, StorageDirs.tempDir}) {
            // Each directory is replaced by a plain file of the same name; assertTrue requires
            // both the delete and the create to succeed.
            assertTrue(dir.delete() && dir.createNewFile());
        }
        LoopbackPeer.send(LoopbackPeer.file("notes.txt", 300));
        LoopbackPeer.send(LoopbackPeer.file("album/a.jpg", 100).getParentFile());

        // Both received rows, the file and the folder, must end at status 300 or above.
        LoopbackPeer.await(() -> LoopbackPeer.rows().stream().filter(row -> row.getRank() == 1)
                .filter(row -> row.getStatus() >= 300).count() == 2);
    }

    @Test
    public void anEntryTheSenderCannotOpenFailsTheItemAndLeavesNoEmptyFile() throws Exception {
        // Two 8 MiB files, so the gate can hold the folder send after it has started.
        File first = LoopbackPeer.file("clips/one.bin", 8 << 20);
        File second = LoopbackPeer.file("clips/two.bin", 8 << 20);
        LoopbackPeer.Gate gate = new LoopbackPeer.Gate();
        LoopbackPeer.send(first.getParentFile());
        gate.reached.await();

        // The entry under way stays readable; the other one can no longer be opened.
        first.delete();
        second.delete();
        gate.release.countDown();

        // Both rows end at status 300. Only the entry that was under way arrives, at its full 8 <<
        // 20 bytes, and the other leaves no file behind.
        LoopbackPeer.await(() -> LoopbackPeer.rows().size() == 2
                && LoopbackPeer.row(0).getStatus() == 300 && LoopbackPeer.row(1).getStatus() == 300);
        File[] received = new File(StorageDirs.otherDir, "clips").listFiles();
        assertEquals(1, received.length);
        assertEquals(8 << 20, received[0].length());
    }
}
