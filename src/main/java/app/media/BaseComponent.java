package app.media;

import android.app.Application;

import lifecycle.Observable;

/**
 * Holds the application and the listener set for a loading component; loadCount starts at 0.
 */
public abstract class BaseComponent {

    public Observable<MediaGroup> listeners;

    public Application application;

    public int loadCount = 0;

    public BaseComponent(Application application) {
        this.application = application;
    }

    public abstract void reload();
}
