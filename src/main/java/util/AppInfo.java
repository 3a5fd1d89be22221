/*
 * Reads targetSdkVersion from the application info of ServerManager.appContext, which must be set
 * before the call.
 */
package util;

import app.context.ServerManager;

public class AppInfo {
    /**
     * The target SDK of this app, as the installed package declares it.
     */
    public static int getTargetSdkVersion() {
        return ServerManager.appContext.getApplicationInfo().targetSdkVersion;
    }
}
