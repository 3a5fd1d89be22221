package app.group;

import java.lang.ref.WeakReference;

/**
 * Listeners are held weakly; a collected listener simply receives no callbacks.
 */
public class ProgressTask implements Task2.Callback {
     public int queueIndex;

     public Task2 worker = new Task2.EmptyTask();

     public int progress;

     public WeakReference<Listener> listenerRef2;

     public boolean stopped;

     public boolean ended;

     public boolean detached;

     public ProgressTask(int position) {
       this.queueIndex = position;
     }

     /**
      * Any progress report ends the task: onFinished fires at most once, because cancel sets
      * stopped and later reports are not forwarded.
      */
     @Override
     public void notifyProgress(int value) {
       this.progress = value;
       WeakReference<Listener> ref = this.listenerRef2;
       if (ref != null) {
         Listener listener = ref.get();
         if (listener != null && !this.stopped && !this.detached) {
           listener.onFinished(this);
         }
       }

       cancel();
     }

     @Override
     public void onComplete(IpEndpoint p) {
       WeakReference<Listener> ref = this.listenerRef2;
       if (ref != null) {
         Listener listener = ref.get();
         if (listener != null && !this.stopped && !this.detached) {
           listener.onResultReady(p, this);
         }
       }
     }

     /**
      * Runs once; with the default EmptyTask worker this does nothing.
      */
     public synchronized void cancel() {
       if (this.stopped)
         return;
       this.stopped = true;
       this.worker.start2();
     }

     public String getTitle() {
       return this.worker.getName();
     }

     public static interface Listener {
       public void onResultReady(IpEndpoint packet, ProgressTask task);

       public void onFinished(ProgressTask task);
     }
}
