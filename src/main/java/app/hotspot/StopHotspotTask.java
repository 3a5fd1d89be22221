/*
 * Stops a hosted hotspot: switches sockets to the Wi-Fi factory, optionally waits up to one second
 * on lock, and stops HotspotService on API 26 and up. It then restores the hotspot state under the
 * settings lock and, unless keepWifi is set, restores the Wi-Fi network saved as pendingSsid.
 */
package app.hotspot;

import android.os.Build;

import app.group.HotspotSettings;
import app.group.SocketFactories;
import app.group.Task;
import hotspot.HotspotService;

public class StopHotspotTask extends Task implements Task.Prioritized
{
    /**
     * When true, run pauses up to one second on lock before stopping; a notify on lock cuts the
     * pause short.
     */
    public boolean waitBeforeStop;
    public boolean keepWifi;
    public Object lock = new Object();
    
    public StopHotspotTask(boolean waitBeforeStop, boolean keepWifi)
    {
        super();
        this.waitBeforeStop = waitBeforeStop;
        this.keepWifi = keepWifi;
    }

    @Override
    public void run()
    {
        SocketFactories.useWifiFactory();
        result.success = true;
        
        if (waitBeforeStop)
        {
            synchronized(lock)
            {
                try
                {
                    lock.wait(1000);
                }
                catch(Exception e){
                }
                
            }
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            HotspotService.stopHotspotService();
        }
        HotspotSettings settings = HotspotSettings.getInstance();
        synchronized(settings)
        {
            settings.restoreHotspot();
        }
        
        if (!keepWifi)
        {
            HotspotSettings.getInstance().restorePendingSsid();
        }
    }

    @Override
    public String getLabel()
    {
        return "StopHotspotTask";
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
