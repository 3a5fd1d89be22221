package app.mime;

/**
 * A single check with no arguments; each implementer decides what counts as valid.
 */
public interface Validatable {

    boolean isValid();
}
