/*
 * Appends a whole string to one builder and its character at initialIndex to another.
 */
package app.media;

public final class TextAppender {
    public static void appendWithInitial(StringBuilder pinyin, String value, int initialIndex,
                                         StringBuilder initials) {
        pinyin.append(value);
        initials.append(value.charAt(initialIndex));
    }
}
