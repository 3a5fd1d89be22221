package app.mime;

/**
 * Takes the back key; each implementer decides whether it handles it.
 */
public interface Validatable {

    boolean onBackPressed();
}
