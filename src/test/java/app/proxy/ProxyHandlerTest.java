package app.proxy;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.history.HistoryRecord;
import app.transfer.core.TransferManager;
import host.LoopbackPeer;

@RunWith(RobolectricTestRunner.class)
public class ProxyHandlerTest {
    @Before
    public void setUp() throws Exception {
        LoopbackPeer.setUp();
    }

    @Test
    public void senderCancelsASessionAndBothRowsTurnCancelled() throws Exception {
        LoopbackPeer.Gate gate = new LoopbackPeer.Gate();
        LoopbackPeer.send(LoopbackPeer.file("big.bin", 8 << 20));
        gate.reached.await();

        HistoryRecord sent = LoopbackPeer.row(0);
        Handler sender = TransferManager.getInstance().fileWorker.handler;
        sender.sendMessage(sender.obtainMessage(9, new String[]{sent.getKey(), sent.getSource()}));
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            sender.post(done::countDown);
            done.await();
        }
        gate.release.countDown();

        LoopbackPeer.await(() -> LoopbackPeer.row(0).getStatus() == 30 && LoopbackPeer.row(1).getStatus() == 30);
    }
}
