/*
 * Shadows PackageInstaller.Session so that a commit drives the app's status receiver in two steps.
 * commit stores the receiver in the static statusReceiver and at once sends the
 * pending-user-action result. userConfirms later sends the success result to that same receiver,
 * so it must follow a commit. Both results go out through send.
 */
package host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Host setup: the system installer answers a committed session as on a device. It first asks
 * the user (STATUS_PENDING_USER_ACTION, with its confirm screen as EXTRA_INTENT); userConfirms()
 * plays the user and the installer then reports STATUS_SUCCESS to the same status receiver.
 */
@Implements(PackageInstaller.Session.class)
public class HostInstallerSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Action of the confirm-screen intent carried as EXTRA_INTENT; public so a test can match it.
     */
    public static final String CONFIRM_ACTION = "android.content.pm.action.CONFIRM_INSTALL";
    /**
     * Static, so the last commit of any session decides where both results go.
     */
    public static IntentSender statusReceiver;

    @Implementation
    @Override
    protected void commit(IntentSender receiver) {
        statusReceiver = receiver;
        send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM_ACTION).setPackage("com.android.packageinstaller")));
    }

    public static void userConfirms() {
        send(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    }

    private static void send(Intent result) {
        try {
            // Sent with code 0 and no finish callback or handler, with result as the fill-in
            // intent. A SendIntentException becomes unchecked, so the test fails at this point.
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
