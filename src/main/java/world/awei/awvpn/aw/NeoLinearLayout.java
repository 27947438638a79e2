/*
 * A LinearLayout with NeumorphicDrawable's default background that turns off child and padding
 * clipping, so content drawn past those bounds stays visible.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.NeumorphicDrawable;

public final class NeoLinearLayout extends LinearLayout {

    public NeoLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        setClipToPadding(false);
        setBackground(NeumorphicDrawable.createDefault(context, 19.0F));
    }
}
