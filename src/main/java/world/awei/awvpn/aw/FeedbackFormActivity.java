/*
 * Shows a feedback form with a live character counter and a submit button that posts the trimmed
 * message and contact text through ApiClient. onSubmitClicked disables the button and shows the
 * progress view. It then passes the request's outcome to one of two handlers. onSubmitSuccess
 * shows a thank-you toast and closes the screen. onSubmitFailed restores the button and shows the
 * error. The subs field lives as long as the activity, and its dispose call in onDestroy runs before the
 * superclass teardown.
 */
package world.awei.awvpn.aw;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;

import unnamed.ApiClient;
import unnamed.BaseActivity;
import unnamed.ProxyRouter;
import unnamed.UiUtils;

import world.awei.awvpn.R;

public class FeedbackFormActivity extends BaseActivity {

    public final CompositeDisposable subs = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aw_activity_feedback);
        UiUtils.setupWindow(this);
        UiUtils.setupToolbar(this, getString(R.string.aw_feedback_title));

        EditText content = findViewById(R.id.feedback_content);
        EditText contact = findViewById(R.id.feedback_contact);
        TextView counter = findViewById(R.id.feedback_counter);
        Button submit = findViewById(R.id.feedback_submit);
        View progress = findViewById(R.id.feedback_progress);
        Button kefu = findViewById(R.id.feedback_kefu);

        // 客服入口：配置了地址就给按钮挂
        String supportUrl = ProxyRouter.getKefuUrl(this);
        // An empty address hides the button with GONE, so it takes no space instead of sitting
        // there without a listener.
        if (supportUrl.isEmpty()) {
            kefu.setVisibility(View.GONE);
        } else {
            kefu.setOnClickListener(v -> openSupport(supportUrl, v));
        }

        content.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // The counter shows the current length against a fixed 2000, for example
                // "37/2000". Locale.US keeps the digits ASCII whatever the device locale is.
                counter.setText(String.format(Locale.US, "%d/2000", s.length()));
            }
        });

        submit.setOnClickListener(v -> onSubmitClicked(content, submit, progress, contact, v));
    }

    public final void onSubmitClicked(EditText content, Button submit, View progress, EditText contact, View v) {
        // Only the message must be non-empty after trimming; the contact may be blank and is then
        // sent as an empty string.
        String body = content.getText().toString().trim();
        if (body.isEmpty()) {
            UiUtils.showToast(this, getString(R.string.aw_feedback_empty));
            return;
        }
        submit.setEnabled(false);
        // A transparent text colour makes the label disappear while the progress view is shown.
        // onSubmitFailed puts back the aw_on_accent colour.
        submit.setTextColor(Color.TRANSPARENT);
        progress.setVisibility(View.VISIBLE);
        subs.add(ApiClient.getInstance(this)
                .submitFeedback(body, contact.getText().toString().trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSubmitSuccess, throwable -> onSubmitFailed(submit, progress, throwable)));
    }

    public final void onSubmitFailed(Button submit, View progress, Throwable err) {
        submit.setEnabled(true);
        submit.setTextColor(ContextCompat.getColor(this, R.color.aw_on_accent));
        progress.setVisibility(View.GONE);
        UiUtils.showToast(this, ApiClient.errorMessage(this, err));
    }

    /**
     * The button is not re-enabled here because the activity finishes straight after the toast.
     */
    public final void onSubmitSuccess() {
        UiUtils.showToast(this, getString(R.string.aw_feedback_thanks));
        finish();
    }

    public final void openSupport(String url, View anchor) {
        UiUtils.openUrl(this, url);
    }

    @Override
    public void onDestroy() {
        subs.dispose();
        super.onDestroy();
    }
}
