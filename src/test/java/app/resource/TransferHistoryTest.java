/*
 * Fills the transfer history by sending an app package, a text file and a folder from this phone
 * to itself over the loopback peer, then opens the history screen from the main screen's history
 * button. The helpers read the TransferFragment's items: received finds a per-task row by rank and
 * path suffix, count tallies rows of one type, and action fetches a bound row's action button. The
 * test checks how rows are grouped, that the fragment survives a recreate without being
 * duplicated, what each received kind's button does, and that deleting the session clears both the
 * history store and the list.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavito.app.activity.AppInstallActivity;
import com.quavito.app.activity.FileViewActivity;
import com.quavito.app.activity.MainActivity;
import com.quavito.app.activity.TransferHistoryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.device.DeviceDefaults;
import app.media.TransferItem;
import app.transfer.core.TransferTask;
import app.transfer.SendFilesTask;
import cn.qshareapp.android.R;
import host.LoopbackPeer;
import host.ScreenHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class TransferHistoryTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        // LoopbackPeer.setUp runs before every test, so each test starts from the peer's fresh
        // state.
        app = RuntimeEnvironment.getApplication();
        LoopbackPeer.setUp();
    }

    /** The row of the received file (rank 1) whose path ends with name. */
    static int received(TransferFragment list, String name) {
        int position = 0;
        for (TransferFragment.ListItem item : list.items) {
            // Type 4 items carry a TransferTask payload, and each item sent to this phone produces
            // both a sent row and a received row; rank 1 keeps only the received one. Returns -1
            // while the row is not listed yet, which the callers poll on.
            if (item.type == 4 && ((TransferTask) item.payload).getRank() == 1
                    && ((TransferTask) item.payload).getPath().endsWith(name)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    static int count(TransferFragment list, int type) {
        int count = 0;
        for (TransferFragment.ListItem item : list.items) {
            // Adds 1 for each item whose type matches; -1 is never returned, so zero means none.
            count += item.type == type ? 1 : 0;
        }
        return count;
    }

    static Button action(TransferFragment list, int position) {
        RecyclerView.ViewHolder holder = list.recyclerView.findViewHolderForAdapterPosition(position);
        // Null while the row is not bound; callers poll until it is bound and its button is shown.
        return holder == null ? null : holder.itemView.findViewById(R.id.action_btn);
    }

    /** History lists sessions by day and kind; received items open, install and show; sessions delete. */
    @Test
    public void historyOpensInstallsShowsAndDeletes() throws Exception {
        File apk = LoopbackPeer.file("notes-app.apk", 3000);
        // Registers a fake installed package whose sourceDir is the generated apk file, so the
        // package can be picked as an app item.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(info);
        ArrayList<TransferItem> items = new ArrayList<>();
        // The app entry is built with constructor argument 5 and a "pkg:" file name, while the
        // file and the folder below are built with 0.
        TransferItem appItem = new TransferItem(5);
        appItem.contentId = info.packageName;
        appItem.fileName = "pkg:" + info.packageName;
        items.add(appItem);
        // The second entry is the album folder, the parent of a.jpg; b.jpg is added to it before
        // the send, so the folder holds two files when it leaves.
        for (File file : new File[]{LoopbackPeer.file("notes.txt", 500), LoopbackPeer.file("album/a.jpg", 100).getParentFile()}) {
            TransferItem item = new TransferItem(0);
            item.uri = Uri.fromFile(file);
            item.name = file.getName();
            item.fileName = file.getPath();
            items.add(item);
        }
        LoopbackPeer.file("album/b.jpg", 200);
        // Runs on this thread to the local device. Three items on both sides make 6 rows, and the
        // wait needs all 6 to reach status 0.
        new SendFilesTask(items, Collections.singletonList(DeviceDefaults.localDevice)).run();
        LoopbackPeer.await(() -> LoopbackPeer.rows().size() == 6 && LoopbackPeer.rows().stream().allMatch(r -> r.getStatus() == 0));
        // the app is gone from this phone, so its received copy offers to install
        shadowOf(app.getPackageManager()).deletePackage(info.packageName);

        MainActivity main = ScreenHost.startMain().get();
        main.findViewById(R.id.history_btn).performClick();
        // The history button only starts an activity, so the test builds TransferHistoryActivity
        // itself from the intent it captured.
        Intent history = shadowOf(main).getNextStartedActivity();
        ActivityController<TransferHistoryActivity> controller = Robolectric.buildActivity(TransferHistoryActivity.class, history).setup();
        // a turn of the screen keeps one list
        controller.recreate();
        TransferHistoryActivity screen = controller.get();
        // After recreate, exactly one TransferFragment may be attached; the list is then found by
        // the "HISTORY" tag.
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TransferFragment).count());
        TransferFragment list = (TransferFragment) screen.getSupportFragmentManager().findFragmentByTag("HISTORY");
        ScreenHost.runUntil(() -> received(list, "notes.txt") >= 0);
        // one day, one session (here both sides of it: this phone sent to itself), its kinds
        assertEquals(1, list.items.get(0).type);
        // One type 2 row, two type 3 rows and six type 4 rows: the six per-task rows match the
        // three items counted on both sides.
        assertEquals(1, count(list, 2));
        assertEquals(2, count(list, 3));
        assertEquals(6, count(list, 4));
        // a notice of the session already listed adds no rows
        int rows = list.items.size();
        // Posts message 2 to the fragment's handler, carrying the session taken from the
        // SessionItem at position 1.
        list.handler.obtainMessage(2, ((TransferFragment.SessionItem) list.items.get(1).payload).session).sendToTarget();
        ScreenHost.idleFor(100);
        assertEquals(rows, list.items.size());

        // a received file opens with its app
        int notes = received(list, "notes.txt");
        ScreenHost.runUntil(() -> action(list, notes) != null && action(list, notes).getVisibility() == View.VISIBLE);
        assertEquals("Open", action(list, notes).getText().toString());
        action(list, notes).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // a received folder shows in the explorer
        int album = received(list, "album");
        ScreenHost.runUntil(() -> action(list, album) != null && action(list, album).getVisibility() == View.VISIBLE);
        action(list, album).performClick();
        Intent explorer = shadowOf(app).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), explorer.getComponent().getClassName());
        assertTrue(explorer.getStringExtra("path").endsWith("album"));
        // a received app that is not installed installs
        int notesApp = received(list, ".apk");
        ScreenHost.runUntil(() -> action(list, notesApp) != null && "Install".contentEquals(action(list, notesApp).getText()));
        action(list, notesApp).performClick();
        assertEquals(AppInstallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ScreenHost.savePng(screen.getWindow().getDecorView(), "history");

        // a session's box brings the delete menu; delete drops the session and its rows
        int first = 1;
        list.recyclerView.findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.select_chkbox).performClick();
        View menu = screen.findViewById(R.id.multi_count);
        assertEquals("1", ((TextView) menu).getText().toString());
        // Lets posted UI work run before the screenshot of the delete menu.
        ScreenHost.idleFor(400);
        ScreenHost.savePng(screen.getWindow().getDecorView(), "history-delete");
        screen.findViewById(R.id.button_delete).performClick();
        // Waits until the store holds no rows at all. After that the list has no type 2 rows left,
        // and its first item is of type 7.
        LoopbackPeer.await(() -> LoopbackPeer.rows().isEmpty());
        assertEquals(0, count(list, 2));
        assertEquals(7, list.items.get(0).type);
    }
}
