package app.group;

/**
 * Implementations get the channel on open, on each packet and on peer loss, but not on close or
 * failure.
 */
public abstract class ProtocolHandler {
    public int kind;
    public int level;

    public abstract void onOpen(ColumnTypes channel);

    public abstract void onClose();

    public abstract boolean isReady();

    public abstract boolean handlePacket(Packet packet, ColumnTypes channel);

    public abstract void onPeerLost(ColumnTypes channel);

    public abstract void onFailure(Packet packet, String message);

    public interface Callback {}
}
