package app.resource;

import androidx.fragment.app.Fragment;

import app.mime.Validatable;
import app.util.FragmentUtil;

/**
 * Base for screens that take part in back handling through isValid.
 */
public abstract class BaseFragment2 extends Fragment implements Validatable {

    public String name;

    /**
     * Passes back handling to FragmentUtil.handleBack and returns its result unchanged.
     */
    @Override
    public boolean isValid() {
        return FragmentUtil.handleBack(getChildFragmentManager());
    }
}
