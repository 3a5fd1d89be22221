/*
 * Routes clicks in a VideoFragment's adapter. On a page with videoType 0, tapping a video opens it
 * through FileOpener; on any other page, the item goes to the fragment's removeItem. Tapping a
 * group header expands or collapses it through the fragment.
 */
package app.resource;

import app.media.TransferItem;
import app.mime.FileOpener;
import app.ui.adapter.SelectionAdapter;
import app.ui.files.BaseFileAdapter;
import app.ui.holder.ItemHolder;

import java.util.Objects;

public final class VideoClickListener implements SelectionAdapter.OnChildClickListener, SelectionAdapter.OnGroupClickListener {
    public final VideoFragment fragment;

    public VideoClickListener(VideoFragment videoFragment, int i) {
        this.fragment = videoFragment;
    }

    @Override
    public void onChildClick(SelectionAdapter selectionAdapter, ItemHolder itemHolder, int groupPosition, int childPosition) {
        VideoFragment videoFragment = this.fragment;
        int defaultVideoType = VideoFragment.DEFAULT_VIDEO_TYPE;
        // Looks the item up by group, then by child position, in the fragment's current
        // selectionState. Stale positions make the list lookup throw.
        TransferItem transferItem = videoFragment.selectionState.sections
                .get(groupPosition).items.get(childPosition);
        // The page's own videoType decides the action, so the two pages share this class but
        // behave differently.
        if (videoFragment.videoType == 0) {
            FileOpener.open(videoFragment.getContext(), transferItem);
        } else {
            videoFragment.removeItem(transferItem);
        }
    }

    @Override
    public void onGroupClick(SelectionAdapter selectionAdapter, ItemHolder itemHolder, int groupPosition) {
        ExpandableListFragment expandableListFragment = this.fragment;
        int defaultVideoType = VideoFragment.DEFAULT_VIDEO_TYPE;
        // Assumes the adapter raising the click is a BaseFileAdapter, as VideoAdapter is.
        BaseFileAdapter baseFileAdapter = (BaseFileAdapter) selectionAdapter;

        Objects.requireNonNull(expandableListFragment);
        expandableListFragment.expandOrCollapse(baseFileAdapter, itemHolder, groupPosition);
    }
}
