/*
 * Ends a join made through a network request: waits up to one second on lock, stops the given
 * callback, then clears appliedSsid to an empty string.
 */
package app.hotspot;

import app.group.HotspotSettings;
import app.group.Task;

public class WifiQExitTask extends Task implements Task.Prioritized
{
    /**
     * Stopped in run after the wait; a null value makes run throw at that call.
     */
    public ConnectivityCallback cleanup;
    public Object lock = new Object();
    
    public WifiQExitTask(ConnectivityCallback cleanup)
    {
        this.cleanup = cleanup;
    }
    
    @Override
    public void run()
    {
        this.result.success = true;
        synchronized(lock)
        {
            try
            {
                lock.wait(1000);
            }
            catch(Exception e){
            }
        }
        
        cleanup.stop();
        
        HotspotSettings.getInstance().appliedSsid = "";
    }

    @Override
    public String getLabel()
    {
        return "WifiQExitTask";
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
