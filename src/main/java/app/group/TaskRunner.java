/*
 * Worker thread that takes tasks from its session in list order and runs them one at a time
 * outside the lock, posting 2000 with each finished task to the sink. When no task can be taken it
 * posts 2001 with the session, if there is one, and waits on lock. Code that sets session or
 * appends tasks must therefore notify lock to wake it.
 */
package app.group;

public class TaskRunner extends Thread {
    public Session session;
    public Sink sink;
    public Object lock;
    public boolean stopped;

    public TaskRunner(Sink sink) {
        super("task_runner");
        this.sink = sink;
        this.lock = new Object();
    }

    @Override
    public void interrupt() {
        // Set before the wake-up, so the woken thread sees it and ends.
        stopped = true;
        super.interrupt();
    }

    @Override
    public void run() {
        while (true) {
            if (!stopped) {
                Task task = null;
                synchronized (lock) {
                    if (session != null) {
                        Session current = session;
                        // A failed current task halts the session: nextIndex stays put and the
                        // runner idles. For example, with tasks [a, b] and a failing, b is never
                        // taken.
                        if ((current.currentTask == null || current.currentTask.result.success) && current.nextIndex < current.tasks.size()) {
                            task = current.tasks.get(current.nextIndex++);
                            current.currentTask = task;
                        }
                    }
                    if (task == null) {
                        if (session != null) {
                            ((ConnectionManager) sink).postMessage(2001, session);
                        }
                        try {
                            this.lock.wait();
                        } catch (InterruptedException e) {

                        }
                    }
                }
                if (task != null) {
                    // Runs outside the lock, then posts 2000 with the task; sink must be a
                    // ConnectionManager for both casts.
                    task.run();
                    ((ConnectionManager) sink).postMessage(2000, task);
                }
            } else {
                return;
            }

        }

    }

    public interface Sink {

    }
}
