package app.hotspot;

import app.group.HotspotSettings;
import app.group.Task;

/**
 * Command 5: after the group is left, forgets the Wi-Fi and hotspot state saved for it, so the
 * next group saves the state of that time.
 */
public class ResetTask extends Task implements Task.Prioritized {
    @Override
    public void run() {
        synchronized (HotspotSettings.class) {
            HotspotSettings.instance = null;
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public int getLinkState() {
        return 1;
    }

    @Override
    public String getLabel() {
        return "ResetTask";
    }
}
