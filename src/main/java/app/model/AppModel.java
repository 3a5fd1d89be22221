package app.model;

import android.app.Application;

import app.data.DataHub;
import app.media.PackageLoader;

/**
 * The installed apps, with the recently updated ones first.
 */
public class AppModel extends DataHub {
    public AppModel(Application application) {
        super(application, new PackageLoader(application));
        repository.mode = 1;
    }
}
