/*
 * A blocking message queue. Producers add immediate or time-stamped messages, and take() removes
 * the first due message in insertion order, otherwise sleeping until the nearest due time or a
 * wake-up. postResult() installs a sticky final message that take() returns on each later call,
 * ahead of anything queued. Every method that touches the list holds the single lock object, which
 * also carries the wake-ups through notify().
 */
package app.hotspot;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MessageQueue {
    public List<Message> queue;
    public Object lock = new Object();
    /**
     * Set only by postResult and never reset, not even by clearQueue.
     */
    public boolean ready;
    public Message current;

    public void clearQueue() {
        synchronized (lock) {
            queue.clear();
        }
    }

    public void postResult(int type, int arg, Object payload) {
        synchronized (lock) {
            ready = true;
            Message message = new Message();
            current = message;
            message.type = type;
            message.arg = arg;
            message.payload = payload;
            queue.clear();
            lock.notify();
        }
    }

    public Message take() {
        while (true) {
            Message message = null;
            synchronized (lock) {
                // The sticky message is returned without being removed, so every later take() gets
                // it too.
                if (ready && current != null) {
                    return current;
                }
                long delay = Long.MAX_VALUE;
                long now = SystemClock.elapsedRealtime();
                Iterator<Message> iterator = queue.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Message next = iterator.next();
                    long time = next.time;
                    // Immediate messages keep time 0. The scan runs in insertion order, so a due
                    // delayed message queued earlier is returned before a later immediate one.
                    if (time == 0 || time <= now) {
                        iterator.remove();
                        message = next;
                        break;
                    } else {
                        // With now at 1000 and messages due at 4000 and 2000, delay ends as 1000,
                        // the nearest.
                        if (time - now < delay) {
                            delay = time - now;
                        }
                    }
                }
                // Only future times enter delay, so it is at least 1 ms. With no delayed messages
                // it stays Long.MAX_VALUE, an effectively unbounded wait until a notify.
                if (message == null && delay >= 0) {
                    try {
                        lock.wait(delay);
                    } catch (InterruptedException e) {
                    }
                }
                if (message != null) {
                    return message;
                }
            }
        }
    }

    public void removeByType(int type) {
        synchronized (lock) {
            Iterator<Message> iterator = queue.iterator();
            while (iterator.hasNext()) {
                Message message = iterator.next();
                if (message.type == type) {
                    iterator.remove();
                }
            }
        }
    }

    public void post(int type) {
        enqueue(type, 0, null);
    }


    public void enqueue(int type, int arg, Object payload) {
        Message message = new Message();
        message.type = type;
        message.payload = payload;
        message.arg = arg;
        synchronized (lock) {
            queue.add(message);
            lock.notify();
        }
    }

    public void enqueueDelayed(int type, long delay) {
        Message message = new Message();
        message.type = type;
        // The deadline is an absolute elapsedRealtime value, so wall-clock changes do not shift
        // it. A delay of 0 is due at once.
        message.time = SystemClock.elapsedRealtime() + delay;

        synchronized (lock) {
            queue.add(message);
            lock.notify();
        }
    }

    {
        queue = new LinkedList<>();
    }

    public static class Message {
        public int arg;
        public Object payload;
        public long time;
        public int type;
    }

}
