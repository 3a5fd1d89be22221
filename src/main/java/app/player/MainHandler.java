/*
 * Holds one shared Handler in a volatile static field, so a value set on one thread is seen by
 * others; it starts null.
 */
package app.player;

import android.os.Handler;

    public class MainHandler {
        public static volatile Handler handler;
    }
