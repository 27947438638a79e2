/*
 * Drives the logs screen against a local backend stub. Rows written through AppLog appear oldest
 * first; copy puts the log on the clipboard; share launches an intent wrapping a stream URI from
 * the app's file provider; clear empties the view. Once the log is empty, share and send only
 * toast. A second case sends the log and expects a toast carrying the id the stub assigned. In
 * paused looper mode, main-thread work runs only when waitFor idles the looper.
 */
package world.awei.awvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.PAUSED;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStub;
import unnamed.AppLog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(PAUSED)
public class LogsActivityTest {
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Checks up to 1000 times, 10 ms apart (about 10 seconds), idling the main looper each round.
     * The final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void appLogRowsShowCopyShareAndClearThenShareAndSendAreRefused() throws Exception {
        AppLog.info("first row");
        AppLog.warn("second row");
        LogsActivity a = Robolectric.buildActivity(LogsActivity.class).setup().get();
        waitFor(() -> a.logView.getText().toString().contains("second row"));
        String text = a.logView.getText().toString();
        assertTrue(text.indexOf("first row") < text.indexOf("second row"));
        a.findViewById(R.id.log_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly logContent, not just text that contains the rows.
        assertEquals(a.logContent, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.log_share).performClick();
        // The started activity carries the share intent as its EXTRA_INTENT extra; only its stream
        // URI's authority is checked.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("world.awei.awvpn.UpgradeFileProvider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        a.findViewById(R.id.log_clear).performClick();
        String empty = a.getString(R.string.aw_logs_empty);
        waitFor(() -> a.logView.getText().toString().equals(empty));
        // The count is taken first so the difference is exactly the two refusals. The latest toast
        // shows the empty-log text. An empty stub.logs shows send posted nothing.
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.log_share).performClick();
        a.findViewById(R.id.log_send).performClick();
        assertEquals(2, ShadowToast.shownToastCount() - toasts);
        assertEquals(empty, ShadowToast.getTextOfLatestToast());
        assertEquals(0, stub.logs.size());
    }

    @Test
    public void sendPostsTheLogAndShowsTheReplyId() throws Exception {
        AppLog.info("hello server");
        LogsActivity a = Robolectric.buildActivity(LogsActivity.class).setup().get();
        // logContent fills in only after the looper runs, so send must wait for it.
        waitFor(() -> !a.logContent.isEmpty());
        a.findViewById(R.id.log_send).performClick();
        // Both parts must hold together: the stub received one log, and the latest toast is the
        // sent message formatted with the id of that log.
        waitFor(() -> stub.logs.size() == 1
                && a.getString(R.string.aw_logs_sent_fmt, stub.logs.get(0).optString("id"))
                        .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stub.logs.get(0).optString("log").contains("hello server"));
    }
}
