package app.text;

public class StringUtils2 {
    public static String concat(String first, String second) {
        return first + second;
    }

    public static String withPrefix(String prefix, String text) {
        return prefix + text;
    }
}
