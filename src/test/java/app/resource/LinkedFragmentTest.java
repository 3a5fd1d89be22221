/*
 * Follows the home screen into a new group. A file picked beforehand is offered to two fake
 * members as soon as the create screen returns the group. The group panel then shows a QR code and
 * one row per member, and send opens the picker, whose picks are offered to the same members.
 * GroupHost supplies the group and the peers, and MultiSelection holds the pick the screens pass
 * between them.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavito.app.activity.MainActivity;
import com.quavito.app.activity.StartHostActivity;
import com.quavito.app.widget.GroupInfoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.chat.ChatState;
import app.context.ServerManager;
import app.media.MultiSelection;
import app.media.TransferItem;
import cn.qshareapp.android.R;
import host.FakePeer;
import host.GroupHost;
import host.ScreenHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LinkedFragmentTest {
    /**
     * Collects the group's events. createGroup receives it.
     */
    final GroupHost.Events events = new GroupHost.Events();

    @Before
    public void setUp() throws Exception {
        // GroupHost.setUp and tearDown come in a pair. The @After runs even when a test fails.
        GroupHost.setUp();
        MultiSelection.INSTANCE.clearAll();
    }

    @After
    public void tearDown() throws Exception {
        GroupHost.tearDown();
    }

    /** An offer of items (-3) that names the picked file. */
    static void assertOffer(FakePeer.Frame frame) {
        assertEquals(-3, frame.code);
        assertTrue(frame.text().contains("note.txt"));
    }

    /**
     * After the create screen: the picked file goes to the members at once, the panel shows the
     * group's QR code and both members, and send opens the picker whose picks go to them too.
     */
    @Test
    public void sendsThePickAtOnceShowsTheGroupAndPicksMore() throws Exception {
        ChatState group = GroupHost.createGroup(events);
        // Each member gets its own loopback address, so frames to a and b can be told apart.
        FakePeer a = GroupHost.addMember("127.0.0.2", group);
        FakePeer b = GroupHost.addMember("127.0.0.3", group);
        File file = new File(Environment.getExternalStorageDirectory(), "note.txt");
        Files.write(file.toPath(), new byte[100]);
        TransferItem item = new TransferItem(6);
        item.name = item.title = "note.txt";
        item.path = item.fileName = file.getPath();
        item.uri = Uri.fromFile(file);
        // The item is toggled into set 0 before the home screen starts, so it is already pending
        // when the group comes back.
        MultiSelection.INSTANCE.getSet(0).toggle(item);

        MainActivity main = ScreenHost.startMain().get();
        main.findViewById(R.id.create_btn).performClick();
        // The create button starts StartHostActivity for a result. The test delivers that result
        // itself, with the group under "grp".
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StartHostActivity.class.getName(), create.getComponent().getClassName());
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("grp", group));
        // The connected screen is added asynchronously, so the test waits for its tag.
        ScreenHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag(LinkedFragment.TAG) != null);
        LinkedFragment linked = (LinkedFragment) main.getSupportFragmentManager().findFragmentByTag(LinkedFragment.TAG);

        // the pick is offered to each member and leaves the selection
        assertOffer(a.receive(3));
        assertOffer(b.receive(3));
        // Sending empties the selection.
        assertEquals(0, MultiSelection.INSTANCE.totalCount());
        assertEquals("Send", linked.sendButton.getText().toString());
        // The info text shows the member count, 2.
        assertEquals("2", linked.groupInfoText.getText().toString());

        // the group panel: the QR code of the group and one row per member
        linked.requireView().findViewById(R.id.group_info_frame).performClick();
        // The 800 ms idle lets the panel open before its contents are read.
        ScreenHost.idleFor(800);
        GroupInfoView panel = linked.groupInfoPanel;
        assertEquals(View.VISIBLE, linked.groupInfoContainer.getVisibility());
        Bitmap qr = ((BitmapDrawable) ((ImageView) panel.findViewById(R.id.group_qr_img)).getDrawable()).getBitmap();
        // The QR bitmap's width must equal the group_info_qr_width dimension in pixels.
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.group_info_qr_width), qr.getWidth());
        LinearLayout members = panel.usersRow();
        assertEquals(2, members.getChildCount());
        // The second member row shows the nickname of the device at index 1 of ServerManager's
        // device list.
        assertEquals(ServerManager.getInstance().getDevices().get(1).profile.nickname,
                ((TextView) members.getChildAt(1).findViewById(R.id.user_name)).getText().toString());
        ScreenHost.savePng(main.getWindow().getDecorView(), "linked-group");
        // A second click on the same frame closes the panel again.
        linked.requireView().findViewById(R.id.group_info_frame).performClick();
        ScreenHost.idleFor(500);
        ScreenHost.savePng(main.getWindow().getDecorView(), "linked");

        // send, with members there, opens the picker for this group
        linked.sendButton.performClick();
        ScreenHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG) != null);
        FileSelectFragment picker = (FileSelectFragment) main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        // Opened from the connected screen, the picker gets the argument "sa" set to "sas".
        assertEquals("sas", picker.requireArguments().getString("sa"));
        // what is picked there goes to the members, and the connected screen comes back
        MultiSelection.INSTANCE.getSet(0).toggle(item);
        picker.requireView().findViewById(R.id.select).performClick();
        assertOffer(a.receive(3));
        assertOffer(b.receive(3));
        // After sending, the picker is hidden and the connected screen is visible again.
        ScreenHost.runUntil(() -> linked.isVisible() && picker.isHidden());
        assertEquals(0, MultiSelection.INSTANCE.totalCount());
        // These closes are not in a finally block, so a failed assertion leaves the peers to
        // GroupHost.tearDown.
        a.close();
        b.close();
    }
}
