/*
 * Base fragment with no-op defaults: a back press reports unhandled by returning false, and new
 * intents are ignored.
 */
package app.resource;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.mime.Validatable;

public class BaseFragment extends Fragment implements Validatable {
    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void onNewIntent(Intent intent) {
        // do nothing
    }
}
