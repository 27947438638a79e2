/*
 * Checks, on a Robolectric activity with a paused main looper, how
 * PrivateBrowserGuard.showIntroIfNeeded gates the private browser on a connection check. Accepting
 * the intro while disconnected shows a toast and starts nothing. Accepting while connected starts
 * the browser. Once accepted, a later call starts the browser without a new dialog.
 */
package world.awei.awvpn.aw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import world.awei.awvpn.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PrivateBrowserGuardTest {
    @Test public void vpnDroppingWhileTheIntroIsOpenKeepsItUnseenAndTheIntroShowsOnce() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array lets the lambdas passed below read the value that the test flips
        // between calls.
        boolean[] connected = {true};

        // The VPN drops while the intro is open: nothing opens and the intro comes back.
        PrivateBrowserGuard.showIntroIfNeeded(a, () -> connected[0]);
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        connected[0] = false;
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is paused, so the work the click posts (the toast, any activity start) runs
        // only when the looper is idled here.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.aw_private_browser_requires_vpn), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        connected[0] = true;
        PrivateBrowserGuard.showIntroIfNeeded(a, () -> connected[0]);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog instance shows that accepting while disconnected did not mark the intro as
        // seen.
        assertNotSame(intro, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(a).getNextStartedActivity());

        // Seen once: the browser opens straight away.
        PrivateBrowserGuard.showIntroIfNeeded(a, () -> connected[0]);
        // The latest dialog is still the second one, so this third call opened no dialog.
        assertSame(again, ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }
}
