/*
 * Keeps transfer queue items in insertion order and finds them by their history record id through
 * a linear scan.
 */
package app.collection;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.history.PendingItem;

/**
 * The ordered items of a transfer queue, looked up by their history row id.
 */
public class IndexedList<E extends PendingItem> implements Iterable<E> {
    public final List<E> items;

    /**
     * The capacity is not used; a LinkedList grows as needed.
     */
    public IndexedList(int capacity) {
        this.items = new LinkedList<>();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    public boolean add(E item) {
        return items.add(item);
    }

    /**
     * Returns the first item whose record id matches, or null; with duplicate ids the later ones
     * are never found.
     */
    public E find(long id) {
        for (E item : items) {
            if (item.record.getId() == id) return item;
        }
        return null;
    }

    public boolean contains(long id) {
        return find(id) != null;
    }

    public E removeById(long id) {
        E item = find(id);
        // Removes the object that find returned, so only that first match leaves the list.
        if (item != null) items.remove(item);
        return item;
    }
}
