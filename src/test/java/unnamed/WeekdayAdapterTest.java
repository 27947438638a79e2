/*
 * Checks that WeekdayAdapter orders its seven days from the default locale's first weekday and
 * renders each day as a TextView. Each view has a one-letter label and a content description
 * holding the full day name in that locale. Locale.setDefault is JVM-wide, so the starting locale
 * is saved and put back after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeekdayAdapterTest {
    /**
     * Captured when the test instance is built, before the test changes the locale.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void weekStartsOnTheLocalesFirstDay() {
        Locale.setDefault(Locale.US);
        assertEquals(Calendar.SUNDAY, (int) new WeekdayAdapter().getItem(0));

        Locale.setDefault(Locale.GERMANY);
        WeekdayAdapter adapter = new WeekdayAdapter();
        assertEquals(7, adapter.getCount());
        assertEquals(Calendar.MONDAY, (int) adapter.getItem(0));
        assertEquals(Calendar.SUNDAY, (int) adapter.getItem(6));
        // Position 7 is one past Sunday; the adapter answers null rather than throwing.
        assertNull(adapter.getItem(7));

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView first = (TextView) adapter.getView(0, null, parent);
        assertEquals("M", first.getText().toString());
        assertTrue(first.getContentDescription().toString().contains("Montag"));
        // Passing first as convertView checks that a recycled view is rebound: the Monday view now
        // describes Sunday.
        TextView last = (TextView) adapter.getView(6, first, parent);
        assertTrue(last.getContentDescription().toString().contains("Sonntag"));
    }
}
