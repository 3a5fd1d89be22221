/*
 * Callback interface whose onSelect receives the chosen value of type S.
 */
package app.calendar;

public interface SelectionListener<S> {
    void onSelect(S data);
}
