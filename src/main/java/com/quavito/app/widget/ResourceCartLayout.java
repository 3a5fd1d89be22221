/*
 * Shows the selected items as a sheet over a shadow, and lets the user drag that sheet down to
 * dismiss it. The embedded RecyclerView reports its scrolls here through the nested-scrolling
 * callbacks, and onNestedPreScroll moves the body instead of the list when a downward pull starts
 * at the top of the list. dispatchTouchEvent looks at every finger release and then either closes
 * the sheet or animates the body back to zero. The hide controls and the close-after-drag path
 * both go through closeListener. The remove-all control clears the shared MultiSelection and
 * empties the adapter.
 */
package com.quavito.app.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.NestedScrollingParent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.qshareapp.android.R;

import cart.ItemClickListener;
import app.ui.holder.ItemHolder;
import app.media.MultiSelection;
import app.media.TransferItem;
import app.mime.FileSizeFormatter;
import app.resource.FileSelectFragment;
import app.resource.TabCartListener;
import app.util.DayUtils;

import androidx.core.view.NestedScrollingParentHelper;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ResourceCartLayout extends RelativeLayout
   implements NestedScrollingParent, View.OnClickListener {

  public static final int INITIAL_STATE;

  static {
    INITIAL_STATE = 0;
  }

  /**
   * The sheet content that is translated while dragging; onFinishInflate assigns it, and it must
   * exist before any touch arrives.
   */
  public View body;
  /**
   * Backdrop whose alpha follows the body's offset.
   */
  public View shadow;
  public ResourceCartLayout.CartAdapter adapter;
  public final NestedScrollingParentHelper scrollHelper = new NestedScrollingParentHelper(this);
  /**
   * Set while a downward pull is moving the body, so that a following upward scroll first pushes
   * the body back before the list scrolls; cleared on release.
   */
  public boolean isPulling;
  public ResourceCartLayout.CloseListener closeListener;

  public ResourceCartLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0, 0);
  }

  // Moves the sheet body and fades the shadow in proportion to the drag distance.
  private void setBodyTranslationY(float translationY) {
    this.body.setTranslationY(translationY);
    // Alpha falls linearly with the offset: with a height of 900 and an offset of 300, alpha is 1
    // - 300/900 ≈ 0.67.
    this.shadow.setAlpha(1.0F - this.body.getTranslationY() / (float) this.body.getHeight());
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    boolean released;
    // Actions 1 and 6 are ACTION_UP and ACTION_POINTER_UP, so lifting any finger counts as a
    // release.
    if (action != 6 && action != 1) {
      released = false;
    } else {
      released = true;
    }

    if (released) {
      this.isPulling = false;
      // Dragged past a third of its height: close; otherwise snap back.
      if (this.body.getTranslationY() > (float) (this.body.getHeight() / 3)) {
        // With a height of 900 the threshold is 300, so an offset of 350 closes the sheet and 250
        // snaps it back.
        ResourceCartLayout.CloseListener listener = this.closeListener;
        if (listener != null) {
          // The listener must be a TabCartListener; any other CloseListener implementation fails
          // this cast with a ClassCastException.
          TabCartListener cartListener = (TabCartListener) listener;
          FileSelectFragment host = cartListener.host;
          host.toggleSheet();
        }
      } else if (this.body.getTranslationY() != 0.0F) {
        // Animates the offset back to zero over 200 ms, while the shadow jumps straight to full
        // opacity rather than following the animation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.body, "TranslationY", new float[]{0.0F});
        animator.setDuration(200L);
        animator.start();
        this.shadow.setAlpha(1.0F);
      }
    }

    // The event is still passed on, so children see the release whatever the sheet did with it.
    return super.dispatchTouchEvent(event);
  }

  @Override
  public int getNestedScrollAxes() {
    return this.scrollHelper.getNestedScrollAxes();
  }

  @Override
  public void onClick(View view) {
    // A click on either hide control closes the sheet through the same listener cast as a drag
    // release; clicks from any other view do nothing.
    if (view.getId() != R.id.hide && view.getId() != R.id.hideicon) {
      if (view.getId() == R.id.remove_all) {
        // Every set is cleared, whatever category the items are of.
        MultiSelection.INSTANCE.clearAll();

        ResourceCartLayout.CartAdapter cartAdapter = this.adapter;
        // A null list makes getItemCount report zero, so the list shows as empty.
        cartAdapter.items = null;
        cartAdapter.notifyDataSetChanged();
        this.adapter.notifyDataSetChanged();
      }
    } else {
      ResourceCartLayout.CloseListener listener = this.closeListener;
      if (listener != null) {
        TabCartListener cartListener = (TabCartListener) listener;
        FileSelectFragment host = cartListener.host;
        host.toggleSheet();
      }
    }
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    this.body = this.findViewById(R.id.shoppingcart_body);
    this.shadow = this.findViewById(R.id.shoppingcart_shadow);
    // The layout must contain views with these ids, or the lookups or setOnClickListener calls
    // fail.
    RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
    this.findViewById(R.id.hide).setOnClickListener(this);
    this.findViewById(R.id.hideicon).setOnClickListener(this);
    this.findViewById(R.id.remove_all).setOnClickListener(this);
    ResourceCartLayout.CartAdapter cartAdapter =
       new ResourceCartLayout.CartAdapter((ArrayList) null);
    this.adapter = cartAdapter;
    recyclerView.setAdapter(cartAdapter);
    Context context = this.getContext();
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    recyclerView.setLayoutManager(layoutManager);
  }

  @Override
  public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
    // Flings are never taken by the sheet, so the list flings as usual.
    return false;
  }

  @Override
  public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
    // Pulling down while the list is already at its top drags the sheet instead.
    boolean pullDown;
    if (dy < 0) {
      // dy < 0 means the finger is moving down; canScrollVertically(-1) being false means the list
      // is already at its top.
      pullDown = !target.canScrollVertically(-1);
    } else {
      pullDown = false;
    }

    if (pullDown) {
      // The body absorbs the whole scroll: dy = -20 moves it down 20 px, and consuming all of dy
      // keeps the list still.
      this.setBodyTranslationY(this.body.getTranslationY() + (float) (-dy));
      this.isPulling = true;
      consumed[1] = dy;
    } else {
      if (dy > 0 && this.isPulling) {
        float offset = (float) (-dy);
        // An upward scroll during a pull first reduces the offset; at offset 50 with dy = 20 the
        // body moves to 30 and all 20 are consumed.
        if (this.body.getTranslationY() + offset > 0.0F) {
          this.setBodyTranslationY(this.body.getTranslationY() + offset);
          consumed[1] = dy;
          return;
        }

        if (this.body.getTranslationY() > 0.0F) {
          // At offset 15 with dy = 40 only 15 are consumed and the body lands at 0, leaving the
          // remaining 25 for the list to scroll.
          consumed[1] = (int) this.body.getTranslationY();
          this.setBodyTranslationY(0.0F);
          return;
        }
      }

      // Reached when the scroll is not part of a pull, or when the body is already at zero; the
      // next scroll then goes to the list.
      this.isPulling = false;
    }
  }

  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {}

  @Override
  public void onNestedScrollAccepted(View child, View target, int axes) {
    this.scrollHelper.onNestedScrollAccepted(child, target, axes);
  }

  @Override
  public boolean onStartNestedScroll(View child, View target, int axes) {
    boolean vertical;
    // Bit 2 is SCROLL_AXIS_VERTICAL, so only vertical nested scrolls are accepted and horizontal
    // ones never reach onNestedPreScroll.
    if ((axes & 2) != 0) {
      vertical = true;
    } else {
      vertical = false;
    }

    return vertical;
  }

  @Override
  public void onStopNestedScroll(View target) {
    this.scrollHelper.onStopNestedScroll(target);
  }

  public void setCloseListener(ResourceCartLayout.CloseListener listener) {
    this.closeListener = listener;
  }

  public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null means no items; getItemCount treats it as an empty list.
     */
    public ArrayList<TransferItem> items = null;

    public CartAdapter(ArrayList list) {
    }

    @Override
    public int getItemCount() {
      ArrayList<TransferItem> list = this.items;
      int count;
      if (list != null) {
        count = list.size();
      } else {
        count = 0;
      }

      return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      ItemHolder itemHolder = (ItemHolder) viewHolder;
      // Assumes items is non-null whenever there are rows to bind, which holds because
      // getItemCount returns zero when it is null.
      TransferItem item = this.items.get(position);
      itemHolder.setText(R.id.item_text, item.getTitle());
      itemHolder
         .findView(R.id.btn_remove)
         .setOnClickListener(new ItemClickListener(this, item, position));
      ImageView image = itemHolder.findView(R.id.item_img);
      int type = item.resolveType();
      // Type 1 items show their length and a play badge.
      if (type == 1) {
        // Visibility 0 is VISIBLE and 8 is GONE; both views are set in each branch so a recycled
        // row does not keep another item's state.
        itemHolder.findView(R.id.length).setVisibility(0);
        ((TextView) itemHolder.findView(R.id.length))
           .setText(DayUtils.formatDuration(item.duration));
        itemHolder.findView(R.id.play).setVisibility(0);
      } else {
        itemHolder.findView(R.id.play).setVisibility(8);
        itemHolder.findView(R.id.length).setVisibility(8);
      }

      itemHolder.itemView.setOnClickListener(new ItemClickListener(this, type, item));
      ((TextView) itemHolder.findView(R.id.size))
         .setText(FileSizeFormatter.format(ResourceCartLayout.this.getContext(), item.size));
      int iconRes = item.status;
      // A non-zero status is used as a drawable resource and drawn uncropped in the centre;
      // otherwise Glide loads the image from fileName and crops it to fill.
      if (iconRes != 0) {
        image.setImageResource(iconRes);
        image.setScaleType(ImageView.ScaleType.CENTER);
      } else {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(ResourceCartLayout.this.getContext()).load(item.fileName).into(image);
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      ResourceCartLayout layout = ResourceCartLayout.this;
      LayoutInflater inflater = LayoutInflater.from(layout.getContext());
      ItemHolder itemHolder =
         new ItemHolder(inflater.inflate(R.layout.item_selected, parent, false));
      return itemHolder;
    }
  }

  public interface CloseListener {}
}
