/*
 * Maps a data server's refusal code to a history status through a fixed table.
 */
package app.net;

/**
 * A data server's refusal as a history status: 400 (the sender has no such row, or cancelled it)
 * is cancelled (30), 402 (the sender does not know this device) is peer gone (600), any other is
 * failed (300).
 */
public class HttpStatusMapper {
    public static int mapStatus(int http) {
        if (http == 400) {
            return 30;
        }
        // For example, 404 or 500 both give 300.
        return http == 402 ? 600 : 300;
    }
}
