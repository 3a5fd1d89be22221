/*
 * Routes clicks in the app list adapter back to its AppFragment. Tapping a child hands that item
 * to the fragment's removeItem, and tapping a group header expands or collapses that group through
 * the fragment.
 */
package app.resource;

import app.media.TransferItem;
import app.ui.adapter.SelectionAdapter;
import app.ui.files.BaseFileAdapter;
import app.ui.holder.ItemHolder;

import java.util.Objects;

public final class AppClickListener implements SelectionAdapter.OnChildClickListener, SelectionAdapter.OnGroupClickListener {
    public final AppFragment fragment;

    public AppClickListener(AppFragment appFragment, int kind) {
        this.fragment = appFragment;
    }

    @Override
    public void onChildClick(SelectionAdapter selectionAdapter, ItemHolder itemHolder, int groupPosition, int childPosition) {
        // Looks the item up by group, then by child position, in the fragment's current
        // selectionState. Positions must still be valid there, or the list lookup throws.
        TransferItem transferItem = this.fragment.selectionState.sections
                .get(groupPosition).items.get(childPosition);
        this.fragment.removeItem(transferItem);
    }

    @Override
    public void onGroupClick(SelectionAdapter selectionAdapter, ItemHolder itemHolder, int groupPosition) {
        // Assumes the adapter raising the click is a BaseFileAdapter, as AppFragment's AppAdapter
        // is.
        BaseFileAdapter baseFileAdapter = (BaseFileAdapter) selectionAdapter;

        Objects.requireNonNull(this.fragment);
        this.fragment.expandOrCollapse(baseFileAdapter, itemHolder, groupPosition);
    }
}
