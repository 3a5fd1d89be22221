package app.hotspot;

import app.group.Task;

/**
 * Does no work of its own: run() marks the result done and cancel() is empty.
 */
public class InitTask extends Task implements Task.Prioritized {

    @Override
    public void run() {
        result.success = true;
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getLabel() {
        return "InitTask";
    }

    @Override
    public int getLinkState() {
        return 1;
    }
}
