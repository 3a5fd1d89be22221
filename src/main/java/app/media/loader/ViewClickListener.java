/*
 * One click listener class for three screens, chosen by which constructor ran. Kind 0 holds a
 * BaseActivity and finishes it if canFinishOnBack allows. Kind 1 holds a SplashActivity and jumps
 * to main. Kind 2 holds a StartHostActivity and starts creation once the permission check passes.
 */
package app.media.loader;

import android.view.View;

import com.quavito.app.activity.GroupPermissionActivity;
import com.quavito.app.activity.SplashActivity;
import com.quavito.app.activity.StartHostActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                BaseActivity activity = (BaseActivity) target;
                if (activity.canFinishOnBack()) {
                    activity.finish();
                }
                break;
            }
            case 1: {
                SplashActivity activity = (SplashActivity) target;
                activity.jumpToMain();
                break;
            }
            // Every kind other than 0 and 1 lands here. Only the StartHostActivity constructor
            // sets 2, and the cast relies on that.
            default: {
                StartHostActivity activity = (StartHostActivity) target;
                // startCreation runs only when checkOrRequestPermissions returns true. On false,
                // nothing more happens in this listener.
                if (GroupPermissionActivity.checkOrRequestPermissions(activity, 22136, 2)) {
                    activity.startCreation();
                }
                break;
            }
        }
    }

    public ViewClickListener(BaseActivity activity) {
        this.kind = 0;
        this.target = activity;
    }

    public ViewClickListener(SplashActivity activity) {
        this.kind = 1;
        this.target = activity;
    }

    public ViewClickListener(StartHostActivity activity) {
        this.kind = 2;
        this.target = activity;
    }
}
