/*
 * Two public directory references, root and current. current starts equal to root and can be
 * reassigned on its own.
 */
package cursor;

import java.io.File;

/**
 * Where a received index is being written: the root of the current item or set member, and the
 * directory that the index has entered below it.
 */
public class PathCursor {
    public File root;
    public File current;

    public PathCursor(File root) {
        this.root = root;
        this.current = root;
    }
}
