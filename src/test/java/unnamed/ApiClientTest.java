package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.annotation.LooperMode.Mode.PAUSED;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import stubs.server.BackendStub;
import world.awei.awvpn.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(PAUSED)
public class ApiClientTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendStub stub;
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        ApiClient.INSTANCE = null;
        api = ApiClient.getInstance(ctx);
        api.getSession().clear();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static <T> T await(Single<T> single) {
        return single.timeout(10, TimeUnit.SECONDS).blockingGet();
    }

    private static ApiException apiError(Single<?> single) {
        try {
            await(single);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof ApiException) return (ApiException) e.getCause();
            throw e;
        }
        fail("no error");
        return null;
    }

    @Test
    public void unauthorizedWithTokenClearsSessionButFailedLoginDoesNot() throws Exception {
        await(api.signUp("bob_2", "secret2", ""));
        assertEquals(401, apiError(api.signIn("bob_2", "wrong!")).code);
        assertTrue(api.getSession().isLoggedIn());

        stub.tokens.clear();
        assertEquals(401, apiError(api.fetchProfile()).code);
        assertFalse(api.getSession().isLoggedIn());
        assertNull(api.getSession().getUser());
    }

    @Test
    public void errorMessageMapsErrors() {
        assertEquals("Name taken", ApiClient.errorMessage(ctx, new ApiException(409, "taken", "Name taken")));
        assertEquals("Expired", ApiClient.errorMessage(ctx, new ApiException(401, "unauthorized", "Expired")));
        assertEquals(ctx.getString(R.string.aw_err_session),
                ApiClient.errorMessage(ctx, new ApiException(401, "unauthorized", null)));
        assertEquals(ctx.getString(R.string.aw_err_unknown),
                ApiClient.errorMessage(ctx, new ApiException(500, "http_500", "")));
        assertEquals(ctx.getString(R.string.aw_err_network), ApiClient.errorMessage(ctx, new IOException("down")));
        assertEquals(ctx.getString(R.string.aw_err_unknown), ApiClient.errorMessage(ctx, new IllegalStateException()));
    }
}
