package app.mime;

import android.util.TypedValue;

import com.quavito.app.QSApplication;

/**
 * Converts density-independent sizes to pixels with the application's display metrics. The int
 * cast truncates, so 10 dp at density 2.75 gives 27.5, which becomes 27.
 */
public class DisplayUtil {
    public static int dpToPx(float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, QSApplication.instance.getResources().getDisplayMetrics()));
    }

    public static int getDimenOffset(int resId) {
        return QSApplication.instance.getResources().getDimensionPixelOffset(resId);
    }
}
