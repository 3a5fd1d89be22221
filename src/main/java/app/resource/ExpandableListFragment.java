/*
 * Base fragment for a grouped, collapsible file list shown in a RecyclerView through a
 * BaseFileAdapter. selectionState holds the sections. Selection changes arrive through the
 * SelectionSet.Listener callbacks, which rebind the affected rows or refresh the whole adapter and
 * then pass the change on to the optional SelectionListener. expandOrCollapse keeps each section's
 * visible flag and the adapter's GroupState counts in step with row insertions and removals.
 * onDestroy detaches from selectionManager and from dataHub's results, so dataHub must be set
 * before the fragment is destroyed.
 */
package app.resource;

import android.animation.ObjectAnimator;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.quavito.app.activity.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import app.ui.files.BaseFileAdapter;
import app.data.DataHub;
import app.grouping.GroupState;
import app.media.MediaGroup;
import app.media.Section;
import app.media.SelectionSet;
import app.media.TransferItem;
import app.mime.DisplayUtil;
import app.mime.FileOpener;
import app.ui.holder.ItemHolder;
import cn.qshareapp.android.R;

public abstract class ExpandableListFragment extends BaseFragment implements SelectionSet.Listener {
    public View rootView;
    public MediaGroup selectionState = new MediaGroup();
    public BaseFileAdapter adapter;
    public DataHub dataHub;
    public RecyclerView recyclerView;
    public SelectionListener listener;
    /**
     * Start index for previewImages when no item is passed; it keeps the last looked-up index
     * between calls.
     */
    public int selectedIndex = 0;
    public SelectionSet selectionManager;
    /**
     * Stays 0 unless the host is a MainActivity, in which case onViewCreated computes it.
     */
    public int bottomPadding = 0;

    /**
     * Calls toggle on selectionManager for the item; with no manager attached it does nothing.
     */
    public void removeItem(TransferItem item) {
        if (this.selectionManager != null) {
            this.selectionManager.toggle(item);
        }
    }

    /**
     * With a null item, the preview opens at the last stored selectedIndex. An item missing from
     * items makes indexOf return -1, and that value is passed on as-is.
     */
    public void previewImages(ArrayList<TransferItem> items, TransferItem item, View sharedView, boolean transition) {
        if (item != null) {
            this.selectedIndex = items.indexOf(item);
        }
        FileOpener.openFiles(getActivity(), items, this.selectedIndex, sharedView, transition, new SharedElementCallback() {
        });
    }

