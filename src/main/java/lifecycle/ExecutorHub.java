/*
 * A lazily created singleton that holds a cached thread pool, which makes threads as tasks need
 * them and reuses idle ones.
 */
package lifecycle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app-wide background pool; a test may put another ExecutorService in its place.
 */
public class ExecutorHub {
    public static ExecutorHub instance;
    /**
     * Not final, so it can be replaced; callers should read it at each use.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized ExecutorHub getInstance() {
        if (instance == null) {
            instance = new ExecutorHub();
        }
        return instance;
    }
}
