/*
 * Builds a grouped, checkable list from a MediaGroup. refresh copies each section's header flag
 * and shown child count into groups, and all position math in SelectionAdapter reads groups, not
 * the sections. After mediaGroup or a section's visible flag changes, refresh must run before
 * counts and positions match the data. Header rows bind a select-all box and an arrow from the
 * Section. Subclasses bind item rows and call bindCheckState. A single empty row stands in when no
 * group shows a row.
 */
package app.ui.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.grouping.GroupState;
import app.media.MediaGroup;
import app.media.Section;
import app.media.TransferItem;
import app.resource.ExpandableListFragment;
import app.ui.adapter.SelectionAdapter;
import app.ui.holder.ItemHolder;
import cn.qshareapp.android.R;

/**
 * The grouped list of a media page: one group per Section of the fragment's MediaGroup, a header
 * row (title, select-all box, expand arrow) and one row per item while the section is visible.
 * Each item row has a check box bound to the fragment's SelectionSet. With no rows and expanded
 * set, one row tells why the list is empty (displayType 1: no app-list permission, 2: no storage
 * permission, else emptyTextResId).
 */
public abstract class BaseFileAdapter extends SelectionAdapter {
    /**
     * A layout id is used as the view type, so it differs from the header and child types, which
     * are integer resource ids.
     */
    public static final int TYPE_EMPTY = R.layout.empty_view;

    public final ExpandableListFragment fragment;
    public final Context context;
    public MediaGroup mediaGroup;
    /**
     * Holds one state per section at the same index and is filled only by refresh.
     */
    public final ArrayList<GroupState> groups = new ArrayList<>();
    public int emptyTextResId;
    public int displayType;
    public boolean expanded;

    public BaseFileAdapter(ExpandableListFragment fragment, MediaGroup mediaGroup) {
        this.fragment = fragment;
        this.context = fragment.requireContext();
        this.mediaGroup = mediaGroup;
    }

    public abstract int getItemLayout(int viewType);

    public int getGroupLayout(int viewType) {
        return R.layout.expandable_header;
    }

    /** Rebuilds the rows from mediaGroup. */
    public void refresh() {
        groups.clear();
        for (int g = 0; g < mediaGroup.sections.size(); g++) {
            GroupState state = new GroupState();
            state.headerVisible = hasHeader(g);
            // A hidden section keeps its header but adds no child rows.
            state.visibleCount = mediaGroup.sections.get(g).visible ? countChildren(g) : 0;
            groups.add(state);
        }
        // The whole list is redrawn, since group and row counts may all change.
        notifyDataSetChanged();
    }

    /** Redraws the header of group g. */
    public void refreshGroup(int g) {
        // When the group has no header or does not exist, the position is -1 and nothing is
        // redrawn.
        int position = getGroupPosition(g);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** The section's items, shown or not. */
    public int countChildren(int g) {
        ArrayList<TransferItem> items = mediaGroup.sections.get(g).items;
        return items == null ? 0 : items.size();
    }

    /** Position of group g's header, -1 when it has none. */
    public int getGroupPosition(int g) {
        // A header sits after all rows of earlier groups. If group 0 has a header and 3 shown
        // children, group 1's header is at 4.
        return g < groups.size() && hasHeader(g) ? countItems(0, g) : -1;
    }

    /** Position of child c of group g, -1 when that row is not shown. */
    public int getChildPosition(int g, int c) {
        if (g >= groups.size() || c < 0 || c >= groups.get(g).visibleCount) {
            return -1;
        }
        // In the same example, child 2 of group 0 is at 0 + 1 + 2 = 3. A child at or past
        // visibleCount, as in a hidden section, gives -1.
        return countItems(0, g) + (hasHeader(g) ? 1 : 0) + c;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int g) {
        return groups.get(g).visibleCount;
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // The single empty row appears only when expanded is set. Otherwise an empty list shows
        // nothing.
        return count == 0 && expanded ? 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        // The check uses the super count, so the one empty row maps to TYPE_EMPTY and skips the
        // group lookup, which would return 0.
        return super.getItemCount() == 0 ? TYPE_EMPTY : super.getItemViewType(position);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than header or child, TYPE_EMPTY included, inflates empty_view.
        int layout = viewType == R.integer.type_header ? getGroupLayout(viewType)
                : viewType == R.integer.type_child ? getItemLayout(viewType) : R.layout.empty_view;
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // The empty row's root view is cast to TextView, so the empty_view layout must be a
        // TextView. displayType 2 is checked before 1.
        if (getItemViewType(position) != TYPE_EMPTY) {
            super.onBindViewHolder(holder, position);
        } else {
            ((TextView) holder.itemView).setText(displayType == 2 ? R.string.no_storage_permission
                    : displayType == 1 ? R.string.no_app_list_permission : emptyTextResId);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // the list scrolls under the bar at the bottom of the picker
        recyclerView.setPadding(0, 0, 0, fragment.bottomPadding);
        // With clipping off, rows draw through the bottom padding while the last row can still
        // scroll clear of it.
        recyclerView.setClipToPadding(false);
    }

    @Override
    public void onBindGroupViewHolder(ItemHolder holder, int g) {
        final Section section = mediaGroup.sections.get(g);
        holder.setText(R.id.tv_expandable_header, section.title);
        CheckBox selectAll = holder.findView(R.id.select_click);
        // The box mirrors section.filtered. A tap asks the selection manager to set all the
        // section's items to the opposite state, and does nothing when there is no manager.
        selectAll.setChecked(section.filtered);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.selectionManager != null) {
                    fragment.selectionManager.updateAll(section.items, !section.filtered);
                }
            }
        });
        // The arrow turns 180 degrees while the section is shown and sits at 0 while collapsed.
        holder.findView(R.id.iv_arrow).setRotation(section.visible ? 180 : 0);
    }

    /** The check box of an item row: shows and toggles the item's selection. */
    public void bindCheckState(ItemHolder holder, int g, int c) {
        final TransferItem item = mediaGroup.sections.get(g).items.get(c);
        CheckBox check = holder.findView(R.id.item_check);
        // A hidden item keeps its row but shows no check box.
        check.setVisibility(item.isHidden ? View.GONE : View.VISIBLE);
        // The box is unchecked whenever the fragment has no selection manager.
        check.setChecked(fragment.selectionManager != null && fragment.selectionManager.contains(item));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.removeItem(item);
            }
        });
    }
}
