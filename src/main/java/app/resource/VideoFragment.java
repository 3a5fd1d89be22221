/*
 * Shows one page of videos whose variant comes from the "videoType" argument. Type 0 is a
 * three-span grid with spacing, fed by CameraVideoModel; any other value is a vertical list fed by
 * AllVideoModel. Every page uses selection set 2 and registers itself there once. The nested
 * VideoAdapter picks the grid or list item layout and shows headers only for type 1. It binds
 * check state, duration text with a spoken description and a thumbnail, plus title, play button
 * and size in list mode.
 */
package app.resource;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.media.MediaGroup;
import app.media.MultiSelection;
import app.media.Section;
import app.media.SelectionSet;
import app.media.TransferItem;
import app.mime.DisplayUtil;
import app.mime.FileSizeFormatter;
import app.mime.SpacingItemDecoration;
import app.model.AllVideoModel;
import app.model.CameraVideoModel;
import app.ui.files.BaseFileAdapter;
import app.ui.files.PlayClickListener;
import app.ui.holder.ItemHolder;
import app.util.DayUtils;
import cn.qshareapp.android.R;
import com.bumptech.glide.Glide;
import com.quavito.app.QSApplication;
import com.quavito.app.groupedadapter.layoutmanger.GroupedGridLayoutManager;

public class VideoFragment extends ExpandableListFragment {
    public static final int DEFAULT_VIDEO_TYPE;
    public int videoType;

    static {
        DEFAULT_VIDEO_TYPE = 0;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Without arguments, videoType keeps its default of 0 and the page becomes the camera
        // grid.
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.videoType = arguments.getInt("videoType");
        }

        // Both video pages share set 2. The contains check keeps this fragment from being added
        // twice when its view is recreated.
        SelectionSet selectionSet = MultiSelection.INSTANCE.getSet(2);
        this.selectionManager = selectionSet;
        if (!selectionSet.listeners.contains(this)) {
            selectionSet.listeners.add(this);
        }
        VideoAdapter videoAdapter = new VideoAdapter(this, this.selectionState);
        this.adapter = videoAdapter;
        videoAdapter.childClickListener = new VideoClickListener(this, 0);
        videoAdapter.groupClickListener = new VideoClickListener(this, 1);
        this.recyclerView.setAdapter(videoAdapter);

        // The adapter keeps its own copy of the type so layouts, headers and bindings match this
        // page.
        videoAdapter.videoType = this.videoType;
        if (this.videoType == 0) {
            GroupedGridLayoutManager groupedGridLayoutManager = new GroupedGridLayoutManager(requireContext(), 3, videoAdapter);
            this.recyclerView.setLayoutManager(groupedGridLayoutManager);

            // Spacing is added only when no decoration exists, so repeated setup does not stack
            // spacing.
            if (this.recyclerView.getItemDecorationCount() < 1) {
                this.recyclerView.addItemDecoration(
                        new SpacingItemDecoration(this.adapter, DisplayUtil.getDimenOffset(R.dimen.bga_pp_size_photo_divider)));
            }
        } else {
            LinearLayoutManager lm = new LinearLayoutManager(requireContext());
            this.recyclerView.setLayoutManager(lm);
            // List mode removes the decoration at index 0, which is where grid mode's spacing sits
            // if it was added.
            if (this.recyclerView.getItemDecorationCount() > 0) {
                this.recyclerView.removeItemDecorationAt(0);
            }
        }

        this.recyclerView.setAdapter(this.adapter);
        ViewModelProvider viewModelStoreProvider;
        // Type 0 reads CameraVideoModel and any other type reads AllVideoModel; both are
        // activity-scoped, so pages of the same type share one model.
        if (this.videoType == 0) {
            viewModelStoreProvider = new ViewModelProvider(requireActivity());
            this.dataHub = (CameraVideoModel) viewModelStoreProvider.get(CameraVideoModel.class);
        } else {
            viewModelStoreProvider = new ViewModelProvider(requireActivity());
            this.dataHub = (AllVideoModel) viewModelStoreProvider.get(AllVideoModel.class);
        }
        // The activity is the lifecycle owner, so the observer lives as long as the activity.
        this.dataHub.repository.results.observe(requireActivity(), this.dataObserver);
    }

    public static class VideoAdapter extends BaseFileAdapter {
        public int videoType;

        public VideoAdapter(ExpandableListFragment listFragment, MediaGroup mediaGroup) {
            super(listFragment, mediaGroup);
            this.emptyTextResId = R.string.no_video;
        }

        @Override
        public int getItemLayout(int viewType) {
            // Type 0 uses the grid cell layout; any other value uses the list row.
            return videoType == 0 ? R.layout.item_video_grid : R.layout.item_video;
        }

        @Override
        public boolean hasHeader(int viewType) {
            // Only the list by folder (type 1) shows group headers; the camera grid shows its
            // videos alone.
            return videoType == 1;
        }

        @Override
        public int getGroupLayout(int groupIndex) {
            return R.layout.expandable_header;
        }

        @Override
        public void onBindChildViewHolder(ItemHolder itemHolder, int groupPosition, int childPosition) {
            Section section = this.mediaGroup.sections.get(groupPosition);
            TransferItem transferItem = section.items.get(childPosition);
            bindCheckState(itemHolder, groupPosition, childPosition);
            // Title, play button and size are bound only in list mode (type 1); grid cells skip
            // them.
            if (videoType == 1) {
                itemHolder.setText(R.id.item_text, transferItem.getTitle());

                View playBtn = itemHolder.findView(R.id.play_click);
                playBtn.setOnClickListener(new PlayClickListener(this, transferItem));

                TextView sizeTv = itemHolder.findView(R.id.size);
                sizeTv.setText(FileSizeFormatter.format(this.context, transferItem.size));
            }

            TextView lenTv = itemHolder.findView(R.id.length);
            lenTv.setText(DayUtils.formatDuration(transferItem.duration));
            // Splits duration in milliseconds for the spoken description. For example, 3,725,000
            // gives hours 1 with a remainder of 125,000, then minutes 2, then seconds 5 (leftover
            // milliseconds are truncated). Zero parts are left out, so under one second gives only
            // the prefix text.
            long duration = transferItem.duration;
            long hourMillis = 3600000;
            long hours = duration / hourMillis;
            long remainder = duration - (hourMillis * hours);
            long minuteMillis = 60000;
            long minutes = remainder / minuteMillis;
            long seconds = (remainder - (minutes * minuteMillis)) / 1000;
            lenTv.setContentDescription(QSApplication.instance.getString(R.string.time_desc_) + ((hours > 0L ? hours + QSApplication.instance.getString(R.string.time_desc_hour) : "") + (minutes > 0 ? minutes + QSApplication.instance.getString(R.string.time_desc_min) : "") + (seconds > 0 ? seconds + QSApplication.instance.getString(R.string.time_desc_sec) : "")));

            ImageView itemImg = itemHolder.findView(R.id.item_img);
            // Glide loads the thumbnail from the item's fileName into the cell image, in both grid
            // and list modes.
            Glide.with(this.context)
                    .load(transferItem.fileName)
                    .into(itemImg);
        }
    }
}
