/*
 * Truncates times to local day starts in the default time zone and formats durations.
 */
package app.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Day arithmetic for lists grouped by date.
 */
public class DayUtils {
    /** Local midnight of the day that holds the given time (ms). */
    public static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Duration as m:ss, or h:mm:ss from one hour on. */
    public static String formatDuration(long ms) {
        // Milliseconds below a second are dropped. Example: 3725000 ms is 3725 s and gives
        // "1:02:05", while 65000 ms gives "1:05".
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
