/*
 * A frame that sinks and shrinks when pressed, driven by a progress value from 0 (released) to 1
 * (pressed). drawableStateChanged animates progress toward the new target over 160 ms. It jumps
 * straight there when the view is not shown or ConnectButtonAnimator reports animations off. draw
 * applies progress to the background level and the canvas transform. Detaching or hiding the
 * window cancels any animation and resets progress to 0.
 */
package world.awei.awvpn.aw;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import unnamed.ConnectButtonAnimator;

public final class PowerButtonView extends FrameLayout {

    public ValueAnimator animator;
    public float progress = 0F;

    public PowerButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // A press on a disabled button counts as released.
        float target = isPressed() && isEnabled() ? 1F : 0F;
        // Cancelling first means a new animation starts from wherever the old one left progress.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!isShown() || !ConnectButtonAnimator.areAnimationsEnabled(getContext())) {
            progress = target;
            invalidate();
            return;
        }
        if (progress == target) return;
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(160L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> onAnimationUpdate(animation));
        animator.start();
    }

    public final void onAnimationUpdate(ValueAnimator animation) {
        progress = (Float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) cancelAnimation();
    }

    public final void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0F;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The level runs from 0 to 1000 with progress. At progress 0.5 the level is 500, the
        // content shifts down 1 dp, and it is drawn at 98% size around the centre.
        if (getBackground() != null)
            getBackground().setLevel(Math.round(progress * 1000F));
        int checkpoint = canvas.save();
        float density = getResources().getDisplayMetrics().density;
        canvas.translate(0F, 2F * density * progress);
        float scale = 1F - 0.04F * progress;
        canvas.scale(scale, scale, getWidth() * 0.5F, getHeight() * 0.5F);
        super.draw(canvas);
        canvas.restoreToCount(checkpoint);
    }
}
