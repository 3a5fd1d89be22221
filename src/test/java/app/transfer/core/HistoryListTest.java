/*
 * Checks that a history list built over a one-condition query reports both the new transfer
 * session and the later row changes to its screen when a loopback peer sends a file. The screen
 * stub sorts each message into sessions or row updates by its what code. The list is added as a
 * weak listener to the shared change notifier. The test then idles the main looper until the last
 * update reports status 0, and checks that exactly one session arrived holding that same row.
 */
package app.transfer.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.history.ChangeNotifier;
import host.LoopbackPeer;

@RunWith(RobolectricTestRunner.class)
public class HistoryListTest {
    /**
     * Filled by the screen stub on the main looper, and read only after that looper is idled.
     */
    final List<BatchCallback> sessions = new ArrayList<>();
    final List<TransferTask> updates = new ArrayList<>();

    /** The history screen, as far as the list controller talks to it. */
    final HistoryList.TransferListener screen = new HistoryList.TransferListener() {
        @Override
        public boolean handleMessage(Message msg) {
            // Code 2 carries a BatchCallback, and every other code is cast to TransferTask, so any
            // other message type fails here with a ClassCastException.
            if (msg.what == 2) {
                sessions.add((BatchCallback) msg.obj);
            } else {
                updates.add((TransferTask) msg.obj);
            }
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        LoopbackPeer.setUp();
    }

    @Test
    public void theListHearsNewSessionsAndRowChangesOfItsQuery() throws Exception {
        QueryBuilder query = new QueryBuilder();
        QueryBuilder.Condition received = new QueryBuilder.Condition(0, 4);
        received.value = 1;
        query.conditions.add(received);
        query.filterMask |= received.flag;
        HistoryList list = new HistoryList(query, screen);
        // A single-thread executor runs the list's background work in order, off the main looper.
        list.executor = Executors.newSingleThreadExecutor();
        ChangeNotifier notifier = ChangeNotifier.getInstance();
        // The listener is added while holding the notifier's own lock. It is held only through a
        // WeakReference, so the local variable is what keeps the list reachable during the test.
        synchronized (notifier) {
            notifier.listeners.add(new WeakReference<>(list));
        }

        LoopbackPeer.send(LoopbackPeer.file("notes.txt", 300));
        // The store hands a row's change to its listeners after it keeps it: wait for the screen.
        LoopbackPeer.await(() -> {
            // Idling delivers the posted messages to the screen stub; without it both lists would
            // stay empty.
            shadowOf(Looper.getMainLooper()).idle();
            return !updates.isEmpty() && updates.get(updates.size() - 1).getStatus() == 0;
        });

        // One file sent must open exactly one session.
        assertEquals(1, sessions.size());
        BatchCallback session = sessions.get(0);
        assertEquals(1, session.direction);
        assertEquals(1, session.getCount());
        TransferTask row = session.files.get(0);
        // The last update must be the very row the session holds, which ties the update stream to
        // the session.
        assertEquals(row, updates.get(updates.size() - 1));
        assertEquals(0, row.getStatus());
    }
}
