/*
 * A task that always succeeds and pauses its worker for up to 1 s when the callback reports a P2P
 * group, and not at all otherwise; without a callback the default 1 s applies.
 */
package app.hotspot;

import app.group.Task;

public class ShutdownTask extends Task {

    public ShutdownCallback callback;
    public int delayMs = 1000;
    public Object lock = new Object();
    public ShutdownTask (ShutdownCallback callback)	 {
        this.callback = callback;
    }

    @Override
    public void run() {
        result.success = true;
        if (callback != null)
            delayMs = callback.hasP2pGroup()  ? 1000 : 0;
        synchronized (lock)	{
            if (delayMs != 0)	{
                try	{
                    // Returns after the timeout unless lock is notified; an interruption is
                    // swallowed.
                    lock.wait(delayMs);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public String getLabel() {
        return "ShutdownTask";
    }

    @Override
    public void cancel()	{

    }

    public interface ShutdownCallback	{
        public boolean hasP2pGroup();
    }

}
