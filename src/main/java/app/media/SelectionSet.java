/*
 * Tracks a set of selected TransferItems together with the sum of their sizes. Listeners are told
 * of changes in two ways: toggle sends a per-item event, and clear and updateAll send a whole-set
 * event. add and remove change the set and the total without notifying anyone. Membership depends
 * on TransferItem's equals and hashCode.
 */
package app.media;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectionSet {

    public final ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * add and remove change this only when membership actually changes, so adding a duplicate or
     * removing an absent item leaves it as it was.
     */
    public long totalSize = 0;

    public final HashSet<TransferItem> items = new HashSet<>();

    public void toggle(TransferItem item) {
        // The flag passed on is true when the item was added and false when it was removed.
        if (this.items.contains(item)){
            remove(item);
            notifyItemChanged(item, false);
        } else {
            add(item);
            notifyItemChanged(item, true);
        }
    }

    /**
     * Does not notify; toggle and updateAll send the notifications after calling it.
     */
    public final void add(TransferItem item) {
        if (!this.items.contains(item)){
            totalSize += item.size;
            this.items.add(item);
        }
    }

    public void clear() {
        // Read before clearing, so clearing an already empty set sends no event.
        boolean isEmpty = items.isEmpty();
        this.items.clear();
        totalSize = 0;
        if (!isEmpty){
            notifyListeners();
        }
    }

    public boolean contains(TransferItem item) {
        return items.contains(item);
    }

    public final void remove(TransferItem item) {
        if (this.items.contains(item)){
            totalSize -= item.size;
        }
        this.items.remove(item);
    }

    public final void notifyItemChanged(TransferItem item, boolean changed) {
        for (Listener listener : listeners) {
            listener.onItemChanged(this, item, changed);
        }
    }

    /**
     * With update true every item is added, and with false every item is removed. Listeners are
     * notified once at the end even if nothing changed, including for an empty list.
     */
    public void updateAll(ArrayList<TransferItem> selected, boolean update) {
        for (TransferItem item : selected) {
            if (update){
                add(item);
            } else {
                remove(item);
            }
        }
        notifyListeners();
    }

    public final void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onSelectionChanged(this);
        }
    }

    public interface Listener {

        void onItemChanged(SelectionSet set, TransferItem item, boolean changed);

        void onSelectionChanged(SelectionSet set);
    }
}
