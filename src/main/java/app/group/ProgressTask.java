/*
 * Wraps a SocketWorker connection and passes its packet and close callbacks to a listener held by
 * a weak reference. Callbacks are dropped once the task is stopped or detached, or once the
 * listener has been garbage-collected. close is guarded, so the worker is closed only once.
 */
package app.group;

import java.lang.ref.WeakReference;

public class ProgressTask implements SocketWorker.Callback {
     public int commandId;

     /**
      * Starts as an EmptyTask, so close and getAddress have a worker to call before a real one is
      * assigned.
      */
     public SocketWorker worker = new SocketWorker.EmptyTask();

     public int closeReason;

     /**
      * Weak, so this task does not keep the listener alive; a null reference means no callbacks
      * are delivered.
      */
     public WeakReference<Listener> listenerRef;

     public boolean stopped;

     public boolean ended;

     /**
      * Suppresses callbacks like stopped does, but leaves the worker open.
      */
     public boolean detached;

     public ProgressTask(int commandId) {
       this.commandId = commandId;
     }

     /**
      * Closing ends the connection: onDisconnected fires at most once, because close sets
      * stopped and later reports are not forwarded.
      */
     @Override
     public void onClosed(int reason) {
       this.closeReason = reason;
       WeakReference<Listener> ref = this.listenerRef;
       if (ref != null) {
         Listener listener = ref.get();
         if (listener != null && !this.stopped && !this.detached) {
           listener.onDisconnected(this);
         }
       }

       close();
     }

     @Override
     public void onPacket(IpEndpoint packet) {
       WeakReference<Listener> ref = this.listenerRef;
       if (ref != null) {
         Listener listener = ref.get();
         if (listener != null && !this.stopped && !this.detached) {
           listener.onPacket(packet, this);
         }
       }
     }

     /**
      * Synchronized and guarded by stopped, so worker.close runs once even when onClosed and
      * another caller race.
      */
     public synchronized void close() {
       if (this.stopped)
         return;
       this.stopped = true;
       this.worker.close();
     }

     public String getAddress() {
       return this.worker.getAddress();
     }

     public static interface Listener {
       public void onPacket(IpEndpoint packet, ProgressTask connection);

       public void onDisconnected(ProgressTask connection);
     }
}
