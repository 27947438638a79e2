/*
 * Resolves theme attributes from a view's attributes and wraps a context in a ContextThemeWrapper
 * when a style applies.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeUtils {
    public static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};
    public static final int[] STYLE_ATTRS = {R.attr.materialThemeOverlay};

    public static int resolveThemeOverlay(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        // getResourceId returns 0 for an attribute that is not set.
        int theme = attributes.getResourceId(0, 0);
        int themeOverlay = attributes.getResourceId(1, 0);
        // The TypedArray must be recycled after use, so the values are read before this call.
        attributes.recycle();
        // android:theme takes precedence; themeOverlay is used only when no theme is set, and 0
        // means neither is set.
        return theme == 0 ? themeOverlay : theme;
    }

    public static int resolveStyleRes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int style = attributes.getResourceId(0, 0);
        attributes.recycle();
        return style;
    }

    public static Context wrapWithStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int style = resolveStyleRes(context, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context is already a ContextThemeWrapper with the same theme, so
        // repeated calls do not stack wrappers around one style.
        boolean needsStyle = !(context instanceof ContextThemeWrapper) || ((ContextThemeWrapper) context).getThemeResId() != style;
        if (style != 0 && needsStyle) {
            Context themedContext = new ContextThemeWrapper(context, style);
            // The overlay is read from the original context and applied with force true, so its
            // values replace those set by the style.
            int themeOverlay = resolveThemeOverlay(context, attrs);
            if (themeOverlay != 0) {
                themedContext.getTheme().applyStyle(themeOverlay, true);
            }
            return themedContext;
        }
        return context;
    }
}
