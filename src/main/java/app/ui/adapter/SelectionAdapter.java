/*
 * Maps flat list positions to group and child pairs by walking the groups and summing their row
 * counts on every call, so each lookup costs time linear in the group count. getItemType,
 * onBindViewHolder and the click listeners all rely on getGroupIndex and bindChild, where child -1
 * means the header row.
 */
package app.ui.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.ItemHolder;
import cn.qshareapp.android.R;

/**
 * A RecyclerView adapter over groups, each an optional header row followed by its child rows.
 * Row types are R.integer.type_header and R.integer.type_child. Subclasses give the group sizes,
 * create the holders and bind the rows; a tap on a row goes to the click listeners.
 */
public abstract class SelectionAdapter extends RecyclerView.Adapter<ItemHolder> {

    public interface OnChildClickListener {
        void onChildClick(SelectionAdapter adapter, ItemHolder holder, int groupPosition, int childPosition);
    }

    public interface OnGroupClickListener {
        void onGroupClick(SelectionAdapter adapter, ItemHolder holder, int groupPosition);
    }

    public OnChildClickListener childClickListener;
    public OnGroupClickListener groupClickListener;

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    /**
     * Override this to return false for a group whose children follow without a header row.
     */
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    public abstract void onBindGroupViewHolder(ItemHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(ItemHolder holder, int groupPosition, int childPosition);

    /**
     * A group of 2 children with a header takes 3 rows.
     */
    public int countGroupItems(int groupPosition) {
        return (hasHeader(groupPosition) ? 1 : 0) + getChildrenCount(groupPosition);
    }

    /** Rows of the groups start .. start+count-1. */
    public int countItems(int start, int count) {
        int rows = 0;
        // Counting stops at the last group, so a range past the end counts only the groups that
        // exist.
        for (int g = start; g < start + count && g < getGroupCount(); g++) {
            rows += countGroupItems(g);
        }
        return rows;
    }

    @Override
    public int getItemCount() {
        return countItems(0, getGroupCount());
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    /**
     * R.integer.type_header or R.integer.type_child; 0 for a position outside the rows.
     */
    public int getItemType(int position) {
        int group = getGroupIndex(position);
        if (group < 0) {
            return 0;
        }
        // Resource ids are used directly as view-type values.
        return bindChild(group, position) < 0 ? R.integer.type_header : R.integer.type_child;
    }

    /** The group the row at position belongs to, or -1. */
    public int getGroupIndex(int position) {
        int start = 0;
        // Example: group 0 is a header plus 2 children (rows 0 to 2) and group 1 is a header plus
        // 1 child (rows 3 to 4). Position 3 first falls below the running sum at g 1, so the
        // result is 1. A negative position or one past the end gives -1.
        for (int g = 0; g < getGroupCount(); g++) {
            start += countGroupItems(g);
            if (position >= 0 && position < start) {
                return g;
            }
        }
        return -1;
    }

    /** The child index within group of the row at position; -1 for the group's header. */
    public int bindChild(int groupPosition, int position) {
        // Continuing the example, bindChild(1, 3) is 3 - 3 - 1 = -1, the header, and bindChild(1,
        // 4) is child 0.
        return position - countItems(0, groupPosition) - (hasHeader(groupPosition) ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        // Group and child are fixed at bind time and captured by the listener. Each bind replaces
        // the row's listener, so a row must be rebound after the data shifts for its clicks to
        // match.
        final int group = getGroupIndex(position);
        final int child = bindChild(group, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (child < 0 && groupClickListener != null) {
                    groupClickListener.onGroupClick(SelectionAdapter.this, holder, group);
                } else if (child >= 0 && childClickListener != null) {
                    childClickListener.onChildClick(SelectionAdapter.this, holder, group, child);
                }
            }
        });
        if (child < 0) {
            onBindGroupViewHolder(holder, group);
        } else {
            onBindChildViewHolder(holder, group, child);
        }
    }
}
