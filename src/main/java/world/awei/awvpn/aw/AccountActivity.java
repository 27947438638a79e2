/*
 * Account screen for a signed-in user. It shows the session profile and lets the user edit
 * nickname and email, change the password, log out or delete the account. Each action checks its
 * input locally, sends a request through the ApiClient singleton, and routes success and error to
 * handler methods that update the views or close the screen. Error handlers show the API error
 * text and then close the screen if the session is no longer signed in. Every subscription is
 * passed to disposables, and disposables.dispose() is called in onDestroy.
 */
package world.awei.awvpn.aw;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.BaseActivity;
import unnamed.UiUtils;

import world.awei.awvpn.R;

public class AccountActivity extends BaseActivity {

    /**
     * Receives every request subscription started on this screen through add(); dispose() is
     * called on it in onDestroy.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public TextView avatarView, usernameView, sinceView;
    public EditText nicknameInput, emailInput, oldPasswordInput, newPasswordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aw_activity_account);
        UiUtils.setupWindow(this);
        UiUtils.setupToolbar(this, getString(R.string.aw_account_title));

        avatarView = findViewById(R.id.account_avatar);
        usernameView = findViewById(R.id.account_username);
        sinceView = findViewById(R.id.account_since);
        nicknameInput = findViewById(R.id.input_nickname);
        emailInput = findViewById(R.id.input_email);
        oldPasswordInput = findViewById(R.id.input_old_password);
        newPasswordInput = findViewById(R.id.input_new_password);

        // Views are looked up first so that showProfile can use them. With no stored profile, the
        // screen closes before any listener is attached.
        JSONObject profile = ApiClient.getInstance(this).getSession().getUser();
        if (profile == null) {
            finish();
            return;
        }
        showProfile(profile, true);

        Button saveBtn = findViewById(R.id.btn_save_profile);
        saveBtn.setOnClickListener(v -> saveProfile(saveBtn));

        Button changeBtn = findViewById(R.id.btn_change_password);
        changeBtn.setOnClickListener(v -> changePassword(changeBtn));

        findViewById(R.id.btn_logout).setOnClickListener(this::onLogoutClicked);
        findViewById(R.id.btn_delete_account).setOnClickListener(this::onDeleteAccountClicked);
    }

    public final void showProfile(JSONObject profile, boolean fillInputs) {
        String nickname = profile.optString("nickname");
        if (TextUtils.isEmpty(nickname)) nickname = profile.optString("username");
        avatarView.setText(UiUtils.avatarInitial(nickname));
        usernameView.setText("@" + profile.optString("username"));

        String since = UiUtils.formatDate(profile.optString("created_at"));
        sinceView.setText(since.isEmpty() ? "" : getString(R.string.aw_joined_fmt, since));

        // After a save the response is shown with fillInputs false, so the text the user typed
        // stays in the inputs.
        if (fillInputs) {
            nicknameInput.setText(nickname);
            emailInput.setText(profile.optString("email"));
        }
    }

    private void onLogoutClicked(View v) {
        showLogoutDialog();
    }

    public final void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.aw_logout_confirm)
                .setNegativeButton(R.string.aw_cancel, null)
                .setPositiveButton(R.string.aw_logout, (d, w) -> logout(d, w))
                .show();
    }

    /**
     * Both success and failure end by closing the screen; a failed logout request is not reported
     * to the user.
     */
    public final void logout(DialogInterface dialog, int which) {
        disposables.add(ApiClient.getInstance(this).logout()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finish, this::onLogoutError));
    }

    public final void onLogoutError(Throwable e) {
        finish();
    }

    private void onDeleteAccountClicked(View v) {
        showDeleteAccountDialog();
    }

    public final void showDeleteAccountDialog() {
        EditText pwd = new EditText(this);
        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwd.setHint(R.string.aw_hint_old_password);
        pwd.setBackgroundResource(R.drawable.aw_bg_input);
        pwd.setTextColor(ContextCompat.getColor(this, R.color.aw_text));
        int pad = UiUtils.dpToPx(this, 14);
        pwd.setPadding(pad, pad, pad, pad);
        FrameLayout container = new FrameLayout(this);
        int m = UiUtils.dpToPx(this, 24);
        container.setPadding(m, UiUtils.dpToPx(this, 8), m, 0);
        container.addView(pwd);

        new AlertDialog.Builder(this)
                .setTitle(R.string.aw_delete_account)
                .setMessage(R.string.aw_delete_account_message)
                .setView(container)
                .setNegativeButton(R.string.aw_cancel, null)
                .setPositiveButton(R.string.aw_delete_account, (d, w) -> deleteAccount(pwd, d, w))
                .show();
    }

    public final void deleteAccount(EditText pwd, DialogInterface dialog, int which) {
        String password = pwd.getText().toString();
        // An empty password stops here with a toast, and no request is sent.
        if (password.isEmpty()) {
            UiUtils.showToast(this, getString(R.string.aw_err_required));
            return;
        }
        disposables.add(ApiClient.getInstance(this).deleteAccount(password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAccountDeleted, this::onDeleteError));
    }

    public final void onAccountDeleted() {
        UiUtils.showToast(this, getString(R.string.aw_account_deleted));
        finish();
    }

    /**
     * Unlike logout, a delete error keeps the screen open unless the session is no longer signed
     * in.
     */
    public final void onDeleteError(Throwable e) {
        UiUtils.showToast(this, ApiClient.errorMessage(this, e));
        finishIfSignedOut();
    }

    public final void saveProfile(Button saveBtn) {
        String nickname = nicknameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        // Only the nickname is required; the email is sent trimmed, even when empty.
        if (nickname.isEmpty()) {
            UiUtils.showToast(this, getString(R.string.aw_err_required));
            return;
        }
        // The button stays disabled until one of the two callbacks re-enables it, which blocks
        // repeated taps while the request runs.
        saveBtn.setEnabled(false);
        disposables.add(ApiClient.getInstance(this).saveProfile(nickname, email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> onProfileSaved(saveBtn, resp),
                        e -> onProfileSaveError(saveBtn, e)));
    }

    public final void onProfileSaved(Button saveBtn, JSONObject resp) {
        saveBtn.setEnabled(true);
        showProfile(resp, false);
        UiUtils.showToast(this, getString(R.string.aw_saved));
    }

    public final void onProfileSaveError(Button saveBtn, Throwable e) {
        saveBtn.setEnabled(true);
        UiUtils.showToast(this, ApiClient.errorMessage(this, e));
        finishIfSignedOut();
    }

    public final void changePassword(Button changeBtn) {
        String oldPwd = oldPasswordInput.getText().toString();
        String newPwd = newPasswordInput.getText().toString();
        if (oldPwd.isEmpty() || newPwd.isEmpty()) {
            UiUtils.showToast(this, getString(R.string.aw_err_required));
            return;
        }
        // The new password must be 6 to 64 characters inclusive: 5 characters are rejected, 6 and
        // 64 are accepted, and 65 is rejected. The old password is only checked for being
        // non-empty.
        if (newPwd.length() < 6 || newPwd.length() > 64) {
            UiUtils.showToast(this, getString(R.string.aw_err_password));
            return;
        }
        changeBtn.setEnabled(false);
        disposables.add(ApiClient.getInstance(this).changePassword(oldPwd, newPwd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onPasswordChanged(changeBtn),
                        e -> onPasswordChangeError(changeBtn, e)));
    }

    public final void onPasswordChanged(Button changeBtn) {
        changeBtn.setEnabled(true);
        // Both password fields are cleared only on success; on error they keep their contents.
        oldPasswordInput.setText("");
        newPasswordInput.setText("");
        UiUtils.showToast(this, getString(R.string.aw_password_changed));
    }

    public final void onPasswordChangeError(Button changeBtn, Throwable e) {
        changeBtn.setEnabled(true);
        UiUtils.showToast(this, ApiClient.errorMessage(this, e));
        finishIfSignedOut();
    }

    public final void finishIfSignedOut() {
        // Reads the session state at call time, after the failed request, so the screen closes
        // only when the session is no longer signed in.
        if (!ApiClient.getInstance(this).getSession().isLoggedIn()) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
