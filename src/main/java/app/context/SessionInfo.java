package app.context;

/**
 * Plain holder with no checks; state starts at 0 and the other fields at Java defaults.
 */
public class SessionInfo {
    public int state = 0;
    public String address;
    public boolean connected;
    public int port;
    public int timeout;
}
