/*
 * Reports whether the user has accepted the policy, read as the PREF_POL preference, and on the
 * first accepted check starts the ad SDK; with no preferences loaded or no acceptance it returns
 * false.
 */
package ads;

import android.content.SharedPreferences;

import com.quavito.app.QSApplication;

import app.mime.AppPreferences;

public class PolicyGate {

    public static boolean policyAccepted = false;

    public static boolean checkPolicyAccepted() {
        AppPreferences appPreferences = AppPreferences.getInstance();
        SharedPreferences preferences = appPreferences.preferences;
        if (preferences != null && preferences.getBoolean("PREF_POL", false)) {
            // The static flag limits the SDK start to the first accepted check; later checks just
            // return true.
            if (policyAccepted == false) {
                policyAccepted = true;
                AdSdkInitializer.initAdSdk(QSApplication.instance);
            } 
            return true;
        } else
            return false;
    }
}
