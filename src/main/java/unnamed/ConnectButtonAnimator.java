/*
 * Drives the look and motion of a connect button and its surrounding status views across four
 * connection states. setConnectionState is the single entry point. It cancels every running
 * animation through resetAnimations, swaps in backgrounds, colours and texts styled for the state,
 * then starts that state's animations. Every animator goes through startAnimator, so it lands in
 * runningAnimators and can be cancelled on the next state change. The rotation and angularSpeed
 * fields carry the progress arc's spin across calls, so each new spin starts where the last one
 * left the arc.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.ArrayList;
import java.util.List;

import world.awei.awvpn.R;
import world.awei.awvpn.aw.ArcRingView;

public final class ConnectButtonAnimator {
    /**
     * Holds every animator started through startAnimator; resetAnimations cancels and clears them
     * all, so nothing from an earlier state keeps running.
     */
    public final List<ValueAnimator> runningAnimators = new ArrayList<>();
    public final View root;
    public final View connectButton;
    public final View ring;
    public final View glow;
    public final View firstPulse;
    public final View secondPulse;
    public final ArcRingView progressArc;
    public final ImageView connectIcon;
    public final TextView connectLabel;
    public final TextView statusTitle;
    public final TextView statusSubtitle;
    public final TextView statusPill;
    public final PowerIconDrawable iconDrawable;

    // 0 = off, 1 = connecting, 2 = on, 3 = disconnecting
    public int state = 0;
    public boolean animationsEnabled;
    /**
     * Arc rotation, reduced modulo 360 by onSpinUpdate. It outlives resetAnimations, which only
     * zeroes the view's own rotation, and the off, connecting and on branches copy it back onto
     * progressArc.
     */
    public float rotation;
    /**
     * Current spin speed, used by the next startSpin as its starting speed; it starts equal to the
     * off-state target of 0.03.
     */
    public double angularSpeed = 0.03;
    public NeumorphicDrawable currentBackground;

    /**
     * Looks up every view once from rootView; all later methods work on these cached references.
     */
    public ConnectButtonAnimator(View rootView) {
        root = rootView;
        connectButton = rootView.findViewById(R.id.connect_button);
        ring = rootView.findViewById(R.id.ring);
        glow = rootView.findViewById(R.id.glow);
        firstPulse = rootView.findViewById(R.id.pulse1);
        secondPulse = rootView.findViewById(R.id.pulse2);
        progressArc = rootView.findViewById(R.id.progress_arc);
        connectIcon = rootView.findViewById(R.id.connect_icon);
        iconDrawable = new PowerIconDrawable(rootView.getResources().getDisplayMetrics().density);
        ImageViewCompat.setImageTintList(connectIcon, null);
        connectIcon.setImageDrawable(iconDrawable);
        connectLabel = rootView.findViewById(R.id.connect_label);
        statusTitle = rootView.findViewById(R.id.status_title);
        statusSubtitle = rootView.findViewById(R.id.status_subtitle);
        statusPill = rootView.findViewById(R.id.status_pill);

        glow.setBackground(new GlowDrawable());
        final GradientDrawable pulseStroke = new GradientDrawable();
        pulseStroke.setShape(GradientDrawable.OVAL);
        pulseStroke.setColor(Color.TRANSPARENT);
        // Stroke width is the display density rounded, and never less than 1 pixel.
        pulseStroke.setStroke(Math.max(1, Math.round(rootView.getResources().getDisplayMetrics().density)), 0xFF00D984);
        firstPulse.setBackground(pulseStroke);
        // newDrawable gives the second pulse its own drawable instance, so the two views do not
        // share one drawable object.
        secondPulse.setBackground(pulseStroke.getConstantState().newDrawable());
    }

    public final int resolveColor(int resource) {
        return ContextCompat.getColor(root.getContext(), resource);
    }

    public void setConnectionState(int newState, boolean animate) {
        // Both values are read before resetAnimations, which zeroes the arc alpha and snaps the
        // icon to the previous state's end value. The captured values let the new animations
        // continue from what was on screen mid-transition.
        final float capturedArcAlpha = progressArc.getAlpha();
        final float capturedIconLevel = iconDrawable.getProgress();
        resetAnimations();
        state = newState;
        // Set only after resetAnimations, which clears this flag; it is also false when the system
        // has animations turned off.
        animationsEnabled = animate && areAnimationsEnabled(root.getContext());
        // Unknown states fall back to the off style.
        final int styleState = newState == 2 ? 2
                : newState == 1 ? 1
                : newState == 3 ? 3 : 0;
        final Drawable oldBackground = connectButton.getBackground();
        currentBackground = NeumorphicDrawable.createConnection(root.getContext(), styleState);
        connectButton.setBackground(currentBackground);
        // Cross-fades only when the old background was itself a NeumorphicDrawable. A cross-fade
        // still running was cancelled by resetAnimations above, and cancel fires onAnimationEnd,
        // which swaps in its overlay before getBackground is read. A quick second change therefore
        // still fades.
        if (animationsEnabled && oldBackground instanceof NeumorphicDrawable) {
            final CrossFadeDrawable crossFade = new CrossFadeDrawable(oldBackground, currentBackground);
            connectButton.setBackground(crossFade);
            final ValueAnimator crossFadeAnimator = ValueAnimator.ofFloat(0f, 1f);
            crossFadeAnimator.setInterpolator(new DecelerateInterpolator());
            crossFadeAnimator.addUpdateListener(animation -> onFadeUpdate(crossFade, animation));
            crossFadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // Swaps in the plain overlay only if no later call has replaced the background
                    // meanwhile.
                    if (connectButton.getBackground() == crossFade) {
                        connectButton.setBackground(crossFade.overlay);
                    }
                }
            });
            startAnimator(crossFadeAnimator, 240L, false, false);
        }
        ring.setBackground(NeumorphicDrawable.createRing(root.getContext(), styleState));

        // Off uses the off text colour; connecting, on and disconnecting all use the on colour.
        final int textColor = resolveColor(newState == 0
                ? R.color.aw_conn_off_text : R.color.aw_conn_on_text);
        connectLabel.setTextColor(textColor);
        iconDrawable.setIconColor(textColor);
        final float targetIconLevel = newState == 2 ? 1f : 0f;
        // Without animation the icon ends at the target. When animating, it is put back at the
        // captured level and driven from there.
        iconDrawable.setProgress(targetIconLevel);
        if (animationsEnabled && capturedIconLevel != targetIconLevel) {
            iconDrawable.setProgress(capturedIconLevel);
            final ValueAnimator iconAnimator = ValueAnimator.ofFloat(capturedIconLevel, targetIconLevel);
            iconAnimator.setInterpolator(new LinearInterpolator());
            iconAnimator.addUpdateListener(this::onIconLevelUpdate);
            // Duration scales with distance: a full 0 to 1 swing takes 600 ms, so 0.25 to 1 gives
            // round(0.75 * 600) = 450 ms; it is never below 1 ms.
            final long iconDuration = Math.max(1L, Math.round(Math.abs(targetIconLevel - capturedIconLevel) * 600f));
            startAnimator(iconAnimator, iconDuration, false, false);
        }
        statusPill.setBackground(NeumorphicDrawable.createPill(root.getContext(), styleState));
        final View privateBrowserPill = root.findViewById(R.id.private_browser_pill);
        // The private-browser pill is always styled as the on state, whatever the connection
        // state.
        privateBrowserPill.setBackground(NeumorphicDrawable.createPill(root.getContext(), 2));
        final TextView privateBrowserLabel = root.findViewById(R.id.private_browser_label);
        privateBrowserLabel.setTextColor(resolveColor(R.color.aw_accent_light));
        ImageViewCompat.setImageTintList(root.findViewById(R.id.private_browser_icon),
                ColorStateList.valueOf(resolveColor(R.color.aw_accent_light)));
        // Pill text and dot colour: on gives the accent, connecting gives busy, and anything else
        // gives off.
        final int pillText = resolveColor(newState == 2
                ? R.color.aw_accent_light
                : newState == 1 ? R.color.aw_dot_busy : R.color.aw_dot_off);
        statusPill.setTextColor(pillText);
        statusPill.setCompoundDrawablesRelative(
                UiUtils.createDot(root.getContext(), pillText, 7), null, null, null);

        if (newState == 0) {
            setLabels(R.string.aw_btn_connect, R.string.aw_title_off, R.string.aw_sub_off,
                    R.string.aw_status_off);
            progressArc.setBusy(false);
            progressArc.setAlpha(0.75f);
            // Off shows a fixed short arc at partial alpha, kept at the carried-over rotation.
            progressArc.setSweep(62.727272f);
            progressArc.setRotation(rotation);
            if (animationsEnabled) {
                // Eases the spin from the current angularSpeed toward 0.03 and starts a slow 3500
                // ms glow breathing loop.
                startSpin(0.03);
                animateScaleAlpha(glow, 0.98f, 1.035f, 0.035f, 0.095f, 3500L);
            }
        } else if (newState == 1) {
            setLabels(R.string.aw_btn_connecting, R.string.aw_title_connecting,
                    R.string.aw_sub_connecting, R.string.aw_status_connecting);
            // Even without animation, connecting shows a fully opaque busy arc; animateConnecting
            // adds the spin and the sweep growth.
            progressArc.setBusy(true);
            glow.setAlpha(0.15f);
            ring.setAlpha(0.8f);
            progressArc.setAlpha(1f);
            progressArc.setRotation(rotation);
            if (animationsEnabled) {
                animateConnecting();
            }
        } else if (newState == 2) {
            setLabels(R.string.aw_btn_disconnect, R.string.aw_title_on, R.string.aw_sub_on,
                    R.string.aw_status_on);
            glow.setAlpha(0.11f);
            glow.setScaleX(0.96f);
            glow.setScaleY(0.96f);
            if (animationsEnabled) {
                // The arc fades out from its captured alpha only if it was visible. Otherwise it
                // stays at the 0 alpha that resetAnimations left.
                if (capturedArcAlpha > 0f) {
                    progressArc.setAlpha(capturedArcAlpha);
                    progressArc.setRotation(rotation);
                    startAnimator(ObjectAnimator.ofFloat(progressArc, View.ALPHA,
                            capturedArcAlpha, 0f), 800, false, false);
                }
                animatePulses();
            }
        } else {
            setLabels(R.string.aw_btn_disconnecting, R.string.aw_title_disconnecting,
                    R.string.aw_sub_disconnecting, R.string.aw_status_disconnecting);
            glow.setAlpha(0.025f);
            if (animationsEnabled) {
                animateDisconnecting();
            }
        }
    }

    public static void onFadeUpdate(CrossFadeDrawable crossFade, ValueAnimator animation) {
        crossFade.setFraction((Float) animation.getAnimatedValue());
    }

    public final void onIconLevelUpdate(ValueAnimator animation) {
        iconDrawable.setProgress((Float) animation.getAnimatedValue());
    }

    /**
     * The content description copies the button text, so accessibility services read the same
     * words as the label.
     */
    public final void setLabels(int buttonText, int title, int subtitle, int pillText) {
        connectLabel.setText(buttonText);
        statusTitle.setText(title);
        statusSubtitle.setText(subtitle);
        statusPill.setText(pillText);
        connectButton.setContentDescription(root.getResources().getString(buttonText));
    }

    public final void startSpin(double targetSpeed) {
        final long startTime = SystemClock.uptimeMillis();
        // Start speed and rotation are captured so the new spin continues smoothly from the
        // previous one.
        final double startSpeed = angularSpeed;
        final float startRotation = rotation;
        final ValueAnimator spin = ValueAnimator.ofFloat(0f, 1f);
        spin.setInterpolator(new LinearInterpolator());
        // The listener ignores the animated fraction and reads elapsed uptime from startTime. The
        // 1000 ms endlessly restarting loop therefore never jumps the arc back; it only keeps
        // update callbacks coming.
        spin.addUpdateListener(animation -> onSpinUpdate(
                startTime, startRotation, startSpeed, targetSpeed, animation));
        startAnimator(spin, 1000L, false, true);
    }

    public final void onSpinUpdate(long startTime, float startRotation, double startSpeed,
                              double targetSpeed, ValueAnimator animation) {
        // Milliseconds since this spin began, counted across all repeats.
        final double time = SystemClock.uptimeMillis() - startTime;
        // Adds Easing's offset for the elapsed time to the captured start angle. The current speed
        // is stored so a later startSpin can pick up from it.
        rotation = (float) ((startRotation + Easing.angleAt(time, startSpeed, targetSpeed)) % 360);
        angularSpeed = Easing.speedAt(time, startSpeed, targetSpeed);
        progressArc.setRotation(rotation);
    }

    public final void animateConnecting() {
        startSpin(0.3);
        // The sweep grows once, from whatever the arc shows now to 128.18181, over 720 ms.
        final ValueAnimator sweep = ValueAnimator.ofFloat(progressArc.getSweep(), 128.18181f);
        sweep.setInterpolator(new AccelerateDecelerateInterpolator());
        sweep.addUpdateListener(this::onSweepUpdate);
        startAnimator(sweep, 720L, false, false);
        // Button and glow breathe in a 625 ms back-and-forth loop.
        animateScaleAlpha(connectButton, 0.992f, 1.012f, 1f, 1f, 625L);
        animateScaleAlpha(glow, 0.98f, 1.08f, 0.1f, 0.2f, 625L);
        // Index 0 is the dot set just before in setConnectionState. ObjectAnimator drives the
        // drawable's int alpha property by name, looping between a dim and a full value.
        final ObjectAnimator dotAlpha = ObjectAnimator.ofInt(
                statusPill.getCompoundDrawablesRelative()[0], "alpha", 0x59, 0xff);
        dotAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimator(dotAlpha, 625L, true, true);
    }

    public final void onSweepUpdate(ValueAnimator animation) {
        progressArc.setSweep((Float) animation.getAnimatedValue());
    }

    public final void animateDisconnecting() {
        // The ring shrinks from 1.04 to 0.9 scale while fading from 0.65 to 0.12 alpha, once over
        // 800 ms.
        final ObjectAnimator transform = ObjectAnimator.ofPropertyValuesHolder(ring,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.04f, 0.9f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.04f, 0.9f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.65f, 0.12f));
        transform.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimator(transform, 800L, false, false);
        // Drives onFadeOutUpdate alongside the ring shrink, with the same duration and curve.
        final ValueAnimator desaturate = ValueAnimator.ofFloat(0f, 1f);
        desaturate.setInterpolator(new AccelerateDecelerateInterpolator());
        desaturate.addUpdateListener(this::onFadeOutUpdate);
        startAnimator(desaturate, 800L, false, false);
    }

    public final void onFadeOutUpdate(ValueAnimator animation) {
        final float progress = (Float) animation.getAnimatedValue();
        // Progress from 0 to 1 maps saturation from 1 to 0.15 and button alpha from 1 to 0.78; at
        // 0.5 that gives 0.575 and 0.89.
        applySaturation(1f - progress * 0.85f);
        connectButton.setAlpha(1f - progress * 0.22f);
    }

    public final void animatePulses() {
        final View[] pulses = {firstPulse, secondPulse};
        for (int index = 0; index < pulses.length; index++) {
            final View pulse = pulses[index];
            final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(pulse,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.24f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.24f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0.4f, 0f));
            // The second pulse starts 200 ms after the first; each expands to 1.24 scale and fades
            // out once.
            animator.setStartDelay(index * 200L);
            animator.setInterpolator(new DecelerateInterpolator());
            startAnimator(animator, 1300L, false, false);
        }
        // Alongside the one-shot pulses, the button, ring and glow breathe in 2400 ms
        // back-and-forth loops.
        animateScaleAlpha(connectButton, 1f, 1.026f, 1f, 1f, 2400L);
        animateScaleAlpha(ring, 1f, 1.036f, 0.62f, 0.95f, 2400L);
        animateScaleAlpha(glow, 0.96f, 1.14f, 0.075f, 0.25f, 2400L);
    }

    public final void animateScaleAlpha(View view, float scaleFrom, float scaleTo, float alphaFrom,
                                   float alphaTo, long duration) {
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scaleFrom, scaleTo),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleFrom, scaleTo),
                PropertyValuesHolder.ofFloat(View.ALPHA, alphaFrom, alphaTo));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Always repeats endlessly and reverses, so the view moves back and forth between the two
        // ends until cancelled.
        startAnimator(animator, duration, true, true);
    }

    public final void startAnimator(ValueAnimator animator, long duration, boolean reverse,
                              boolean repeat) {
        animator.setDuration(duration);
        // reverse has an effect only together with repeat; with a repeat count of 0 the animator
        // runs once.
        animator.setRepeatCount(repeat ? ValueAnimator.INFINITE : 0);
        animator.setRepeatMode(reverse ? ValueAnimator.REVERSE : ValueAnimator.RESTART);
        // Registering here is what lets resetAnimations stop the animator on the next state
        // change.
        runningAnimators.add(animator);
        animator.start();
    }

    public void resetAnimations() {
        // cancel still fires end listeners, such as the cross-fade's background swap, before the
        // list is emptied.
        for (ValueAnimator animator : runningAnimators) {
            animator.cancel();
        }
        runningAnimators.clear();
        // setConnectionState calls this before assigning the new state, so the icon snaps to the
        // previous state's end level.
        iconDrawable.setProgress(state == 2 ? 1f : 0f);
        final View[] views = {connectButton, ring, glow, firstPulse, secondPulse, progressArc};
        for (View view : views) {
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setRotation(0f);
        }
        // Sets the baseline alphas: ring and button opaque, and glow, pulses and arc hidden. Each
        // state branch then raises what it shows.
        ring.setAlpha(1f);
        connectButton.setAlpha(1f);
        glow.setAlpha(0f);
        firstPulse.setAlpha(0f);
        secondPulse.setAlpha(0f);
        progressArc.setAlpha(0f);
        animationsEnabled = false;
    }

    public final void applySaturation(float saturation) {
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        // Applies to the button's current background. During a cross-fade that is the
        // CrossFadeDrawable, which passes the filter to both layers.
        connectButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    public static boolean areAnimationsEnabled(Context context) {
        // API 26 and up ask ValueAnimator directly. Older versions read the global animator
        // duration scale, defaulting to 1, and treat 0 as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ValueAnimator.areAnimatorsEnabled();
        }
        try {
            return Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (RuntimeException error) {
            // A failed settings read counts as animations disabled.
            return false;
        }
    }

    /** Draws the old background with the new one faded in on top of it. */
    public static final class CrossFadeDrawable extends Drawable {
        public final Drawable base;
        public final NeumorphicDrawable overlay;
        /**
         * At 0 only the base shows; at 1 the overlay covers it at full alpha.
         */
        public float fraction;
        public int alpha = 255;

        public CrossFadeDrawable(Drawable base, NeumorphicDrawable overlay) {
            this.base = base;
            this.overlay = overlay;
        }

        public void setFraction(float fraction) {
            this.fraction = fraction;
            invalidateSelf();
        }

        @Override public void draw(Canvas canvas) {
            // The base always draws at the drawable's full alpha, and the overlay at alpha times
            // fraction, for example round(255 * 0.4) = 102.
            base.setAlpha(alpha);
            base.draw(canvas);
            overlay.setAlpha(Math.round(alpha * fraction));
            overlay.draw(canvas);
            // Restores the overlay's alpha so it draws fully once it becomes the button's own
            // background.
            overlay.setAlpha(alpha);
        }

        @Override public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
        @Override public void setColorFilter(ColorFilter filter) {
            base.setColorFilter(filter);
            overlay.setColorFilter(filter);
            invalidateSelf();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Bounds are forwarded because the child drawables draw within their own bounds, not this
         * drawable's.
         */
        @Override public void onBoundsChange(Rect bounds) {
            base.setBounds(bounds);
            overlay.setBounds(bounds);
        }
        @Override public boolean isStateful() { return true; }
        /**
         * State and level changes reach both layers and are always reported as a change, which
         * triggers a redraw.
         */
        @Override public boolean onStateChange(int[] state) {
            base.setState(state);
            overlay.setState(state);
            invalidateSelf();
            return true;
        }
        @Override public boolean onLevelChange(int level) {
            base.setLevel(level);
            overlay.setLevel(level);
            invalidateSelf();
            return true;
        }
    }
}
