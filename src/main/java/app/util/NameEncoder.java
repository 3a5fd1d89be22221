/*
 * Escapes a string byte by byte into a file-name segment and limits its length.
 */
package app.util;

import java.nio.charset.StandardCharsets;

/**
 * Turns any string (a peer key, a uid with "/", ":" or "|") into one file-name segment, always
 * the same for the same input: bytes other than letters, digits, "-", "_" and an inner "." become
 * %XX, and overlong results are cut and end in the input's hash.
 */
public class NameEncoder {

    public static String encode(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || (c == '.' && out.length() > 0)) {
                out.append(c);
            } else {
                // Each UTF-8 byte becomes two upper-case hex digits, so "é" turns into "%C3%A9".
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        // A result over 200 chars keeps its first 160, then "~" and the input's hashCode in hex.
        if (out.length() > 200) {
            return out.substring(0, 160) + "~" + Integer.toHexString(s.hashCode());
        }
        return out.toString();
    }
}
