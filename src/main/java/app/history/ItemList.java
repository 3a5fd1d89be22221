/*
 * Tracks pending items for history records in two indexed lists, active and idle, and applies bulk
 * changes to them by record id, key or owner. Active items are armed, which marks them attached,
 * gives them a delay and may cancel them, and they stay listed. Idle items instead have the delay
 * written into their record through applyDelay and are then flushed.
 */
package app.history;

import android.text.TextUtils;

import java.util.Iterator;

import app.collection.IndexedList;

public class ItemList<E extends PendingItem>
{
    public final IndexedList<E> activeItems;
    public final IndexedList<E> idleItems;

    public ItemList(final String name) {
        this.activeItems = new IndexedList<E>(5);
        this.idleItems = new IndexedList<E>(5);
    }

    /**
     * Active items with this key are forced to attached and expired with delay 300, then cancelled
     * under the item lock. Idle items with the key are dropped without a flush.
     */
    public void expire(String key) {
        final Iterator<E> iterator = this.activeItems.iterator();
        while (iterator.hasNext()) {
            final E item = iterator.next();
            if (!TextUtils.equals(key, item.record.getKey())) {
                continue;
            }
            // Holding the item's monitor, as the synchronized arm does, keeps these fields from
            // changing halfway through a concurrent arm call.
            synchronized (item) {
                item.attached = true;
                item.expired = true;
                item.delay = 300;
                item.cancel();
            }
        }
        final Iterator<E> iterator2 = this.idleItems.iterator();
        while (iterator2.hasNext()) {
            if (TextUtils.equals(key, iterator2.next().record.getKey())) {
                iterator2.remove();
            }
        }
    }

    /**
     * True when either list holds an item for this record id.
     */
    public boolean contains(long id) {
        return this.activeItems.contains(id) || this.idleItems.contains(id);
    }

    /**
     * Searches only the active list and compares by identity; returns null when the item is not
     * there, including when it sits in the idle list.
     */
    public E remove(final E item) {
        final Iterator<E> iterator = this.activeItems.items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == item) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    /**
     * Arms every active item, then flushes every idle item with the delay applied before emptying
     * the idle list.
     */
    public void armAll(final int delay, final boolean cancel) {
        final Iterator<E> iterator = this.activeItems.iterator();
        while (iterator.hasNext()) {
            iterator.next().arm(delay, cancel);
        }
        final Iterator<E> iterator2 = this.idleItems.iterator();
        while (iterator2.hasNext()) {
            final PendingItem pi = iterator2.next();
            pi.applyDelay(delay);
            pi.flush();
        }
        this.idleItems.items.clear();
    }

    /**
     * Every active item with this id is armed; an idle item found by id is given the delay and
     * flushed, and it stays in the idle list.
     */
    public void updateById(long id, int delay, boolean cancel) {
        final Iterator<E> iterator = this.activeItems.iterator();
        while (iterator.hasNext()) {
            final E item = iterator.next();
            if (item.record.getId() == id) {
                item.arm(delay, cancel);
            }
        }
        final PendingItem idleItem = this.idleItems.find(id);
        if (idleItem != null) {
            idleItem.applyDelay(delay);
            idleItem.flush();
        }
    }

    /**
     * Matches on key rather than id, and each matching idle item is flushed and then removed.
     */
    public void updateByKey(String key, int delay, boolean cancel) {
        final Iterator<E> iterator = this.activeItems.iterator();
        while (iterator.hasNext()) {
            final E item = iterator.next();
            if (!TextUtils.equals(key, item.record.getKey())) {
                continue;
            }
            item.arm(delay, cancel);
        }
        final Iterator<E> iterator2 = this.idleItems.iterator();
        while (iterator2.hasNext()) {
            final PendingItem pi = iterator2.next();
            if (!TextUtils.equals(key, pi.record.getKey())) {
                continue;
            }
            pi.applyDelay(delay);
            pi.flush();
            iterator2.remove();
        }
    }

    /**
     * Active items of this owner are armed and cancelled. Only the first matching idle item is
     * removed and flushed.
     */
    public void updateByOwner(String key, int delay) {
        final Iterator<E> iterator = this.activeItems.iterator();
        while (iterator.hasNext()) {
            final PendingItem item = iterator.next();
            if (!TextUtils.equals(key, item.record.getOwner())) {
                continue;
            }
            // Unlike updateByKey, owner matches are always armed with cancel set.
            item.arm(delay, true);
        }
        E match = null;
        final Iterator<E> iterator2 = this.idleItems.items.iterator();
        while (iterator2.hasNext()) {
            match = iterator2.next();
            if (TextUtils.equals(key, match.record.getOwner())) {
                iterator2.remove();
                break;
            }
            // Reset so that a search with no match leaves match null.
            match = null;
        }
        if (match != null) {
            match.applyDelay(delay);
            match.flush();
        }
    }
}
