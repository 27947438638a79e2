/*
 * Starts the circular reveal on the first pre-draw after the content view was hidden. It then
 * hands the screenshot view and bitmap to RevealAnimatorListener, which removes them when the
 * animation ends or is cancelled.
 */
package unnamed;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class RevealPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final android.view.View view;
    public final int revealCenterX;
    public final ViewGroup decorView;
    public final int revealCenterY;
    public final ImageView revealView;
    public final Bitmap bitmap;

    public RevealPreDrawListener(android.view.View view, int revealCenterX, ViewGroup decorView, int revealCenterY, ImageView revealView,
                                 Bitmap bitmap) {
        this.view = view;
        this.revealCenterX = revealCenterX;
        this.decorView = decorView;
        this.revealCenterY = revealCenterY;
        this.revealView = revealView;
        this.bitmap = bitmap;
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so the reveal starts only once, although pre-draw fires on every frame.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        view.setVisibility(android.view.View.VISIBLE);

        float dx = Math.max(revealCenterX, decorView.getWidth()  - revealCenterX);
        float dy = Math.max(revealCenterY, decorView.getHeight() - revealCenterY);
        // The radius reaches the farthest corner: centre (120, 210) in a 1080×1920 decor gives dx
        // 960, dy 1710 and a radius of about 1961.
        float radius = (float) Math.hypot(dx, dy);

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                view, revealCenterX, revealCenterY, 0f, radius);
        circularReveal.setDuration(560L);
        circularReveal.setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f));
        circularReveal.addListener(new RevealAnimatorListener(this));
        circularReveal.start();
        // Returning true lets the current frame draw instead of skipping it.
        return true;
    }
}
