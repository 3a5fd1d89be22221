/*
 * Base ViewModel that lives through configuration changes and keeps the data loader for its page.
 */
package app.data;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.media.BaseComponent;

/**
 * The ViewModel of a media page: holds the loader whose listeners deliver the page's MediaGroup.
 */
public abstract class DataHub extends AndroidViewModel {
    /**
     * Supplied at construction and not final, so a subclass can swap the loader.
     */
    public BaseComponent repository;

    public DataHub(Application application, BaseComponent repository) {
        super(application);
        this.repository = repository;
    }
}
