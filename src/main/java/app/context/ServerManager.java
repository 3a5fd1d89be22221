/*
 * Process-wide singleton that fronts one ConnectionManager. It forwards commands, data, listener
 * registration and device queries to that manager, and starts the HTTP server thread on demand
 * with the static appContext. The nested ActivityTracker, registered as lifecycle callbacks,
 * signals the connection handler in two cases: when the first activity starts (message 2012 at
 * once) and when the last one stops (message 2011 after a delay). It reaches the manager only
 * through peekInstance, so the lifecycle alone never creates a manager.
 */
package app.context;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.group.ConnectionCommand;
import app.group.ConnectionManager;
import app.group.EventDispatcher;
import app.group.IpEndpoint;

import app.hotspot.StateHolder;

import app.device.Device;

import app.server.HttpServer;

public class ServerManager {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    public static volatile ServerManager instance;
    public static Context appContext;
    public static boolean inited;
    public static Notification notification;
    public static ActivityTracker activityTracker;
    public HttpServer httpServer;

    public ConnectionManager core = new ConnectionManager();

    /**
     * Returns 0 when no manager exists yet, without creating one.
     */
    public static int getPendingCommand() {
        ServerManager manager = peekInstance();
        return manager != null ? manager.core.connState.pendingCommand : 0;
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check under the lock
     * stops two racing threads from each creating one.
     */
    public static ServerManager getInstance() {
        if (instance == null) {
            synchronized (ServerManager.class) {
                if (instance == null) {
                    instance = new ServerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the field without creating an instance, so getPendingCommand and the lifecycle callbacks never
     * start a manager as a side effect.
     */
    public static synchronized ServerManager peekInstance() {
        return instance;
    }

    public void cancelSession(int session) {
        ConnectionManager core = this.core;
        // Reading pendingEvent and signalling it happen under core.lock, so the event checked is
        // the one signalled. A session that does not match the current sessionKey does nothing.
        synchronized (core.lock) {
            StateHolder current = core.pendingEvent;
            if (current != null && session == current.sessionKey) {
                current.signal();
            }
        }
    }

    public void sendCommand(ConnectionCommand command) {
        ConnectionManager core = this.core;
        // When the core has not started, setEnabled(false) runs first; the command then goes out
        // as message 2002.
        if (!core.started) {
            core.setEnabled(false);
        }
        core.postMessage(2002, command);
    }

    public Device findDevice(String deviceId) {
        return this.core.devices.findByAddress(deviceId);
    }

    public List<Device> getDevices() {
        return this.core.devices.getAll();
    }

    public int getDeviceCount() {
        return this.core.devices.size();
    }

    public void addListener(TaskListener listener) {
        EventDispatcher dispatcher = this.core.dispatcher;
        // The contains check keeps a single entry when the same listener registers twice.
        if (!dispatcher.listeners.contains(listener)) {
            dispatcher.listeners.add(listener);
        }
    }

    public void sendData(int id, byte[] data, String deviceId) {
        ConnectionManager core = this.core;
        // An unknown deviceId drops the data silently. Otherwise the payload is wrapped as
        // IpEndpoint(3, id, data) and sent to the device's address.
        Device device = core.devices.findByAddress(deviceId);
        if (device != null) {
            IpEndpoint packet = new IpEndpoint(3, id, data);
            core.connState.protocol.sendData(packet, device.address);
        }
    }

    /**
     * Synchronized, so concurrent calls start at most one server thread; once httpServer is set,
     * later calls do nothing.
     */
    public void startServer() {
        synchronized (this) {
            if (this.httpServer == null) {
                this.httpServer = new HttpServer(appContext);
                new Thread(this.httpServer, "SocketHttpServer").start();
            }
        }
    }

    public void stopGroup() {
        this.core.stopGroup(0, 0);
    }

    public void removeListener(TaskListener listener) {
        this.core.dispatcher.listeners.remove(listener);
    }

    public static class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Weak references let a stopped activity be collected; cleared entries are pruned in
         * onActivityStopped.
         */
        public List<WeakReference<Activity>> startedActivities = new LinkedList();

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            this.startedActivities.add(new WeakReference(activity));
            // A size of 1 after the add means this is the only started activity. Removing both
            // messages first cancels a delayed 2011 left by a recent stop, so switching activities
            // within 5 s does not let 2011 fire.
            if (this.startedActivities.size() == 1) {
                ServerManager manager = ServerManager.peekInstance();
                if (manager != null) {
                    ConnectionManager core = manager.core;
                    core.handler.removeMessages(2011);
                    core.handler.removeMessages(2012);
                    core.handler.sendEmptyMessage(2012);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Iterator<WeakReference<Activity>> it = this.startedActivities.iterator();
            while (it.hasNext()) {
                WeakReference<Activity> activityRef = it.next();
                // Matches by identity and also drops entries whose activity has already been
                // collected.
                if (activityRef.get() == activity || activityRef.get() == null) {
                    it.remove();
                }
            }
            // no started activity is left: post message 2011 after a 5 s delay
            if (this.startedActivities.size() == 0) {
                ServerManager manager = ServerManager.peekInstance();
                if (manager != null) {
                    ConnectionManager core = manager.core;
                    // Clearing both messages first leaves only the new delayed 2011 pending; a
                    // start within the delay removes it again.
                    core.handler.removeMessages(2011);
                    core.handler.removeMessages(2012);
                    core.handler.sendEmptyMessageDelayed(2011, 5000L);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
