/*
 * Sets the window's status bar colour and, optionally, ORs in the light-status-bar flag.
 */
package util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar on the Android versions (below O) where screens set it themselves.
 */
public class StatusBarHelper {
    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so the
        // flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /** Colours the bar (-1 is white) and, from M on, asks for dark icons on a light bar. */
    public static void setSystemBarStyle(Activity activity, View content, int color, boolean lightBar) {
        setColor(activity, color == -1 ? Color.WHITE : color);
        if (lightBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // ORs the flag into the current visibility, so other system UI flags stay as they are.
            // The flag is never cleared here, even when lightBar is false.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
