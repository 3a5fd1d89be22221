/*
 * Insets listener for MainActivity. It pads the root view at the top by the status bar height. It
 * adds bottom padding for the navigation bar only when the bottom system inset equals that bar's
 * height. On API 30 and up, the listened view gets bottom padding equal to the keyboard (IME)
 * inset. On older versions, or without platform insets, that view's padding is set to zero. The
 * insets are returned unconsumed.
 */
package app.media.loader;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import cn.qshareapp.android.R;

import com.quavito.app.activity.MainActivity;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.mime.SelectFragment;

public class WindowInsetsApplier implements OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final SelectFragment selectFragment;

    public WindowInsetsApplier(MainActivity activity, SelectFragment selectFragment) {
        this.activity = activity;
        this.selectFragment = selectFragment;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        WindowInsets windowInsets = insets.toWindowInsets();

        // True when the bottom inset equals the navigation bar height
        boolean hasNavigationBarInset = false;
        if (windowInsets != null) {
            int bottom = windowInsets.getSystemWindowInsetBottom();

            // With a navigation bar height of 48 and a bottom inset of 48, the check passes; a
            // bottom inset of 0 or 60 fails it. A reported height of 0 never passes, even when the
            // bottom inset is also 0.
            if (SelectFragment.navigationBarHeight(activity.getApplicationContext()) > 0
                    && bottom == SelectFragment.navigationBarHeight(activity.getApplicationContext())) {
                hasNavigationBarInset = true;
            }
        }

        // Both branches set the same top padding. They differ only in the bottom value passed to
        // applyBottomPadding.
        if (hasNavigationBarInset) {
            activity.findViewById(R.id.root).setPadding(0, selectFragment.statusBarHeight(), 0, 0);
            MainActivity.applyBottomPadding(activity, SelectFragment.navigationBarHeight(activity.getApplicationContext()));
        } else {
            activity.findViewById(R.id.root).setPadding(0, selectFragment.statusBarHeight(), 0, 0);
            MainActivity.applyBottomPadding(activity, 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                windowInsets != null) {
            int bottom = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
            // Replaces all of v's padding, keeping only the bottom IME inset. That inset is 0 when
            // the keyboard is hidden.
            v.setPadding(0, 0, 0, bottom);
        } else {
            v.setPadding(0, 0, 0, 0);
        }

        return insets;
    }
}
