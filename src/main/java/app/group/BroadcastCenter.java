/*
 * Sends one kind of Intent, tagged with an integer type, to listeners that are held only through
 * weak references. register adds a listener once. For a sticky center it also posts the most
 * recent Intent to the new listener on the given Handler. broadcast records the Intent and calls
 * every live listener at once on the calling thread. Every method that touches the list is
 * synchronized on the center, and dead references are pruned whenever the list is walked.
 */
package app.group;

import android.content.Intent;
import android.os.Handler;

import app.context.ServerManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BroadcastCenter {
    /**
     * With weak references, a listener that nothing else holds can be collected, and it then
     * silently stops getting events.
     */
    public List<WeakReference<BroadcastListener>> listeners = new LinkedList<>();
    public Intent lastIntent;
    public boolean sticky;
    public int type;

    public BroadcastCenter(int type) {
        this.type = type;
        this.sticky = true;
    }

    public synchronized void register(Handler handler, final BroadcastListener listener) {
        BroadcastListener existing;

        Iterator<WeakReference<BroadcastListener>> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            existing = iterator.next().get();
            if (existing == null) {
                iterator.remove();
            } else if (existing == listener) {
                // The match is by identity, so the same object registered twice is kept once and
                // gets no second replay.
                return;
            }
        }
        this.listeners.add(new WeakReference<>(listener));
        if (!this.sticky) {
            return;
        }
        if (this.lastIntent != null) {
            final Intent intent = this.lastIntent;
            // The replay is posted instead of run inline. It therefore runs after register returns
            // and outside this lock, and it delivers the Intent captured here even if a newer one
            // is broadcast first.
            handler.post(new Runnable() {
                public void run() {
                    listener.onBroadcast(BroadcastCenter.this.type, intent);
                }
            });
        }
    }

    public synchronized void broadcast(Intent intent) {
        // The Intent is stored even on a non-sticky center, but register only replays it when
        // sticky is true.
        this.lastIntent = intent;
        if (ServerManager.inited) {
            LinkLog.logDebug("WBNCenter", "broadcast action " + this.type + " lastIntent " + this.lastIntent);
        }
        Iterator<WeakReference<BroadcastListener>> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            BroadcastListener listener = iterator.next().get();
            if (listener == null) {
                iterator.remove();
            } else {
                // Listener code runs while this center's lock is held and while the list is being
                // iterated.
                listener.onBroadcast(this.type, this.lastIntent);
                if (ServerManager.inited) {
                    LinkLog.logDebug("WBNCenter", "broadcast to " + listener);
                }
            }
        }
    }

    public synchronized void unregisterListener(BroadcastListener listener) {
        BroadcastListener target;
        Iterator<WeakReference<BroadcastListener>> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            target = iterator.next().get();
            if (target == null || target == listener) {
                iterator.remove();
            }
        }
    }

    public synchronized void clear() {
        this.listeners.clear();
        // Because the Intent is forgotten, listeners registered after clear get no replay until
        // the next broadcast.
        this.lastIntent = null;
    }

    public BroadcastCenter(int type, boolean sticky) {
        this.type = type;
        this.sticky = sticky;
    }
}
