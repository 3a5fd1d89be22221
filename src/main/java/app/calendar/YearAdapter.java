/*
 * RecyclerView adapter that shows one year per row for a MaterialCalendar. Row position p shows
 * the year X.a.year + p, and X.e gives the row count. Each bound row gets the year as text, a
 * content description built from a string resource, and a style taken from the calendar's b0
 * CalendarStyle. Each row's text also gets a click listener built from this adapter and that row's
 * year.
 */
package app.calendar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.qshareapp.android.R;

import com.google.android.material.datepicker.MaterialCalendar;

import java.util.Calendar;
import java.util.Locale;

public class YearAdapter extends RecyclerView.Adapter {
    public final MaterialCalendar<?> calendar;

    public YearAdapter(MaterialCalendar<?> calendar) {
        this.calendar = calendar;
    }

    @Override
    public RecyclerView.a0_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        return new YearViewHolder(
                (TextView) ViewInflater.inflate(parent, R.layout.mtrl_calendar_year, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.a0_2 viewHolder, final int position) {
        YearViewHolder holder = (YearViewHolder) viewHolder;
        // If X.a.year is Y, position 3 shows year Y + 3.
        final int year = calendar.X.a.year + position;
        final Context context = holder.yearText.getContext();
        final String yearDescription = context
                .getString(R.string.mtrl_picker_navigate_to_year_description);
        // The number is formatted with the default locale, so its digits follow the user's locale.
        // The description resource takes the year as its format argument.
        holder.yearText.setText(String.format(Locale.getDefault(), "%d", year));
        holder.yearText.setContentDescription(String.format(yearDescription, year));

        CalendarStyle calendarStyle = calendar.b0;
        // The todayUtc calendar is read once to choose the current-year style. It is then reused
        // as scratch space to read the year of each selected millisecond value.
        final Calendar thisYear = CalendarUtils.todayUtc();
        CalendarItemStyle style =
                thisYear.get(Calendar.YEAR) == year
                        ? calendarStyle.currentYearStyle
                        : calendarStyle.defaultStyle;
        // A selected value in this row's year switches the style to selectedYearStyle, which takes
        // precedence over the current-year style. Later iterations cannot switch it back.
        for (Long daySelected : calendar.W.v()) {
            thisYear.setTimeInMillis(daySelected);
            if (thisYear.get(Calendar.YEAR) == year) {
                style = calendarStyle.selectedYearStyle;
            }
        }
        style.apply(holder.yearText);
        holder.yearText.setOnClickListener(new com.google.android.material.datepicker.g_2(this, year));
    }

    @Override
    public int getItemCount() {
        return calendar.X.e;
    }

    /**
     * Holder whose item view is itself the year TextView.
     */
    public static class YearViewHolder extends RecyclerView.a0_2 {
        public final TextView yearText;

        public YearViewHolder(final TextView itemView) {
            super(itemView);
            yearText = itemView;
        }
    }

    /** Subtracts the first year of the range from the given value. */
    public int positionToYear(int position) {
        // The inverse of the mapping in onBindViewHolder: a value Y maps back to row Y - X.a.year.
        return position - calendar.X.a.year;
    }
}
