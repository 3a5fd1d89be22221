/*
 * Abstract base fragment that answers the Validatable back call by asking FragmentUtil to handle
 * the child fragment manager's back stack.
 */
package app.resource;

import androidx.fragment.app.Fragment;

import app.mime.Validatable;
import app.util.FragmentUtil;

/**
 * Base for screens that take part in back handling through onBackPressed.
 */
public abstract class ParentFragment extends Fragment implements Validatable {

    public String name;

    /**
     * Passes back handling to FragmentUtil.handleBack and returns its result unchanged.
     */
    @Override
    public boolean onBackPressed() {
        // Uses the child manager, so nested fragments are handled before the activity acts.
        return FragmentUtil.handleBack(getChildFragmentManager());
    }
}
