/*
 * Keeps one lazily created instance per process, whose base is fixed when getInstance first
 * creates it.
 */
package app.util;

/**
 * Group ids are base + command id. The base is the time this process made its first group, so
 * ids of a later run are larger than those of an earlier one.
 */
public class IdSource {
    public static IdSource instance;
    public long base = System.currentTimeMillis();

    public static synchronized IdSource getInstance() {
        // The method is synchronized, so two first calls can't create two bases.
        if (instance == null) {
            instance = new IdSource();
        }
        return instance;
    }
}
