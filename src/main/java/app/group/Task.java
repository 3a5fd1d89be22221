/*
 * Base for runnable steps of a session. Each task owns a Result that starts as success, and it can
 * read its session's key and shared attributes. Attribute access locks the session's map, so tasks
 * on different threads do not race on it.
 */
package app.group;

import java.util.HashMap;

public abstract class Task implements Runnable {
    public Result result;
    public Session session;

    public Task() {
        this.result = new Result();
    }

    public void attach(Session session) {
        this.session = session;
        this.onAttached(session);
    }

    public void onAttached(Session session) {
    }

    public abstract void cancel();

    /**
     * Returns -1 while the task has no session.
     */
    public int getSessionKey() {
        if (session != null) {
            return session.sessionKey;
        } else {
            return -1;
        }
    }

    /**
     * Without a session, reads return null and writes are dropped.
     */
    public Object getAttribute(String name) {
        Object value = null;
        if (session != null) {
            HashMap<String, Object> attributes = session.attributes;
            synchronized (attributes) {
                value = attributes.get(name);
            }
        }
        return value;
    }

    public void setAttribute(String name, Object value) {
        if (session != null) {
            HashMap<String, Object> attributes = session.attributes;
            synchronized (attributes) {
                attributes.put(name, value);
            }
        }
    }

    public abstract String getLabel();

    public interface Prioritized {
        int getLinkState();
    }
}
