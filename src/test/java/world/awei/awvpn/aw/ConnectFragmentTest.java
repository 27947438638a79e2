/*
 * Exercises the main screen's connect tab end to end under Robolectric in paused looper mode,
 * where main-thread work runs only when a test idles the looper. A loopback ServerSocket stands in
 * as the tunnel's peer. LocalTunnelService is bound to it in setUp, the connect button's service
 * intent is handed to that controller by hand, and bytes written to the accepted socket drive the
 * traffic statistics. start is called inside each test rather than in setUp, so a test can prepare
 * static state, such as the backend stub and its config, before the activity is built.
 */
package world.awei.awvpn.aw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;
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

import stubs.server.BackendStub;
import unnamed.ApiClient;
import unnamed.ProxyRouter;
import unnamed.ThemeSwitcher;
import world.awei.awvpn.MainActivity;
import world.awei.awvpn.R;
import world.awei.awvpn.vpncore.TunnelVpnService;
import world.awei.awvpn.vpncore.VpnControllerTest.LocalTunnelService;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectFragmentTest {

    Application app;
    ServerSocket server;
    ServiceController<LocalTunnelService> service;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        service = LocalTunnelService.bindTo(server);
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work the activity posted while it was created, which the paused looper would
        // otherwise leave pending.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws IOException {
        service.destroy();
        server.close();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
        // posted UI updates land; the final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    void waitForTitle(int res) throws InterruptedException {
        waitUntil(() -> text(R.id.status_title).equals(app.getString(res)));
    }

    @Test
    public void tapConnectsAndDisconnectsAndPrivateBrowserNeedsTheConnection() throws Exception {
        start();
        waitForTitle(R.string.aw_title_off);
        List<String> titles = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.status_title)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Records each distinct title once, in order, skipping a repeat of the one just
                // seen, so the list holds the sequence of states rather than every text set.
                if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(s.toString())) titles.add(s.toString());
            }
        });
        // Before a connection exists, the private browser entry only shows a toast and opens no
        // dialog.
        activity.findViewById(R.id.private_browser_entry).performClick();
        assertEquals(app.getString(R.string.aw_private_browser_requires_vpn), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.connect_button).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records started services, so the intent is read back and delivered to
        // the local service controller, which runs onStartCommand.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TunnelVpnService.class.getName(), start.getComponent().getClassName());
        service.withIntent(start).startCommand(0, 1);
        waitForTitle(R.string.aw_title_on);
        TextView time = activity.findViewById(R.id.stat_time).findViewById(R.id.stat_value);
        // The session timer must have ticked past zero but stay under ten seconds, shown as mm:ss.
        waitUntil(() -> time.getText().toString().matches("00:0[1-9]"));
        // A packet received shows as a rate for a second, then the rate falls back to zero.
        TextView down = activity.findViewById(R.id.stat_down).findViewById(R.id.stat_value);
        Socket peer = server.accept();
        DataOutputStream packets = new DataOutputStream(peer.getOutputStream());
        // Writes a 2-byte length of 4800, followed by that many zero bytes, to the tunnel's side
        // of the socket.
        packets.writeShort(4800);
        packets.write(new byte[4800]);
        packets.flush();
        waitUntil(() -> !down.getText().toString().equals("0 B/s"));
        // Waits first for the rate to rise above zero and then for it to drop back, so a rate that
        // only accumulated would fail.
        waitUntil(() -> down.getText().toString().equals("0 B/s"));

        activity.findViewById(R.id.private_browser_entry).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once connected, confirming the dialog starts the isolated private browser activity.
        ShadowLooper.idleMainLooper();
        assertEquals(PrivateBrowserActivity.Isolated.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.connect_button).performClick();
        // One second of looper time lets the disconnect finish and the title settle on off.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The watcher was added while the title already read off, so off appears only once, at the
        // end.
        assertEquals(List.of(app.getString(R.string.aw_title_connecting), app.getString(R.string.aw_title_on),
                app.getString(R.string.aw_title_disconnecting), app.getString(R.string.aw_title_off)), titles);
        peer.close();
    }

    @Test
    public void regionChoiceIsSavedShownAndMovesTheMap() {
        start();
        WorldMapView map = activity.findViewById(R.id.region_map);
        // The map's pan before a region is chosen, used to check that choosing one moves it.
        float autoPan = map.getPanX();
        activity.findViewById(R.id.region_card).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        String japan = app.getString(R.string.aw_region_jp);
        // Only rows the RecyclerView has laid out are its children, so Japan must be among the
        // rows shown when the dialog opens.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (japan.equals(((TextView) list.getChildAt(i).findViewById(R.id.regionRowText)).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The choice is stored as its region code in the tray preferences, under the key named by
        // egressRegionPreference.
        assertEquals("JP", new AppPreferences(app).getString(app.getString(R.string.egressRegionPreference), ""));
        assertEquals(japan, text(R.id.region_name));
        // The pan must differ by more than one unit from where it started.
        assertNotEquals(autoPan, map.getPanX(), 1f);
    }

    @Test
    public void announcementBarShowsTheFirstTitleAndTheLaunchPopupAndOpensTheList() throws Exception {
        BackendStub stub = BackendStub.start();
        try {
            // Clears the static client so the config refresh does not reuse one built in an
            // earlier test.
            ApiClient.INSTANCE = null;
            stub.config.put("announcement_popup", "launch");
            // The stub already holds a first announcement; this one is added after it, and the bar
            // must still show the first title, Welcome.
            stub.announcements.add(new JSONObject().put("title", "Second").put("content", "More"));
            ProxyRouter.refreshConfig(app);
            start();
            waitUntil(() -> text(R.id.announce_text).equals("Welcome"));
            // With announcement_popup set to launch, the first announcement's popup is already
            // open once the screen has loaded.
            AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Service is up", ((TextView) popup.findViewById(R.id.ann_content)).getText().toString());
            activity.findViewById(R.id.announce_bar).performClick();
            ShadowLooper.idleMainLooper();
            // Tapping the bar opens a separate dialog carrying the announcements list title.
            AlertDialog all = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.aw_announcements_title),
                    ((TextView) all.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        } finally {
            // Stops the stub even when an assert fails, so it does not keep running into later
            // tests.
            stub.stop();
        }
    }

    /** AppCompat applies a night mode switch to every activity it still holds, earlier tests' too: keep only this one. */
    @SuppressWarnings("unchecked")
    static void onlyThisFollowsNightMode(AppCompatActivity a) throws ReflectiveOperationException {
        // Reads AppCompatDelegate's private static collection of delegates by reflection; the
        // removeIf also drops references already cleared, since their get returns null.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<WeakReference<AppCompatDelegate>>) delegates.get(null)).removeIf(d -> d.get() != a.getDelegate());
    }

    /** In each state the status pill's text keeps a readable contrast (4.5:1) with both ends of the pill's fill. */
    static void assertPillTextReads(MainActivity a) {
        // The first tab fragment is the connect tab.
        ConnectFragment connect = (ConnectFragment) a.tabFragments.get(0);
        int[][] fills = {{R.color.aw_feature_bg, R.color.aw_surface2},
                {R.color.aw_pill_busy_start, R.color.aw_pill_busy_end}, {R.color.aw_pill_on_start, R.color.aw_pill_on_end}};
        // Each row index is passed as the connection state, so the rows must stay in the order of
        // states 0, 1 and 2.
        for (int state = 0; state < fills.length; state++) {
            // The two colors in each row are the start and end of the pill's fill in that state.
            connect.connectVisuals.setConnectionState(state, false);
            for (int fill : fills[state]) {
                assertTrue(ColorUtils.calculateContrast(connect.statusPill.getCurrentTextColor(), a.getColor(fill)) >= 4.5);
            }
        }
    }

    @Test
    public void themeToggleRecreatesTheAppInLightWithTheReveal() throws Exception {
        start();
        // Prunes the delegates first so the night mode switch recreates only this activity.
        onlyThisFollowsNightMode(activity);
        assertPillTextReads(activity);
        activity.findViewById(R.id.theme_toggle).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ThemeSwitcher.isDarkMode(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The switch recreates the activity, so the old instance is destroyed, and the
        // controller's current activity is the one checked for the light configuration.
        assertTrue(activity.isDestroyed());
        assertEquals(Configuration.UI_MODE_NIGHT_NO,
                controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // The reveal flag must be back to false after the idled second.
        assertFalse(ThemeSwitcher.revealPending);
        assertPillTextReads(controller.get());
        // back to the default (dark) that the next tests' application applies
        onlyThisFollowsNightMode(controller.get());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }
}
