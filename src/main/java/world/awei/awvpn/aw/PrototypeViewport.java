/*
 * Measures its children as if the screen were a reference width wide and then scales them to fill
 * the actual width, so one fixed design fits any screen. onMeasure works out the scale and
 * measures the children at the unscaled size. onLayout places them at the top-left, sets a
 * top-left pivot and applies the scale. On attach it also gives its parent a ViewportBackground.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.ViewportBackground;

public final class PrototypeViewport extends FrameLayout {

    public float scale = 1F;

    public PrototypeViewport(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof View)
            ((View) getParent()).setBackground(new ViewportBackground(getContext()));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        int referenceWidth = Math.round(362F * density);
        // The reference is 362 dp in pixels, and the scale is capped at 1.3; Math.max prevents a
        // division by zero. At density 2 the reference is 724 px, so a 1080 px width gives
        // min(1.3, 1.49) = 1.3, and the children measure round(1080 / 1.3) = 831 px wide.
        scale = Math.min(1.3F, (float) width / (float) Math.max(1, referenceWidth));
        int childWidth = Math.round((float) width / scale);
        int childHeight = Math.round((float) height / scale);
        for (int i = 0; i < getChildCount(); ++i)
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            // A top-left pivot keeps each scaled child starting at 0,0, so it covers the
            // viewport's measured width and height.
            child.setPivotX(0F);
            child.setPivotY(0F);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
