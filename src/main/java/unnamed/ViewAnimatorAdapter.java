/*
 * Subclasses must still implement onAnimationEnd and any other remaining ViewAnimatorListener
 * callbacks.
 */
package unnamed;

import android.view.View;

/**
 * No-op start and cancel callbacks for the view animator listener so
 * subclasses can override just the callbacks they use.
 */
public abstract class ViewAnimatorAdapter implements ViewAnimatorListener {
    @Override public void onAnimationStart(View view) {}
    @Override public void onAnimationCancel(View view) {}
}
