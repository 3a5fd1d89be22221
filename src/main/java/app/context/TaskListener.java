/*
 * Base listener with empty callbacks. Subclasses override only the events they need and register
 * through ServerManager.addListener.
 */
package app.context;

import app.device.Device;

public class TaskListener {
    public void onProgress(int commandId, int state, int reason) {
        
    }

    public void onAdded(Device device) {
        
    }

    public void onRemoved(Device device) {
        
    }

    public void onStateChanged(int sessionKey, boolean success) {
        
    }

    public void onStatus(int status) {
        
    }
}
