/*
 * Decides whether dark colours apply. It uses the AppCompat mode saved in the night_mode_state_sp
 * preferences, or the system UI mode when nothing has been saved.
 */
package app.mime;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

public class NightModeHelper {
    
    public static boolean isNightMode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("night_mode_state_sp", Context.MODE_PRIVATE);
        int savedMode = sharedPreferences.getInt("night_mode_state_sp", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // No saved choice lets the system night bits decide.
        if (savedMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        // Any saved mode other than FOLLOW_SYSTEM and YES, such as MODE_NIGHT_NO, gives false.
        return savedMode == AppCompatDelegate.MODE_NIGHT_YES;
    }
}
