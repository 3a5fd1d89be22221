/*
 * Abstract fragment base that keeps selection listeners for its selection type S in insertion
 * order.
 */
package app.calendar;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashSet;

public abstract class DateSelectorFragment<S> extends Fragment {
    public final LinkedHashSet<OnSelectionListener<S>> onSelectionListeners = new LinkedHashSet<>();


    /** Adds a selection listener. */
    public boolean addOnSelectionListener(OnSelectionListener<S> onSelectionListener) {
        // The set holds each listener once, so adding one already present returns false and
        // changes nothing.
        return onSelectionListeners.add(onSelectionListener);
    }

}
