/*
 * Tears down the Wi-Fi Direct group. It restores the Wi-Fi socket factory first, pauses up to 1 s,
 * then removes the group and cleans up only if the manager is ready. It always reports success and
 * link state 1.
 */
package app.hotspot;

import app.group.SocketFactories;
import app.group.Task;
import app.p2p.P2pManagerWrapper;

public class WifiDirectStopTask extends Task implements Task.Prioritized {

    public P2pManagerWrapper manager;
    public Object lock = new Object();
    public WifiDirectStopTask(P2pManagerWrapper p2pManager)  {
        manager = p2pManager;
    }

    @Override
    public void run() {
        result.success = true;
        SocketFactories.useWifiFactory();
        synchronized (lock)	{
            try	{
                // Returns after 1 s unless lock is notified; an interruption is ignored.
                lock.wait(1000L);
            } catch (Exception e) {
            }
        }
        if (manager != null && manager.isReady()) {
            manager.removeGroup();
            manager.cleanup();
        }
    }

    @Override
    public int getLinkState() {
        return 1;
    }

    @Override
    public String getLabel() {
        return "WifiDirectStopTask";
    }

    @Override
    public void cancel()	{

    }
}
