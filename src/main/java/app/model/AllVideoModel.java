package app.model;

import android.app.Application;

import app.data.DataHub;
import app.media.VideoLoader;

/**
 * The videos by folder.
 */
public class AllVideoModel extends DataHub {
    public AllVideoModel(Application application) {
        super(application, new VideoLoader(application));
    }
}
