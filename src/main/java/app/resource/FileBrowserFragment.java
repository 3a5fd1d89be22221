/*
 * Browses a path of crumbs kept in a PathViewModel (dataHub), lists the current entries through
 * the inner FileAdapter and mirrors the path in a horizontal address bar. onViewCreated has to run
 * before the other methods, because it creates the scroll handler, the adapter, the view model and
 * the root crumb that they use. A row click returns through ActionClickListener to
 * handleItemClick, which pushes a folder crumb, starts the system document picker for the
 * "sd-tree:" and "sd-file:" keys, previews images or opens files. onActivityResult stores the
 * picked URIs in ResourceManager's static state and pushes the matching crumb. Each path change
 * made here ends in refreshAddressBar, which schedules handleMessage to scroll to the last crumb.
 */
package app.resource;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.SharedElementCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaGroup;
import app.media.MultiSelection;
import app.media.ResourceManager;
import app.media.Section;
import app.media.SelectionSet;
import app.media.TransferItem;
import app.message.ShowMessageTask;
import app.message.UiMessenger;
import app.mime.FileOpener;
import app.mime.FileSizeFormatter;
import app.path.PathCrumb;
import app.path.PathViewModel;
import app.ui.files.BaseFileAdapter;
import app.ui.holder.ItemHolder;

import cn.qshareapp.android.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handler.Callback receives the delayed scroll message from scrollHandler; View.OnClickListener
 * handles the root label and the crumb labels.
 */
public class FileBrowserFragment extends ExpandableListFragment implements Handler.Callback, View.OnClickListener {
    public static final int defaultPosition = 0;

    public HorizontalScrollView addressScroll;
    public LinearLayout addressLayout;
    /**
     * Created in onViewCreated with this fragment as its callback; message 0 triggers the
     * address-bar scroll.
     */
    public Handler scrollHandler;
    /** The crumb the browser starts at and goes back to. */
    public int rootTitle = R.string.storage_list;
    /**
     * Key of the root crumb; rootTitle and rootKey are read in onViewCreated, so any change must
     * be made before then.
     */
    public String rootKey = "disk:";

    public FileBrowserFragment() {
        layoutId = R.layout.fragment_file;
    }

