/*
 * Static helpers shared by the screens: window and top bar setup, toasts, dp conversion, text
 * formats for dates, sizes and rates, small drawables, touch feedback and the announcement list.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import world.awei.awvpn.R;

public final class UiUtils {
    /**
     * formatDate tries these in this order and accepts the first pattern that consumes the whole
     * string.
     */
    public static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };
    /**
     * letterBackground picks one of these by a name's hash, so changing their count or order
     * changes which colour a given name gets.
     */
    public static final int[] LETTER_COLORS = {
            R.color.aw_accent, R.color.aw_green, R.color.aw_amber, R.color.aw_red, R.color.aw_text2
    };

    private UiUtils() {
    }

    public static void setupWindow(Activity activity) {
        Window window = activity.getWindow();
        int bg = ContextCompat.getColor(activity, R.color.aw_bg);
        window.setStatusBarColor(bg);
        window.setNavigationBarColor(bg);
        // The shade of the bar icons comes from a resource boolean, so resource qualifiers decide
        // it rather than code.
        boolean light = activity.getResources().getBoolean(R.bool.aw_light_bars);
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        bars.setAppearanceLightStatusBars(light);
        bars.setAppearanceLightNavigationBars(light);
    }

    public static void setupToolbar(Activity activity, String title) {
        TextView titleView = activity.findViewById(R.id.topbar_title);
        // Either view may be absent from the layout, and each is set only when found.
        if (titleView != null) titleView.setText(title);
        View back = activity.findViewById(R.id.topbar_back);
        if (back != null) back.setOnClickListener(v -> activity.finish());
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context, (float) dp);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 22 dp at density 2.75 is 60.5, giving 61.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static CharSequence avatarInitial(String name) {
        // A null, empty or blank name gives an empty initial.
        String s = name == null ? "" : name.trim();
        if (s.isEmpty()) return "";
        // Takes the first code point, not the first char, so a character outside the basic plane
        // stays whole when uppercased.
        return new String(Character.toChars(Character.toUpperCase(s.codePointAt(0))));
    }

    public static void showAnnouncements(Context context, JSONArray announcements) {
        if (announcements == null || announcements.length() == 0) return;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(context, 22);
        list.setPadding(pad, dpToPx(context, 8), pad, 0);
        for (int i = 0; i < announcements.length(); i++) {
            JSONObject a = announcements.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (a == null) continue;
            // A title that would be the list's first view gets no top gap, and later titles get 18
            // dp to separate entries. Missing fields come back from optString as empty strings,
            // which addText drops.
            addText(list, a.optString("title"), 16, Typeface.BOLD, R.color.aw_text, list.getChildCount() == 0 ? 0 : 18);
            addText(list, formatDate(a.optString("created_at")), 12, Typeface.NORMAL, R.color.aw_text3, 2);
            addText(list, a.optString("content").trim(), 14, Typeface.NORMAL, R.color.aw_text2, 6);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        new AlertDialog.Builder(context)
                .setTitle(R.string.aw_announcements_title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void addText(LinearLayout list, String text, int sizeSp, int style, int colorRes, int topDp) {
        // The text must not be null. Empty text adds no view, so a missing field leaves no blank
        // row.
        if (text.isEmpty()) return;
        Context context = list.getContext();
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTypeface(null, style);
        view.setTextColor(ContextCompat.getColor(context, colorRes));
        view.setPadding(0, dpToPx(context, topDp), 0, 0);
        list.addView(view);
    }

    public static void setRoundedCorners(ImageView view, float radiusDp) {
        // The radius is converted to pixels once here, while the outline reads the view's size on
        // each request and so follows later resizes.
        float radius = radiusDp * view.getResources().getDisplayMetrics().density;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Without clipping, the outline would only shape the shadow and not the drawn image.
        view.setClipToOutline(true);
    }

    public static void applyTouchFeedback(View view) {
        view.setOnTouchListener(UiUtils::onFeedbackTouch);
    }

    public static boolean onFeedbackTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            v.animate().scaleX(0.96f).scaleY(0.96f).alpha(0.85f).setDuration(90).start();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Release or cancel both restore full size and opacity, over a longer time than the
            // press, so a cancelled gesture does not leave the view shrunk.
            v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(160).start();
        }
        // The event is not consumed, so the view's own click handling still runs.
        return false;
    }

    public static String formatDate(String iso) {
        if (iso == null) return "";
        // Drops fractional seconds after a time so the patterns, which have no millisecond field,
        // can match: "T10:20:30.123Z" becomes "T10:20:30Z".
        String s = iso.trim().replaceFirst("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
        if (s.isEmpty()) return "";
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them over.
            in.setLenient(false);
            // Times without an offset are taken as UTC.
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition pos = new ParsePosition(0);
            Date date = in.parse(s, pos);
            // A partial match, such as the date-only pattern on a string that also has a time,
            // does not count and falls through to the next pattern.
            if (date != null && pos.getIndex() == s.length()) {
                // The output formatter uses the device's default time zone, so a UTC time near
                // midnight may show as the neighbouring day.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
            }
        }
        // Unparseable input gives an empty string, which addText then drops.
        return "";
    }

    public static String formatBytes(long bytes) {
        // Below 1024 the exact count is shown: 512 gives "512 B".
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        // One decimal under 100 and none from 100 up: 1536 gives "1.5 KB", and 150000 gives
        // 146.48, shown as "146 KB".
        return String.format(Locale.US, value < 100 ? "%.1f %s" : "%.0f %s", value, units[unit]);
    }

    public static String formatSpeed(long bytesPerSecond) {
        return formatBytes(bytesPerSecond) + "/s";
    }

    public static Drawable createDot(Context context, int color, int sizeDp) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        int size = dpToPx(context, sizeDp);
        dot.setSize(size, size);
        // Bounds are set as well as the intrinsic size, so the dot is ready to draw without a
        // later setBounds.
        dot.setBounds(0, 0, size, size);
        return dot;
    }

    public static Drawable iconBackground(int color) {
        GradientDrawable bg = new GradientDrawable();
        // Uses the system display density, since no context is passed in.
        bg.setCornerRadius(10 * Resources.getSystem().getDisplayMetrics().density);
        // Keeps the colour's RGB and replaces its alpha byte with a fixed one, so any input
        // colour, opaque or not, becomes the same faint tint.
        bg.setColor((color & 0x00FFFFFF) | 0x24000000);
        return bg;
    }

    public static Drawable letterBackground(Context context, String name) {
        // The remainder of a negative hash is negative, so abs keeps the index within the array.
        // The same name always maps to the same colour, and a null or empty name uses the first.
        int index = name == null ? 0 : Math.abs(name.hashCode() % LETTER_COLORS.length);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dpToPx(context, 12));
        bg.setColor(ContextCompat.getColor(context, LETTER_COLORS[index]));
        return bg;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A URL that no installed app can open is ignored without feedback.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void styleItemView(View view) {
        view.setBackground(NeumorphicDrawable.createDefault(view.getContext(), 18f));
        applyTouchFeedback(view);
    }

    public static void setIconText(View view, int drawableRes, int colorRes, int sizeDp) {
        Context context = view.getContext();
        // mutate() gives this use its own drawable state, so the tint does not recolour other
        // users of the same resource.
        Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        int size = dpToPx(context, sizeDp);
        icon.setBounds(0, 0, size, size);
        // The view must be a TextView, or this cast throws ClassCastException.
        TextView text = (TextView) view;
        // Relative placement puts the icon on the start side, which is the right side in
        // right-to-left layouts.
        text.setCompoundDrawablesRelative(icon, null, null, null);
        text.setCompoundDrawablePadding(dpToPx(context, 6));
    }
}
