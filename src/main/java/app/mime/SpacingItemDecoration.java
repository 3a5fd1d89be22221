/*
 * Adds equal spacing on all four sides of items whose type, as reported by the SelectionAdapter,
 * is type_child. Other items get no offset from this decoration.
 */
package app.mime;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.qshareapp.android.R;

import app.ui.adapter.SelectionAdapter;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    public int spacing;
    public SelectionAdapter adapter;

    public SpacingItemDecoration(SelectionAdapter selectionAdapter, int spacing) {
        super();
        this.adapter = selectionAdapter;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        RecyclerView.ViewHolder childViewHolder = recyclerView.getChildViewHolder(view);
        // Stays −1 when the view has no holder, and that value is still passed to getItemType.
        int adapterPosition = -1;
        if (childViewHolder != null) {
            adapterPosition = childViewHolder.getAbsoluteAdapterPosition();
        }
        // The item type is compared with the resource id R.integer.type_child itself, not with the
        // integer that resource holds.
        if (this.adapter.getItemType(adapterPosition) == R.integer.type_child) {
            rect.right = this.spacing;
            rect.left = this.spacing;
            rect.top = this.spacing;
            rect.bottom = this.spacing;
        }
    }
}
