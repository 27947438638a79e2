/*
 * Shows a working calculator as the entry screen while concealment is active, and goes straight to
 * MainActivity otherwise. Keys feed onInput, which edits an expression string that is then
 * displayed. On "=", a six-digit entry is first sent to Concealment as an unlock attempt,
 * and only if that fails is it evaluated as arithmetic. The window is marked secure, back moves
 * the task away instead of closing it, and the expression is wiped whenever the screen stops.
 */
package world.awei.awvpn.aw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import unnamed.AppLock;
import unnamed.Concealment;
import unnamed.ExpressionEvaluator;

import world.awei.awvpn.MainActivity;
import world.awei.awvpn.R;

public final class CalculatorActivity extends Activity {
    public TextView display;
    /**
     * Holds the visible text exactly, using the display symbols − × ÷ rather than ASCII operators;
     * an empty string is shown as 0.
     */
    public String expression = "";
    /**
     * True after "=", so the next digit starts a new expression while an operator continues from
     * the result.
     */
    public boolean showingResult;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and keeps the content out of the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0xFF18191D);
            getWindow().setNavigationBarColor(0xFF18191D);
        }
        // This is checked before any view is built. When inactive, the activity finishes without
        // setContentView, so display stays null, which onStop guards against.
        if(!Concealment.isEnabled(this)) {
            openMainApp();
            return;
        }
        // On API 33 and later, back is routed through the dispatcher to sendToBack, matching
        // onBackPressed on older versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::sendToBack);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(22));
        root.setBackgroundColor(0xFF18191D);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) root.setOnApplyWindowInsetsListener(this::applyInsets);

        TextView title = new TextView(this);
        title.setText(R.string.aw_disguise_calc);
        title.setTextSize(18);
        title.setTextColor(0xFFB7B9C0);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));

        display = new TextView(this);
        display.setTextColor(0xFFFFFFFF);
        display.setTextSize(40);
        display.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        display.setSingleLine(true);
        display.setHorizontallyScrolling(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) display.setImportantForAutofill(
            View.IMPORTANT_FOR_AUTOFILL_NO);
        // Weight 1 for the display against 2.5 for the keypad splits the remaining height about
        // 29% to 71%.
        root.addView(display, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        String[][] rows = {
            {"AC", "⌫", "÷", "×"},
            {"7", "8", "9", "−"},
            {"4", "5", "6", "+"},
            {"1", "2", "3", "="},
            {"0", "."}
        };
        LinearLayout keypad = new LinearLayout(this);
        keypad.setOrientation(LinearLayout.VERTICAL);
        root.addView(keypad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.5f));
        for(String[] row : rows) {
            LinearLayout line = new LinearLayout(this);
            keypad.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            for(String key : row) {
                Button button = new Button(this);
                button.setText(key);
                button.setTextSize(24);
                button.setTextColor(0xFFFFFFFF);
                button.setAllCaps(false);
                button.setMinHeight(0);
                button.setMinimumHeight(0);
                GradientDrawable bg = new GradientDrawable();
                // Operators and equals get the orange fill, AC and backspace the grey one, and
                // digits and the point the dark one. The contains checks work because each key
                // label appears only in its own group string.
                int color = "+−×÷=".contains(key) ? 0xFFEA922D
                    : "AC⌫".contains(key) ? 0xFF555761 : 0xFF30323A;
                bg.setColor(color);
                bg.setCornerRadius(dp(22));
                button.setBackground(bg);
                LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, row.length == 2 && key.equals("0") ? 3 : 1);
                lp.setMargins(dp(4), dp(4), dp(4), dp(4));
                line.addView(button, lp);
                button.setOnClickListener(ignored -> onKeyPressed(key, ignored));
            }
        }
        setContentView(root);
        refreshDisplay();
    }

    @Override public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override public void onStart() {
        super.onStart();
        Concealment.start(this, toString());
    }

    @Override public void onStop() {
        super.onStop();
        Concealment.stop(this, toString());
        // Clearing on stop means that leaving and returning always shows 0, so a typed PIN is
        // never left on screen.
        expression = "";
        showingResult = false;
        if(display != null) refreshDisplay();
    }

    public final void sendToBack() {
        moveTaskToBack(true);
    }

    public final WindowInsets applyInsets(View root, WindowInsets insets) {
        // The base padding is kept and the system bar insets are added on top, so content clears
        // the status and navigation bars.
        root.setPadding(dp(18) + insets.getSystemWindowInsetLeft(),
            dp(12) + insets.getSystemWindowInsetTop(),
            dp(18) + insets.getSystemWindowInsetRight(),
            dp(22) + insets.getSystemWindowInsetBottom());
        return insets;
    }

    public final void onKeyPressed(String key, View ignored) {
        onInput(key);
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel: 18 dp at density 2.75 is 49.5, which becomes 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void openMainApp() {
        Intent intent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("world.awei.awvpn.MainActivity.PREVENT_AUTO_START", true);
        startActivity(intent);
        finish();
        // A zero transition makes the switch from calculator to app unanimated.
        overridePendingTransition(0, 0);
    }

    public final void onInput(String key) {
        if(key.equals("AC")) {
            expression = "";
            showingResult = false;
        } else if(key.equals("⌫")) {
            // Backspace on an empty expression does nothing. It also clears showingResult, so
            // after "=" it edits the result text.
            if(!expression.isEmpty()) expression =
                expression.substring(0, expression.length() - 1);
            showingResult = false;
        } else if(key.equals("=")) {
            // a six-digit entry is tried as the unlock PIN before being evaluated
            if(expression.matches("[0-9]{6}")) {
                Bundle result = Concealment.call(
                    this, "unlock", expression);
                // Only a successful unlock leaves the calculator; a wrong PIN falls through to
                // ordinary evaluation, so it looks like plain arithmetic.
                if(result.getBoolean("success")) {
                    expression = "";
                    display.setText("0");
                    AppLock.markUnlocked();
                    openMainApp();
                    return;
                }
            }
            try {
                // The result replaces the expression, so further input continues from it.
                expression = ExpressionEvaluator.evaluate(expression);
                showingResult = true;
            } catch(RuntimeException e) {
                expression = "";
                display.setText(R.string.aw_calc_error);
                showingResult = true;
                return;
            }
        } else {
            boolean isOperator = "+−×÷".contains(key);
            // After a result, a digit or point starts fresh, while an operator appends to the
            // result.
            if(showingResult && !isOperator) expression = "";
            showingResult = false;
            // Only − may start an expression, allowing a leading sign; +, × and ÷ on an empty
            // field, or on a lone leading sign, are dropped.
            if(isOperator && (expression.isEmpty() || expression.equals("−")) && !key.equals("−")) {
                return;
            }
            // A new operator replaces a trailing one: "5+" then × gives "5×", and − after "5×"
            // gives "5−", so two operators never stand together.
            if(isOperator && !expression.isEmpty()
                && "+−×÷".indexOf(expression.charAt(expression.length() - 1)) >= 0) {
                expression = expression.substring(0, expression.length() - 1);
            }
            // Keys arriving once the expression is 60 characters long are ignored, which caps its
            // length at 60.
            if(expression.length() < 60) expression += key;
        }
        refreshDisplay();
    }

    public final void refreshDisplay() {
        display.setText(expression.isEmpty() ? "0" : expression);
    }
}
