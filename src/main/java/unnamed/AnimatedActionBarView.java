/*
 * Base for an action-bar-like ViewGroup that measures and places children along a line, fades
 * itself in and out, and consumes all touch and hover events. animateVisibility cancels any
 * running fade and binds the single VisibilityAnimatorListener. That listener records the animator
 * in currentAnimation along with the target visibility. It applies the target when the fade ends,
 * unless the fade was cancelled. setVisibility cancels that fade, onConfigurationChanged reloads
 * the content height, and subclasses supply setContentHeight.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.R;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Base view for action bar content whose visibility changes are animated.
 */
public abstract class AnimatedActionBarView extends ViewGroup {
    public ActionMenuView menuView;
    public final Context themedContext;
    public ViewPropertyAnimatorCompat currentAnimation;
    public final AnimatedActionBarView.VisibilityAnimatorListener visibilityListener;
    public boolean ignoringTouch;
    public boolean ignoringHover;
    public int contentHeight;
    public ActionMenuPresenter menuPresenter;

    public AnimatedActionBarView(final Context context,
                                 AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        visibilityListener = new AnimatedActionBarView.VisibilityAnimatorListener();
        TypedValue outValue = new TypedValue();

        // Popup content uses actionBarPopupTheme when the theme defines it with a non-zero
        // resource; otherwise the plain context is kept.
        if (context.getTheme().resolveAttribute(R.attr.actionBarPopupTheme,
                outValue, true) && outValue.resourceId != 0) {
            themedContext = new ContextThemeWrapper(context,
                    outValue.resourceId);
        } else {
            themedContext = context;
        }
    }

    public static int addOrSubtract(int base, int delta, boolean isLayoutRTL) {
        // Advances a horizontal cursor; in RTL layouts the cursor moves left instead.
        return isLayoutRTL ? base - delta : base + delta;
    }

    public int measureChildWidth(View child, int availableWidth, int childHeightMeasureSpec,
                                 int spacing) {

        // The child gets at most availableWidth. The third argument is passed as the child's
        // height spec, and the fourth is subtracted as spacing. For example, 300 available, a
        // child 120 wide and spacing 8 leave 172; the result is never below 0.
        child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                childHeightMeasureSpec);
        return Math.max(0, availableWidth - child.getMeasuredWidth()
                - spacing);
    }

    public int positionChild(View child, int x, int y, int contentHeight,
                             boolean reverse) {
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // Centres the child vertically within contentHeight: y 0, height 56 and a child 24 high
        // give a top of 16.
        int childTop = y + (contentHeight - childHeight) / 2;

        if (reverse) {
            child.layout(x - childWidth, childTop, x, childTop
                    + childHeight);
        } else {
            child.layout(x, childTop, x + childWidth, childTop
                    + childHeight);
        }

        // The signed width lets the caller add the result to x in either direction.
        return reverse ? -childWidth : childWidth;
    }

    public ViewPropertyAnimatorCompat animateVisibility(final int visibility,
                                              long duration) {
        if (currentAnimation != null) {
            currentAnimation.cancel();
        }

        if (visibility == VISIBLE) {
            if (getVisibility() != VISIBLE) {
                // Alpha is reset to 0 only when the view is not visible, so an interrupted fade
                // continues from its current alpha.
                setAlpha(0f);
            }

            ViewPropertyAnimatorCompat anim = ViewCompat.animate(this).alpha(1f);
            anim.setDuration(duration);
            // Binding also stores anim in currentAnimation, which getAnimatedVisibility and
            // setVisibility depend on.
            anim.setListener(visibilityListener.bind(anim, visibility));
            return anim;
        } else {
            ViewPropertyAnimatorCompat anim = ViewCompat.animate(this).alpha(0);
            anim.setDuration(duration);
            anim.setListener(visibilityListener.bind(anim, visibility));
            return anim;
        }
    }

    public int getAnimatedVisibility() {
        // While a fade runs, this reports the target visibility rather than the current one.
        return currentAnimation != null ? visibilityListener.visibility : getVisibility();
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final TypedArray a = getContext().obtainStyledAttributes(null,
                R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        // The height comes from the ActionBar style, or 0 if unset, and is passed to the subclass.
        setContentHeight(a.getLayoutDimension(R.styleable.ActionBar_height,
                0));
        a.recycle();

        if (menuPresenter != null) {
            menuPresenter.onConfigurationChanged(newConfig);
        }
    }

    public boolean onHoverEvent(MotionEvent ev) {
        // Swallow all hover events while still honouring the hover dispatch contract
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            // A new hover sequence always starts unblocked.
            ignoringHover = false;
        }

        if (!ignoringHover) {
            boolean handled = super.onHoverEvent(ev);
            if (action == MotionEvent.ACTION_HOVER_ENTER && !handled) {
                // An unhandled enter blocks the rest of that sequence until exit or cancel.
                ignoringHover = true;
            }
        }

        if (action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_CANCEL) {
            ignoringHover = false;
        }

        return true;
    }

    public abstract void setContentHeight(int contentHeight);

    public boolean onTouchEvent(MotionEvent ev) {
        // Ignore Touch events between a DOWN and UP where the DOWN
        // was ignored due to animations.  This establishes the invariant that
        // we always see MOVE/UP events matched to a DOWN.
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ignoringTouch = false;
        }

        // Only forward the event along if we haven't received a DOWN yet
        // or we did get a DOWN and it got handled.
        if (!ignoringTouch) {
            boolean handled = super.onTouchEvent(ev);
            if (action == MotionEvent.ACTION_DOWN && !handled) {
                // This was a DOWN and we didn't handle it. Ignore
                // the rest of the gesture.
                ignoringTouch = true;
            }
        }

        // Always reset the touch-ignoring flag on an UP or CANCEL event.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ignoringTouch = false;
        }

        // Returns true even when super declined, so the event counts as consumed and is not
        // offered to the parent.
        return true;
    }

    public void setVisibility(int visibility) {
        // Only a real change cancels the fade, so setting the same visibility leaves a running
        // animation alone.
        if (visibility != getVisibility()) {
            if (currentAnimation != null) {
                currentAnimation.cancel();
            }
            super.setVisibility(visibility);
        }
    }

    /**
     * One instance is reused for every fade; bind resets its target and the owner's
     * currentAnimation.
     */
    public class VisibilityAnimatorListener implements ViewPropertyAnimatorListener {
        public int visibility;
        public boolean cancelled = false;

        VisibilityAnimatorListener() {
        }

        @Override
        public void onAnimationEnd(View view) {
            if (cancelled) {
                return;
            }

            currentAnimation = null;
            // currentAnimation is cleared first, so getAnimatedVisibility falls back to
            // getVisibility, which now holds the target.
            AnimatedActionBarView.super.setVisibility(visibility);
        }

        @Override
        public void onAnimationStart(View view) {
            // The view has to be visible for a fade-in to show, and it stays visible through a
            // fade-out until the end.
            AnimatedActionBarView.super.setVisibility(View.VISIBLE);
            cancelled = false;
        }

        @Override
        public void onAnimationCancel(View view) {
            // A cancelled fade leaves visibility unchanged; currentAnimation is not cleared here.
            cancelled = true;
        }

        public AnimatedActionBarView.VisibilityAnimatorListener bind(
                ViewPropertyAnimatorCompat animation, int vis) {
            currentAnimation = animation;
            visibility = vis;
            return this;
        }
    }
}
