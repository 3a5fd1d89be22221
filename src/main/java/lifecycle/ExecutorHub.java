package lifecycle;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app-wide background pool. Callers cast executor to ExecutorService; a test may put another
 * ExecutorService in its place.
 */
public class ExecutorHub {
    public static ExecutorHub instance;
    public Executor executor = Executors.newCachedThreadPool();

    public static synchronized ExecutorHub getInstance() {
        if (instance == null) {
            instance = new ExecutorHub();
        }
        return instance;
    }
}
