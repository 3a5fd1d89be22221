/*
 * Logs a message prefix followed by the list's member count.
 */
package app.group;

public final class UserListLogger {
    public static void log(DeviceList list, StringBuilder sb, String tag) {
        sb.append(list.size());
        LinkLog.logDebug(tag, sb.toString());
    }
}
