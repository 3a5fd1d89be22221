package app.media.loader;

import com.quavito.app.activity.MainActivity;

import ui.Notifier;

/**
 * Holds the activity for Notifier callbacks and declares no overrides of its own.
 */
public class MainActivityCallback implements Notifier.Callback {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
