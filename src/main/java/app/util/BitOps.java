/*
 * Sets, tests and merges bits in int masks. Example: setBit(5, 1) gives 7. Java masks shift counts
 * to 0..31, so bit 32 acts as bit 0.
 */
package app.util;

/**
 * Bit helpers for the history records' changed-column masks: bit n stands for column n.
 */
public class BitOps {
    public static int setBit(int mask, int bit) {
        return mask | (1 << bit);
    }

    public static boolean isSet(int mask, int bit) {
        return (mask & (1 << bit)) != 0;
    }

    public static boolean isEmpty(int mask) {
        return mask == 0;
    }

    public static int combine(int mask, int other) {
        return mask | other;
    }
}
