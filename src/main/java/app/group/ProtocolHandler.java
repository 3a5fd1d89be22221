package app.group;

/**
 * Implementations get the channel on open, on each packet and on peer loss, but not on start,
 * exit or send.
 */
public abstract class ProtocolHandler {
    public int commandId;
    public int groupType;

    public abstract void onOpen(ProgressTask channel);

    public abstract void onStart();

    public abstract boolean exitGroup();

    public abstract boolean handlePacket(IpEndpoint packet, ProgressTask channel);

    public abstract void onPeerLost(ProgressTask channel);

    public abstract void sendData(IpEndpoint packet, String address);

    public interface Callback {}
}
