/*
 * Sends one file from this app to itself through the loopback peer, then compares the sent and
 * received history rows and the bytes of the copy in otherDir.
 */
package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.history.HistoryRecord;
import app.media.StorageDirs;
import host.LoopbackPeer;

@RunWith(RobolectricTestRunner.class)
public class SendFilesTaskTest {
    @Before
    public void setUp() throws Exception {
        LoopbackPeer.setUp();
    }

    /** Both ends are this app: the offer, the thumbnail answer, the item list and the QST pull. */
    @Test
    public void aPickedFileReachesTheMemberAndBothRowsEndDone() throws Exception {
        File source = LoopbackPeer.file("notes.txt", 300);

        LoopbackPeer.send(source);

        // Exactly one sent row and one received row, both at status 0.
        LoopbackPeer.await(() -> {
            List<HistoryRecord> rows = LoopbackPeer.rows();
            return rows.size() == 2 && rows.get(0).getStatus() == 0 && rows.get(1).getStatus() == 0;
        });
        HistoryRecord sent = LoopbackPeer.row(0);
        HistoryRecord received = LoopbackPeer.row(1);
        // Both rows name the same owner, the received row's source is the loopback address, and
        // its thumbnail is the saved file's path.
        assertEquals(sent.getOwner(), received.getOwner());
        assertEquals(LoopbackPeer.ADDRESS, received.getSource());
        File file = new File(StorageDirs.otherDir, "notes.txt");
        assertEquals(file.getAbsolutePath(), received.getThumbnail());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(file.toPath()));
    }
}
