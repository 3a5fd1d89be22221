/*
 * Builds UTC calendars so a day can be compared without time-zone shifts.
 */
package app.calendar;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * UTC calendars for Month: a blank one, and the date of another calendar at midnight UTC.
 */
public class CalendarUtils {

    public static Calendar utcCalendar() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, so any field not set afterwards stays at its epoch value,
        // including the time of day.
        calendar.clear();
        return calendar;
    }

    public static Calendar toUtc(Calendar rawCalendar) {
        Calendar calendar = utcCalendar();
        // Only year, month and day are copied, read in rawCalendar's own zone; a local 23:30
        // therefore becomes midnight UTC of that same calendar day, not the next one.
        calendar.set(rawCalendar.get(Calendar.YEAR), rawCalendar.get(Calendar.MONTH), rawCalendar.get(Calendar.DAY_OF_MONTH));
        return calendar;
    }
}
