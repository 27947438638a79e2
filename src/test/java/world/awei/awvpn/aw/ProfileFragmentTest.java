/*
 * Drives MainActivity's profile tab through Robolectric against a local BackendStub. It covers the
 * account card before and after sign-up, VPN options that restart a connected tunnel only when
 * changed, the language picker, the update check, and the app-lock and launcher-icon rows. Each
 * test starts a fresh stub and clears the shared ApiClient. Teardown also clears the session and
 * LocaleManager's instance. Rx work runs on other threads, so tests poll with await while idling
 * the paused main looper.
 */
package world.awei.awvpn.aw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiClient;
import unnamed.AppLock;
import unnamed.LocaleManager;
import unnamed.UpdateChecker;

import stubs.server.BackendStub;

import world.awei.awvpn.MainActivity;
import world.awei.awvpn.R;
import world.awei.awvpn.vpncore.TunnelVpnService;
import world.awei.awvpn.vpncore.VpnControllerTest.LocalTunnelService;
import world.awei.awvpn.vpncore.VpnOptionsPreferenceActivity;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileFragmentTest {
    final Application app = RuntimeEnvironment.getApplication();

    BackendStub stub;

    @Before
    public void start() throws Exception {
        stub = BackendStub.start();
        ApiClient.INSTANCE = null;
    }

    @After
    public void reset() throws Exception {
        stub.stop();
        ApiClient.getInstance(app).getSession().clear();
        ApiClient.INSTANCE = null;
        // LocaleManager's private static field named instance is nulled by reflection, so the
        // Korean setting chosen in the language test does not carry into later tests.
        java.lang.reflect.Field f = LocaleManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Finds the profile tab by type among tabFragments rather than by index. It fails the test
     * with an AssertionError when no tab matches.
     */
    static ProfileFragment profile(MainActivity a) {
        for (Fragment f : a.tabFragments) if (f instanceof ProfileFragment) return (ProfileFragment) f;
        throw new AssertionError("no profile tab");
    }

    /**
     * Reads the current text of the view with that id; the view must exist and be a TextView, or
     * this throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Idles the main looper until the condition holds (Rx work runs on io threads), at most 10 s. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with a 50 ms sleep, idling the main looper after each sleep so
        // that posted results reach the views. It returns silently on timeout, so callers assert
        // the condition again afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void cardShowsGuestThenSignedInUser() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(a.getString(R.string.aw_profile_guest), text(a, R.id.profile_name));
        // While signed out, the card opens AuthActivity.
        a.findViewById(R.id.profile_card).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Sign-up goes to the stub and stores a session. The nickname is then edited directly on
        // the stub's user record, so the card can show it only by fetching again.
        ApiClient.getInstance(a).signUp("lee", "secret12", "lee@example.org").blockingGet();
        stub.users.get("lee").put("nickname", "Lee K");
        // Pausing and resuming makes the tab fetch the profile again; the fetch finishes off the
        // main thread, hence the await.
        c.pause().resume();
        await(() -> text(a, R.id.profile_name).equals("Lee K"));
        assertEquals("Lee K", text(a, R.id.profile_name));
        assertEquals("lee@example.org", text(a, R.id.profile_sub));
        a.findViewById(R.id.profile_card).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changedVpnOptionRestartsConnectedVpn() throws Exception {
        // Port 0 picks a free local port with a backlog of 1. bindTo points LocalTunnelService at
        // this socket, so the tunnel connects here.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ServiceController<LocalTunnelService> service = LocalTunnelService.bindTo(server);
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            a.findViewById(R.id.connect_button).performClick();
            ShadowLooper.idleMainLooper();
            // The connect click only records a service start; the recorded intent is delivered by
            // hand to the test service built by bindTo.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            await(() -> a.getVpnController().observeState().blockingFirst().isConnected());
            assertTrue(a.getVpnController().observeState().blockingFirst().isConnected());
            ProfileFragment p = profile(a);
            // Clears the recorded starts so the checks below see only services started after the
            // options screen returns.
            shadowOf(app).clearStartedServices();
            // unchanged: no restart
            p.openOptionsScreen(201);
            Intent screen = shadowOf(a).getNextStartedActivity();
            assertEquals(VpnOptionsPreferenceActivity.class.getName(), screen.getComponent().getClassName());
            // Returning RESULT_OK with no option changed must start no service.
            shadowOf(a).receiveResult(screen, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(app).getNextStartedService());

            p.openOptionsScreen(201);
            screen = shadowOf(a).getNextStartedActivity();
            // The options activity is built from the started intent, so a preference can be
            // changed through its fragment before the result is returned.
            VpnOptionsPreferenceActivity options = Robolectric.buildActivity(VpnOptionsPreferenceActivity.class, screen).setup().get();
            PreferenceFragmentCompat f = (PreferenceFragmentCompat) options.getSupportFragmentManager().getFragments().get(0);
            MultiSelectListPreference apps = f.findPreference(options.getString(R.string.vpnExcludedAppsPreference));
            apps.setValues(Collections.singleton("org.example.app"));
            shadowOf(a).receiveResult(screen, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
            // The excluded app is read back through AppPreferences under the same key, and a
            // changed option must start the service with ACTION_RESTART.
            assertEquals("org.example.app", new AppPreferences(app).getString("vpnExcludedAppsPreference", ""));
            assertEquals(TunnelVpnService.ACTION_RESTART, shadowOf(app).getNextStartedService().getAction());
        } finally {
            // Runs even when an assertion fails, so the service is destroyed and the local port is
            // released for the other tests.
            service.destroy();
            server.close();
        }
    }

    @Test
    public void languageChoiceRecreatesTheAppInKoreanOnTheProfileTab() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 2 is the profile tab here, as the currentTab check below confirms.
        c.get().bottomBar.tabs.get(2).performClick();
        ((android.view.ViewGroup) c.get().findViewById(R.id.settings_group)).getChildAt(6).performClick();
        // The seventh child of settings_group is clicked; the checks below show it opens a list
        // dialog whose second item selects Korean.
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the item at position 1, passing 1 as its id too.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper(); // returns: the hidden connect tab posts no endless map retry
        assertEquals("ko", LocaleManager.getInstance(app).getLanguage());
        // The activity is read from the controller again after the language change, then checked
        // for Korean text and for still being on tab 2.
        MainActivity a = c.get();
        assertEquals(2, a.currentTab);
        assertEquals("게스트", text(a, R.id.profile_name));
        assertEquals("연결", ((TextView) a.bottomBar.tabs.get(0).findViewById(R.id.tab_label)).getText().toString());
        assertEquals("연결되지 않음", text(a, R.id.status_title));
        a.bottomBar.tabs.get(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", ((ConnectFragment) a.tabFragments.get(0)).currentRegion); // the map is placed once shown
    }

    @Test
    public void updateCheckReportsTheNewerVersionUntilACheckFindsNone() throws Exception {
        // The stub reports 1.10.0 against the app's 1.2.94. This passes only if versions are
        // compared part by part (10 > 2), since as plain text "1.10.0" sorts below "1.2.94".
        stub.appVersion.put("version", "1.10.0");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The fifth child of service_group is the row clicked to run the check.
        View updateRow = ((android.view.ViewGroup) c.get().findViewById(R.id.service_group)).getChildAt(4);
        updateRow.performClick();
        await(() -> UpdateChecker.pendingVersion(app) != null);
        assertEquals("1.10.0", UpdateChecker.pendingVersion(app));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Resuming rebuilds the profile views, and the badge then names the pending version.
        c.pause().resume();
        assertEquals(c.get().getString(R.string.aw_update_badge, "1.10.0"), profile(c.get()).versionBadge.getText().toString());

        // A version equal to the app's leaves nothing pending and shows the up-to-date toast.
        stub.appVersion.put("version", "1.2.94");
        updateRow.performClick();
        await(() -> UpdateChecker.pendingVersion(app) == null);
        assertEquals(app.getString(R.string.aw_upgrade_latest), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLockIsSetAndTurnedOffAndTheLauncherIconPicked() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileFragment p = profile(a);
        android.view.ViewGroup privacy = a.findViewById(R.id.privacy_group);
        // With the lock off, the first privacy row starts an activity with the mode extra set to
        // 1.
        privacy.getChildAt(0).performClick();
        Intent set = shadowOf(a).getNextStartedActivity();
        assertEquals(1, set.getIntExtra("mode", 0));
        // The PIN is stored directly instead of typed, then RESULT_OK is delivered as that screen
        // would return it.
        AppLock.setPin(app, "123456");
        shadowOf(a).receiveResult(set, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.aw_applock_on), p.applockValue.getText().toString());

        // With the lock on, the same row shows a list instead; item 1 starts an activity with mode
        // 3.
        privacy.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        Intent close = shadowOf(a).getNextStartedActivity();
        assertEquals(3, close.getIntExtra("mode", 0));
        // LockActivity is built from that intent and the PIN is typed in. Its own result code is
        // what the fragment receives, so the lock turns off only if the PIN checks out.
        LockActivity verify = Robolectric.buildActivity(LockActivity.class, close).setup().get();
        LockActivityTest.type(verify, "123456");
        shadowOf(a).receiveResult(close, shadowOf(verify).getResultCode(), null);
        assertFalse(AppLock.isEnabled(app));
        assertEquals(app.getString(R.string.aw_applock_off), p.applockValue.getText().toString());

        // The third privacy row shows a list; item 1 enables the launcher alias named clock and
        // updates the row's value.
        privacy.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertEquals("clock", Disguise.getEnabledAlias(app).name);
        assertEquals(app.getString(R.string.aw_disguise_clock), p.disguiseValue.getText().toString());
    }
}
