/*
 * Holds only the two-method callback interface used for accept-or-decline answers, such as
 * PolicyDialog's.
 */
package ui;

/**
 * Tells a screen how the user answered a consent prompt.
 */
public class Notifier {
    public interface Callback {
        void onAccept();

        void onDecline();
    }
}
