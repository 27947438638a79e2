/*
 * Covers MainActivity's start. The bottom bar and container are shown, and tab clicks hide the
 * other tab fragments, with the selection surviving recreate. A signed-in start posts a device
 * check-in to a backend stub. AppLog rows reach the view model's paged log flow and its count
 * flow.
 */
package world.awei.awvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;

import io.reactivex.subscribers.TestSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.BackendStub;
import unnamed.ApiClient;
import unnamed.AppLog;
import world.awei.awvpn.aw.AwBottomBar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndShowsTheBottomBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bar = activity.findViewById(R.id.main_bottom_bar);
        assertTrue(bar instanceof AwBottomBar);
        assertTrue(bar.isShown());
        assertTrue(activity.findViewById(R.id.main_container).isShown());
    }

    @Test
    public void tabsSwitchByShowHideAndSurviveRecreation() {
        // The controller is kept so recreate can be called on the same activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Taps the third tab; idling runs the resulting fragment change.
        activity.bottomBar.tabs.get(2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.tabFragments.get(0).isHidden());
        assertTrue(activity.tabFragments.get(1).isHidden());
        assertFalse(activity.tabFragments.get(2).isHidden());

        activity = controller.recreate().get();
        // Exactly three fragments after recreate means the tabs were restored, not added a second
        // time.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(2, activity.bottomBar.getSelected());
        assertTrue(activity.tabFragments.get(0).isHidden());
        assertTrue(activity.tabFragments.get(1).isHidden());
        assertFalse(activity.tabFragments.get(2).isHidden());
    }

    @Test
    public void aSignedInStartChecksTheDeviceIn() throws Exception {
        // The stub, the origin system property and the ApiClient singleton are all JVM-wide, so
        // finally resets them even when an assertion fails.
        BackendStub stub = BackendStub.start();
        try {
            ApiClient.INSTANCE = null;
            // Signs up before the activity is built, so the start sees a signed-in session.
            ApiClient.getInstance(RuntimeEnvironment.getApplication())
                    .signUp("dev_1", "secret1", "dev@example.org").blockingGet();
            Robolectric.buildActivity(MainActivity.class).setup();
            // Waits at most 200 × 20 ms for the first check-in, idling the main looper between
            // checks.
            for (int i = 0; i < 200 && stub.checkins.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals("android", stub.checkins.get(0).getString("platform"));
        } finally {
            stub.stop();
            System.setProperty("awvpn.api.origin", "http://127.0.0.1:9");
            ApiClient.INSTANCE = null;
        }
    }

    @Test
    public void appLogRowsReachTheViewModelsLogPagesAndCount() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityViewModel model = new ViewModelProvider(activity,
                new ViewModelProvider.AndroidViewModelFactory(activity.getApplication())).get(MainActivityViewModel.class);
        // Subscribing before the row is written means the emissions caused by it are captured.
        TestSubscriber<?> pages = model.logFlow.test();
        TestSubscriber<?> count = model.statsFlow.test();
        AppLog.warn("row for the model");
        // Polls up to 200 × 20 ms without idling the looper, then asserts once more.
        for (int i = 0; i < 200 && !shows(pages, count, "row for the model"); i++) Thread.sleep(20);
        assertTrue(shows(pages, count, "row for the model"));
    }

    /** The latest page list holds the row and the latest count is that list's size. */
    static boolean shows(TestSubscriber<?> pages, TestSubscriber<?> count, String row) {
        // Uses only the latest emission of each flow. For example, a page list of 5 rows that
        // holds the row, with a latest count of 5, passes; a count of 4 fails.
        if (pages.valueCount() == 0 || count.valueCount() == 0) return false;
        PagedList<?> list = (PagedList<?>) pages.values().get(pages.valueCount() - 1);
        return list.snapshot().toString().contains(row)
                && count.values().get(count.valueCount() - 1).equals(list.size());
    }
}
