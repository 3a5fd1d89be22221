package app.message;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast; posted to UiMessenger.handler.
 */
public class ShowMessageTask implements Runnable {
    public final UiMessenger messenger;
    public final Context context;
    public final String message;

    public ShowMessageTask(UiMessenger messenger, Context context, String message) {
        this.messenger = messenger;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
