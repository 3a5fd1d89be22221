/*
 * Sends one file through LoopbackPeer and waits until two history rows exist and both have status
 * 0. It then restarts the history store and checks that every column of both rows reads back the
 * same.
 */
package app.history;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.LoopbackPeer;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {
    @Before
    public void setUp() throws Exception {
        LoopbackPeer.setUp();
    }

    @Test
    public void rowsOutliveARestart() throws Exception {
        LoopbackPeer.send(LoopbackPeer.file("notes.txt", 300));
        // Waiting for status 0 on both rows means the copy taken next holds settled values.
        LoopbackPeer.await(() -> LoopbackPeer.rows().size() == 2
                && LoopbackPeer.row(0).getStatus() == 0 && LoopbackPeer.row(1).getStatus() == 0);
        List<HistoryRecord> before = LoopbackPeer.rows();

        LoopbackPeer.restartHistory();

        List<HistoryRecord> after = LoopbackPeer.rows();
        assertEquals(2, after.size());
        for (int i = 0; i < 2; i++) {
            for (int column = 0; column < before.get(i).columns.length; column++) {
                // Comparing through String.valueOf makes 20 and 20L, or two nulls, compare equal.
                assertEquals(String.valueOf(before.get(i).columns[column]), String.valueOf(after.get(i).columns[column]));
            }
        }
    }
}
