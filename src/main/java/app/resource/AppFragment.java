/*
 * Builds the app page. After the base view setup, it registers the fragment with selection set 0
 * and creates an AppAdapter over the fragment's selectionState, with click listeners. It lays
 * items out in a four-span grouped grid and observes the activity-scoped AppModel results. The
 * nested AppAdapter binds each header with its section title and arrow rotation. It binds each
 * child with its title, check state and a Glide image loaded from the item's fileName.
 */
package app.resource;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;

import app.media.MediaGroup;
import app.media.MultiSelection;
import app.media.Section;
import app.media.TransferItem;
import app.model.AppModel;
import app.ui.files.BaseFileAdapter;
import app.ui.holder.ItemHolder;
import cn.qshareapp.android.R;
import com.quavito.app.groupedadapter.layoutmanger.GroupedGridLayoutManager;

public class AppFragment extends ExpandableListFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.selectionManager = MultiSelection.INSTANCE.getSet(0);
        // onViewCreated runs again whenever the view is recreated. The contains check stops the
        // same fragment being added twice and then notified twice per change.
        if (!this.selectionManager.listeners.contains(this)) {
            this.selectionManager.listeners.add(this);
        }
        // The adapter reads the same selectionState object the fragment keeps, so later data
        // changes reach the list through it.
        this.adapter = new AppAdapter(this, this.selectionState);
        AppAdapter appAdapter = (AppAdapter) this.adapter;
        // The same listener class serves both roles: child clicks remove items, and group clicks
        // toggle the group.
        appAdapter.childClickListener = new AppClickListener(this, 0);
        appAdapter.groupClickListener = new AppClickListener(this, 1);

        this.recyclerView.setAdapter(this.adapter);

        // Four spans per row. The layout manager is handed the adapter it lays out.
        GroupedGridLayoutManager groupedGridLayoutManager = new GroupedGridLayoutManager(requireContext(), 4, this.adapter);
        this.recyclerView.setLayoutManager(groupedGridLayoutManager);
        // Scoping the provider to the activity returns the same AppModel instance to every
        // fragment of that activity.
        ViewModelProvider viewModelStoreProvider = new ViewModelProvider(requireActivity());
        this.dataHub = (AppModel) viewModelStoreProvider.get(AppModel.class);
        // The activity is the lifecycle owner, so the observer stays registered for the activity's
        // lifetime, not just this view's.
        this.dataHub.repository.results.observe(requireActivity(), this.dataObserver);
    }

    public static class AppAdapter extends BaseFileAdapter {

        public AppAdapter(ExpandableListFragment listFragment, MediaGroup mediaGroup) {
            super(listFragment, mediaGroup);
            // The empty-state text shown by the base adapter when there are no apps.
            this.emptyTextResId = R.string.no_apps;
        }

        @Override
        public int getItemLayout(int viewType) {
            return R.layout.item_app;
        }

        @Override
        public int getGroupLayout(int groupIndex) {
            return R.layout.expandable_header;
        }

        @Override
        public void onBindGroupViewHolder(ItemHolder itemHolder, int groupPosition) {
            Section section = this.mediaGroup.sections.get(groupPosition);
            itemHolder.setText(R.id.tv_expandable_header, section.title);

            View select_click = itemHolder.findView(R.id.select_click);
            // App headers hide the select_click view, so the header offers only expand and
            // collapse.
            select_click.setVisibility(View.GONE);
            ImageView appCompatImageView = (AppCompatImageView) itemHolder.findView(R.id.iv_arrow);
            if (appCompatImageView != null) {
                // The tag holds an ObjectAnimator from an earlier arrow animation. Cancelling it
                // and clearing the tag stop a recycled holder's running rotation from overwriting
                // the value set below.
                if (appCompatImageView.getTag() != null) {
                    ((ObjectAnimator) appCompatImageView.getTag()).cancel();
                    appCompatImageView.setTag(null);
                }
                appCompatImageView.clearAnimation();
                // The arrow points up (180°) for a visible section and down (0°) otherwise.
                appCompatImageView.setRotation(section.visible ? 180 : 0);
            }
        }

        @Override
        public void onBindChildViewHolder(ItemHolder itemHolder, int groupPosition, int childPosition) {
            Section section = this.mediaGroup.sections.get(groupPosition);
            TransferItem transferItem = section.items.get(childPosition);
            itemHolder.setText(R.id.item_text, transferItem.getTitle());
            // The check mark comes from the base adapter's bindCheckState for this position.
            bindCheckState(itemHolder, groupPosition, childPosition);

            ImageView itemImg = itemHolder.findView(R.id.item_img);
            Glide.with(this.context)
                    .load(transferItem.fileName)
                    .into(itemImg);
        }
    }
}
