/*
 * A cart row listener with two modes, set by the constructor. In remove mode it toggles the item
 * in whichever MultiSelection set holds it; otherwise it opens the item with the clicked view's
 * context.
 */
package cart;

import android.view.View;

import com.quavito.app.widget.ResourceCartLayout;

import app.media.MultiSelection;
import app.media.TransferItem;
import app.mime.FileOpener;

/**
 * A row of the cart: its remove button deselects the item (the selection listeners refill the
 * cart), a tap on the row opens the item.
 */
public class ItemClickListener implements View.OnClickListener {
    public final ResourceCartLayout.CartAdapter adapter;
    public final TransferItem item;
    public final boolean remove;

    /**
     * The form that takes a position builds the remove listener.
     */
    public ItemClickListener(ResourceCartLayout.CartAdapter adapter, TransferItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.remove = true;
    }

    /**
     * The form that takes a type builds the open listener.
     */
    public ItemClickListener(ResourceCartLayout.CartAdapter adapter, int type, TransferItem item) {
        this.adapter = adapter;
        this.item = item;
        this.remove = false;
    }

    @Override
    public void onClick(View v) {
        if (remove) {
            MultiSelection selection = MultiSelection.INSTANCE;
            // getSetIndex finds which set holds the item, and toggle flips its membership in that
            // set.
            selection.getSet(selection.getSetIndex(item)).toggle(item);
        } else {
            FileOpener.open(v.getContext(), item);
        }
    }
}
