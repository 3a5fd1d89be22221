package app.history;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;

import app.collection.IndexedList;

/**
 * Active items are armed on updates. Idle items instead get their status written and are flushed.
 */
public class ItemList<E extends PendingItem>
{
    public final IndexedList<E> activeItems;
    public final IndexedList<E> idleItems;

    public ItemList(final String str) {
        this.activeItems = new IndexedList<E>(5);
        this.idleItems = new IndexedList<E>(5);
    }

    /**
     * Active items with this key are forced to attached and expired with delay 300, then executed
     * under the item lock. Idle items with the key are dropped without a flush.
     */
    public void expire(String key) {
        final Iterator<E> iterator = this.activeItems.iterator();
        while (iterator.hasNext()) {
            final E item = iterator.next();
            if (!TextUtils.equals(key, item.record.getKey())) {
                continue;
            }
            synchronized (item) {
                item.attached = true;
                item.expired = true;
                item.delay = 300;
                item.execute();
            }
        }
        final Iterator<E> iterator2 = this.idleItems.iterator();
        while (iterator2.hasNext()) {
            if (TextUtils.equals(key, iterator2.next().record.getKey())) {
                iterator2.remove();
            }
        }
    }

    public boolean contains(long id) {
        return this.activeItems.contains(id) || this.idleItems.contains(id);
    }

    /**
     * Searches only the active list, compares by identity, and returns null when the item is
     * absent.
     */
    public E remove(final E item) {
        final Iterator<E> iterator = ((LinkedList<E>) this.activeItems.items).iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == item) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    /**
     * Every idle item is flushed, and then the whole idle list is cleared.
     */
    public void armAll(final int n, final boolean b) {
        final Iterator<E> iterator = (Iterator<E>)this.activeItems.iterator();
        while (iterator.hasNext()) {
            iterator.next().arm(n, b);
        }
        final Iterator<E> iterator2 = (Iterator<E>)this.idleItems.iterator();
        while (iterator2.hasNext()) {
            final PendingItem pi = iterator2.next();
            pi.applyDelay(n);
            pi.flush();
        }
        ((LinkedList<E>) this.idleItems.items).clear();
    }

    /**
     * Only the first idle match from find is flushed, and it stays in idleItems.
     */
    public void updateById(long id, int n, boolean exec) {
        final Iterator<E> iterator = (Iterator<E>)this.activeItems.iterator();
        while (iterator.hasNext()) {
            final E item = iterator.next();
            if (item.record.getId() == id) {
                item.arm(n, exec);
            }
        }
        final PendingItem item2 = this.idleItems.find(id);
        if (item2 != null) {
            item2.applyDelay(n);
            item2.flush();
        }
    }

    /**
     * Every matching idle item is flushed and removed.
     */
    public void updateByKey(String key, int n, boolean exec) {
        final Iterator<E> iterator = this.activeItems.iterator();
        while (iterator.hasNext()) {
            final E item = iterator.next();
            if (!TextUtils.equals(key, item.record.getKey())) {
                continue;
            }
            item.arm(n, exec);
        }
        final Iterator<E> iterator2 = this.idleItems.iterator();
        while (iterator2.hasNext()) {
            final PendingItem pi = iterator2.next();
            if (!TextUtils.equals(key, pi.record.getKey())) {
                continue;
            }
            pi.applyDelay(n);
            pi.flush();
            iterator2.remove();
        }
    }

    /**
     * Active items of this owner are armed and executed. Only the first matching idle item is
     * removed and flushed.
     */
    public void updateByOwner(String key, int n) {
        final Iterator<E> iterator = (Iterator<E>)this.activeItems.iterator();
        while (iterator.hasNext()) {
            final PendingItem item = iterator.next();
            if (!TextUtils.equals(key, item.record.getOwner())) {
                continue;
            }
            item.arm(n, true);
        }
        E empty = null;
        final Iterator<E> iterator2 = ((LinkedList<E>) this.idleItems.items).iterator();
        while (iterator2.hasNext()) {
            empty = iterator2.next();
            if (TextUtils.equals(key, empty.record.getOwner())) {
                iterator2.remove();
                break;
            }
            // Reset so that a search with no match leaves empty null.
            empty = null;
        }
        if (empty != null) {
            empty.applyDelay(n);
            empty.flush();
        }
    }
}
