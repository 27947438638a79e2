/*
 * Subclasses must still implement onAnimationEnd and any other remaining ViewPropertyAnimatorListener
 * callbacks.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * No-op start and cancel callbacks for the view animator listener so
 * subclasses can override just the callbacks they use.
 */
public abstract class ViewAnimatorAdapter implements ViewPropertyAnimatorListener {
    @Override public void onAnimationStart(View view) {}
    @Override public void onAnimationCancel(View view) {}
}