    public int layoutId = R.layout.fragment_resource;
    public final Observer<Object> dataObserver = new MessageDispatchTask(this);

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle instance) {
        return layoutInflater.inflate(layoutId, parent, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.selectionManager != null) {
            this.selectionManager.listeners.remove(this);
        }
        this.dataHub.repository.results.removeObserver(this.dataObserver);
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // For a 56px bar dimension, a 24px bottom inset and 4dp converted to 12px, bottomPadding
        // becomes 92.
        if (getActivity() != null && getActivity() instanceof MainActivity)
        {
            int dimen = bottomPadding = getResources().getDimensionPixelSize(R.dimen.select_bottom_h);
            int bottomInset = ((MainActivity) getActivity()).bottomInset;
            bottomPadding = DisplayUtil.dpToPx(4f) + bottomInset + dimen;
        }
        rootView = view;
        this.recyclerView = view.findViewById(R.id.recycler_view);
        // With zero durations and no change animations, the range inserts and removals from
        // expandOrCollapse and the per-row updates from onItemChanged show at once.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) this.recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
            itemAnimator.setAddDuration(0L);
            itemAnimator.setRemoveDuration(0L);
            itemAnimator.setMoveDuration(0L);
        }
    }

    @Override
    public void onItemChanged(SelectionSet controller, TransferItem item, boolean selected) {
        // i counts every section, matched or not, so refreshGroup and getChildPosition receive the
        // section's index.
        int i = 0;
        Iterator<Section> iterator = this.selectionState.sections.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Section section = iterator.next();
                // An item held by several sections is updated in each of them. refreshGroup runs
                // only when updateFilter reports a change, and a negative child position means
                // there is no row to rebind.
                if (section.items.contains(item) && this.adapter != null) {
                    if (section.updateFilter(selectionManager)) {
                        adapter.refreshGroup(i);
                    }
                    int j = section.items.indexOf(item);
                    j = adapter.getChildPosition(i, j);
                    if (j >= 0) {
                        adapter.notifyItemChanged(j);
                    }
                }
                i++;
                continue;
            }
            // The listener is told once per change, after all sections are handled.
            if (this.listener != null) {
                listener.onSelectionChanged(this);
            }
            return;
        }
    }

    /**
     * Handles bulk changes: applyFilter recomputes selectionState, then the whole adapter is
     * refreshed instead of single rows.
     */
    public void onSelectionChanged(SelectionSet controller) {
        this.selectionState.applyFilter();
        if (this.adapter != null) {
            this.adapter.refresh();
        }
        if (this.listener != null) {
            this.listener.onSelectionChanged(this);
        }
    }

    public interface SelectionListener {
        void onDataChanged(ExpandableListFragment resourceFragment);

        void onSelectionChanged(ExpandableListFragment resourceFragment);
    }

    public void toggleSelectAll() {
        if (this.selectionManager == null) {
            return;
        }
        // Read once before the loop so every section gets the same target: if everything is
        // selected, all sections are cleared; otherwise all are selected.
        boolean allSelected = isAllSelected();
        Iterator<Section> iterator = this.selectionState.sections.iterator();
        while (iterator.hasNext()) {
            Section section = iterator.next();
            this.selectionManager.updateAll(section.items, !allSelected);
        }
    }

    /**
     * groupIndex is a section index; i starts as that group's header position. A checked holder
     * first points the layout manager at the header position before any rows change.
     */
    public void expandOrCollapse(BaseFileAdapter adapter, ItemHolder holder, int groupIndex) {
        int i = adapter.getGroupPosition(groupIndex);
        if (holder.checked) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(i, 0);
            }
        }
        // Collapse path: the arrow turns back to 0 degrees, while expanding turns it to 180.
        if (adapter.mediaGroup.sections.get(groupIndex).visible) {
            rotateArrow(holder, 0.0F, true);
            adapter.mediaGroup.sections.get(groupIndex).visible = false;
            // groups may be shorter than sections. In that case only the visible flag flips and
            // no rows are notified.
            if (groupIndex < adapter.groups.size()) {
                // Children start at getChildPosition(groupIndex, 0), and a negative position skips
                // the notification. visibleCount is read before being zeroed, so the removal
                // covers exactly the rows that were shown.
                i = adapter.getChildPosition(groupIndex, 0);
                if (i >= 0) {
                    GroupState info = adapter.groups.get(groupIndex);
                    int j = info.visibleCount;
                    info.visibleCount = 0;
                    adapter.notifyItemRangeRemoved(i, j);
                }
            }
        } else {
            rotateArrow(holder, 180.0F, true);
            adapter.mediaGroup.sections.get(groupIndex).visible = true;
            if (groupIndex < adapter.groups.size()) {
                // Insert point is countItems(0, groupIndex), plus one when the header is shown. For
                // example, 7 plus a visible header makes children start at position 8.
                i = adapter.countItems(0, groupIndex);
                GroupState info = adapter.groups.get(groupIndex);
                if (info.headerVisible) {
                    i = i + 1;
                }
                int j = adapter.countChildren(groupIndex);
                // An empty section inserts nothing and leaves visibleCount unchanged.
                if (j > 0) {
                    info.visibleCount = j;
                    adapter.notifyItemRangeInserted(i, j);
                }
            }
        }
        // The header row is rebound after the child rows have changed.
        if (holder.checked) {
            i = adapter.getGroupPosition(groupIndex);
            if (i >= 0) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    public boolean isAllSelected() {
        // An empty list never counts as all selected, so toggleSelectAll then selects rather than
        // clears.
        if (this.selectionState.fileCount == 0) {
            return false;
        }
        Iterator<Section> iterator = this.selectionState.sections.iterator();
        while (iterator.hasNext()) {
            Section section = iterator.next();
            // All selected means every section has its filtered flag set; if only 2 of 3 sections
            // are set, the result is false.
            if (!section.filtered) {
                return false;
            }
        }
        return true;
    }

    public void rotateArrow(ItemHolder holder, float angle, boolean anim) {
        View arrowView = holder.findView(R.id.iv_arrow);
        // Holders without an iv_arrow view are left alone.
        if (arrowView == null) return;
        // The running animator is kept in the arrow's tag and cancelled first, so a quick second
        // tap starts from the current rotation instead of racing the old animation.
        ObjectAnimator animator = (ObjectAnimator) arrowView.getTag();
        if (animator != null) {
            animator.cancel();
            arrowView.setTag(null);
        }
        // Nothing happens when the arrow already has the angle; otherwise it animates over 200 ms
        // or jumps directly.
        if (arrowView.getRotation() != angle) {
            if (anim) {
                ObjectAnimator newAnim = ObjectAnimator.ofFloat(arrowView, "rotation", angle);
                newAnim.setDuration(200L);
                newAnim.start();
                arrowView.setTag(newAnim);
            } else {
                arrowView.setRotation(angle);
            }
        }
    }
}
