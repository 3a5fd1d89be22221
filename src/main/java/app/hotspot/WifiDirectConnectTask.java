package app.hotspot;

import app.context.SessionInfo;
import app.group.Task;
import app.p2p.P2pManagerWrapper;

/**
 * Starts a group the way this device can: as Wi-Fi Direct group owner where Wi-Fi Direct is
 * available, otherwise as a hotspot. The chosen task runs inside this one and its result is this
 * task's result.
 */
public class WifiDirectConnectTask extends Task implements Task.Prioritized {
    public P2pManagerWrapper p2pManager;
    public String ssid;
    public SessionInfo config;
    public StateHolder.StateListener callback;
    public Task startTask;
    public boolean cancelled;

    public WifiDirectConnectTask(P2pManagerWrapper p2pManager, String ssid, SessionInfo config, StateHolder.StateListener callback) {
        this.p2pManager = p2pManager;
        this.ssid = ssid;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void run() {
        p2pManager.prepare();
        synchronized (this) {
            if (cancelled) {
                result.fail(0);
                return;
            }
            if (p2pManager.isReady()) {
                startTask = new WifiDirectStartTask(p2pManager, ssid, config);
            } else {
                startTask = new StartHotspotTask(ssid, config, callback);
            }
            startTask.attach(session);
        }
        startTask.run();
        result = startTask.result;
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        if (startTask != null) {
            startTask.cancel();
        }
    }

    @Override
    public int getLinkState() {
        Task task = startTask;
        return task instanceof Task.Prioritized ? ((Task.Prioritized) task).getLinkState() : 1;
    }

    @Override
    public String getLabel() {
        return "WifiDirectConnectTask";
    }
}