    /**
     * Builds one crumb label: a single ellipsized line whose width wraps the text between the min
     * and max dimensions, while its height fills the bar.
     */
    public static View createAddressView(final ViewGroup parent) {
        Context context = parent.getContext();
        TextView textView = new TextView(context);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(lp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.file_address_text_size));
        textView.setTextColor(parent.getResources().getColor(R.color.file_address_color));
        textView.setLines(1);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxWidth(parent.getResources().getDimensionPixelOffset(R.dimen.file_address_max_w));
        textView.setMinWidth(parent.getResources().getDimensionPixelOffset(R.dimen.file_address_min_w));
        return textView;
    }

    /**
     * An inner, non-static class, so getFragment can return the enclosing fragment whose
     * handleItemClick the row listener calls.
     */
    public class FileAdapter extends BaseFileAdapter {

        public FileAdapter(ExpandableListFragment parent, MediaGroup selection) {
            super(parent, selection);
            emptyTextResId = R.string.no_file;
        }

        /** Fragment that owns this adapter. */
        FileBrowserFragment getFragment() {
            return FileBrowserFragment.this;
        }

        @Override
        public int getItemLayout(int type) {
            return R.layout.item_file;
        }

        @Override
        public void onBindChildViewHolder(ItemHolder holder, int section, int position) {
            // The row's item is looked up by section and position in the shared selectionState.
            final TransferItem item = selectionState.sections.get(section).items.get(position);
            holder.setText(R.id.item_text, item.getTitle());
            bindCheckState(holder, section, position);
            View playClick = holder.findView(R.id.play_click);
            // Only the play_click area routes the click through a kind-0 ActionClickListener to
            // handleItemClick.
            playClick.setOnClickListener(new ActionClickListener(this, item, holder));
            View itemImg = holder.findView(R.id.item_img);
            // onNewIntent uses this transition name as the shared-element key, so it has to stay
            // equal to the path of the row.
            itemImg.setTransitionName(item.path);
            TextView view = holder.findView(R.id.size);
            // Text priority: an explicit description first, then an entry count for folders (size
            // holds the count there), then the formatted byte size for files.
            if (item.description != null) {
                view.setText(item.description);
            } else if (item.isFolder) {
                view.setText(context.getString(R.string.file_count, item.size));
            } else {
                view.setText(FileSizeFormatter.format(context, item.size));
            }
            ImageView imageView = holder.findView(R.id.item_img);
            // A non-zero status is a drawable resource shown centered as-is; zero means the
            // thumbnail is loaded by Glide from fileName and cropped to fill.
            if (item.status != 0) {
                imageView.setImageResource(item.status);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(context).load(item.fileName).into((ImageView) holder.findView(R.id.item_img));
            }
        }

        @Override
        public boolean hasHeader(int position) {
            return false;
        }

    }

    public final void handleItemClick(TransferItem item, ItemHolder holder) {
        if (item.isFolder) {
            // The crumb takes its key from the item path, and the item's title is copied over the
            // crumb's default title.
            final PathCrumb crumb = PathCrumb.create(item.titleResId, item.path);
            crumb.title = item.title;
            if ("sd-tree:".equals(crumb.key)) {
                Intent intent = null;
                // The folder picker is offered only when SDK_INT is above Q and some activity can
                // handle the intent; otherwise the click does nothing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    StorageManager mStorageManager = (StorageManager) requireContext().getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume pri = mStorageManager.getPrimaryStorageVolume();
                    Intent candidate = pri.createOpenDocumentTreeIntent();
                    PackageManager pm = requireContext().getPackageManager();
                    if (pm.queryIntentActivities(candidate, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        intent = candidate;
                    }
                }
                if (intent != null) {
                    // Request code 42 is matched in onActivityResult as the folder-tree pick.
                    startActivityForResult(intent, 42);
                }
            } else if ("sd-file:".equals(crumb.key)) {
                Intent intent = null;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    StorageManager mStorageManager = (StorageManager) requireContext().getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume pri = mStorageManager.getPrimaryStorageVolume();
                    Intent candidate = pri.createOpenDocumentTreeIntent();
                    // The tree intent is turned into an ACTION_OPEN_DOCUMENT request for openable
                    // files of any type, with multiple selection allowed.
                    candidate.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    candidate.setType("*/*");
                    candidate.addCategory(Intent.CATEGORY_OPENABLE);
                    candidate.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    PackageManager pm = requireContext().getPackageManager();
                    if (pm.queryIntentActivities(candidate, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        intent = candidate;
                    }
                }
                if (intent != null) {
                    // Request code 43 is matched in onActivityResult as the file pick.
                    startActivityForResult(intent, 43);
                }
            } else {
                ((PathViewModel) dataHub).push(crumb);
                refreshAddressBar();
            }
        } else {
            ItemHolder thumbContainer = holder;
            // Type 3 items are images; they open in the previewer together with all images of the list.
            if (item.resolveType() == 3) {
                // Collects every type-3 item across all sections in list order; for example, a
                // list of image A, a document and image B gives [A, B], with the clicked item
                // passed separately.
                ArrayList<TransferItem> allImages = new ArrayList<>();
                for (Section section : selectionState.sections) {
                    for (TransferItem ti : section.items) {
                        if (ti.resolveType() == 3) {
                            allImages.add(ti);
                        }
                    }
                }
                // The row's thumbnail view is handed to the previewer along with the image list.
                previewImages(allImages, item, thumbContainer.findView(R.id.item_img), true);
            } else {
                // Non-image files are opened only when the path starts with the file separator.
                // Anything else shows the not-supported message through UiMessenger's handler.
                if (item.path.startsWith(File.separator)) {
                    FileOpener.open(requireContext(), item);
                } else {
                    UiMessenger messenger = UiMessenger.UiMessengerHolder.INSTANCE;
                    UiMessenger.handler.post(new ShowMessageTask(messenger, requireContext(), getString(R.string.open_not_support)));
                }
            }
        }
    }

    /**
     * Crumb 0 is the root shown by the tt_root label, so crumbs 1 to n-1 map to children 0 to n-2.
     * Every child is hidden first, so surplus views from a deeper earlier path stay hidden.
     * Example: with 4 crumbs and 1 existing child, 2 views are created, children 0 to 2 show " >
     * title", and they are tagged 1 to 3.
     */
    public final void refreshAddressBar() {
        final List<PathCrumb> addresses = ((PathViewModel) dataHub).crumbs;
        final int cc = addressLayout.getChildCount();
        for (int i = 0; i < cc; i++) {
            View v = addressLayout.getChildAt(i);
            v.setVisibility(View.GONE);
        }
        // With only the root crumb, all crumb labels stay hidden and no scroll is scheduled.
        if (addresses.size() < 2) {
            return;
        }
        if (cc < addresses.size() - 1) {
            for (int i = 0; i < addresses.size() - 1 - cc; i++) {
                TextView textView = (TextView) createAddressView(addressLayout);
                textView.setOnClickListener(this);
                textView.setVisibility(View.GONE);
                addressLayout.addView(textView);
            }
        }
        for (int i = 1; i < addresses.size(); i++) {
            PathCrumb crumb = addresses.get(i);
            TextView v = (TextView) addressLayout.getChildAt(i - 1);
            v.setVisibility(View.VISIBLE);
            v.setText(" > " + crumb.getTitle());
            // The tag is the crumb index that onClick passes to navigateTo.
            v.setTag(i);
        }
        // Checking hasMessages merges rapid refreshes into a single pending scroll; the 100 ms
        // delay lets the new labels be laid out before handleMessage reads their right edge.
        if (!scrollHandler.hasMessages(0)) {
            scrollHandler.sendEmptyMessageDelayed(0, 100);
        }
    }

    // Result of the storage picker: request 42 picks a folder tree, request 43 picks single files.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PathViewModel vm = (PathViewModel) dataHub;
        // Only RESULT_OK acts; a cancelled pick leaves the path and the address bar untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 42) {
                Uri uri = data.getData();
                // Taking a persistable grant keeps read and write access to the picked URI after
                // the app restarts.
                requireContext().getContentResolver()
                        .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The static selectedTreeUri and recentPaths of ResourceManager are written while
                // holding its class lock.
                synchronized (ResourceManager.class) {
                    String folder = ResourceManager.selectedTreeUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                            DocumentsContract.getTreeDocumentId(uri)).toString();
                    ResourceManager.recentPaths.add(folder);
                }
                // The "sd-tree:" crumb is pushed after the picked tree has been stored.
                vm.push(PathCrumb.create(R.string.pri_folder, "sd-tree:"));
            } else if (requestCode == 43) {
                Uri uri = data.getData();
                ClipData clipData = data.getClipData();
                // A single pick arrives in getData and a multiple pick in ClipData; recentList is
                // cleared first, so it holds only this pick.
                if (uri != null) {
                    requireContext().getContentResolver()
                            .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    synchronized (ResourceManager.class) {
                        ResourceManager.recentList.clear();
                    }
                    ResourceManager.addRecent(uri.toString());
                } else if (clipData != null) {
                    synchronized (ResourceManager.class) {
                        ResourceManager.recentList.clear();
                    }
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        uri = item.getUri();
                        // Clip items without a URI are skipped.
                        if (uri != null) {
                            requireContext().getContentResolver()
                                    .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            ResourceManager.addRecent(uri.toString());
                        }
                    }
                }
                // The "sd-file:" crumb is pushed even when neither a URI nor ClipData came back.
                vm.push(PathCrumb.create(R.string.pri_file, "sd-file:"));
            }
            refreshAddressBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending scroll message, so handleMessage does not run after the fragment is
        // destroyed.
        scrollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollHandler = new Handler(this);
        addressLayout = view.findViewById(R.id.ll_address);
        addressScroll = view.findViewById(R.id.sv_address);
        // Uses the shared selection set 0 and registers this fragment as a listener only once,
        // even when the view is created again.
        SelectionSet selectionSet = MultiSelection.INSTANCE.getSet(0);
        selectionManager = selectionSet;
        if (!selectionSet.listeners.contains(this)) {
            selectionSet.listeners.add(this);
        }
        FileAdapter fileAdapter = new FileAdapter(this, selectionState);
        adapter = fileAdapter;
        fileAdapter.childClickListener = new MessageDispatchTask(this);
        recyclerView.setAdapter(fileAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        // one path per browser class: the file browser and the received-files page each keep theirs
        dataHub = provider.get(getClass().getName(), PathViewModel.class);
        PathCrumb root = PathCrumb.create(rootTitle, rootKey);
        ((PathViewModel) dataHub).setRoot(root);
        TextView textView = view.findViewById(R.id.tt_root);
        textView.setText(rootTitle);
        textView.setOnClickListener(this);
        refreshAddressBar();
        // The results are observed with the activity as lifecycle owner.
        dataHub.repository.results.observe(requireActivity(), dataObserver);
    }

    // Goes up one folder; returns false when already at the root.
    @Override
    public boolean onBackPressed() {
        PathViewModel vm = (PathViewModel) dataHub;
        // A size below 2 means only the root is left, so the caller handles back instead.
        if (vm.crumbs.size() < 2) {
            return false;
        }
        vm.popCrumb();
        refreshAddressBar();
        return true;
    }

    // Scrolls the address bar to its last visible entry.
    @Override
    public boolean handleMessage(Message msg) {
        // Scans from the end for the last visible label, skipping hidden surplus views; with 5
        // children of which 3 are visible, it scrolls to child 2's right edge.
        final int cc = addressLayout.getChildCount();
        for (int i = cc - 1; i >= 0; i--) {
            View v = addressLayout.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                addressScroll.smoothScrollTo(v.getRight(), 0);
                break;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        boolean updated = false;
        // The root label goes to crumb 0, and a crumb label goes to the index stored in its tag.
        if (v.getId() == R.id.tt_root) {
            updated = ((PathViewModel) dataHub).navigateTo(0);
        } else if (v.getTag() != null) {
            Integer index = (Integer) v.getTag();
            updated = ((PathViewModel) dataHub).navigateTo(index);
        }
        if (updated) {
            refreshAddressBar();
        }
    }

    @Override
    public void onNewIntent(Intent data) {
        List<TransferItem> allItems = new ArrayList<>();
        for (Section section : selectionState.sections) {
            allItems.addAll(section.items);
        }
        // selectedIndex indexes the flattened list; with sections of sizes 2 and 3, index 3 is
        // section 1, child 1.
        TransferItem selected = allItems.get(selectedIndex);
        int sectionIndex = 0;
        int childIndex = 0;
        // The loop does not break, so if the item appears in several sections, the last one wins.
        for (int i = 0; i < selectionState.getSectionCount(); i++) {
            Section section = selectionState.getSection(i);
            if (section.items.contains(selected)) {
                childIndex = section.items.indexOf(selected);
                sectionIndex = i;
            }
        }
        int position = adapter.getChildPosition(sectionIndex, childIndex);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        // If the row is off screen and has no holder, no shared element is mapped.
        if (holder == null) {
            return;
        }
        final View imageView = holder.itemView.findViewById(R.id.item_img);
        if (imageView != null && getActivity() != null) {
            // Maps the thumbnail as the shared element once, then installs an empty callback.
            ActivityCompat.setExitSharedElementCallback(getActivity(), new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> orderedKeys, Map<String, View> viewMap) {
                    orderedKeys.clear();
                    viewMap.clear();
                    orderedKeys.add(imageView.getTransitionName());
                    viewMap.put(imageView.getTransitionName(), imageView);
                    if (FileBrowserFragment.this.getActivity() != null) {
                        ActivityCompat.setExitSharedElementCallback(FileBrowserFragment.this.getActivity(), new SharedElementCallback() {
                        });
                    }
                }
            });
        }
    }

}
