package app.message;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts messages for the user to the main thread.
 */
public class UiMessenger {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static class UiMessengerHolder {
        public static final UiMessenger INSTANCE = new UiMessenger();
    }
}
