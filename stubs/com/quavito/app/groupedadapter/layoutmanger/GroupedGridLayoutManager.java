/*
 * Keeps the span count and adapter in public fields, then installs a GridSpanSizeLookup built on
 * itself.
 */
package com.quavito.app.groupedadapter.layoutmanger;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import app.ui.adapter.SelectionAdapter;
import grid.GridSpanSizeLookup;

/**
 * Stand-in for the grid layout manager of the GroupedRecyclerViewAdapter library, which no
 * registry here serves: a grid in which each group's header takes a whole row and each child one
 * cell.
 */
public class GroupedGridLayoutManager extends GridLayoutManager {
    public final int defaultSpanSize;
    public final SelectionAdapter adapter;

    public GroupedGridLayoutManager(Context context, int spanCount, SelectionAdapter adapter) {
        super(context, spanCount);
        this.defaultSpanSize = spanCount;
        this.adapter = adapter;
        setSpanSizeLookup(new GridSpanSizeLookup(this));
    }
}
