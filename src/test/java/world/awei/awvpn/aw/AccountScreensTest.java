/*
 * Runs the account screens against a local backend stub in paused looper mode. It covers
 * registration checks and sign-in, a rejected password, profile edit and password change followed
 * by logout, account deletion, guest feedback, and the login gate opened from MainActivity. Each
 * test starts a fresh stub, drops the ApiClient singleton and clears the session of the new
 * client. Afterwards it stops the stub and resets AuthActivity.loginRequiredCount. signUp
 * registers straight through ApiClient, so tests begin with an account whose password is secret1.
 */
package world.awei.awvpn.aw;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendStub;
import unnamed.ApiClient;
import unnamed.ProxyRouter;
import unnamed.SessionStore;
import world.awei.awvpn.MainActivity;
import world.awei.awvpn.R;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountScreensTest {
    Application app;
    BackendStub stub;
    SessionStore session;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = BackendStub.start();
        ApiClient.INSTANCE = null;
        // The session is taken from the freshly created client and cleared, so every test starts
        // signed out.
        session = ApiClient.getInstance(app).getSession();
        session.clear();
    }

    @After
    public void tearDown() {
        stub.stop();
        // Static state survives between tests in the same JVM, so the counter is put back to zero.
        AuthActivity.loginRequiredCount = 0;
    }

    /**
     * Checks up to 500 times, 20 ms apart (about 10 seconds), idling the main looper between
     * checks.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Only the latest toast counts, so earlier toasts cannot satisfy a check.
     */
    static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills all four fields, with confirm equal to password and the email built from the user
     * name, and clicks submit without waiting for a result.
     */
    AuthActivity auth(Intent intent, String user, String password) {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        a.usernameInput.setText(user);
        a.emailInput.setText(user + "@example.com");
        a.passwordInput.setText(password);
        a.confirmInput.setText(password);
        a.submitButton.performClick();
        return a;
    }

    /**
     * Returns once the activity finishes or shows an error; callers check which one happened.
     */
    AuthActivity signIn(String user, String password) throws InterruptedException {
        AuthActivity a = auth(new Intent(app, AuthActivity.class), user, password);
        await(() -> a.isFinishing() || a.errorText.getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Blocks until the account exists. The password is always secret1, and the empty email is
     * passed as is.
     */
    void signUp(String user) {
        ApiClient.getInstance(app).signUp(user, "secret1", "").blockingGet();
    }

    @Test
    public void registerValidatesThenSignInStoresSession() throws Exception {
        Intent register = new Intent(app, AuthActivity.class).putExtra("aw_register_mode", true);
        // The checks run in order. "a-b" fails the user name; "12345" then fails the password;
        // "secret2" against the confirm value still set to "secret1" fails the match. An empty
        // stub.users shows no invalid form reached the backend.
        AuthActivity a = auth(register, "a-b", "secret1");
        assertEquals(app.getString(R.string.aw_err_username), a.errorText.getText().toString());
        a.usernameInput.setText("user_01");
        a.passwordInput.setText("12345");
        a.submitButton.performClick();
        assertEquals(app.getString(R.string.aw_err_password), a.errorText.getText().toString());
        a.passwordInput.setText("secret2");
        a.submitButton.performClick();
        assertEquals(app.getString(R.string.aw_err_password_mismatch), a.errorText.getText().toString());
        assertTrue(stub.users.isEmpty());

        AuthActivity ok = auth(register, "user_01", "secret1");
        await(ok::isFinishing);
        assertEquals(RESULT_OK, shadowOf(ok).getResultCode());
        // Cleared so the sign-in below starts from a signed-out session.
        session.clear();
        ok = signIn("user_01", "secret1");
        assertEquals(RESULT_OK, shadowOf(ok).getResultCode());
        assertEquals("user_01", session.getUser().getString("username"));
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        signUp("user_02");
        session.clear();
        AuthActivity a = signIn("user_02", "wrong99");
        // The server's message is shown as given, and the submit button is enabled again for a
        // retry.
        assertEquals("Wrong username or password", a.errorText.getText().toString());
        assertFalse(a.isFinishing());
        assertTrue(a.submitButton.isEnabled());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void editProfileChangePasswordLogOutThenSignInWithNewOne() throws Exception {
        signUp("user_03");
        // signUp leaves the session signed in, which the account screen works from.
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        a.nicknameInput.setText("neo");
        a.findViewById(R.id.btn_save_profile).performClick();
        await(() -> toasted(app.getString(R.string.aw_saved)));
        // The avatar shows the nickname's first letter in upper case: "neo" gives "N".
        assertEquals("N", a.avatarView.getText().toString());
        assertEquals("neo", session.getUser().getString("nickname"));

        a.oldPasswordInput.setText("secret1");
        a.newPasswordInput.setText("12345");
        a.findViewById(R.id.btn_change_password).performClick();
        // Checked without await because "12345" is refused before any request is sent.
        assertTrue(toasted(app.getString(R.string.aw_err_password)));
        a.newPasswordInput.setText("secret2");
        a.findViewById(R.id.btn_change_password).performClick();
        await(() -> toasted(app.getString(R.string.aw_password_changed)));

        a.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertFalse(session.isLoggedIn());
        // After the change, secret1 no longer signs in and secret2 does.
        assertFalse(signIn("user_03", "secret1").isFinishing());
        assertEquals(RESULT_OK, shadowOf(signIn("user_03", "secret2")).getResultCode());
    }

    /**
     * Reaches the password field as the first child of the first child of the dialog's custom
     * view, so it depends on that layout nesting.
     */
    void confirmDelete(AccountActivity a, String password) {
        a.findViewById(R.id.btn_delete_account).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup custom = d.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteAccountNeedsPasswordAndEndsSession() throws Exception {
        signUp("user_04");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        confirmDelete(a, "wrong99");
        // The wrong password only toasts and leaves the screen open; the right one finishes it and
        // removes the user from the stub.
        await(() -> toasted("Wrong password"));
        assertFalse(a.isFinishing());
        confirmDelete(a, "secret1");
        await(a::isFinishing);
        assertFalse(session.isLoggedIn());
        assertFalse(stub.users.containsKey("user_04"));
    }

    @Test
    public void feedbackFromAGuestRefusesEmptyAndSendsMessage() throws Exception {
        FeedbackFormActivity f = Robolectric.buildActivity(FeedbackFormActivity.class).setup().get();
        // setUp leaves the user signed out, and before any config refresh the kefu entry is
        // hidden.
        assertEquals(View.GONE, f.findViewById(R.id.feedback_kefu).getVisibility());
        EditText content = f.findViewById(R.id.feedback_content);
        // Whitespace-only content is refused like empty content, with a toast and no request.
        content.setText("   ");
        f.findViewById(R.id.feedback_submit).performClick();
        assertTrue(toasted(app.getString(R.string.aw_feedback_empty)));
        content.setText("Slow at night");
        f.findViewById(R.id.feedback_submit).performClick();
        await(f::isFinishing);
        assertEquals("Slow at night", stub.feedback.get(0).getString("content"));

        // After a config refresh, a new form's kefu entry opens the stub's origin plus "/kefu".
        ProxyRouter.refreshConfigAsync(app).blockingGet();
        f = Robolectric.buildActivity(FeedbackFormActivity.class).setup().get();
        f.findViewById(R.id.feedback_kefu).performClick();
        assertEquals(stub.origin() + "/kefu", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void loginGateFromMainClosesOnceSignedIn() throws Exception {
        signUp("user_06");
        session.clear();
        // Login is required in the backend config, and the config is refreshed before MainActivity
        // starts.
        stub.config.put("require_login", true);
        ProxyRouter.refreshConfigAsync(app).blockingGet();
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !ProxyRouter.loadServers(app).isEmpty()); // the start's config refresh has run
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), gate.getComponent().getClassName());
        // Drains every remaining start after the first.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(AuthActivity.class.getName(), next.getComponent().getClassName()); // one gate at a time
        }
        AuthActivity a = auth(gate, "user_06", "secret1");
        // Back is ignored while the gate is open; only a successful sign-in closes it, leaving the
        // session signed in.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        await(a::isFinishing);
        assertTrue(session.isLoggedIn());
    }
}
