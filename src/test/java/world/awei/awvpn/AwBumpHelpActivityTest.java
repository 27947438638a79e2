/*
 * Clicks the help screen's next button through its pages, then checks the last page's state and
 * that one more click finishes the activity.
 */
package world.awei.awvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AwBumpHelpActivityTest {
    @Test
    public void nextStepsThroughThePagesAndFinishesOnTheLast() {
        AwBumpHelpActivity a = Robolectric.buildActivity(AwBumpHelpActivity.class).setup().get();
        // Three clicks move from page 0 to page 3. The looper is idled after each so the page
        // change runs, and the activity must not finish along the way.
        for (int i = 0; i < 3; i++) {
            a.nextView.performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(a.isFinishing());
        }
        assertEquals(3, a.viewPager.getCurrentItem());
        // On the last page skip is hidden and next shows the done text.
        assertEquals(View.INVISIBLE, a.skipView.getVisibility());
        assertEquals(a.getString(R.string.onboarding_done), a.nextView.getText().toString());
        a.nextView.performClick();
        assertTrue(a.isFinishing());
    }
}
