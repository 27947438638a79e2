/*
 * Checks that a latency scan over two local nodes ranks the one with a listening socket first and
 * records -1 for the one whose port was just closed. The probe service's binder is registered with
 * the application shadow, and the active network is given internet and non-VPN capabilities,
 * before the scan starts. The scan runs blocking on an io thread while the test thread pumps the
 * main looper. Afterwards the results are read back through cachedLatencies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import world.awei.awvpn.aw.FreeNodeProbeService;

@RunWith(RobolectricTestRunner.class)
public class LatencyUtilTest {
    @Test
    public void scanMeasuresListeningNodeAndRanksItFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the binder means a bindService call for this component inside the app is
        // answered with this service instance.
        FreeNodeProbeService service = Robolectric.setupService(FreeNodeProbeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FreeNodeProbeService.class), service.onBind(null));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Port 0 makes the OS pick free ports. down is opened only to reserve a port number and is
        // closed at once, so a connect to it should be refused. up keeps listening until the try
        // block ends.
        try (ServerSocket up = new ServerSocket(0); ServerSocket down = new ServerSocket(0)) {
            int closedPort = down.getLocalPort();
            down.close();
            ProxyRouter.FreeNode dead = node("JP", closedPort);
            ProxyRouter.FreeNode live = node("US", up.getLocalPort());
            // dead is listed first, so the expected order live, dead can only come from ranking
            // and not from input order.
            List<ProxyRouter.FreeNode> nodes = Arrays.asList(dead, live);
            boolean[] done = {false};
            // The Completable runs the blocking scan on Schedulers.io so the test thread stays
            // free to idle the main looper. done is a one-element array because a lambda can only
            // capture effectively final locals.
            Completable.fromAction(() -> LatencyUtil.scanAsync(app, nodes, true).blockingSubscribe())
                    .subscribeOn(Schedulers.io()).subscribe(() -> done[0] = true);
            // At most 300 rounds of 50 ms, about 15 seconds. Each round runs any main-thread work
            // the scan has posted.
            for (int i = 0; i < 300 && !done[0]; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue(done[0]);
            LatencyUtil.LatencyResult result = LatencyUtil.cachedLatencies(app, nodes);
            assertEquals(Arrays.asList(live, dead), result.sortedBy(nodes));
            assertTrue(result.latencyOf(live.outbound) > 0);
            assertEquals(-1L, (long) result.latencyOf(dead.outbound));
        }
    }

    private static ProxyRouter.FreeNode node(String region, int port) {
        return new ProxyRouter.FreeNode("", region, region,
                "{\"type\":\"hysteria2\",\"server\":\"127.0.0.1\",\"server_port\":" + port + "}");
    }
}
