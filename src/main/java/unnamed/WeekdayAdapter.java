/*
 * Lists weekday labels for a grid in locale order, starting from the calendar's first day of the
 * week. Each cell shows a short or narrow day name, with the long name in its content description.
 */
package unnamed;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import com.google.android.material.R;

public class WeekdayAdapter extends BaseAdapter {
    /**
     * Calendar.NARROW_FORMAT exists only from API 26, so older devices fall back to short names.
     */
    public static final int DAY_NAME_STYLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Calendar.NARROW_FORMAT : Calendar.SHORT;

    public final Calendar calendar = Dates.getCalendar();
    public final int maxDays = calendar.getMaximum(Calendar.DAY_OF_WEEK);
    public final int firstDayOfWeek = calendar.getFirstDayOfWeek();

    public Integer getItem(int position) {
        // Positions at or past the day count have no weekday and return null.
        return position < maxDays ? dayOfWeekAt(position) : null;
    }

    public final int dayOfWeekAt(int position) {
        // Wraps past the last day. With Monday first (2) and 7 days, position 6 gives 8, which
        // becomes 1 (Sunday).
        int dayOfWeek = position + firstDayOfWeek;
        return dayOfWeek > maxDays ? dayOfWeek - maxDays : dayOfWeek;
    }

    public int getCount() {
        return maxDays;
    }

    public long getItemId(int position) {
        // Every item reports ID 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            textView = (TextView) inflater.inflate(R.layout.mtrl_calendar_day_of_week, parent, false);
        }
        // The shared calendar is changed on every bind, so DAY_OF_WEEK must be set before both
        // display names are read.
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeekAt(position));
        String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, DAY_NAME_STYLE, Locale.getDefault());
        textView.setText(dayName);
        String dayNameLong = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        String description = String.format(parent.getContext().getString(R.string.mtrl_picker_day_of_week_column_header), dayNameLong);
        textView.setContentDescription(description);
        return textView;
    }
}
