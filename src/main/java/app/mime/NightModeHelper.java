package app.mime;

import android.content.Context;
import android.content.SharedPreferences;

public class NightModeHelper {
    
    public static boolean isNightMode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("night_mode_state_sp", 0);
        int i = sharedPreferences.getInt("night_mode_state_sp", -1);
        // -1 means no saved choice, so the system night bits (uiMode & 0x30 == 0x20) decide; a
        // saved 2 means night.
        if (i == -1) {
            return (context.getResources().getConfiguration().uiMode & 48) == 32;
        }
        return i == 2;
    }
}
