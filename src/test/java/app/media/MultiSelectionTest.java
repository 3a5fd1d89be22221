/*
 * Drives MultiSelection, which keeps one selection set per item kind, together with the MediaGroup
 * section filter. It checks that single toggles and whole-section picks update counts, sizes and
 * listeners, and that unpicking one item clears the section's filtered flag. It also checks that
 * apps are matched by contentId and not by path.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MultiSelectionTest {

    static TransferItem item(int type, String path, long size) {
        TransferItem item = new TransferItem(type);
        item.path = path;
        item.size = size;
        return item;
    }

    @Test
    public void picksItemsAndWholeSectionsWithCountAndSize() {
        MultiSelection cart = new MultiSelection();
        int[] changes = {0};
        // Counts notifications: photo1's toggle, the section-wide updateAll and the song's toggle
        // make 3.
        cart.listeners.add(() -> changes[0]++);
        TransferItem photo1 = item(3, "content://media/external/images/media/1", 100);
        TransferItem photo2 = item(3, "content://media/external/images/media/2", 50);
        TransferItem song = item(2, "content://media/external/audio/media/3", 7);

        Section section = new Section();
        section.items = new ArrayList<>(Arrays.asList(photo1, photo2));
        MediaGroup group = new MediaGroup();
        group.sections.add(section);
        // The group filters against the image set, which is found through photo1's type.
        group.filter = cart.getSet(cart.getSetIndex(photo1));

        group.filter.toggle(photo1);
        group.applyFilter();
        assertFalse(section.filtered);
        // updateAll adds photo2 alongside photo1 with a single notification; filtered turns true
        // only after applyFilter, once every item of the section is picked.
        group.filter.updateAll(section.items, true);
        group.applyFilter();
        assertTrue(section.filtered);
        cart.getSet(cart.getSetIndex(song)).toggle(song);

        assertEquals(3, cart.totalCount());
        // Images add up to 100 + 50 = 150 and music to 7, with 3 items across the sets.
        assertEquals(150, cart.imageSet.totalSize);
        assertEquals(7, cart.musicSet.totalSize);
        assertEquals(3, cart.getAllSelected().size());
        assertEquals(3, changes[0]);

        // A second toggle removes photo1, leaving photo2's 50 bytes and clearing the section flag.
        group.filter.toggle(photo1);
        group.applyFilter();
        assertFalse(section.filtered);
        assertEquals(50, cart.imageSet.totalSize);
        cart.clearAll();
        assertEquals(0, cart.totalCount());

        // an app read again after an update, from a new APK path, is the same pick
        TransferItem app = item(5, "/data/app/x-1/base.apk", 9);
        app.contentId = "com.example.x";
        TransferItem updated = item(5, "/data/app/x-2/base.apk", 9);
        updated.contentId = "com.example.x";
        cart.getSet(cart.getSetIndex(app)).toggle(app);
        // The APK path differs but contentId matches, so contains reports the updated app as
        // already picked.
        assertTrue(cart.getSet(cart.getSetIndex(updated)).contains(updated));
    }
}
