/*
 * The UTC calendar WeekdayAdapter reads; its first day of the week follows the default locale.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public final class Dates {
    public static Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}
