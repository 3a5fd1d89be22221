/*
 * Runnable that keeps a dispatcher and, when run, walks its listeners, throwing
 * NullPointerException if any entry is null.
 */
package app.group;

import app.context.TaskListener;
import java.util.Objects;

public class ReadyNotifier implements Runnable {

    public final EventDispatcher dispatcher;

    public ReadyNotifier(EventDispatcher dispatcher, int kind, byte[] data, String name) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        for (TaskListener listener : dispatcher.listeners) {
            Objects.requireNonNull(listener);
        }
    }
}
