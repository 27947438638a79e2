/*
 * Lays out its children in a frame whose height is always 9/16 of the measured width, whatever
 * height the parent offers.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AwAspectFrameLayout extends FrameLayout {
    public AwAspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division truncates: a width of 1080 gives 9720 / 16 = 607.
        int height = width * 9 / 16;
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
