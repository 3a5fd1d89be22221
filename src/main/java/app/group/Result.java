/*
 * Mutable outcome of a task. It starts out successful, fail flips it to failed with an error code,
 * and the optional extras map is created only on the first putExtra.
 */
package app.group;

import java.util.HashMap;

public class Result {
    public boolean success;
    public int errorCode;
    public HashMap<String, Object> extras;

    public Result() {
        this.success = true;
    }

    public void fail(int error) {
        success = false;
        errorCode = error;
    }

    public void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
    }

    @Override
    public String toString() {
        return "Result:" + success + " error code:" + errorCode;
    }
}
