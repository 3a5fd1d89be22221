/*
 * Routes taps from a GalleryFragment grid: a cell tap previews the images of all sections,
 * starting at the tapped one, and a header tap expands or collapses that section.
 */
package app.resource;

import cn.qshareapp.android.R;

import app.ui.adapter.SelectionAdapter;
import app.ui.files.BaseFileAdapter;
import app.media.Section;
import app.media.TransferItem;
import app.ui.holder.ItemHolder;

import java.util.ArrayList;
import java.util.Objects;

public final class GalleryItemListener implements SelectionAdapter.OnChildClickListener, SelectionAdapter.OnGroupClickListener {
    public final GalleryFragment owner;

    @Override
    public void onChildClick(SelectionAdapter adapter, ItemHolder holder, int groupPosition, int childPosition) {
        GalleryFragment galleryFragment = this.owner;
        TransferItem item = galleryFragment.selectionState.sections.get(groupPosition).items.get(childPosition);
        ArrayList<TransferItem> arrayList = new ArrayList<>();
        // The whole flattened list goes to the preview, so paging there can move across section
        // boundaries; the tapped image view is passed as the starting view.
        for (Section section : galleryFragment.selectionState.sections) {
            arrayList.addAll(section.items);
        }
        galleryFragment.previewImages(arrayList, item, holder.findView(R.id.item_img), true);
    }

    @Override
    public void onGroupClick(SelectionAdapter adapter, ItemHolder holder, int groupPosition) {
        GalleryFragment galleryFragment = this.owner;
        Objects.requireNonNull(galleryFragment);
        galleryFragment.expandOrCollapse((BaseFileAdapter) adapter, holder, groupPosition);
    }

    public GalleryItemListener(GalleryFragment owner, int kind) {
        this.owner = owner;
    }
}
