/*
 * Checks the connected screen's transfer list while transfers run through the loopback peer. The
 * test first puts this phone in a group it owns and completes the create-group activity result,
 * which brings up a LinkedFragment with a TransferFragment as its child. A Gate holds each 8 MiB
 * send partway so the test can act mid-transfer: first it cancels and watches both history rows
 * turn cancelled, then it drops the member, rereads the list after a recreate and retries the
 * session. The helpers find rows by type, fetch bound views and poll the sent and received
 * statuses in the store.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavito.app.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import app.chat.ChatState;
import app.context.ServerManager;
import app.device.DeviceDefaults;
import app.group.EventDispatcher;
import app.history.HistoryStore;
import cn.qshareapp.android.R;
import host.LoopbackPeer;
import host.ScreenHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class TransferLiveTest {
    /**
     * 8 << 20 is 8,388,608 bytes.
     */
    static final long SIZE = 8 << 20;

    @Before
    public void setUp() throws Exception {
        LoopbackPeer.setUp();
    }

    /** The position of the first row of this kind, -1 when none. */
    static int first(TransferFragment list, int type) {
        for (int i = 0; i < list.items.size(); i++) {
            if (list.items.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans every item and keeps the latest match, so it gives the highest position of that type,
     * or -1 when there is none.
     */
    static int last(TransferFragment list, int type) {
        int found = -1;
        for (int i = 0; i < list.items.size(); i++) {
            found = list.items.get(i).type == type ? i : found;
        }
        return found;
    }

    static View row(TransferFragment list, int position) {
        RecyclerView.ViewHolder holder = list.recyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Row 0 is the sent side and row 1 the received side; both must exist before their statuses
     * are read.
     */
    static void awaitStatuses(int sent, int received) throws Exception {
        LoopbackPeer.await(() -> LoopbackPeer.row(0) != null && LoopbackPeer.row(1) != null
                && LoopbackPeer.row(0).getStatus() == sent && LoopbackPeer.row(1).getStatus() == received);
    }

    /** The connected screen's list, once its first query has come in. */
    static TransferFragment list(MainActivity main) throws Exception {
        // Polls in two steps, first for the LinkedFragment and then for the TransferFragment in
        // its child manager, because both are attached asynchronously.
        ScreenHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag(LinkedFragment.TAG) != null
                && ((LinkedFragment) main.getSupportFragmentManager().findFragmentByTag(LinkedFragment.TAG))
                .getChildFragmentManager().findFragmentByTag(TransferFragment.TAG) != null);
        LinkedFragment linked = (LinkedFragment) main.getSupportFragmentManager().findFragmentByTag(LinkedFragment.TAG);
        TransferFragment list = (TransferFragment) linked.getChildFragmentManager().findFragmentByTag(TransferFragment.TAG);
        // The list counts as loaded once its handler is set, it holds items, and its last item is
        // of type 6.
        ScreenHost.runUntil(() -> list.handler != null && !list.items.isEmpty() && list.items.getLast().type == 6);
        return list;
    }

    /**
     * On the connected screen a file shows its progress and cancels; after the member left
     * mid-way, the received session offers a retry, which finishes it.
     */
    @Test
    public void connectedListFollowsProgressCancelsAndRetries() throws Exception {
        ChatState group = new ChatState();
        // Marking this phone as the owner of the current group comes before startMain, so the main
        // screen starts with that group in place.
        group.owner = true;
        ServerManager.getInstance().core.currentGroup = group;
        ActivityController<MainActivity> controller = ScreenHost.startMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.create_btn).performClick();
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        // Completes the create flow by returning RESULT_OK with the group under "grp" for the
        // intent the create button started.
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("grp", group));
        TransferFragment list = list(main);

        // a file under way: its progress and a cancel button; cancel stops both sides
        LoopbackPeer.Gate gate = new LoopbackPeer.Gate();
        LoopbackPeer.send(LoopbackPeer.file("big.bin", SIZE));
        // Blocks until the transfer reaches the gate, which holds it there until release is
        // counted down.
        gate.reached.await();
        ScreenHost.runUntil(() -> first(list, 4) >= 0 && row(list, first(list, 4)) != null
                && row(list, first(list, 4)).findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE);
        Button cancel = row(list, first(list, 4)).findViewById(R.id.action_btn);
        assertEquals("Cancel", cancel.getText().toString());
        ScreenHost.savePng(main.getWindow().getDecorView(), "linked-progress");
        cancel.performClick();
        // The cancel is settled while the transfer is still held, and only then is it released, so
        // the cancel lands mid-file; both rows must then reach status 30.
        LoopbackPeer.settle();
        gate.release.countDown();
        awaitStatuses(30, 30);
        ScreenHost.runUntil(() -> "Cancelled".contentEquals(((TextView) row(list, first(list, 4)).findViewById(R.id.status_text)).getText()));

        // the member leaves mid-way; the sent side is left out of this group's list (it is the
        // other phone's), and the list read again after a turn of the screen offers a retry
        gate = new LoopbackPeer.Gate();
        LoopbackPeer.send(LoopbackPeer.file("big2.bin", SIZE));
        gate.reached.await();
        // Removing the local device from deviceCache is how the member leaves; both rows then
        // reach status 600.
        EventDispatcher.deviceCache.remove(DeviceDefaults.localDevice);
        LoopbackPeer.settle();
        gate.release.countDown();
        LoopbackPeer.await(() -> LoopbackPeer.rows().stream().filter(r -> r.getStatus() == 600).count() == 2);
        // Restarts the history store, then moves the rows with trans_type=0 to grp_id -1.
        LoopbackPeer.restartHistory();
        HistoryStore store = HistoryStore.getInstance();
        store.ensureOpen();
        ContentValues otherGroup = new ContentValues();
        otherGroup.put("grp_id", -1);
        store.helper.getWritableDatabase().update("history", otherGroup, "trans_type=0", null);
        // The recreated activity builds a new list, which reads the edited rows again.
        controller.recreate();
        MainActivity turned = controller.get();
        TransferFragment again = list(turned);
        // The last session row belongs to the interrupted big2.bin session, and its action view is
        // the retry.
        int session = last(again, 2);
        ScreenHost.runUntil(() -> row(again, session) != null);
        View retry = row(again, session).findViewById(R.id.action);
        assertEquals(View.VISIBLE, retry.getVisibility());
        ScreenHost.savePng(turned.getWindow().getDecorView(), "linked-retry");
        retry.performClick();
        // The retry must bring some received row (rank 1) to status 0, and that row's status text
        // then disappears from the list.
        LoopbackPeer.await(() -> LoopbackPeer.rows().stream().anyMatch(r -> r.getRank() == 1 && r.getStatus() == 0));
        ScreenHost.runUntil(() -> {
            View received = row(again, last(again, 4));
            return received != null && received.findViewById(R.id.status_text).getVisibility() == View.GONE;
        });
    }
}
