package app.calendar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * One calendar month, held as a UTC calendar set to day 1. Equality, hash and parcels use only
 * year and month.
 */
public final class Month implements Comparable<Month>, Parcelable {


    /** The {@link java.util.Calendar} for the first day of this Month. */
    public final Calendar calendar;
    /** The year in {@link #calendar}. */
    public final int year;
    /** The month of the year corresponding to {@link #calendar}. */
    public final int month;
    /** The number of days in a week. */
    public final int daysInWeek;
    /** The number of days in the month corresponding to {@link #calendar}. */
    public final int daysInMonth;
    /** The time in milliseconds since January 1, 1970, 00.00.00 GMT. */
    public final long timeInMillis;

    // A cached string for Month.getLongName().
    public String longName;

    public Month(Calendar rawCalendar) {
        // Sets day 1 on the passed calendar itself, so the caller's instance is changed.
        rawCalendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar = CalendarUtils.toUtc(rawCalendar);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        // For a Gregorian calendar getMaximum gives 7; getActualMaximum depends on the month, e.g.
        // 28 or 29 for February.
        daysInWeek = calendar.getMaximum(Calendar.DAY_OF_WEEK);
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        timeInMillis = calendar.getTimeInMillis();
    }

    /** Returns the Month of the given year and month. */
    public static Month of(int year, int month) {
        // month is 0-based as in Calendar.MONTH, so 0 is January.
        final Calendar utcCalendar = CalendarUtils.utcCalendar();
        utcCalendar.set(Calendar.YEAR, year);
        utcCalendar.set(Calendar.MONTH, month);
        return new Month(utcCalendar);
    }

    /** Returns the Month containing the given moment. */
    public static Month fromTimeInMillis(long timeInMillis) {
        final Calendar utcCalendar = CalendarUtils.utcCalendar();
        utcCalendar.setTimeInMillis(timeInMillis);
        return new Month(utcCalendar);
    }


    @Override
    public int compareTo(Month other) {
        // Orders by the instant of each calendar, not by the year and month fields used in equals.
        return this.calendar.compareTo(other.calendar);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Month)) {
            return false;
        }
        Month other = (Month) obj;
        return month == other.month && year == other.year;
    }

    /** Returns how many days the first day of this month lies after the first day of the week. */
    public int firstDayOffset() {
        int firstDayOfMonthWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        int firstDayOfWeekWeekday = calendar.getFirstDayOfWeek();
        // E.g. a month starting on Wednesday (4) with weeks from Sunday (1) gives 3; a month
        // starting on Sunday (1) with weeks from Monday (2) gives -1 + 7 = 6.
        int offset = firstDayOfMonthWeekday - firstDayOfWeekWeekday;
        if (offset < 0) {
            offset += daysInWeek;
        }
        return offset;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {month, year});
    }

    /** Returns the month and year as formatted text, cached after the first call. */
    public String getLongName(Context context) {
        if (longName == null) {
            long timeInMillis = calendar.getTimeInMillis();
            // The calendar is midnight UTC on day 1. Subtracting the default zone offset keeps
            // local formatting on that month; west of UTC it would otherwise show the previous
            // month. The text is cached per instance, so later calls return it even with another
            // context.
            longName = DateUtils.formatDateTime(
                    context,
                    timeInMillis - TimeZone.getDefault().getOffset(timeInMillis),
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
        }
        return longName;
    }

    /** Returns a new instance of Month which represents this instance plus the desired number of months. */
    public Month addMonths(int months) {
        Calendar newCalendar = CalendarUtils.toUtc(calendar);
        newCalendar.add(Calendar.MONTH, months);
        return new Month(newCalendar);
    }

    /** Returns the difference between two Month objects in number of months. */
    public int monthsUntil(Month other) {
        // The 12-months-per-year arithmetic below holds only for Gregorian calendars.
        if (!(calendar instanceof GregorianCalendar)) {
            throw new IllegalArgumentException("Only Gregorian calendars are supported.");
        }

        // E.g. from month 11 of one year to month 1 of the next: 1 * 12 + (1 - 11) = 2. The result
        // is negative when other is earlier.
        return (other.year - year) * 12 + (other.month - month);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only year and month are written, in this order, and read back in the same order. The
        // creator rebuilds through of(), so the cached long name is not carried.
        dest.writeInt(year);
        dest.writeInt(month);
    }

    public static final Parcelable.Creator<Month> CREATOR = new Parcelable.Creator<Month>() {
        @Override
        public Month createFromParcel(Parcel source) {
            final int year = source.readInt();
            final int month = source.readInt();
            return Month.of(year, month);
        }

        @Override
        public Month[] newArray(int size) {
            return new Month[size];
        }
    };
}
