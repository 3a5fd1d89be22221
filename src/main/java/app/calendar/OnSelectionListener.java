/*
 * Abstract callback whose onSelect receives the selected value of type S.
 */
package app.calendar;

public abstract class OnSelectionListener<S> {
    public abstract void onSelect(S data);
}
