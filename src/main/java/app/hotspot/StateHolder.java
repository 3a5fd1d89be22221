/*
 * Wakes threads waiting on lock: signal() sets ready under the lock and notifies every waiter, and
 * ready is never cleared here.
 */
package app.hotspot;

public class StateHolder {
    public int sessionKey;
    public boolean success;
    public Object lock = new Object();
    public volatile boolean ready;

    public void signal() {
        synchronized (lock) {
            ready = true;
            lock.notifyAll();
        }
    }


    public interface StateListener {
    }
}
