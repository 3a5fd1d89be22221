/*
 * Exercises history rows in memory: PooledRecord tracking which columns changed, ItemList sending
 * status updates to active or idle items, and QueryBuilder matching rows and building an order
 * clause. Rows are written straight into the columns array, with index 0 as the id, 2 as the key
 * that updateByKey matches and 3 as the owner that updateByOwner matches.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.transfer.core.QueryBuilder;

@RunWith(RobolectricTestRunner.class)
public class HistoryRecordTest {
    /**
     * Counts flush calls, so the test can see that an idle item was flushed exactly once.
     */
    static class Item extends PendingItem {
        int flushes;
        Item(HistoryRecord rec) { super(rec); }
        @Override public void flush() { flushes++; }
        @Override public void cancel() { }
    }

    private static HistoryRecord row(long id, String key, String owner) {
        HistoryRecord rec = new HistoryRecord();
        rec.columns[0] = id;
        rec.columns[2] = key;
        rec.columns[3] = owner;
        return rec;
    }

    @Test
    public void columnsAreStoredOnlyWhenTheyChangeAndTheChangeIsMarked() {
        PooledRecord rec = new PooledRecord(row(7, "s1", "t1"));
        assertTrue(rec.isUnchanged());

        // setColumn returns true only when the stored value changes: repeating the same path is no
        // change, 20L after 20 counts as equal, and null after 20 is a change.
        assertTrue(rec.setColumn("/sdcard/Download/a.txt", 17));
        assertFalse(rec.setColumn("/sdcard/Download/a.txt", 17));
        assertTrue(rec.setColumn(20, 20));
        assertFalse(rec.setColumn(20L, 20));
        assertTrue(rec.setColumn(null, 20));
        // getStatus reads 0 once column 20 holds null.
        assertEquals(0, rec.getStatus());
        // Each change sets the bit of its column, so columns 17 and 20 give (1 << 17) | (1 << 20).
        assertEquals((1 << 17) | (1 << 20), rec.changedMask);

        HistoryRecord other = row(7, "s1", "t1");
        // diffMask copies the marked columns onto a row with the same id and returns the bits it
        // applied, here only column 17.
        int applied = rec.diffMask(other);
        assertEquals(1 << 17, applied);
        assertEquals("/sdcard/Download/a.txt", other.getThumbnail());
        // A row with another id gets nothing, so the result is 0.
        assertEquals(0, rec.diffMask(row(8, "s1", "t1")));
    }

    @Test
    public void queueUpdatesArmActiveItemsAndFlushIdleOnes() {
        ItemList<Item> list = new ItemList<>("q");
        Item active = new Item(row(1, "s1", "t1"));
        Item idle = new Item(row(2, "s1", "t2"));
        Item other = new Item(row(3, "s2", "t3"));
        list.activeItems.add(active);
        list.idleItems.add(idle);
        list.idleItems.add(other);

        assertTrue(list.contains(2));
        // For key s1 and status 30, the active item is armed with delay 30, while the idle one
        // gets status 30, is flushed and leaves the list; the s2 item stays.
        list.updateByKey("s1", 30, false);
        assertTrue(active.attached);
        assertEquals(30, active.delay);
        assertEquals(30, idle.record.getStatus());
        assertEquals(1, idle.flushes);
        assertFalse(list.contains(2));
        assertSame(other, list.idleItems.find(3));

        // updateByOwner finds idle items by column 3, sets the status and also drops them.
        list.updateByOwner("t3", 600);
        assertEquals(600, other.record.getStatus());
        assertNull(list.idleItems.find(3));
        assertSame(active, list.remove(active));
    }

    @Test
    public void queryConditionsMatchRecordsInMemory() {
        QueryBuilder query = new QueryBuilder();
        // A row must meet both conditions: column 20 must be one of 0 and 30, and column 2 must
        // equal s1.
        QueryBuilder.Condition status = new QueryBuilder.Condition(6, 20);
        status.values.addAll(Arrays.asList(0, 30));
        QueryBuilder.Condition key = new QueryBuilder.Condition(0, 2);
        key.value = "s1";
        query.conditions.add(status);
        query.conditions.add(key);
        // Orders render in call order, giving "ctime desc, _id asc".
        query.addOrder(21, 1);
        query.addOrder(0, 0);

        HistoryRecord rec = row(1, "s1", "t1");
        rec.columns[20] = 30;
        assertTrue(query.matches(rec));
        rec.columns[20] = 20;
        // Status 20 fails the first condition; next, status 0 passes it but key s2 fails the
        // second.
        assertFalse(query.matches(rec));
        rec.columns[20] = 0;
        rec.columns[2] = "s2";
        assertFalse(query.matches(rec));
        assertEquals("ctime desc, _id asc", query.orderBy.toString());
    }
}
