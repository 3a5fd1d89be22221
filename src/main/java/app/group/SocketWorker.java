/*
 * Base for a connection to one group peer: subclasses open, send and close, and report a closing
 * through a callback held only weakly.
 */
package app.group;

import java.lang.ref.WeakReference;

public abstract class SocketWorker {
  /**
   * Weak, so a worker that outlives its screen or owner does not keep the callback alive; a
   * closing reported after collection is lost.
   */
  public WeakReference<Callback> listenerRef;

  /**
   * Placeholder worker whose methods do nothing and whose address is the empty string.
   */
  public static class EmptyTask extends SocketWorker {
    @Override
    public void close() {}
    
    @Override
    public void start() {}
    
    @Override
    public void send(IpEndpoint packet) {}
    
    @Override
    public String getAddress() {
      // The empty string, not null, so address comparisons on a placeholder do not match a null
      // address.
      return "";
    }
  }
  
  public abstract void close();
  
  public abstract void start();
  
  public abstract void send(IpEndpoint packet);
  
  public abstract String getAddress();
  
  /**
   * Forwards only while the callback is still reachable; otherwise the value is silently dropped.
   */
  public void notifyClosed(int reason) {
      WeakReference<Callback> ref = this.listenerRef;
      if (ref != null) {
          Callback callback = ref.get();
          if (callback != null) {
              callback.onClosed(reason);
          }
      }

  }
  
  public static interface Callback {
    public void onClosed(int reason);
    
    public void onPacket(IpEndpoint packet);
  }
}
