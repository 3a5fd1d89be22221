/*
 * Shows photos as a three-column grid of sections with headers, backed by MultiSelection set 1 for
 * checking items. Its items come from a view model scoped to the activity, chosen by the
 * "galleryType" argument: 0 selects the camera view model and any other value the all-gallery one.
 * The adapter and listeners all read the same selectionState. onNewIntent turns selectedIndex, a
 * flat index over all sections, back into a grid cell and maps that cell's image as the shared
 * element for the activity's next exit transition.
 */
package app.resource;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.SharedElementCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.files.BaseFileAdapter;
import app.media.MediaGroup;
import app.media.MultiSelection;
import app.media.Section;
import app.media.TransferItem;
import app.mime.DisplayUtil;
import app.mime.SpacingItemDecoration;
import app.ui.holder.ItemHolder;
import app.viewmodel.AllGalleryViewModel;
import app.viewmodel.CameraGalleryViewModel;

import cn.qshareapp.android.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.quavito.app.groupedadapter.layoutmanger.GroupedGridLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GalleryFragment extends ExpandableListFragment {
    public int galleryType;

    @Override
    public void onViewCreated(@NonNull View view,
                   @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MultiSelection sm = MultiSelection.INSTANCE;
        // Registration is guarded because onViewCreated runs again each time the view is
        // recreated, while the set keeps its listener list.
        selectionManager = sm.getSet(1);
        if (!selectionManager.listeners.contains(this)) {
            selectionManager.listeners.add(this);
        }

        adapter = new GalleryAdapter(this, selectionState);
        // Child taps open a preview and header taps expand or collapse the section; both are
        // handled by GalleryItemListener.
        adapter.childClickListener = new GalleryItemListener(this, 0);
        adapter.groupClickListener = new GalleryItemListener(this, 1);
        recyclerView.setAdapter(adapter);

        // Three columns; the layout manager receives the adapter so it can tell header rows from
        // image cells.
        GroupedGridLayoutManager layoutManager = new GroupedGridLayoutManager(requireContext(), 3, adapter);
        recyclerView.setLayoutManager(layoutManager);

        SpacingItemDecoration divider = new SpacingItemDecoration(adapter,
                DisplayUtil.getDimenOffset(R.dimen.bga_pp_size_photo_divider));
        recyclerView.addItemDecoration(divider);

        Bundle args = getArguments();
        if (args != null) {
            // With no arguments, or no such key, galleryType stays 0 and the camera view model is
            // used.
            galleryType = args.getInt("galleryType");
        }

        if (galleryType == 0) {
            // Scoped to the activity, so fragments of the same activity share one instance of each
            // view model.
            dataHub = new ViewModelProvider(requireActivity())
                    .get(CameraGalleryViewModel.class);
        } else {
            dataHub = new ViewModelProvider(requireActivity())
                    .get(AllGalleryViewModel.class);
        }
        // Observes with the activity as lifecycle owner, so results keep arriving for as long as
        // the activity lives, not just this view.
        dataHub.repository.results.observe(requireActivity(), dataObserver);
    }

    @Override
    public void onNewIntent(Intent data) {
        // Flattens the sections in order so that selectedIndex counts across them; for example,
        // with sections of 4 and 6 items, index 5 is the second item of the second section.
        ArrayList<TransferItem> changedItems = new ArrayList<>();
        for (Section section: selectionState.sections) {
            changedItems.addAll(section.items);
        }
        TransferItem item = changedItems.get(selectedIndex);
        int targetSection = 0;
        int targetChild = 0;
        // Scans every section; if the item appears in more than one section, the last match wins.
        for (int sect = 0; sect < selectionState.getSectionCount(); sect++) {
            Section section = selectionState.getSection(sect);
            if (section.items.contains(item)) {
                targetChild = section.items.indexOf(item);
                targetSection = sect;
            }
        }
        // Converts the section and child pair into the adapter position, which also counts the
        // header rows.
        int target = adapter.getChildPosition(targetSection, targetChild);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(target);
        // A cell that is off-screen has no holder, and then no shared-element mapping is set.
        if (holder == null) {
            return;
        }
        View itemImage = holder.itemView.findViewById(R.id.item_img);
        if (itemImage != null && getActivity() != null) {
            // The callback maps this cell's image under its transition name, then replaces itself
            // with an empty callback so later transitions do not reuse this view.
            ActivityCompat.setExitSharedElementCallback(getActivity(), new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    names.clear();
                    sharedElements.clear();
                    names.add(itemImage.getTransitionName());

                    String transitionName = itemImage.getTransitionName();
                    // Throws if the image has no transition name; onBindChildViewHolder sets it
                    // from the item's path.
                    Objects.requireNonNull(transitionName);
                    sharedElements.put(transitionName, itemImage);
                    if (GalleryFragment.this.getActivity() != null) {
                        ActivityCompat.setExitSharedElementCallback(GalleryFragment.this.getActivity(), new SharedElementCallback() {});
                    }
                }
            });
        }
    }

    public static class GalleryAdapter extends BaseFileAdapter {
        public GalleryAdapter(ExpandableListFragment fragment, MediaGroup mediaGroup) {
            super(fragment, mediaGroup);
            emptyTextResId = R.string.no_photo;
        }

        @Override
        public void onBindChildViewHolder(ItemHolder holder, int groupPosition, int childPosition) {
            TransferItem item = mediaGroup.sections.get(groupPosition).items.get(childPosition);
            View sharedView = holder.findView(R.id.item_img);
            // The transition name comes from item.path and is read back in the onNewIntent
            // callback.
            sharedView.setTransitionName(item.path);

            bindCheckState(holder, groupPosition, childPosition);

            // GIFs are decoded with a preference for ARGB_8888; all other files use Glide's
            // default format. Both load from the item's fileName.
            if (item.fileName.endsWith(".gif")) {
                Glide.with(context)
                        .load(item.fileName)
                        .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888))
                        .into((ImageView) holder.findView(R.id.item_img));
            } else {
                Glide.with(context)
                        .load(item.fileName)
                        .into((ImageView) holder.findView(R.id.item_img));
            }
        }

        @Override
        public int getItemLayout(int viewType) {
            return R.layout.item_gallery;
        }

        @Override
        public int getGroupLayout(int viewType) {
            return R.layout.expandable_header;
        }

        @Override
        public boolean hasHeader(int groupPosition) {
            // Every section gets a header row, which is the row that handles taps to expand or
            // collapse.
            return true;
        }
    }
}
