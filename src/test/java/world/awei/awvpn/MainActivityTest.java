package world.awei.awvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import world.awei.awvpn.aw.AwBottomBar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    public static class TwoTabs extends MainActivity {
        @Override
        public void setupTabs() {
            addTab(android.R.drawable.ic_menu_compass, R.string.app_name, new Fragment());
            addTab(android.R.drawable.ic_menu_info_details, android.R.string.ok, new Fragment());
        }
    }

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
        ActivityController<TwoTabs> controller = Robolectric.buildActivity(TwoTabs.class).setup();
        TwoTabs activity = controller.get();
        assertFalse(activity.tabFragments.get(0).isHidden());
        assertTrue(activity.tabFragments.get(1).isHidden());
        activity.bottomBar.tabs.get(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.tabFragments.get(0).isHidden());
        assertFalse(activity.tabFragments.get(1).isHidden());

        activity = controller.recreate().get();
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(1, activity.bottomBar.getSelected());
        assertTrue(activity.tabFragments.get(0).isHidden());
        assertFalse(activity.tabFragments.get(1).isHidden());
    }
}
