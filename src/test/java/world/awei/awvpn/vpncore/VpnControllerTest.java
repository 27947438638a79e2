/*
 * Runs VpnController against a TunnelVpnService subclass whose server is a local ServerSocket and
 * whose interface is a temp file. Each TunnelState is recorded as a label. A connect followed by a
 * disconnect must give one exact label sequence. A plain TunnelVpnService started on its own must
 * report its failed start as a return to STOPPED.
 */
package world.awei.awvpn.vpncore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import world.awei.awvpn.TunnelState;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VpnControllerTest {

    /** The service with the server choice pointed at the test's server and an interface that a file stands for. */
    public static class LocalTunnelService extends TunnelVpnService {
        /**
         * Static, so that pickServer on the service instance sees the port that bindTo set; every
         * instance shares it.
         */
        public static int port;

        /** Creates the service on the server's port and binds the app's VpnControllers to it. */
        public static ServiceController<LocalTunnelService> bindTo(ServerSocket server) {
            port = server.getLocalPort();
            ServiceController<LocalTunnelService> sc = Robolectric.buildService(LocalTunnelService.class).create();
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric hands this service's binder to any bind to TunnelVpnService's component,
            // so the app's controllers reach this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, TunnelVpnService.class), sc.get().onBind(new Intent()));
            return sc;
        }

        @Override
        public String[] pickServer() {
            // Puts the test socket's host and port, as strings, in the second and third slots.
            return new String[]{"free", "127.0.0.1", String.valueOf(port), ""};
        }

        @Override
        protected ParcelFileDescriptor establishInterface() {
            try {
                // A read-write temp file gives the service a real file descriptor; null is
                // returned when the file cannot be created.
                return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (IOException e) {
                return null;
            }
        }
    }

    static String label(TunnelState s) {
        // Active states are labelled by their network connection state and the others by status,
        // so CONNECTING and CONNECTED come from the connection data.
        return s.isActive() ? s.connectionData().networkConnectionState().name() : s.status().name();
    }

    @Test
    public void startThenDisconnectGoesConnectingConnectedStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ServiceController<LocalTunnelService> sc = LocalTunnelService.bindTo(server);
            VpnController vpn = new VpnController(app, true);
            List<String> seen = new ArrayList<>();
            List<String> versions = new ArrayList<>();
            vpn.observeState().subscribe(s -> {
                seen.add(label(s));
                if (s.isActive()) versions.add(s.connectionData().clientVersion());
            });
            vpn.register(app);
            // Idling after register lets its posted main-thread work run before the start.
            ShadowLooper.idleMainLooper();
            vpn.startVpn(app);
            // startVpn only records a start intent; it is delivered by hand to the built service.
            sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            // Up to 100 polls of 50 ms for the CONNECTED label.
            for (int i = 0; i < 100 && !seen.contains("CONNECTED"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            vpn.disconnect();
            // Comparing the whole list also checks that no state repeats and none is skipped.
            assertEquals(List.of("UNKNOWN", "STOPPED", "CONNECTING", "CONNECTED", "STOPPED"), seen);
            // Only active states add a version. CONNECTING and CONNECTED are active, so there are
            // two entries.
            assertEquals(List.of("1.2.94", "1.2.94"), versions); // the manifest's versionName
            sc.destroy();
        }
        // Where the system gives no interface (no consent), a start reports the failure.
        ServiceController<TunnelVpnService> plain = Robolectric.buildService(TunnelVpnService.class).create();
        List<String> failed = new ArrayList<>();
        plain.get().states().subscribe(s -> failed.add(label(s)));
        plain.startCommand(0, 1);
        // No CONNECTED appears: the failed start goes from CONNECTING straight back to STOPPED.
        assertEquals(List.of("STOPPED", "CONNECTING", "STOPPED"), failed);
        plain.destroy();
    }
}
