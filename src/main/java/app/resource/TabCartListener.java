/*
 * Supplies TabLayoutMediator with the picker pager's tab titles by indexing TAB_TITLES with each
 * tab position.
 */
package app.resource;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.quavito.app.widget.ResourceCartLayout;

import cn.qshareapp.android.R;

public final class TabCartListener implements TabLayoutMediator.TabConfigurationStrategy,
        ResourceCartLayout.CloseListener {
    /** The titles of the picker's pages, in pager order. */
    public static final int[] TAB_TITLES = {R.string.gallery_title, R.string.video_title,
            R.string.received_title, R.string.app_title, R.string.file_title};

    public final FileSelectFragment host;

    public TabCartListener(FileSelectFragment fileSelectFragment, int i) {
        this.host = fileSelectFragment;
    }

    @Override
    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        // Position 0 is the gallery tab and 4 is the files tab; a position of 5 or more throws
        // ArrayIndexOutOfBoundsException.
        tab.setText(TAB_TITLES[position]);
    }
}
