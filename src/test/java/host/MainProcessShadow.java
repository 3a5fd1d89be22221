/*
 * Shadows Process.myPid with a real Linux process whose command line carries the app's package
 * name. The first call starts the helper through bash, waits for its /proc cmdline to change, and
 * caches the pid in a JVM-wide system property. Later calls only parse that property. synchronized
 * keeps two first calls from starting two helpers.
 */
package host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Host setup: Android starts the app in a process named after its package. Here that process is a
 * helper started as {@code exec -a cn.qshareapp.android sleep}, and myPid() returns its pid, so
 * /proc/<pid>/cmdline names the package as on a device.
 */
@Implements(Process.class)
public class MainProcessShadow extends ShadowProcess {
    /**
     * A system property key, so the pid is kept for the whole JVM.
     */
    private static final String KEY = "host.mainProcessPid";

    @Implementation
    protected static synchronized int myPid() {
        String pid = System.getProperty(KEY);
        if (pid == null) {
            try {
                java.lang.Process helper = new ProcessBuilder("bash", "-c",
                        "exec -a cn.qshareapp.android sleep 3600").start();
                // The shutdown hook destroys the helper when the JVM exits; until then it sleeps
                // up to 3600 s.
                Runtime.getRuntime().addShutdownHook(new Thread(helper::destroy));
                pid = String.valueOf(helper.pid());
                java.nio.file.Path cmdline = java.nio.file.Paths.get("/proc", pid, "cmdline");
                // Polls up to 200 × 10 ms = 2 s until exec -a has renamed the process; after that
                // the pid is used even if cmdline still shows something else. Needs bash and
                // /proc.
                for (int i = 0; i < 200 && !new String(java.nio.file.Files.readAllBytes(cmdline))
                        .startsWith("cn.qshareapp.android"); i++) {
                    Thread.sleep(10);
                }
                System.setProperty(KEY, pid);
            } catch (java.io.IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return Integer.parseInt(pid);
    }
}
