/*
 * Drives the folder list end to end under Robolectric: it builds a folder with one subfolder and
 * two files in the app's external files directory, opens it in FileViewActivity and takes the list
 * fragment registered under the tag "INBOX". Two helpers read that fragment: titles flattens its
 * selection state into list order, and row returns the bound view at an adapter position. The list
 * fills asynchronously, so the test polls on both before it touches any row. It then checks
 * opening, picking and deleting against the list and against the files on disk.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavito.app.activity.FileViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.AppDialog;
import app.media.Section;
import app.media.TransferItem;
import cn.qshareapp.android.R;
import host.ScreenHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SelectFragmentTest {
    /**
     * Goes through sections in order and then through the items of each, so the result can be
     * compared with an exact ordered list such as trip, a.txt, b.txt, with the folder first.
     */
    static List<String> titles(SelectFragment explorer) {
        List<String> titles = new ArrayList<>();
        for (Section section : explorer.selectionState.sections) {
            for (TransferItem item : section.items) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /**
     * Returns null instead of failing when no view holder is bound at that position yet, so this
     * can be polled inside runUntil.
     */
    static View row(SelectFragment explorer, int position) {
        RecyclerView.ViewHolder holder = explorer.recyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** A received folder: the thumbnail opens a file, rows and icons pick, the delete menu deletes what is picked. */
    @Test
    public void opensPicksAndDeletesInAReceivedFolder() throws Exception {
        // Creates "trip" with mkdirs so that it lists as a folder, and two 64-byte zero-filled
        // files beside it.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "album");
        new File(folder, "trip").mkdirs();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            Files.write(new File(folder, name).toPath(), new byte[64]);
        }
        ScreenHost.startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileViewActivity.class).putExtra("path", folder.getPath());
        FileViewActivity screen = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        SelectFragment explorer = (SelectFragment) screen.getSupportFragmentManager().findFragmentByTag("INBOX");
        // Waits for row 2 to be bound as well as for the titles, because the clicks below
        // dereference row(...) directly and would throw on null.
        ScreenHost.runUntil(() -> titles(explorer).equals(List.of("trip", "a.txt", "b.txt")) && row(explorer, 2) != null);

        // a tap on the thumbnail opens the file with its app, or the folder in another explorer
        row(explorer, 1).findViewById(R.id.play_click).performClick();
        // Row 1 is a.txt, a plain file, so the expected start is an ACTION_VIEW intent; row 0 is
        // the folder "trip", so the next start carries a path extra ending in "trip".
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        row(explorer, 0).findViewById(R.id.play_click).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("path").endsWith("trip"));

        // the check icon picks, and so does a tap on a row: the delete menu comes with the count
        row(explorer, 1).findViewById(R.id.select_icon).performClick();
        // b.txt is picked by tapping the whole row, while a.txt was picked through its icon, so
        // the count of 2 covers both ways of picking.
        row(explorer, 2).performClick();
        // Lets posted UI work run before the count view is looked up.
        ScreenHost.idleFor(400);
        assertEquals("2", ((TextView) screen.findViewById(R.id.multi_count)).getText().toString());
        assertTrue(row(explorer, 2).findViewById(R.id.select_icon).isSelected());
        ScreenHost.savePng(screen.getWindow().getDecorView(), "explorer");

        // delete asks first, then the picked files are gone from the folder and the list
        screen.findViewById(R.id.button_delete).performClick();
        // The confirmation is the most recent dialog shown, and its positive button confirms the
        // delete.
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        dialog.positiveButton.performClick();
        // the list drops them at once (a reload that the folder watcher starts while the delete is
        // under way may list a file again: the loader's own race, left as it is)
        assertEquals(List.of("trip"), titles(explorer));
        // Removal from disk is polled for separately, since the list assertion above does not
        // depend on it.
        ScreenHost.runUntil(() -> !new File(folder, "a.txt").exists() && !new File(folder, "b.txt").exists());
        // After the delete the count view is no longer in the window, and the remaining row's
        // check icon is cleared.
        assertNull(screen.findViewById(R.id.multi_count));
        assertFalse(row(explorer, 0).findViewById(R.id.select_icon).isSelected());
    }
}
