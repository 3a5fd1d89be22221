/*
 * Defines an interface with no methods and one shared anonymous instance of it.
 */
package app.util;

public interface EmptyHolder {

    /**
     * The empty body compiles because there are no methods to implement.
     */
    EmptyHolder EMPTY = new EmptyHolder() {};
}
