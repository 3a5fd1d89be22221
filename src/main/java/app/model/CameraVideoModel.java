/*
 * Supplies the camera folder's video list: a DataHub backed by a VideoLoader, with the
 * repository's mode set to 1.
 */
package app.model;

import android.app.Application;

import app.data.DataHub;
import app.media.VideoLoader;

/**
 * The videos of the camera folder.
 */
public class CameraVideoModel extends DataHub {
    public CameraVideoModel(Application application) {
        super(application, new VideoLoader(application));
        repository.mode = 1;
    }
}
