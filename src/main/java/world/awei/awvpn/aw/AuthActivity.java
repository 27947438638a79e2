/*
 * Presents one screen that switches between sign-in and registration, checks the input locally,
 * and sends it through ApiClient, closing with RESULT_OK on success. When started with the
 * aw_login_required extra, it acts as a blocking gate. Back then moves the task to the background,
 * and a static counter records that such a screen exists. The gate closes itself once ProxyRouter
 * no longer reports that a login refresh is needed, checked on every resume and after the
 * free-node load completes. All async work is held in one CompositeDisposable, which is disposed
 * in onDestroy so callbacks stop once the activity is gone.
 */
package world.awei.awvpn.aw;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.BaseActivity;
import unnamed.ProxyRouter;
import unnamed.UiUtils;

import world.awei.awvpn.R;

public class AuthActivity extends BaseActivity {
    /**
     * This rule applies only to registration: 3 to 32 letters, digits or underscores. So "ab" and
     * "a-b" fail while "user_01" passes; sign-in names are never checked against it.
     */
    public static final Pattern USERNAME_PATTERN =
        Pattern.compile("^[A-Za-z0-9_]{3,32}$");

    public boolean registerMode;
    public TextView titleText, subtitleText;
    public EditText usernameInput, emailInput, passwordInput, confirmInput;
    public TextView errorText;
    public Button submitButton;
    public View progressView;
    public TextView switchText;
    public View offlineView;
    /**
     * Set once from the intent; it controls back handling, self-finishing, the subtitle choice and
     * whether the offline option can appear.
     */
    public boolean loginRequired;
    public final CompositeDisposable subscriptions =
        new CompositeDisposable();
    /**
     * Counts the live gate instances across the process. It is raised in onCreate and lowered in
     * onDestroy only for instances with loginRequired set, so each pair stays balanced.
     */
    public static int loginRequiredCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aw_activity_auth);
        UiUtils.setupWindow(this);
        UiUtils.setupToolbar(this, "");
        loginRequired = getIntent().getBooleanExtra("aw_login_required", false);
        if(loginRequired) {
            loginRequiredCount++;
            View back = findViewById(R.id.topbar_back);
            // INVISIBLE rather than GONE keeps the toolbar layout from shifting; the null check
            // tolerates a layout without this view.
            if(back != null) back.setVisibility(View.INVISIBLE);
            // The loaded nodes are not used here; completion only triggers a fresh check of
            // whether the gate is still needed.
            subscriptions.add(
                ProxyRouter.fetchFreeNodeList(this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onStateChecked)
            );
        }

        titleText = findViewById(R.id.auth_title);
        subtitleText = findViewById(R.id.auth_subtitle);
        usernameInput = findViewById(R.id.input_username);
        emailInput = findViewById(R.id.input_email);
        passwordInput = findViewById(R.id.input_password);
        confirmInput = findViewById(R.id.input_password_confirm);
        errorText = findViewById(R.id.auth_error);
        submitButton = findViewById(R.id.auth_submit);
        progressView = findViewById(R.id.auth_progress);
        switchText = findViewById(R.id.auth_switch);
        offlineView = findViewById(R.id.auth_offline);
        offlineView.setOnClickListener(this::onOfflineClicked);

        // Saved state wins over the intent, so after recreation the form keeps the mode the user
        // toggled to instead of reverting to the launch mode.
        registerMode = savedInstanceState != null
            ? savedInstanceState.getBoolean("register")
            : getIntent().getBooleanExtra("aw_register_mode", false);
        // Must run after every findViewById above, because refreshForm touches all of these views.
        refreshForm();

        submitButton.setOnClickListener(this::onSubmitClicked);
        switchText.setOnClickListener(this::onSwitchClicked);
    }

    @Override public void onResume() {
        super.onResume();
        // Rechecked on every resume, so returning after a login done elsewhere closes the gate.
        finishIfNotNeeded();
    }

    @Override public void onDestroy() {
        subscriptions.dispose();
        if(loginRequired) loginRequiredCount--;
        super.onDestroy();
    }

    public static boolean hasLoginRequiredScreen() {
        return loginRequiredCount > 0;
    }

    @Override public void onBackPressed() {
        // A gate cannot be dismissed with back; the whole task goes to the background and this
        // activity stays alive.
        if(loginRequired) moveTaskToBack(true);
        else super.onBackPressed();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("register", registerMode);
    }

    /**
     * Reachable only once onAuthError has revealed the offline view; it requests a probe, tells
     * the user to connect first, and closes even a gate screen.
     */
    private void onOfflineClicked(View ignored) {
        ProxyRouter.requestProbe();
        UiUtils.showToast(this, getString(R.string.aw_auth_connect_first_toast));
        finish();
    }

    public final void finishIfNotNeeded() {
        // The isFinishing guard keeps the two triggers, resume and node load, from calling finish
        // twice.
        if(loginRequired && !isFinishing() && !ProxyRouter.shouldShowLogin(this)) {
            finish();
        }
    }

    /**
     * The flag from the node load is ignored; finishIfNotNeeded asks ProxyRouter again instead.
     */
    public final void onStateChecked(Boolean required) {
        finishIfNotNeeded();
    }

    private void onSubmitClicked(View ignored) {
        submitForm();
    }

    private void onSwitchClicked(View ignored) {
        // The old error is hidden because it may describe a rule of the other form.
        registerMode = !registerMode;
        errorText.setVisibility(View.GONE);
        refreshForm();
    }

    public final void refreshForm() {
        titleText.setText(registerMode
            ? R.string.aw_auth_title_register
            : R.string.aw_auth_title_login
        );
        // There are three cases: register, gate sign-in with its own prompt, and plain sign-in.
        subtitleText.setText(registerMode
            ? R.string.aw_auth_register_sub
            : loginRequired ? R.string.aw_auth_required_sub : R.string.aw_auth_login_sub
        );
        usernameInput.setHint(registerMode
            ? R.string.aw_hint_username : R.string.aw_hint_login_name
        );
        // In sign-in mode these fields are hidden but not cleared, so their text survives a switch
        // back to registration.
        emailInput.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        confirmInput.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        submitButton.setText(registerMode
            ? R.string.aw_auth_register : R.string.aw_auth_login
        );
        switchText.setText(registerMode
            ? R.string.aw_auth_to_login : R.string.aw_auth_to_register
        );
    }

    public final void setLoading(boolean loading) {
        submitButton.setEnabled(!loading);
        // The label is made transparent rather than removed, so the button keeps its size while
        // the progress view shows over it.
        submitButton.setTextColor(loading ? Color.TRANSPARENT
            : ContextCompat.getColor(this, R.color.aw_on_accent));
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        if(loading) errorText.setVisibility(View.GONE);
    }

    public final void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    public final void submitForm() {
        // Username and email are trimmed, but the password is taken as typed, so spaces count
        // toward its length and must match the confirmation exactly.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String email = emailInput.getText().toString().trim();
        // Sign-in only needs both fields to be non-empty; the stricter checks below apply to
        // registration alone, and email is never validated here.
        if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.aw_err_required));
            return;
        }
        if(registerMode) {
            if(!USERNAME_PATTERN.matcher(username).matches()) {
                showError(getString(R.string.aw_err_username));
                return;
            }
            // The bounds are inclusive, from 6 to 64: "12345" fails and "123456" passes.
            if(password.length() < 6 || password.length() > 64) {
                showError(getString(R.string.aw_err_password));
                return;
            }
            if(!password.equals(confirmInput.getText().toString())) {
                showError(getString(R.string.aw_err_password_mismatch));
                return;
            }
        }
        // Disables the button so a second tap cannot send a duplicate request while this one is
        // pending.
        setLoading(true);
        ApiClient client = ApiClient.getInstance(this);
        Single<JSONObject> request = registerMode
            ? client.signUp(username, password, email)
            : client.signIn(username, password);
        // Captured now so the success toast matches the request that was sent, even if the form is
        // toggled before the reply arrives.
        boolean register = registerMode;
        subscriptions.add(
            request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    body -> onAuthSuccess(register, body),
                    this::onAuthError
                )
        );
    }

    /**
     * The response body is not read; success only shows a toast, reports RESULT_OK and closes.
     */
    public final void onAuthSuccess(boolean register, JSONObject ignored) {
        UiUtils.showToast(this, getString(register
            ? R.string.aw_register_success : R.string.aw_login_success
        ));
        setResult(RESULT_OK);
        finish();
    }

    public final void onAuthError(Throwable throwable) {
        setLoading(false);
        showError(ApiClient.errorMessage(this, throwable));
        // Only a network IOException on a gate reveals the offline option, so a server rejection
        // keeps the user on the form.
        if(loginRequired && throwable instanceof IOException) {
            offlineView.setVisibility(View.VISIBLE);
        }
    }
}
