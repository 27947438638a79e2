/*
 * View helpers for the connect tab: system-bar padding and the icon of the automatic region.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import world.awei.awvpn.R;

public final class ViewHelper {

    /** Adds the system bars' insets to the view's own padding (the bottom bar sits below it). */
    public static void applyWindowInsets(View view) {
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    public static Drawable autoRegionIcon(Context context) {
        return AppCompatResources.getDrawable(context, R.drawable.aw_ic_region_auto);
    }
}
