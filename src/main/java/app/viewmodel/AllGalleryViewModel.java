/*
 * A DataHub fed by an ImageLoader built on the application, with the repository mode left as
 * DataHub sets it.
 */
package app.viewmodel;

import android.app.Application;

import app.data.DataHub;
import app.media.ImageLoader;

/**
 * The photos by folder.
 */
public class AllGalleryViewModel extends DataHub {
    public AllGalleryViewModel(Application application) {
        super(application, new ImageLoader(application));
    }
}
