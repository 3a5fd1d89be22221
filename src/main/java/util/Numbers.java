package util;

public class Numbers {
    public static int toInt(int value) {
        return value;
    }
}
