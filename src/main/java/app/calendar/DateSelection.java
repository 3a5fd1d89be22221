/*
 * Declares a selection type with nullable millisecond and time-zone fields, plus a shared EMPTY
 * instance built from nulls.
 */
package app.calendar;

import java.util.TimeZone;

public class DateSelection {
    public static final DateSelection EMPTY = new DateSelection(null, null);

    public final Long selectedMillis = null;
    public final TimeZone zone = null;

    public DateSelection(Long selectedMillis, TimeZone zone) {}
}
