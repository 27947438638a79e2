/*
 * Starts a two-intent stack through TaskStackBuilder and reads the launched intents back from the
 * application shadow. It checks their order and that the launched root carries the three new-task
 * flags. It also checks that the caller's own root intent is left unflagged and that an empty
 * builder throws IllegalStateException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import world.awei.awvpn.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TaskStackBuilderTest {
    @Test
    public void startActivitiesLaunchesWholeStackRootFirstInNewTask() {
        Application app = RuntimeEnvironment.getApplication();
        Intent root = new Intent(app, MainActivity.class);
        Intent top = new Intent("world.awei.awvpn.TOP");
        TaskStackBuilder.create(app).addIntent(root).addIntent(top).startActivities();

        // The shadow hands back the latest start first.
        ShadowApplication shadow = shadowOf(app);
        assertEquals(top.getAction(), shadow.getNextStartedActivity().getAction());
        Intent first = shadow.getNextStartedActivity();
        assertEquals(root.getComponent(), first.getComponent());
        // Masking with taskFlags lets unrelated flags on the launched intent pass, while requiring
        // all three task flags to be set.
        int taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
        assertEquals(taskFlags, first.getFlags() & taskFlags);
        // A null third intent proves exactly two activities were started.
        assertNull(shadow.getNextStartedActivity());
        // The launched root has flags but root still has 0, so the launched intent is a different
        // object from the one passed to addIntent.
        assertEquals(0, root.getFlags());

        assertThrows(IllegalStateException.class, () -> TaskStackBuilder.create(app).startActivities());
    }
}
