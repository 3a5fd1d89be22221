package app.util;

import java.util.Calendar;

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
}
