/*
 * Small string concatenation helpers.
 */
package app.util;

/**
 * Joins of short strings for log and header lines.
 */
public class StringUtils {
    public static String wrap(String prefix, String text, String suffix) {
        return prefix + text + suffix;
    }

    /**
     * Appends both strings to the builder and returns its whole text.
     */
    public static String concat(StringBuilder sb, String first, String second) {
        // The builder is changed in place, so its earlier contents appear in the result and stay
        // there for later appends.
        return sb.append(first).append(second).toString();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String withPrefix(String prefix, String text) {
        return prefix + text;
    }
}
