package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.annotation.LooperMode.Mode.PAUSED;

import androidx.appcompat.app.AppCompatActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStub;
import world.awei.awvpn.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(PAUSED)
public class UpdateCheckerTest {
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aNewerServerVersionIsShownAndRememberedUntilACheckFindsNone() throws Exception {
        BackendStub stub = BackendStub.start();
        ApiClient.INSTANCE = null;
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        stub.appVersion.put("version", "1.10.0");
        UpdateChecker.check(a);
        waitFor(() -> "1.10.0".equals(UpdateChecker.pendingVersion(a)));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        stub.appVersion.put("version", "1.2.94");
        UpdateChecker.check(a);
        waitFor(() -> UpdateChecker.pendingVersion(a) == null);
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.aw_upgrade_latest), ShadowToast.getTextOfLatestToast());
        stub.stop();
    }
}
