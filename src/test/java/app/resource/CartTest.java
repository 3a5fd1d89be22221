/*
 * Walks the picker's selection cart. It picks two photos and one app, reads the summary, opens the
 * cart, removes one row and then all of them, and hides the cart. It then selects all photos and
 * sends. The seeded media comes from FileSelectFragmentTest, and MultiSelection.INSTANCE is the
 * shared state that every step is checked against.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavito.app.activity.ConnectActivity;
import com.quavito.app.activity.MainActivity;
import com.quavito.app.widget.ResourceCartLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.media.MultiSelection;
import cn.qshareapp.android.R;
import host.ScreenHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class CartTest {
    final FileSelectFragmentTest media = new FileSelectFragmentTest();

    @Before
    public void setUp() throws Exception {
        // Seeds the media rows, the app and the document, and clears MultiSelection before each
        // test.
        media.setUp();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
     * wait with runUntil first or this throws.
     */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picked apps and photos show as count and size, fill the cart, leave it one by one or all at once. */
    @Test
    public void picksFillTheCartWhichRemovesAndClearsThemAndSendLeadsToTheGroup() throws Exception {
        MainActivity main = ScreenHost.startMain().get();
        main.findViewById(R.id.send_btn).performClick();
        // The picker fragment is added asynchronously, so the test waits for its tag before
        // looking it up.
        ScreenHost.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG) != null);
        FileSelectFragment picker = (FileSelectFragment) main.getSupportFragmentManager().findFragmentByTag(FileSelectFragment.TAG);
        TextView summary = picker.requireView().findViewById(R.id.select_tv);
        assertEquals("Nothing selected", summary.getText().toString());

        // a photo's check box, then a whole day by its header's box
        ScreenHost.runUntil(() -> picker.pageFragments[0] != null
                && FileSelectFragmentTest.rows(((GalleryPageFragment) picker.pageFragments[0]).currentFragment) == 4);
        RecyclerView photos = ((GalleryPageFragment) picker.pageFragments[0]).currentFragment.recyclerView;
        row(photos, 1).findViewById(R.id.item_check).performClick();
        // The header's box selects its whole day. Together with the photo checked at row 1, this
        // makes two items in set 1.
        row(photos, 2).findViewById(R.id.select_click).performClick();
        assertEquals(2, MultiSelection.INSTANCE.getSet(1).items.size());
        // an app by a tap on it
        picker.viewPager.setCurrentItem(3, false);
        ScreenHost.runUntil(() -> picker.pageFragments[3] != null && FileSelectFragmentTest.rows((ExpandableListFragment) picker.pageFragments[3]) >= 4);
        RecyclerView apps = ((AppFragment) picker.pageFragments[3]).recyclerView;
        // A list can already count four rows before the holder at position 1 is bound, so that
        // holder gets its own wait.
        ScreenHost.runUntil(() -> apps.findViewHolderForAdapterPosition(1) != null);
        row(apps, 1).performClick();
        // totalCount adds up every set: two photos plus one app.
        assertEquals(3, MultiSelection.INSTANCE.totalCount());
        assertTrue(summary.getText().toString().startsWith("Selected: 3 ("));

        // the cart lists the three; one leaves by its remove button
        picker.requireView().findViewById(R.id.selectClick).performClick();
        // The 800 ms idle lets the cart's show animation finish before its visibility is read.
        ScreenHost.idleFor(800);
        ResourceCartLayout cart = picker.cartLayout;
        assertEquals(View.VISIBLE, cart.getVisibility());
        RecyclerView cartList = cart.findViewById(R.id.recycler_view);
        ScreenHost.runUntil(() -> cartList.findViewHolderForAdapterPosition(2) != null);
        ScreenHost.savePng(main.getWindow().getDecorView(), "picker-cart");
        // The remove button must drop the item from both MultiSelection and the cart adapter,
        // which the next two checks confirm.
        row(cartList, 0).findViewById(R.id.btn_remove).performClick();
        assertEquals(2, MultiSelection.INSTANCE.totalCount());
        assertEquals(2, cart.adapter.getItemCount());
        // remove all empties every category, photos and apps alike
        cart.findViewById(R.id.remove_all).performClick();
        assertEquals(0, MultiSelection.INSTANCE.totalCount());
        assertEquals("Nothing selected", summary.getText().toString());
        cart.findViewById(R.id.hide).performClick();
        ScreenHost.idleFor(500);
        assertEquals(View.GONE, cart.getVisibility());

        // select all on the photos page, then send: the group screen is asked for
        picker.viewPager.setCurrentItem(0, false);
        GalleryPageFragment photoPage = (GalleryPageFragment) picker.pageFragments[0];
        // Select all acts on the page's current tab, the camera, so it adds both camera photos.
        photoPage.selectAllView.performClick();
        assertEquals(2, MultiSelection.INSTANCE.getSet(1).items.size());
        assertEquals("Deselect all", photoPage.selectAllView.getText().toString());
        picker.requireView().findViewById(R.id.select).performClick();
        // Send with a selection starts ConnectActivity for a result. The request code 30464 is
        // checked as it stands.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConnectActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(30464, started.requestCode);
    }
}
