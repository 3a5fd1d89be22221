package app.mime;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars in pixels, 0 where the system has none.
 */
public class SelectFragment {
    public final Activity activity;

    public SelectFragment(Activity activity) {
        this.activity = activity;
    }

    public static int dimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public int statusBarHeight() {
        return dimen(activity, "status_bar_height");
    }

    public static int navigationBarHeight(Context context) {
        return dimen(context, "navigation_bar_height");
    }

    public int getNavigationBarHeight() {
        return navigationBarHeight(activity);
    }
}
