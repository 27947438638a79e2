/*
 * Stores a dark-mode flag in private preferences and switches the night mode with a circular
 * reveal. toggleDarkMode flips the flag and passes the switch to runWithScreenshot. That method
 * records the reveal centre and sets revealPending. On API 26 and later it also copies the window
 * into a bitmap before running the switch on the main looper. These static fields hold that state
 * until playRevealAnimation is called later. That call uses them up and either fades the content
 * in or hands the screenshot to RevealPreDrawListener; if no content view is found, it only
 * recycles the screenshot.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Switches between light and dark themes with a circular reveal that expands
 * from the pressed view. On API 26+ the window is captured with PixelCopy
 * before the night mode changes.
 */
public abstract class ThemeSwitcher {
    private static final String PREFS = "aw_ui";
    private static final String KEY_DARK = "dark_mode";

    public static Bitmap screenshot;
    public static boolean revealPending = false;
    public static int revealCenterX;
    public static int revealCenterY;

    public static boolean isDarkMode(Context context) {
        // A missing key defaults to true, so the dark theme applies until the user first toggles.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DARK, true);
    }

    /**
     * Flips and stores the dark-mode preference, then applies the new night
     * mode once the current screen has been captured.
     */
    public static void toggleDarkMode(Activity activity, View fromView) {
        // The new value is kept in newDark because apply writes asynchronously; the lambda uses
        // this value rather than reading preferences again.
        boolean newDark = !isDarkMode(activity);
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DARK, newDark).apply();
        runWithScreenshot(activity, fromView, () -> applyNightMode(newDark));
    }

    /** Records the reveal centre and captures the current UI before running {@code action}. */
    public static void runWithScreenshot(Activity activity, android.view.View fromView, Runnable action) {
        // A screenshot left from an earlier switch that never played is recycled, so at most one
        // captured bitmap is held.
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }
        // This is set before any early return, so playRevealAnimation still runs its fade even
        // when no screenshot is taken.
        revealPending = true;

        android.view.View decor = activity.getWindow().getDecorView();
        int[] loc = new int[2];
        fromView.getLocationInWindow(loc);
        // The centre of fromView in window coordinates: a view at (100, 200) sized 40×20 gives
        // (120, 210).
        revealCenterX = loc[0] + fromView.getWidth() / 2;
        revealCenterY = loc[1] + fromView.getHeight() / 2;

        // Copying a Window with PixelCopy needs API 26, and a zero-sized decor cannot size a
        // bitmap, so the switch runs at once without a screenshot.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || decor.getWidth() == 0 || decor.getHeight() == 0) {
            action.run();
            return;
        }

        try {
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // The callback is posted on the main looper, so the action and the static fields it
            // touches are handled on the UI thread.
            PixelCopy.request(activity.getWindow(), bmp,
                    result -> onScreenshotCopied(activity, bmp, action, result),
                    new android.os.Handler(android.os.Looper.getMainLooper()));
        } catch (OutOfMemoryError | RuntimeException e) {
            // If the allocation or the copy request fails, the switch still happens, only without
            // a captured image.
            action.run();
        }
    }

    public static void onScreenshotCopied(Activity activity,
                                          Bitmap bmp, Runnable action, int result) {
        // When the activity is going away, the action still runs, but the pending reveal is
        // cleared, so no later call tries to animate.
        if (activity.isFinishing() || activity.isDestroyed()) {
            bmp.recycle();
            revealPending = false;
            action.run();
            return;
        }
        if (result == android.view.PixelCopy.SUCCESS) {
            // The static field now owns the bitmap; a failed copy is recycled instead of shown.
            screenshot = bmp;
        } else {
            bmp.recycle();
        }
        action.run();
    }

    public static void applySavedNightMode(Context context) {
        applyNightMode(isDarkMode(context));
    }

    public static void applyNightMode(boolean dark) {
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(nightModeFor(dark));
    }

    /** Maps the dark flag to a night mode value: 2 for dark, 1 for light. */
    public static int nightModeFor(boolean dark) {
        return dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
    }

    /**
     * If a screenshot was captured before recreation, places it behind the
     * content and reveals the new content in a circle expanding from the
     * pressed view. Without a screenshot, or below API 21, the content fades in.
     */
    public static void playRevealAnimation(Activity activity) {
        Bitmap bmp = screenshot;
        // The field is cleared before the pending check, so each screenshot is handed out at most
        // once.
        screenshot = null;
        if (!revealPending) return;
        revealPending = false;

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Finds the decor's direct child that contains the content frame; the reveal animates that
        // child as a whole.
        android.view.View content = findChildAncestor(decor,
                activity.findViewById(android.R.id.content));
        if (content == null) {
            if (bmp != null) bmp.recycle();
            return;
        }
        if (bmp == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            content.setAlpha(0f);
            content.animate().alpha(1f).setDuration(180).start();
            return;
        }

        ImageView revealView = new ImageView(activity);
        revealView.setImageBitmap(bmp);
        revealView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Index 0 puts the old screenshot behind the content, so the new UI appears to grow over
        // it.
        decor.addView(revealView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final int cx = revealCenterX;
        final int cy = revealCenterY;
        // The content stays hidden until its next pre-draw, when it has been laid out and the
        // reveal can start.
        content.setVisibility(android.view.View.INVISIBLE);
        content.getViewTreeObserver().addOnPreDrawListener(
                new RevealPreDrawListener(content, cx, decor, cy, revealView, bmp));
    }

    /** Returns {@code view} or its ancestor whose direct parent is {@code parent}, or null. */
    public static android.view.View findChildAncestor(ViewGroup parent, android.view.View view) {
        android.view.View child = view;
        // Walks up the parent chain. A parent that is not a View ends the walk with null, and so
        // does a null starting view.
        while (child != null) {
            android.view.ViewParent p = child.getParent();
            if (p == parent) return child;
            child = (p instanceof android.view.View) ? (android.view.View) p : null;
        }
        return null;
    }
}
