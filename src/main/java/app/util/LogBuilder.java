/*
 * Wraps text in a new StringBuilder so callers can append more.
 */
package app.util;

/**
 * Starts a log line: a StringBuilder that already holds the given text.
 */
public class LogBuilder {
    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }
}
