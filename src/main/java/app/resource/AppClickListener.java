package app.resource;

import app.media.TransferItem;
import app.ui.adapter.SelectionAdapter;
import app.ui.files.BaseFileAdapter;
import app.ui.holder.ItemHolder;

import java.util.Objects;

/**
 * Both child and group listeners are this class. The int constructor argument is not stored.
 */
public final class AppClickListener implements SelectionAdapter.OnChildClickListener, SelectionAdapter.OnGroupClickListener {
    public final AppFragment fragment;

    public AppClickListener(AppFragment appFragment, int i) {
        this.fragment = appFragment;
    }

    @Override
    public void onChildClick(SelectionAdapter selectionAdapter, ItemHolder itemHolder, int groupPosition, int childPosition) {
        ExpandableListFragment expandableListFragment = this.fragment;
        int defaultType = AppFragment.DEFAULT_TYPE;
        TransferItem transferItem = expandableListFragment.selectionState.sections
                .get(groupPosition).items.get(childPosition);
        // A tapped app is never opened. It is always passed to removeItem.
        expandableListFragment.removeItem(transferItem);
    }

    @Override
    public void onGroupClick(SelectionAdapter selectionAdapter, ItemHolder itemHolder, int groupPosition) {
        ExpandableListFragment expandableListFragment = this.fragment;
        int defaultType = AppFragment.DEFAULT_TYPE;
        BaseFileAdapter baseFileAdapter = (BaseFileAdapter) selectionAdapter;

        // Fails fast with a NullPointerException before expandOrCollapse if the fragment field is
        // null.
        Objects.requireNonNull(expandableListFragment);
        expandableListFragment.expandOrCollapse(baseFileAdapter, itemHolder, groupPosition);
    }
}
