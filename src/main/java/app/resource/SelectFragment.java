/*
 * Explorer for one received folder. PathViewModel, rooted at the "path" argument, feeds the
 * adapter through dataObserver. Taps go through ActionClickListener to open or select an item.
 * selectedItems drives the check icons and the delete menu. Deleting or leaving selection mode
 * goes through the Delete listeners: removeSelected, then performAction, then updateViews.
 */
package app.resource;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.quavito.app.activity.FileViewActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.media.MediaGroup;
import app.media.Section;
import app.media.TransferItem;
import app.mime.FileOpener;
import app.mime.FileSizeFormatter;
import app.path.PathCrumb;
import app.path.PathViewModel;
import app.ui.files.BaseFileAdapter;
import app.ui.holder.ItemHolder;
import cn.qshareapp.android.R;

/**
 * The explorer of a received folder (argument "path"): lists what it holds; a tap on a thumbnail
 * opens a file or a folder, a tap on a row or its check icon selects, and the delete menu at the
 * bottom deletes what is selected.
 */
public class SelectFragment extends ExpandableListFragment {
    /**
     * Insertion order is kept and duplicates are ignored; membership depends on TransferItem's
     * equals and hashCode, as do contains and removeAll below.
     */
    public final LinkedHashSet<TransferItem> selectedItems = new LinkedHashSet<>();
    public boolean allSelected;
    public RelativeLayout deleteMenu;
    /**
     * Set false by the delete menu's click handler before it acts.
     */
    public boolean menuOpen;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter shares selectionState, the same sections that removeSelected edits and that
        // handleItemClick reads.
        adapter = new SelectAdapter(this, selectionState);
        adapter.childClickListener = new MessageDispatchTask(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Scoped to this fragment, so the model and its crumbs survive a configuration change.
        PathViewModel model = new ViewModelProvider(this).get(PathViewModel.class);
        // setRoot loads at once; the observer attached below receives the listing.
        model.setRoot(PathCrumb.create(0, requireArguments().getString("path")));
        dataHub = model;
        // Bound to the view lifecycle, so the observer goes away with the view and is not added
        // twice.
        dataHub.repository.results.observe(getViewLifecycleOwner(), dataObserver);
    }

    /** A tap on a row picks it, as its check icon does (the thumbnail opens it). */
    public void selectItem(TransferItem item, ItemHolder holder) {
        // Goes through the icon's own ActionClickListener, so a row tap and an icon tap share one
        // selection path.
        holder.findView(R.id.select_icon).performClick();
    }

    /** Opens a folder in a new explorer, an image among the folder's images, another file with its app. */
    public void handleItemClick(TransferItem item, ItemHolder holder) {
        if (item.isFolder) {
            // Each subfolder opens in a new activity, not as a pushed crumb.
            startActivity(new Intent(getActivity(), FileViewActivity.class).putExtra("path", item.path));
        } else if (item.resolveType() == 3) {
            ArrayList<TransferItem> images = new ArrayList<>();
            // All images across sections in list order, so the preview can page through them
            // starting at item.
            for (Section section : selectionState.sections) {
                for (TransferItem ti : section.items) {
                    if (ti.resolveType() == 3) {
                        images.add(ti);
                    }
                }
            }
            // The tapped thumbnail view is passed along as the preview's source image.
            previewImages(images, item, holder.findView(R.id.item_img), true);
        } else {
            FileOpener.open(requireContext(), item);
        }
    }

    /** The count on the delete menu; delete is enabled while something is selected. */
    public void updateDeleteMenu() {
        if (deleteMenu != null) {
            ((TextView) deleteMenu.findViewById(R.id.multi_count)).setText(String.valueOf(selectedItems.size()));
            deleteMenu.findViewById(R.id.button_delete).setEnabled(!selectedItems.isEmpty());
        }
    }

    public void clearSelection() {
        selectedItems.clear();
        // Refreshes so the check icons are rebound without a selection.
        adapter.refresh();
    }

    /** Leaves selecting: the delete menu goes and nothing stays selected. */
    public void performAction() {
        if (deleteMenu != null) {
            // The view is removed at once, so the slide-out may not be seen; the null check makes
            // repeat calls harmless.
            deleteMenu.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom));
            ((ViewGroup) deleteMenu.getParent()).removeView(deleteMenu);
            deleteMenu = null;
        }
        allSelected = false;
        // The menu goes and the selection is cleared together, so neither outlives the other.
        selectedItems.clear();
    }

    public void updateViews() {
        adapter.refresh();
    }

    /** Drops the deleted items from the list. */
    public void removeSelected() {
        for (Section section : selectionState.sections) {
            // Removes by equality from every section, so an item is dropped wherever it appears.
            section.items.removeAll(selectedItems);
        }
        // Recounts, so fileCount and the tab titles match the shortened list.
        selectionState.countFiles();
    }

    /**
     * Back from the preview: the preview opens in another app (FileOpener), which hands back no
     * shared element to map.
     */
    public void handleIntent(Intent data) {
    }

    /**
     * Flat list of the folder's items with no section headers. Check icons follow the fragment's
     * selection, and both click targets use ActionClickListener.
     */
    public static class SelectAdapter extends BaseFileAdapter {
        public SelectAdapter(SelectFragment fragment, MediaGroup mediaGroup) {
            super(fragment, mediaGroup);
            emptyTextResId = R.string.no_file;
        }

        public SelectFragment getFragment() {
            return (SelectFragment) fragment;
        }

        @Override
        public int getItemLayout(int viewType) {
            return R.layout.item_inbox;
        }

        @Override
        public boolean hasHeader(int groupPosition) {
            // Sections exist only for grouping; no header row is drawn.
            return false;
        }

        @Override
        public void onBindChildViewHolder(ItemHolder holder, int groupPosition, int childPosition) {
            TransferItem item = mediaGroup.sections.get(groupPosition).items.get(childPosition);
            holder.setText(R.id.item_text, item.getTitle());
            // For a folder, size holds a count, shown with file_count; for a file it is a byte
            // size, formatted by FileSizeFormatter.
            holder.setText(R.id.size, item.isFolder ? context.getString(R.string.file_count, item.size)
                    : FileSizeFormatter.format(context, item.size));
            ImageView image = holder.findView(R.id.item_img);
            // A non-zero status is used as a drawable resource; otherwise Glide loads the
            // thumbnail from fileName.
            if (item.status != 0) {
                image.setImageResource(item.status);
            } else {
                Glide.with(context).load(item.fileName).into(image);
            }
            AppCompatImageView icon = holder.findView(R.id.select_icon);
            // Set on every bind, since recycled views keep their old selected state.
            icon.setSelected(getFragment().selectedItems.contains(item));
            // A new listener is bound each time, so a recycled holder never acts on its previous
            // item.
            icon.setOnClickListener(new ActionClickListener(this, item, icon));
            holder.findView(R.id.play_click).setOnClickListener(new ActionClickListener(this, item, holder));
        }
    }
}
