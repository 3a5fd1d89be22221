/*
 * A DataHub fed by an ImageLoader, with the repository mode set to 1 right after the superclass
 * constructor returns.
 */
package app.viewmodel;

import android.app.Application;

import app.data.DataHub;
import app.media.ImageLoader;

/**
 * The photos of the camera folder, by day.
 */
public class CameraGalleryViewModel extends DataHub {
    public CameraGalleryViewModel(Application application) {
        super(application, new ImageLoader(application));
        repository.mode = 1;
    }
}
