/*
 * Checks that MainActivity's first start opens the notification-permission rationale. Its continue
 * button must request POST_NOTIFICATIONS and finish the activity, and a second MainActivity start
 * must not open the rationale again.
 */
package world.awei.awvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionActivityTest {
    @Test
    public void mainOpensTheRationaleOnceAndItsButtonAsksAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationPermissionActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent main sent, so any extras main put on it reach the rationale.
        NotificationPermissionActivity a = Robolectric.buildActivity(NotificationPermissionActivity.class, intent).setup().get();
        String message = ((TextView) a.findViewById(R.id.messageTextView)).getText().toString();
        assertTrue(message.contains(a.getString(R.string.notifications_permission_rationale_vpn_state_bp)));
        a.findViewById(R.id.continue_btn).performClick();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(a.isFinishing());
        // Clears recorded starts, so the null below reflects only what the second start launched.
        shadowOf(a).clearNextStartedActivities();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
