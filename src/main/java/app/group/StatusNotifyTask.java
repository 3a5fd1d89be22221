/*
 * Runnable that delivers a status with two integer values to each listener on the dispatcher
 * through onProgress, in list order, using values fixed at construction.
 */
package app.group;

import app.context.TaskListener;

public class StatusNotifyTask implements Runnable {

    public final EventDispatcher dispatcher;
    public final int status;
    public final int value;
    public final int extra;

    public StatusNotifyTask(EventDispatcher dispatcher, int status, int value, int extra) {
        this.dispatcher = dispatcher;
        this.status = status;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public void run() {
        for (TaskListener listener : dispatcher.listeners) {
            listener.onProgress(status, value, extra);
        }
    }
}
