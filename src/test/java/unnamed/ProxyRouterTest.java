/*
 * Refreshes the router's config from a local backend stub and checks how the stored policy and a
 * user mode override combine into the effective mode. Each test starts its own stub and stops it
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ProxyRouterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        // Reset before each test because the static singleton outlives a single test.
        ApiClient.INSTANCE = null;
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Keys put here stay in the stub's config for the rest of the test, so each call adds one
     * setting to those before it. The refresh must report true before the mode is read.
     */
    private String modeAfterRefresh(String key, Object value) {
        stub.config.put(key, value);
        assertTrue(ProxyRouter.refreshConfigAsync(ctx).blockingGet());
        return ProxyRouter.getEffectiveMode(ctx);
    }

    @Test
    public void configRefreshStoresPolicyAndEffectiveModeFollowsIt() {
        assertEquals("hysteria2", modeAfterRefresh("tunnel_mode", "hysteria2"));
        assertEquals(stub.routeHost(), ProxyRouter.getRouteHost(ctx));
        ProxyRouter.setModeOverride(ctx, "anytls");
        assertEquals("anytls", ProxyRouter.getEffectiveMode(ctx));
        // the backend's force flags outrank the user's choice
        assertEquals("hysteria2", modeAfterRefresh("force_backend_mode", true));
        assertEquals("free", modeAfterRefresh("free_force", true));
        // Both force flags are cleared before the next step; otherwise they would still outrank
        // the anytls override, which stays in place when only auto_direct is set.
        stub.config.put("free_force", false);
        stub.config.put("force_backend_mode", false);
        assertEquals("anytls", modeAfterRefresh("auto_direct", true));
        // With the override set to auto and tunnel_mode auto on the backend, the expected
        // effective mode becomes route.
        ProxyRouter.setModeOverride(ctx, "auto");
        assertEquals("route", modeAfterRefresh("tunnel_mode", "auto"));
    }
}
