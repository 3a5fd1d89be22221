/*
 * Lazily created singleton that opens the app's private preferences file, named after the package
 * plus "_preferences", and keeps one editor. It registers itself as the change listener.
 */
package app.mime;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavito.app.QSApplication;

public final class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static AppPreferences instance;
    public SharedPreferences.Editor editor;
    public SharedPreferences preferences;
    public Context context;

    public AppPreferences(Context context) {
        this.context = context;
        // If opening fails, preferences and editor both stay null and no listener is registered.
        try {
            this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            this.editor = this.preferences.edit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.preferences != null) {
            this.preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Synchronized, so concurrent first calls build a single instance from QSApplication.instance.
     */
    public synchronized static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences(QSApplication.instance);
        }
        return instance;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

}
