/*
 * Holds an ordered list of tasks for one owner, keyed by the owner's id, plus a shared attribute
 * map. addTask links each task and runs its attach hook before appending it, and nextIndex records
 * how far a runner has progressed.
 */
package app.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Session {
    public int sessionKey;
    public int nextIndex;
    public List<Task> tasks;
    public Task currentTask;
    public ConnectionCommand owner;
    public final HashMap<String, Object> attributes;

    public Session(ConnectionCommand owner) {
        this.tasks = new ArrayList<>();
        this.nextIndex = 0;
        this.owner = owner;
        this.sessionKey = owner.id;
        this.attributes = new HashMap<>();
    }

    public void addTask(Task task) {
        task.session = this;
        task.onAttached(this);
        tasks.add(task);
    }
}
