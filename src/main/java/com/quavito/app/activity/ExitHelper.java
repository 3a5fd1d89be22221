/*
 * Finishes every activity that the shared ServerManager tracker still references, and does nothing
 * when no tracker has been set.
 */
package com.quavito.app.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.context.ServerManager;

/**
 * Leaves the app from its home page: every started screen is finished.
 */
public class ExitHelper {
    public static void exit() {
        ServerManager.ActivityTracker tracker = ServerManager.activityTracker;
        if (tracker == null) {
            return;
        }
        // Iterates a copy of the list, so the loop is unaffected if finishing a screen changes the
        // tracker's list. References already cleared are skipped.
        for (WeakReference<Activity> ref : new ArrayList<>(tracker.startedActivities)) {
            Activity activity = ref.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
