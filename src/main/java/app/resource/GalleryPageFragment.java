/*
 * Tabbed gallery page. It creates or restores two GalleryFragment children, shows one, and keeps
 * currentFragment pointing at it. Tab clicks go to selectTab, which swaps the visible child. Each
 * child gets a PageCallback bound to its tab index, which updates that tab's count and, for the
 * visible child, the select-all label. Back presses and new intents go to currentFragment. Its tag
 * is saved so the same tab comes back after recreation.
 */
package app.resource;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.mime.FileSizeFormatter;

import cn.qshareapp.android.R;

import com.quavito.app.widget.TabHostView;

/**
 * Hosts two GalleryFragments in frag_container: tag fragmentTag(0) with galleryType 0 and
 * fragmentTag(1) with galleryType 1. One is shown at a time under a two-tab header.
 */
public class GalleryPageFragment extends BaseFragment implements TabHostView.TabSelectListener {
    /**
     * Tab shown on a fresh start.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Header whose two tab titles show each child's file count.
     */
    public TabHostView tabHost;
    public TextView selectAllView;
    /**
     * Stays null until onViewCreated matches a child; the click handler checks for null, but back
     * and saving state assume it is set.
     */
    public ExpandableListFragment currentFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                  @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_resource_page, container,false);

        tabHost = view.findViewById(R.id.tab_host);
        // Two tabs, matching the two children added in onViewCreated.
        tabHost.setTabCount(2);
        tabHost.setOnTabSelectListener(this);

        selectAllView = view.findViewById(R.id.iv_select);
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard skips clicks that arrive before a child becomes current.
                if (currentFragment != null) {
                    currentFragment.toggleSelectAll();
                }
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the current page's tag under "curFrag"; onViewCreated reads it back to pick the page.
        outState.putString("curFrag", currentFragment.getTag());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        String savedTag;
        if (savedInstanceState != null) {
            savedTag = savedInstanceState.getString("curFrag");
        } else {
            // On a fresh start the first page is current.
            savedTag = fragmentTag(DEFAULT_INDEX);
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Tag "G:0"; the child is found by this tag after recreation.
        String fragmentTag = fragmentTag(0);
        // Reuses a restored child with this tag and creates one only when it is missing, so the
        // container never gets a second copy.
        ExpandableListFragment fragment = (ExpandableListFragment) fm.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            fragment = new GalleryFragment();
            Bundle args = new Bundle();
            args.putInt("galleryType", 0);
            fragment.setArguments(args);
            // Added in the same transaction that later shows or hides it.
            ft.add(R.id.frag_container, fragment, fragmentTag);
        }
        // The child whose tag matches savedTag becomes currentFragment.
        if (fragmentTag.equals(savedTag)) {
            ft.show(fragment);
            currentFragment = fragment;
        } else {
            ft.hide(fragment);
        }
        // Set on every call, because a recreated child starts with its fields at their defaults.
        fragment.listener = new PageCallback(0);
        // The tab title carries the child's file count and is refreshed later by PageCallback.
        updateTabTitle(0, fragment.selectionState.fileCount);

        // Second child, tag "G:1", set up the same way as the first with galleryType 1.
        fragmentTag = fragmentTag(1);
        fragment = (ExpandableListFragment) fm.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            fragment = new GalleryFragment();
            Bundle args = new Bundle();
            args.putInt("galleryType", 1);
            fragment.setArguments(args);
            ft.add(R.id.frag_container, fragment, fragmentTag);
        }
        if (fragmentTag.equals(savedTag)) {
            currentFragment = fragment;
            ft.show(fragment);
        } else {
            ft.hide(fragment);
        }
        fragment.listener = new PageCallback(1);
        updateTabTitle(1, fragment.selectionState.fileCount);

        // Both children are set up in one transaction, committed here.
        ft.commit();

        // Assumes one of the children matched savedTag above; otherwise currentFragment is still
        // null here.
        if (currentFragment.getTag().equals(fragmentTag(0))) {
            // Keeps the tab highlight in step with the child restored as current.
            tabHost.selectTab(0);
        } else {
            tabHost.selectTab(1);
        }
        // The label starts from the current child's state, not just from its next callback.
        updateSelectAllButton(currentFragment);
    }

    @Override
    public void onTabSelected(View tab, int index) {
        // Any index other than 0 maps to page 1.
        if (index == 0) {
            // Keeps index 0 as the first page, with every other index going to page 1.
            selectTab(0);
        } else {
            selectTab(1);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back handling goes to the visible child.
        return currentFragment.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent data) {
        // Only the visible child receives the intent; the hidden one is not told.
        currentFragment.onNewIntent(data);
    }

    public final String fragmentTag(int index) {
        // Tags are "G:" plus the index, e.g. "G:1"; onViewCreated and selectTab must use the same
        // format to find children.
        return "G:" + index;
    }

    public final void updateTabTitle(int index, int total) {
        if (index == 0) {
            // Tab 0 is the camera gallery and any other index is the full gallery, each shown with
            // its count.
            tabHost.setTabText(0, FileSizeFormatter.withCount(getString(R.string.gallery_camera), total));
        } else {
            tabHost.setTabText(1, FileSizeFormatter.withCount(getString(R.string.gallery_all), total));
        }
    }

    /**
     * A tag with no fragment yet is ignored, and the current child stays shown.
     */
    public final void selectTab(int index) {
        String fragmentTag = fragmentTag(index);
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(fragmentTag);
        // This happens only before onViewCreated has added the children.
        if (fragment == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        // The old child is hidden, not removed, so its list and selection survive the switch.
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        ft.show(fragment);
        ft.commit();

        // Set right after commit, so the current child and the select-all label change together.
        currentFragment = (ExpandableListFragment) fragment;
        updateSelectAllButton(currentFragment);
    }

    public final void updateSelectAllButton(ExpandableListFragment fragment) {
        // Reads the child's state, so the label follows whichever child is shown.
        if (fragment.isAllSelected()) {
            selectAllView.setText(R.string.res_deselect);
        } else {
            selectAllView.setText(R.string.res_select_all);
        }
    }

    /**
     * Bound to a fixed tab position, so each child's count updates only its own tab title.
     */
    public class PageCallback implements ExpandableListFragment.SelectionListener {
        /**
         * The tab index this callback updates, fixed when the callback is created.
         */
        public int position;

        public PageCallback(int i) {
            position = i;
        }

        @Override
        public void onDataChanged(ExpandableListFragment fragment) {
            // Each data change rewrites this tab's count, even while the tab is hidden.
            updateTabTitle(position, fragment.selectionState.fileCount);
        }

        @Override
        public void onSelectionChanged(ExpandableListFragment fragment) {
            // Only the visible child refreshes the select-all label.
            if (fragment == currentFragment) {
                updateSelectAllButton(currentFragment);
            }
        }
    }
}
