package app.media.loader;

import android.content.SharedPreferences;

import com.quavito.app.QSApplication;
import com.quavito.app.activity.MainActivity;

import app.mime.AppPreferences;
import ui.Notifier;

/**
 * Holds the activity for Notifier callbacks: the first-run policy answer. Accepting stores
 * PREF_POL, sets the device id and goes on to the storage permission; declining leaves the app.
 */
public class MainActivityCallback implements Notifier.Callback {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAccept() {
        SharedPreferences.Editor editor = AppPreferences.getInstance().editor;
        if (editor != null) {
            editor.putBoolean("PREF_POL", true);
            editor.apply();
        }
        QSApplication.initDeviceId();
        activity.requestStoragePermissions();
    }

    @Override
    public void onDecline() {
        activity.finish();
    }
}
