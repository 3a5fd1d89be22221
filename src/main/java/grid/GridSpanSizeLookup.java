/*
 * Tells a grouped grid how many columns each adapter position spans: child items take one column
 * and every other type takes the manager's default span. For a child position it also asks the
 * adapter to bind the child to its group index while measuring.
 */
package grid;

import androidx.recyclerview.widget.GridLayoutManager;

import cn.qshareapp.android.R;

import com.quavito.app.groupedadapter.layoutmanger.GroupedGridLayoutManager;

import app.ui.adapter.SelectionAdapter;

/**
 * 计算网格布局中每个条目占用的跨度
 */
public class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public final GroupedGridLayoutManager layoutManager;

    public GridSpanSizeLookup(GroupedGridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        int spanSize = layoutManager.defaultSpanSize;
        final SelectionAdapter adapter = layoutManager.adapter;
        if (adapter != null) {
            // The item type is compared with a resource id that serves as the child type value.
            if (adapter.getItemType(position) == R.integer.type_child) {
                // 子条目固定占一格
                int group = layoutManager.adapter.getGroupIndex(position);
                // Runs during span lookup, so the bind is repeated each time the layout asks for
                // this position's span.
                layoutManager.adapter.bindChild(group, position);
                spanSize = 1;
            } else {
                // 其余条目使用默认跨度
                spanSize = layoutManager.defaultSpanSize;
            }
        }
        return spanSize;
    }
}
