/*
 * Offers a back press to each visible fragment that implements Validatable, in the manager's list
 * order, and stops at the first one that consumes it. Hidden fragments are never asked.
 */
package app.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.mime.Validatable;

/**
 * Hands the back key to the shown fragments of a manager.
 */
public class FragmentUtil {
    /** True when a shown fragment took the back press (its onBackPressed returned true). */
    public static boolean handleBack(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.isVisible() && fragment instanceof Validatable && ((Validatable) fragment).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
