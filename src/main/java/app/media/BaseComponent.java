package app.media;

import android.app.Application;

import lifecycle.Observable;

/**
 * Holds the application and the results of a loading component; mode starts at 0.
 */
public abstract class BaseComponent {

    public Observable<MediaGroup> results;

    public Application application;

    public int mode = 0;

    public BaseComponent(Application application) {
        this.application = application;
    }

    public abstract void reload();
}
