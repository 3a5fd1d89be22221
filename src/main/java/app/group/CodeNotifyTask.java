/*
 * Runnable that, when run, passes one fixed integer status code to each listener registered on the
 * given dispatcher, in list order.
 */
package app.group;

import app.context.TaskListener;

public class CodeNotifyTask implements Runnable {
    public final EventDispatcher dispatcher;
    public final int code;

    public CodeNotifyTask(EventDispatcher dispatcher, int code) {
        this.dispatcher = dispatcher;
        this.code = code;
    }

    @Override
    public void run() {
        for (TaskListener listener : dispatcher.listeners) {
            listener.onStatus(code);
        }
    }
}
