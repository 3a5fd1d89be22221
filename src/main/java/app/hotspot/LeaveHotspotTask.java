/*
 * Leaves a joined hotspot: marks the task successful, waits up to one second on lock, then
 * restores the applied SSID through HotspotSettings.
 */
package app.hotspot;

import app.group.HotspotSettings;
import app.group.Task;

public class LeaveHotspotTask extends Task implements Task.Prioritized
{
    public Object lock = new Object();
    @Override
    public void run()
    {
        this.result.success = true;
        synchronized(lock)
        {
            try
            {
                // A notify on lock from another thread ends the wait early; interruptions are
                // ignored.
                lock.wait(1000);
            }
            catch(Exception e){
            }
        }
        
        HotspotSettings.getInstance().restoreAppliedSsid();
    }

    @Override
    public String getLabel()
    {
        return "LeaveHotspotTask";
    }

    @Override
    public void cancel()
    {
    }

    @Override
    public int getLinkState()
    {
        return 1;
    }
}
