package app.group;

/**
 * Implementations get the channel on open, on each packet and on peer loss, but not on close or
 * failure.
 */
public abstract class ProtocolHandler {
    public int kind;
    public int level;

    public abstract void onOpen(ProgressTask channel);

    public abstract void onClose();

    public abstract boolean isReady();

    public abstract boolean handlePacket(IpEndpoint packet, ProgressTask channel);

    public abstract void onPeerLost(ProgressTask channel);

    public abstract void onFailure(IpEndpoint packet, String message);

    public interface Callback {}
}
