package app.media;

import java.util.ArrayList;

/**
 * Process-wide holder of five SelectionSets. Any item or bulk change in any set is relayed to its
 * own listeners as a single onChanged.
 */
public class MultiSelection implements SelectionSet.Listener {

    public static final MultiSelection INSTANCE = new MultiSelection();
    public final ArrayList<Listener> listeners = new ArrayList<>();
    public final SelectionSet firstSet;
    public final SelectionSet secondSet;
    public final SelectionSet thirdSet;
    public final SelectionSet fourthSet;
    public final SelectionSet otherSet;

    public MultiSelection() {
        SelectionSet first = new SelectionSet();
        firstSet = first;
        // Each new set registers this instance, so every set reports back here.
        if (!first.listeners.contains(this)){
            firstSet.listeners.add(this);
        }
        SelectionSet second = new SelectionSet();
        secondSet = second;
        if (!second.listeners.contains(this)){
            secondSet.listeners.add(this);
        }
        SelectionSet third = new SelectionSet();
        thirdSet = third;
        if (!third.listeners.contains(this)){
            thirdSet.listeners.add(this);
        }
        SelectionSet fourth = new SelectionSet();
        fourthSet = fourth;
        if (!fourth.listeners.contains(this)){
            fourthSet.listeners.add(this);
        }
        SelectionSet other = new SelectionSet();
        otherSet = other;
        if (!other.listeners.contains(this)){
            otherSet.listeners.add(this);
        }
    }

    /**
     * Each non-empty set notifies on its own, so listeners can get up to five onChanged calls.
     */
    public void clearAll() {
        this.firstSet.clear();
        this.secondSet.clear();
        this.thirdSet.clear();
        this.fourthSet.clear();
        this.otherSet.clear();
    }

    @Override
    public void onItemChanged(SelectionSet set, TransferItem item, boolean changed) {
        // The set, the item and the flag are dropped; listeners learn only that something changed.
        for (Listener listener : this.listeners) {
            listener.onChanged();
        }
    }

    public int totalCount() {
        // An item held in more than one set is counted once per set.
        return this.firstSet.items.size() + this.thirdSet.items.size() + this.fourthSet.items.size() + this.secondSet.items.size() + this.otherSet.items.size();
    }

    public ArrayList<TransferItem> getAllSelected() {
        // The order is second, third, fourth, first, then other. Items found in several sets
        // appear several times.
        ArrayList<TransferItem> selected = new ArrayList<>();
        SelectionSet second = secondSet;
        selected.addAll(second.items);
        SelectionSet third = thirdSet;
        selected.addAll(third.items);
        SelectionSet fourth = fourthSet;
        selected.addAll(fourth.items);
        SelectionSet first = firstSet;
        selected.addAll(first.items);
        SelectionSet other = otherSet;
        selected.addAll(other.items);
        return selected;
    }

    /**
     * Type 0 maps to firstSet, 1 to secondSet, 2 to thirdSet, 3 to fourthSet, and any other type
     * to otherSet.
     */
    public SelectionSet getSet(int type) {
        if (type == 0) {
            return firstSet;
        }
        if (type == 1) {
            return secondSet;
        }
        if (type == 3) {
            return fourthSet;
        }
        if (type == 2) {
            return thirdSet;
        }
        return otherSet;
    }

    /**
     * Item type 5 maps to 0, 3 to 1, 2 to 3, 1 to 2, and any other type to 0.
     */
    public final int getSetIndex(TransferItem item) {
        int type = item.type;
        if (type == 5) {
            return 0;
        }
        if (type == 3) {
            return 1;
        }
        if (type == 2) {
            return 3;
        }
        if (type == 1) {
            return 2;
        }
        return 0;
    }

    @Override
    public void onSelectionChanged(SelectionSet set) {
        for (Listener listener : this.listeners) {
            listener.onChanged();
        }
    }

    public interface Listener {
        void onChanged();
    }
}
