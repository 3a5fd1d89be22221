package app.group;

import java.lang.ref.WeakReference;

public abstract class Task2 {
  public WeakReference<Callback> listenerRef;

  /**
   * Placeholder worker whose methods do nothing and whose name is the empty string.
   */
  public static class EmptyTask extends Task2 {
    @Override
    public void start2() {}
    
    @Override
    public void cancel() {}
    
    @Override
    public void handleResult(IpEndpoint packet) {}
    
    @Override
    public String getName() {
      return "";
    }
  }
  
  public abstract void start2();
  
  public abstract void cancel();
  
  public abstract void handleResult(IpEndpoint packet);
  
  public abstract String getName();
  
  /**
   * Forwards only while the callback is still reachable; otherwise the value is silently dropped.
   */
  public void notifyProgress(int progress) {
      Task2.Callback callback = null;
      WeakReference<Callback> ref = this.listenerRef;
      if (ref != null) {
          callback = ref.get();
          if (callback != null) {
              callback.notifyProgress(progress);
          }
      }

  }
  
  public static interface Callback {
    public void notifyProgress(int progress);
    
    public void onComplete(IpEndpoint packet);
  }
}
