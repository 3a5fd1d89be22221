/*
 * Tests two paths of the file worker's ProxyHandler by sending messages to its Handler and letting
 * LoopbackPeer settle the loopers. In the first, an offer kept pending under its device is dropped
 * once the simulated clock passes its expiry. In the second, a large send is held at a gate while
 * a cancel message goes in, and both history rows must end up in the same status.
 */
package app.proxy;

import static org.junit.Assert.assertTrue;

import android.os.Handler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import app.context.ServerManager;
import app.group.LinkState;
import app.history.HistoryRecord;
import app.history.TaskRequest;
import app.transfer.core.TransferManager;
import host.LoopbackPeer;

@RunWith(RobolectricTestRunner.class)
public class ProxyHandlerTest {
    @Before
    public void setUp() throws Exception {
        LoopbackPeer.setUp();
    }

    @Test
    public void anUnansweredOfferIsDroppedWhenItExpires() throws Exception {
        // The member does not answer: its control channel takes the offer nowhere.
        ServerManager.getInstance().core.connState.protocol = new LinkState.NullLinkStateListener();
        TaskRequest offer = new TaskRequest();
        offer.deviceId = LoopbackPeer.ADDRESS;
        ProxyHandler sender = TransferManager.getInstance().fileWorker;
        // Message 4 carries the offer. It is posted through the Handler, so it runs on that
        // handler's looper, and settle lets it run.
        sender.handler.sendMessage(sender.handler.obtainMessage(4, offer));
        LoopbackPeer.settle();

        // Robolectric's clock moves 6 s ahead. The offer must still be pending under its device,
        // keyed by requestId.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        LoopbackPeer.settle();
        assertTrue(sender.pendingTasks.get(LoopbackPeer.ADDRESS).entries.containsKey(offer.requestId));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        LoopbackPeer.settle();
        // After a further 30 s, 36 s in all, the entry is gone, so expiry falls after 6 s and no
        // later than 36 s.
        assertTrue(sender.pendingTasks.get(LoopbackPeer.ADDRESS).entries.isEmpty());
    }

    @Test
    public void senderCancelsASessionAndBothRowsTurnCancelled() throws Exception {
        LoopbackPeer.Gate gate = new LoopbackPeer.Gate();
        // 8 << 20 is 8388608 bytes. The gate holds the transfer at a point that this test awaits,
        // so the cancel surely arrives mid-transfer.
        LoopbackPeer.send(LoopbackPeer.file("big.bin", 8 << 20));
        gate.reached.await();

        HistoryRecord sent = LoopbackPeer.row(0);
        Handler sender = TransferManager.getInstance().fileWorker.handler;
        // Message 9 carries the key and source of the first history row as a two-element array.
        sender.sendMessage(sender.obtainMessage(9, new String[]{sent.getKey(), sent.getSource()}));
        LoopbackPeer.settle();
        // The gate opens only after the cancel has been handled, so the transfer resumes into a
        // session that is already cancelled.
        gate.release.countDown();

        // Polls until rows 0 and 1 both report status 30.
        LoopbackPeer.await(() -> LoopbackPeer.row(0).getStatus() == 30 && LoopbackPeer.row(1).getStatus() == 30);
    }
}
