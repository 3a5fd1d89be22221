/*
 * Hosts two VideoFragment pages in a child container behind a two-tab TabHostView, tagged "v:0"
 * and "v:1", with video types 0 and 1. onViewCreated reuses pages already held by the child
 * FragmentManager or adds new ones, then shows the page whose tag was saved and hides the other.
 * Tab clicks switch pages through selectTab. Each page gets a TabCallback that refreshes its tab
 * title with the file count and, for the shown page, the select-all button. Back presses, new
 * intents and the button all go to the shown page.
 */
package app.resource;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import app.mime.FileSizeFormatter;
import cn.qshareapp.android.R;
import com.quavito.app.widget.TabHostView;

public class ResourcePageFragment extends BaseFragment implements TabHostView.TabSelectListener {
    public static final int INITIAL_TAB;

    static {
        INITIAL_TAB = 0;
    }

    /**
     * 当前显示的文件页
     */
    public ExpandableListFragment currentFragment;

    public TabHostView tabHost;
    public TextView selectButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resource_page, container, false);
        this.tabHost = view.findViewById(R.id.tab_host);

        // Two tabs, matching the two pages added in onViewCreated.
        this.tabHost.setTabCount(2);
        this.tabHost.setOnTabSelectListener(this);

        this.selectButton = view.findViewById(R.id.iv_select);
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before any page has been chosen are ignored.
                if (currentFragment != null) {
                    currentFragment.toggleSelectAll();
                }
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current page's tag so the same page is shown after recreation. Throws if
        // currentFragment is null.
        outState.putString("curFrag", this.currentFragment.getTag());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String curFragTag;
        // After recreation the saved tag restores the previous page; a fresh start shows "v:0".
        if (savedInstanceState != null) {
            curFragTag = savedInstanceState.getString("curFrag");
        } else {
            curFragTag = getFragmentTag(0);
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        String cameraTag = getFragmentTag(0);
        // After recreation the child FragmentManager already holds the pages under these tags.
        // Reusing them avoids adding a second copy to the container.
        ExpandableListFragment cameraPage = (ExpandableListFragment) fm.findFragmentByTag(cameraTag);
        if (cameraPage == null) {
            cameraPage = new VideoFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("videoType", 0);
            cameraPage.setArguments(bundle);
            ft.add(R.id.frag_container, cameraPage, cameraTag);
        }
        // Only the page whose tag matches curFragTag becomes currentFragment and is shown; the
        // other is hidden in the same transaction.
        if (cameraTag.equals(curFragTag)) {
            currentFragment = cameraPage;
            ft.show(cameraPage);
        } else {
            ft.hide(cameraPage);
        }
        // Set on reused pages as well. TabCallback is an inner class, so each callback refers to
        // this host instance.
        cameraPage.listener = new TabCallback(0);
        // Fills the tab title with the current count now, rather than waiting for the first data
        // change.
        updateTabTitle(0, cameraPage.selectionState.fileCount);

        String allTag = getFragmentTag(1);
        ExpandableListFragment allPage = (ExpandableListFragment) fm.findFragmentByTag(allTag);
        if (allPage == null) {
            allPage = new VideoFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("videoType", 1);
            allPage.setArguments(bundle);
            ft.add(R.id.frag_container, allPage, allTag);
        }
        if (allTag.equals(curFragTag)) {
            currentFragment = allPage;
            ft.show(allPage);
        } else {
            ft.hide(allPage);
        }
        allPage.listener = new TabCallback(1);
        updateTabTitle(1, allPage.selectionState.fileCount);

        ft.commit();

        // Moves the tab highlight to match the page just chosen as current.
        if (currentFragment.getTag().equals(getFragmentTag(0))) {
            tabHost.selectTab(0);
        } else {
            tabHost.selectTab(1);
        }

        // The button text reflects the shown page's selection from the start.
        updateSelectButton(currentFragment);
    }

    @Override
    public void onTabSelected(View view, int position) {
        // Position 0 selects the camera page; any other position selects page 1.
        if (position == 0) {
            // 切换到camera
            selectTab(0);
        } else {
            selectTab(1);
        }
    }

    @Override
    public boolean onBackPressed() {
        return this.currentFragment.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // 传递给正在显示的fragment
        this.currentFragment.onNewIntent(intent);
    }

    /**
     * 监听子页选择状态与文件数量的变化
     */
    public class TabCallback implements ExpandableListFragment.SelectionListener {
        public int tabIndex;

        public TabCallback(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onDataChanged(ExpandableListFragment fragment) {
            int initialTab = INITIAL_TAB;
            // Rewrites only this callback's own tab title, using the count of the fragment that
            // changed.
            updateTabTitle(this.tabIndex, fragment.selectionState.fileCount);
        }

        @Override
        public void onSelectionChanged(ExpandableListFragment fragment) {
            // Selection changes on the hidden page leave the button alone; only the shown page
            // drives its text.
            if (fragment == currentFragment) {
                updateSelectButton(currentFragment);
            }
        }
    }

    /** 获取子页Fragment的tag */
    public final String getFragmentTag(int position) {
        // For example, position 1 gives "v:1", the tag used when the page was added.
        return "v:" + position;
    }

    /** 根据文件数量更新Tab标题 */
    public final void updateTabTitle(int position, int fileCount) {
        // Any position other than 0 updates tab 1.
        if (position == 0) {
            this.tabHost.setTabText(0, FileSizeFormatter.withCount(getString(R.string.video_camera), fileCount));
        } else {
            this.tabHost.setTabText(1, FileSizeFormatter.withCount(getString(R.string.video_all), fileCount));
        }
    }

    /**
     * 选中指定位置的Fragment
     * 1.配置显隐逻辑
     * 2.更新currentFragment
     * 3.刷新按钮状态
     */
    public final void selectTab(int selectIndex) {
        String tag = getFragmentTag(selectIndex);
        FragmentManager fm = getChildFragmentManager();
        Fragment newFragment = fm.findFragmentByTag(tag);
        // If no page exists under that tag, nothing changes, including currentFragment and the
        // button.
        if (newFragment == null) return;
        FragmentTransaction ft = fm.beginTransaction();
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        ft.show(newFragment);
        ft.commit();
        // currentFragment is set right away, even though the committed transaction runs later, so
        // the button update below already uses the new page.
        currentFragment = (ExpandableListFragment) newFragment;
        updateSelectButton(currentFragment);
    }

    /** 刷新全选按钮 */
    public final void updateSelectButton(ExpandableListFragment fragment) {
        // The text names the action a press will take: "deselect" when everything is selected,
        // "select all" otherwise.
        if (fragment.isAllSelected()) {
            this.selectButton.setText(R.string.res_deselect);
        } else {
            this.selectButton.setText(R.string.res_select_all);
        }
    }
}
