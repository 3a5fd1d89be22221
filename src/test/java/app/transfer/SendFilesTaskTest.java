package app.transfer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceDefaults;
import app.history.HistoryRecord;
import app.media.StorageDirs;
import app.media.TransferItem;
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
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        dir.mkdirs();
        File source = new File(dir, "notes.txt");
        Files.write(source.toPath(), "seven bytes and more".getBytes(StandardCharsets.UTF_8));
        TransferItem item = new TransferItem(0);
        item.uri = Uri.fromFile(source);
        item.name = source.getName();
        item.fileName = source.getPath();

        new SendFilesTask(new ArrayList<>(Collections.singletonList(item)),
                Collections.singletonList(DeviceDefaults.localDevice)).run();

        LoopbackPeer.await(() -> {
            List<HistoryRecord> rows = LoopbackPeer.rows();
            return rows.size() == 2 && rows.get(0).getStatus() == 0 && rows.get(1).getStatus() == 0;
        });
        List<HistoryRecord> rows = LoopbackPeer.rows();
        assertEquals(0, rows.get(0).getRank());
        assertEquals(1, rows.get(1).getRank());
        assertEquals(rows.get(0).getOwner(), rows.get(1).getOwner());
        File received = new File(StorageDirs.otherDir, "notes.txt");
        assertEquals(received.getAbsolutePath(), rows.get(1).getThumbnail());
        assertEquals("seven bytes and more", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
    }
}
