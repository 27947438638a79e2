/*
 * Drives the PIN lock screen by tapping its keypad, covering setting a PIN, unlocking when the
 * main activity redirects to it, and changing the PIN. open builds the lock screen with a mode
 * passed through createIntent. type presses the keys and advances the main looper so delayed
 * checks run before the test asserts. All steps share the app-wide lock state in AppLock, so
 * within the test they must run in this order.
 */
package world.awei.awvpn.aw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppLock;
import world.awei.awvpn.MainActivity;
import world.awei.awvpn.R;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    static LockActivity open(int mode) {
        Intent intent = LockActivity.createIntent(RuntimeEnvironment.getApplication(), mode);
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    /** Types six digits on the keypad and lets the check and the reset run. */
    static void type(LockActivity a, String pin) {
        ViewGroup keypad = a.findViewById(R.id.lock_keypad);
        // Digits 1 to 9 map to keypad children 0 to 8 and digit 0 maps to child 10, so the child
        // at index 9 is never pressed; for example, '5' clicks child 4.
        for (char c : pin.toCharArray()) keypad.getChildAt(c == '0' ? 10 : c - '1').performClick();
        // 400 ms of looper time covers the delayed check and reset after the last digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static boolean errorShown(LockActivity a) {
        return a.findViewById(R.id.lock_error).getVisibility() == View.VISIBLE;
    }

    @Test
    public void setUnlockWrongPinAndChange() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        AppLock.lockNow();
        // Mode 1 sets a new PIN, entered twice.
        LockActivity set = open(1);
        type(set, "123456");
        type(set, "654321");
        // A different second entry shows the error, keeps the screen open and leaves the lock off.
        assertTrue("mismatch refused", errorShown(set) && !set.isFinishing() && !AppLock.isEnabled(ctx));
        type(set, "123456");
        type(set, "123456");
        assertTrue(set.isFinishing() && AppLock.isEnabled(ctx));
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        // The stored preferences must not contain the PIN as plain text.
        assertFalse(ctx.getSharedPreferences("aw_applock", 0).getAll().toString().contains("123456"));

        AppLock.lockNow();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a PIN set and the app locked, creating the main activity starts the lock screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), next.getComponent().getClassName());
        LockActivity unlock = Robolectric.buildActivity(LockActivity.class, next).setup().get();
        type(unlock, "111111");
        assertTrue(errorShown(unlock) && !unlock.isFinishing() && AppLock.isRequired(ctx));
        type(unlock, "123456");
        assertTrue(unlock.isFinishing() && !AppLock.isRequired(ctx));

        // Mode 2 changes the PIN: the current PIN first, then the new one twice.
        LockActivity change = open(2);
        type(change, "000000");
        // A wrong current PIN keeps the flow at its first step.
        assertTrue("wrong current PIN refused", errorShown(change) && change.step == 0);
        type(change, "123456");
        type(change, "222222");
        type(change, "222222");
        assertTrue(change.isFinishing() && AppLock.verifyPin(ctx, "222222") && !AppLock.verifyPin(ctx, "123456"));
    }
}
