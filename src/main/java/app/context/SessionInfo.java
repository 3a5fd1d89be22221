package app.context;

/**
 * How to create a group. Plain holder with no checks; groupType starts at 0 and the other fields
 * at Java defaults.
 */
public class SessionInfo {
    public int groupType = 0;
    public String passphrase;
    public boolean manualStart;
    public int band;
    public int mode;
}
