/*
 * Mutable record for one link. It holds a numeric state read through the is-methods, pending and
 * notified command ids, and references to the protocol, lists, dispatcher and Looper. protocol
 * starts as a NullLinkStateListener, a ProtocolHandler whose methods do nothing, so it is non-null
 * from construction on.
 */
package app.group;

import android.os.Looper;


public class LinkState {
    public int pendingCommand = 0;
    /**
     * notifiedCommand starts at -1 and pendingCommand at 0, so the two differ before any command
     * is recorded.
     */
    public int notifiedCommand = -1;
    public int uiState = 0;
    public int state = 0;
    public ProtocolHandler.Callback callback;
    public ProtocolHandler protocol;
    public NullLinkStateListener idleHandler = new NullLinkStateListener();
    public ConnectionList connections;
    public DeviceList deviceList;
    public int groupType;
    public EventDispatcher dispatcher;
    public Looper looper;

    public static class NullLinkStateListener extends ProtocolHandler {
        @Override
        public void onOpen(ProgressTask peer) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public boolean exitGroup() {
            return false;
        }

        @Override
        public boolean handlePacket(IpEndpoint packet, ProgressTask peer) {
            // Both handlePacket and exitGroup return false here, and every other callback is
            // empty.
            return false;
        }

        @Override
        public void onPeerLost(ProgressTask peer) {
        }

        @Override
        public void sendData(IpEndpoint packet, String address) {
        }
    }

    public boolean isEnabled() {
        return state == 1;
    }

    public boolean isIdle() {
        return state == 0;
    }

    public boolean isBusy() {
        // States 5 and 3 both count as busy, 1 is enabled and 0 is idle.
        return state == 5 || state == 3;
    }

    public boolean isPendingCommand(int commandId) {
        return commandId == pendingCommand;
    }

    public LinkState(Looper looper) {
        this.protocol = this.idleHandler;
        this.looper = looper;
    }
}
