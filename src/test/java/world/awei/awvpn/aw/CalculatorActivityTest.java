/*
 * Drives the calculator screen through its on-screen buttons under Robolectric and checks two
 * things: its arithmetic, and its role as the unlock screen while concealment is on. Each test
 * starts with the app lock set to PIN 123456 and locked. press clicks buttons found by their label
 * text and reads the display back. state reads the enabled setting of a launcher alias component,
 * so a test can check which alias the concealment switch left visible.
 */
package world.awei.awvpn.aw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AppLock;
import unnamed.Concealment;
import world.awei.awvpn.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void lockOn() {
        // Runs before every test so each starts locked with a known PIN; the concealment test
        // needs both, because Concealment.enable is refused without a lock and the PIN typed on
        // the keypad must match.
        AppLock.lockNow();
        AppLock.setPin(ctx, "123456");
    }

    /** Presses the keys named, one label per character ("A" is AC). */
    static String press(CalculatorActivity a, String keys) {
        for (char c : keys.toCharArray()) {
            // Every other character must be the exact button text, including the typographic
            // minus, times and divide signs, not ASCII - * /.
            String label = c == 'A' ? "AC" : String.valueOf(c);
            // find returns null when no button has that label, so a mistyped key fails the test
            // with a NullPointerException here.
            find(a.getWindow().getDecorView(), label).performClick();
        }
        return a.display.getText().toString();
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals label, or null
     * when none does.
     */
    static View find(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    int state(String alias) {
        // Returns one of the PackageManager COMPONENT_ENABLED_STATE constants for the alias
        // activity named by the given suffix.
        return ctx.getPackageManager().getComponentEnabledSetting(new ComponentName(ctx, "world.awei.awvpn.alias." + alias));
    }

    @Test
    public void calculatorArithmetic() {
        assertTrue(Concealment.enable(ctx));
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // Keys continue from the previous result unless AC clears it: 12+3×4 gives 24, so
        // multiplication binds first; then 24−30 gives −6 and −6÷4 gives −1.5.
        assertEquals("24", press(calc, "12+3×4="));
        assertEquals("−6", press(calc, "−30="));
        assertEquals("−1.5", press(calc, "÷4="));
        // 0.1+.2 must read 0.3 with no binary rounding tail, and a leading dot counts as 0.
        assertEquals("0.3", press(calc, "A0.1+.2="));
        assertEquals("−2", press(calc, "A−5+3="));
        // Division by zero shows the error text instead of a number.
        assertEquals("错误", press(calc, "A5÷0="));
    }

    @Test
    public void concealmentOnUnlockFromCalculatorOff() {
        AppLock.disable(ctx);
        // Without a lock the switch is refused; setPin then turns the lock back on.
        assertFalse("needs the app lock", Concealment.enable(ctx));
        AppLock.setPin(ctx, "123456");
        Disguise.setActiveAlias(ctx, "clock");
        assertTrue(Concealment.enable(ctx));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Calc"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Clock"));
        // While the app is locked, concealment cannot be turned off.
        assertFalse("off needs an unlock", Concealment.disable(ctx));

        ActivityController<CalculatorActivity> calc = Robolectric.buildActivity(CalculatorActivity.class).setup();
        // A number that is not the PIN is simply calculated, and the app stays locked.
        assertEquals("654321", press(calc.get(), "654321="));
        assertTrue(Concealment.call(ctx, "status", null).getBoolean("locked"));
        // Entering the PIN followed by = unlocks and starts the main activity.
        press(calc.get(), "A123456=");
        Intent next = shadowOf(calc.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Bundle status = Concealment.call(ctx, "status", null);
        assertTrue(status.getBoolean("enabled") && !status.getBoolean("locked") && !AppLock.isRequired(ctx));
        Robolectric.buildActivity(MainActivity.class, next).setup();
        calc.pause().stop().destroy();

        assertTrue(Concealment.disable(ctx));
        assertFalse(Concealment.isEnabled(ctx));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Clock"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Calc"));
        // Turning concealment off brings back the clock alias that was active before it was turned
        // on.
        assertEquals("clock", Disguise.getEnabledAlias(ctx).name);
    }
}
