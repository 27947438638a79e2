/*
 * The screen background behind a PrototypeViewport: the theme's page colour, so the area the
 * scaled design leaves uncovered matches it.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import world.awei.awvpn.R;

public final class ViewportBackground extends ColorDrawable {
    public ViewportBackground(Context context) {
        super(ContextCompat.getColor(context, R.color.aw_bg));
    }
}
