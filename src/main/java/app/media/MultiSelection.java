/*
 * Keeps five SelectionSet instances, one per category, in a shared instance and passes every
 * change from any of them on to its own listeners. The constructor registers this object as a
 * listener on each set. Item toggles, clears and bulk updates in any set all end in onChanged
 * being called on each registered Listener, without saying which set or item changed. getSet picks
 * a set by a type code, and totalCount and getAllSelected read across all five sets.
 */
package app.media;

import java.util.ArrayList;

public class MultiSelection implements SelectionSet.Listener {

    /**
     * The constructor is public, so other instances with their own separate sets can still be
     * created.
     */
    public static final MultiSelection INSTANCE = new MultiSelection();
    /**
     * Listeners get no arguments, so they must re-read the sets to learn what changed.
     */
    public final ArrayList<Listener> listeners = new ArrayList<>();
    public final SelectionSet appSet;
    public final SelectionSet imageSet;
    public final SelectionSet videoSet;
    public final SelectionSet musicSet;
    public final SelectionSet otherSet;

    public MultiSelection() {
        appSet = new SelectionSet();
        // The set was just created, so its listener list is empty and this check always passes
        // here; it only guards against registering twice.
        if (!appSet.listeners.contains(this)){
            appSet.listeners.add(this);
        }
        imageSet = new SelectionSet();
        if (!imageSet.listeners.contains(this)){
            imageSet.listeners.add(this);
        }
        videoSet = new SelectionSet();
        if (!videoSet.listeners.contains(this)){
            videoSet.listeners.add(this);
        }
        musicSet = new SelectionSet();
        if (!musicSet.listeners.contains(this)){
            musicSet.listeners.add(this);
        }
        otherSet = new SelectionSet();
        if (!otherSet.listeners.contains(this)){
            otherSet.listeners.add(this);
        }
    }

    /**
     * Each set notifies only if it held items, so listeners get one onChanged for each set that
     * was not empty, from none up to five calls.
     */
    public void clearAll() {
        this.appSet.clear();
        this.imageSet.clear();
        this.videoSet.clear();
        this.musicSet.clear();
        this.otherSet.clear();
    }

    @Override
    public void onItemChanged(SelectionSet set, TransferItem item, boolean changed) {
        for (Listener listener : this.listeners) {
            listener.onChanged();
        }
    }

    /**
     * Each set counts its distinct items, so an item held in two sets is counted twice.
     */
    public int totalCount() {
        return this.appSet.items.size() + this.videoSet.items.size() + this.musicSet.items.size() + this.imageSet.items.size() + this.otherSet.items.size();
    }

    public ArrayList<TransferItem> getAllSelected() {
        // The order is images, videos, music, apps, then other. Items found in several sets
        // appear several times.
        ArrayList<TransferItem> selected = new ArrayList<>();
        selected.addAll(imageSet.items);
        selected.addAll(videoSet.items);
        selected.addAll(musicSet.items);
        selected.addAll(appSet.items);
        selected.addAll(otherSet.items);
        return selected;
    }

    /**
     * Type 0 maps to appSet, 1 to imageSet, 2 to videoSet, 3 to musicSet, and any other type to
     * otherSet.
     */
    public SelectionSet getSet(int type) {
        if (type == 0) {
            return appSet;
        }
        if (type == 1) {
            return imageSet;
        }
        if (type == 3) {
            return musicSet;
        }
        if (type == 2) {
            return videoSet;
        }
        return otherSet;
    }

    public final int getSetIndex(TransferItem item) {
        // Maps the item's type to another code. For example, type 3 gives 1, type 1 gives 2, type
        // 2 gives 3, and type 5 or any type not listed gives 0.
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
