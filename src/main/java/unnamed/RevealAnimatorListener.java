/*
 * Removes the screenshot view and frees its bitmap once the reveal ends or is cancelled.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class RevealAnimatorListener extends AnimatorListenerAdapter {
    public boolean cleaned;
    public final RevealPreDrawListener owner;

    public RevealAnimatorListener(RevealPreDrawListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) { cleanUp(); }

    @Override
    public void onAnimationCancel(Animator animation) { cleanUp(); }

    public final void cleanUp() {
        // Cancelling an animator also reports its end, so this flag limits cleanup to one pass.
        if (cleaned) return;
        cleaned = true;
        owner.decorView.removeView(owner.revealView);
        // The drawable is detached before recycle, so the view no longer refers to the freed
        // bitmap.
        owner.revealView.setImageDrawable(null);
        owner.bitmap.recycle();
    }
}
