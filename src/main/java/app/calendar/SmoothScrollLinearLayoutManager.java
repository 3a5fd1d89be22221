package app.calendar;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

    public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(orientation, reverseLayout);
    }

    @Override
    public void J0(RecyclerView recyclerView, RecyclerView.x_2 state, int position) {
        final RecyclerView.w_2 linearSmoothScroller =
                new androidx.recyclerview.widget.p_2(recyclerView.getContext()) {
                    @Override
                    public float e(DisplayMetrics displayMetrics) {
                        // Returns 100 / densityDpi, e.g. 0.625 at 160 dpi, so the value falls as
                        // screen density rises.
                        return 100f / displayMetrics.densityDpi;
                    }
                };
        // The scroller targets the adapter position passed in.
        linearSmoothScroller.a = position;
        K0(linearSmoothScroller);
    }
}
