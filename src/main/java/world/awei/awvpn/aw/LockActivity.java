/*
 * Shows a six-dot PIN pad that unlocks the app, verifies the PIN, or sets or changes it, depending
 * on the mode extra. The keys feed appendDigit and deleteLastDigit, which edit input and redraw
 * the dots. The sixth digit triggers verifyInput after a short delay. verifyInput moves step
 * between 0 (check the current PIN), 1 (unlock, verify, or first entry of a new PIN) and 2
 * (confirm the new PIN), reading and writing the stored PIN through AppLock. A wrong entry shows
 * an error and shakes the dots before clearing them.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import unnamed.AppLock;
import unnamed.BaseActivity;
import unnamed.UiUtils;

import world.awei.awvpn.R;

public class LockActivity extends BaseActivity {

    public TextView titleView;
    public TextView subtitleView;
    public TextView errorView;
    /**
     * Holds the digits typed so far; appendDigit keeps it at six characters or fewer.
     */
    public final StringBuilder input = new StringBuilder();
    public final View[] dots = new View[6];

    /**
     * Read from the mode extra. 0 unlocks the app, 2 verifies the old PIN before setting a new
     * one, 3 only verifies, and any other value sets a new PIN.
     */
    public int mode;
    /**
     * Current stage of the flow: 0, 1 or 2, advanced by verifyInput.
     */
    public int step;
    /**
     * First entry of a new PIN, kept for comparison in step 2 and cleared on a mismatch.
     */
    public String firstPin;

    /**
     * Callers choose the flow with the mode extra; without it onCreate falls back to 0.
     */
    public static Intent createIntent(Context context, int mode) {
        return new Intent(context, LockActivity.class).putExtra("mode", mode);
    }

    @Override
    public void onBackPressed() {
        // In mode 0, back sends the whole task to the background instead of finishing, so the lock
        // screen stays in place over the app.
        if (mode == 0) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        setTheme(R.style.Theme_AwVpn_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aw_activity_lock);
        UiUtils.setupWindow(this);

        mode = getIntent().getIntExtra("mode", 0);
        titleView = findViewById(R.id.lock_title);
        subtitleView = findViewById(R.id.lock_subtitle);
        errorView = findViewById(R.id.lock_error);

        addDots();
        addKeypad();

        // Only mode 2 starts by checking the existing PIN; the other modes go straight to step 1.
        step = mode == 2 ? 0 : 1;
        updateTitles();
    }

    public final void addDots() {
        LinearLayout container = findViewById(R.id.lock_dots);
        int size = UiUtils.dpToPx(this, 14);
        int gap = UiUtils.dpToPx(this, 10);
        for (int i = 0; i < dots.length; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // Only the gaps between dots get a margin, so the row has no leading space.
            lp.setMarginStart(i == 0 ? 0 : gap);
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(R.drawable.aw_lock_dot_empty);
            container.addView(dot);
            dots[i] = dot;
        }
    }

    public final void addKeypad() {
        GridLayout grid = findViewById(R.id.lock_keypad);
        // Twelve keys in grid order. The empty string becomes a blank View with no listener, and
        // "del" becomes the back-arrow delete key.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "del"};
        int size = UiUtils.dpToPx(this, 76);
        int margin = UiUtils.dpToPx(this, 8);
        for (String key : keys) {
            View view;
            if (key.isEmpty()) {
                view = new View(this);
            } else if ("del".equals(key)) {
                ImageView del = new ImageView(this);
                del.setImageResource(R.drawable.aw_ic_back);
                del.setColorFilter(resolveColor(R.color.aw_text2));
                del.setScaleType(ImageView.ScaleType.CENTER);
                view = del;
                view.setBackgroundResource(R.drawable.aw_bg_keypad_key);
                view.setPadding(UiUtils.dpToPx(this, 22), UiUtils.dpToPx(this, 22),
                        UiUtils.dpToPx(this, 22), UiUtils.dpToPx(this, 22));
                view.setOnClickListener(this::onDeleteClicked);
            } else {
                TextView digitKey = new TextView(this);
                digitKey.setText(key);
                digitKey.setTextSize(26f);
                digitKey.setTextColor(resolveColor(R.color.aw_text));
                digitKey.setGravity(Gravity.CENTER);
                view = digitKey;
                view.setBackgroundResource(R.drawable.aw_bg_keypad_key);
                view.setOnClickListener(v -> onKeyClicked(key, v));
            }
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(lp);
            grid.addView(view);
        }
    }

    public final void onKeyClicked(String key, View v) {
        appendDigit(key);
    }

    public final void onDeleteClicked(View v) {
        deleteLastDigit();
    }

    public final int resolveColor(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    public final void appendDigit(String digit) {
        // A seventh digit is ignored, including taps made while the delayed check is still
        // pending.
        if (input.length() >= 6) return;
        hideError();
        input.append(digit);
        updateDots();
        if (input.length() == 6) {
            // The 120 ms delay lets the sixth dot draw as filled before the check changes the
            // screen.
            new Handler(Looper.getMainLooper()).postDelayed(this::verifyInput, 120);
        }
    }

    public final void deleteLastDigit() {
        // Like a seventh digit, a delete is ignored while the check of six digits is pending.
        if (input.length() > 0 && input.length() < 6) {
            input.deleteCharAt(input.length() - 1);
            updateDots();
        }
    }

    public final void updateDots() {
        for (int i = 0; i < 6; i++) {
            // Dots below the input length are filled. With three digits, dots 0 to 2 are filled
            // and 3 to 5 are empty.
            dots[i].setBackgroundResource(i < input.length()
                    ? R.drawable.aw_lock_dot_filled : R.drawable.aw_lock_dot_empty);
        }
    }

    public final void updateTitles() {
        switch (step) {
            case 0:
                titleView.setText(R.string.aw_applock_title_verify);
                subtitleView.setText(R.string.aw_applock_hint_unlock);
                break;
            case 1:
                if (mode == 0) {
                    titleView.setText(R.string.aw_applock_title_unlock);
                    subtitleView.setText(R.string.aw_applock_hint_unlock);
                } else if (mode == 3) {
                    titleView.setText(R.string.aw_applock_title_verify);
                    subtitleView.setText(R.string.aw_applock_hint_unlock);
                } else {
                    titleView.setText(R.string.aw_applock_title_set);
                    subtitleView.setText(R.string.aw_applock_hint_set);
                }
                break;
            case 2:
                titleView.setText(R.string.aw_applock_title_confirm);
                subtitleView.setText(R.string.aw_applock_hint_set);
                break;
        }
    }

    public final void verifyInput() {
        String pin = input.toString();
        switch (step) {
            case 0:
                // A correct current PIN moves on to step 1, which in mode 2 shows the prompt to
                // set a new PIN.
                if (AppLock.verifyPin(this, pin)) {
                    step = 1;
                    clearInput();
                    updateTitles();
                } else {
                    showError(getString(R.string.aw_applock_wrong));
                    shakeAndReset();
                }
                break;
            case 1:
                if (mode == 0) {
                    if (AppLock.verifyPin(this, pin)) {
                        // Only mode 0 marks the app unlocked; mode 3 just returns RESULT_OK to its
                        // caller.
                        AppLock.markUnlocked();
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(0, R.anim.aw_tab_out_right);
                    } else {
                        showError(getString(R.string.aw_applock_wrong));
                        shakeAndReset();
                    }
                } else if (mode == 3) {
                    if (AppLock.verifyPin(this, pin)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showError(getString(R.string.aw_applock_wrong));
                        shakeAndReset();
                    }
                } else {
                    // Nothing is checked against the stored PIN here. The first entry of the new
                    // PIN is kept, and the user is asked to type it again.
                    firstPin = pin;
                    step = 2;
                    clearInput();
                    updateTitles();
                }
                break;
            case 2:
                if (pin.equals(firstPin)) {
                    // Read before setPin so the toast can tell a change of an existing PIN apart
                    // from a first-time set.
                    boolean wasSet = AppLock.isEnabled(this);
                    AppLock.setPin(this, pin);
                    AppLock.markUnlocked();
                    UiUtils.showToast(this,
                            getString(wasSet ? R.string.aw_applock_changed : R.string.aw_applock_set_done));
                    Intent done = new Intent();
                    // The done extra sets a completed set or change apart from the plain RESULT_OK
                    // that modes 0 and 3 return.
                    done.putExtra("done", true);
                    setResult(RESULT_OK, done);
                    finish();
                } else {
                    showError(getString(R.string.aw_applock_mismatch));
                    // A mismatch sends the user back to enter the new PIN from scratch.
                    step = 1;
                    firstPin = null;
                    updateTitles();
                    shakeAndReset();
                }
                break;
        }
    }

    public final void clearInput() {
        input.setLength(0);
        updateDots();
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    public final void hideError() {
        // INVISIBLE rather than GONE keeps the error line's space, so the layout does not jump
        // when the error appears.
        errorView.setVisibility(View.INVISIBLE);
    }

    /**
     * The shake is three 60 ms moves (right 12 dp, left 12 dp, back to 0), about 180 ms in all.
     * Clearing waits 220 ms, so the dots empty only after the shake ends.
     */
    public final void shakeAndReset() {
        LinearLayout dots = findViewById(R.id.lock_dots);
        dots.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        dots.animate()
                .translationX(UiUtils.dpToPx(this, 12f))
                .setDuration(60)
                .withEndAction(() -> shakeLeft(dots))
                .start();
        new Handler(Looper.getMainLooper()).postDelayed(this::clearInput, 220);
    }

    public final void shakeLeft(LinearLayout dots) {
        dots.animate()
                .translationX(-UiUtils.dpToPx(this, 12f))
                .setDuration(60)
                .withEndAction(() -> resetShake(dots))
                .start();
    }

    public static void resetShake(LinearLayout dots) {
        dots.animate().translationX(0).setDuration(60).start();
    }

}
