/*
 * Exercises RegionListPreference's dialog against a BackendStub: the listed region codes, the
 * region and node handed to the listener, a route choice reported with its session, and the
 * empty-list hint that reloads on tap. pick opens the dialog on a bare activity and waits until
 * the chosen row is loaded and bound. It then taps the row's radio button and confirms with the
 * positive button.
 */
package world.awei.awvpn.vpncore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.BackendStub;
import unnamed.ApiClient;
import unnamed.ProxyRouter;
import world.awei.awvpn.R;

@RunWith(RobolectricTestRunner.class)
public class RegionListPreferenceTest {
    private BackendStub stub;
    private AppCompatActivity activity;
    /**
     * Collects each listener call as region|node, over every pick made in one test.
     */
    private final List<String> chosen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        // Nulls the shared ApiClient so that no client from an earlier test is reused against this
        // test's stub.
        ApiClient.INSTANCE = null;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s. Unlike the profile test's helper, this one
        // asserts the condition at the end, so a timeout fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the picker as the connect tab does, taps the row of the region and confirms. */
    private List<String> pick(String region) throws InterruptedException {
        RegionListPreference pref = new RegionListPreference(activity);
        pref.setOnRegionSelectedListener((r, node) -> chosen.add(r + "|" + node));
        pref.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        List<String> codes = new ArrayList<>();
        // The code list is rebuilt on each poll because the rows arrive asynchronously. The wait
        // ends only when the region's row is bound; before it is listed, indexOf gives -1, and no
        // holder exists at -1.
        await(() -> {
            codes.clear();
            for (RegionListPreference.ListRow row : pref.adapter.rows) codes.add(row.code);
            return list.findViewHolderForAdapterPosition(codes.indexOf(region)) != null;
        });
        // Clicks the row's radio button rather than the row itself.
        list.findViewHolderForAdapterPosition(codes.indexOf(region)).itemView
                .findViewById(R.id.regionRowRadioButton).performClick();
        ShadowLooper.idleMainLooper();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the codes as they stood when the row appeared. The expected lists in the tests
        // show an empty code first.
        return codes;
    }

    @Test
    public void listsTheServersRegionsAndHandsTheChoiceToTheListener() throws Exception {
        stub.config.put("tunnel_mode", "hysteria2");
        stub.servers.add(new JSONObject().put("name", "NY").put("region", "us")
                .put("uri", "hysteria2://p@127.0.0.1:1#NY"));
        // Both the config and the server refresh must report success before the dialog opens.
        assertTrue(ProxyRouter.refreshConfigAsync(activity).blockingGet());
        assertTrue(ProxyRouter.fetchServers(activity).blockingGet());
        assertEquals(Arrays.asList("", "JP", "US"), pick("US"));
        // The node part after the separator is empty for this pick.
        assertEquals(Arrays.asList("US|"), chosen);
    }

    @Test
    public void routeChoiceIsReportedToTheRouteHostWithTheSession() throws Exception {
        assertTrue(ProxyRouter.refreshConfigAsync(activity).blockingGet());
        // The session id set here must come back in the region report that the stub records.
        ProxyRouter.setRouteSessionId(activity, "s-42");
        assertEquals(Arrays.asList("", "JP", "US"), pick("JP"));
        assertEquals(Arrays.asList("JP|"), chosen);
        await(() -> stub.regionReports.stream().anyMatch(r -> "JP".equals(r.optString("region"))));
        JSONObject report = stub.regionReports.stream()
                .filter(r -> "JP".equals(r.optString("region"))).findFirst().get();
        assertEquals("s-42", report.optString("session_id"));
        assertEquals("JP", ProxyRouter.getRouteRegion(activity));
        // The route host's words read as a ready line and as a report with nothing to warn of.
        assertEquals("connected", ProxyRouter.getRouteStatus(activity, "JP"));
        await(() -> "connected".equals(ProxyRouter.getRouteLastStatus(activity)));
    }

    @Test
    public void emptyRouteListShowsTheLoadFailedHintWhoseTapFillsTheList() throws Exception {
        // With no countries on the stub, the hint shows the load-failed text and route_info is
        // saved as an empty JSON array.
        stub.countries.clear();
        assertTrue(ProxyRouter.refreshConfigAsync(activity).blockingGet());
        RegionListPreference pref = new RegionListPreference(activity);
        pref.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView hint = dialog.findViewById(R.id.empty_hint);
        assertEquals(activity.getString(R.string.aw_region_load_failed), hint.getText().toString());
        // Waiting for the empty array ensures the first load has finished before a country is
        // added, so the tap is what loads it.
        await(() -> "[]".equals(ProxyRouter.prefs(activity).getString("route_info", "")));
        stub.countries.add(new JSONObject().put("country", "US").put("servers", 1));
        hint.performClick();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // The tap refills the list: one country is counted and a holder is bound at position 1.
        await(() -> pref.adapter.getCountryCount() == 1 && list.findViewHolderForAdapterPosition(1) != null);
    }
}
