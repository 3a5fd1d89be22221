package app.group;

import android.os.Looper;


public class LinkState {
    public int pendingState = 0;
    public int targetState = -1;
    public int idleFlag = 0;
    public int state = 0;
    public ProtocolHandler.Callback callback;
    public ProtocolHandler protocol;
    public NullLinkStateListener idleHandler = new NullLinkStateListener();
    public ConnectionList notifier;
    public DeviceList deviceList;
    public int groupId;
    public EventDispatcher dispatcher;
    public Looper looper;

    public static class NullLinkStateListener extends ProtocolHandler {
        @Override
        public void onOpen(ProgressTask peer) {
        }

        @Override
        public void onClose() {
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public boolean handlePacket(IpEndpoint packet, ProgressTask peer) {
            return false;
        }

        @Override
        public void onPeerLost(ProgressTask peer) {
        }

        @Override
        public void onFailure(IpEndpoint packet, String reason) {
        }
    }

    public boolean isEnabled() {
        return state == 1;
    }

    public boolean isIdle() {
        return state == 0;
    }

    public boolean isBusy() {
        return state == 5 || state == 3;
    }

    public boolean isState(int value) {
        return value == pendingState;
    }

    public LinkState(Looper looper) {
        this.protocol = this.idleHandler;
        this.looper = looper;
    }
}
