package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.PAUSED;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.server.BackendStub;
import world.awei.awvpn.MainActivity;
import world.awei.awvpn.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(PAUSED)
public class AppsFragmentTest {
    private BackendStub stub;
    private MainActivity activity;
    private AppsFragment fragment;

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        ApiClient.INSTANCE = null;
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void show() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bottomBar.tabs.get(1).performClick();
        fragment = (AppsFragment) activity.tabFragments.get(1);
        settle();
    }

    private void settle() throws Exception {
        for (int i = 0; i < 1000 && fragment.loading; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(!fragment.loading);
    }

    private void retry() throws Exception {
        fragment.getView().findViewById(R.id.apps_retry).performClick();
        settle();
    }

    @Test
    public void listsTheAppsFromTheServer() throws Exception {
        show();
        assertEquals(1, fragment.adapter.getItemCount());
        assertEquals("Notes", fragment.adapter.items.get(0).optString("name"));
        assertEquals(View.GONE, fragment.offlineBanner.getVisibility());
        assertTrue(fragment.fromRemote);
    }

    @Test
    public void serverDownFallsBackToCacheThenBundledListWithBannerAndRetryLoadsAgain() throws Exception {
        show();
        stub.stop();
        retry();
        assertEquals(View.VISIBLE, fragment.offlineBanner.getVisibility());
        assertEquals("Notes", fragment.adapter.items.get(0).optString("name"));

        assertTrue(new File(activity.getFilesDir(), "aw_apps_cache.json").delete());
        retry();
        assertEquals(View.VISIBLE, fragment.offlineBanner.getVisibility());
        assertEquals(0, fragment.adapter.getItemCount());
        assertEquals(activity.getString(R.string.aw_apps_empty), fragment.errorText.getText().toString());

        stub = BackendStub.start();
        ApiClient.INSTANCE = null;
        retry();
        assertEquals(View.GONE, fragment.offlineBanner.getVisibility());
        assertEquals(1, fragment.adapter.getItemCount());
    }

    @Test
    public void rowOpensAnInstalledAppAndOtherwiseItsDownloadLink() throws Exception {
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(notes, launcher);
        stub.apps.add(new JSONObject().put("name", "Maps").put("package_name", "org.example.maps")
                .put("download_url", stub.origin() + "/download/maps.apk"));
        show();

        AppsFragment.AppViewHolder row = fragment.adapter.createViewHolder(fragment.appsList, 0);
        fragment.adapter.bindViewHolder(row, 0);
        assertEquals(activity.getString(R.string.aw_app_open), row.actionView.getText().toString());
        row.actionView.performClick();
        assertEquals(notes, shadowOf(activity).getNextStartedActivity().getComponent());

        fragment.adapter.bindViewHolder(row, 1);
        assertEquals(activity.getString(R.string.aw_app_get), row.actionView.getText().toString());
        row.itemView.performClick();
        Intent get = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertEquals(stub.origin() + "/download/maps.apk", get.getDataString());
    }
}
