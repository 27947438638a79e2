/*
 * A soft radial glow, brightest at the centre and fading out at the edge of the bounds.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class GlowDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override public void onBoundsChange(Rect bounds) {
        // The radius is half the shorter side, but at least 1 px, since RadialGradient rejects a
        // radius of zero; bounds of 200x100 give a radius of 50.
        float radius = Math.max(1f, Math.min(bounds.width(), bounds.height()) / 2f);
        // The shader is rebuilt only when the bounds change and is centred where draw paints the
        // circle. The alpha runs from full at the centre to 0x66, about 40%, at 55% of the radius,
        // and reaches zero at the edge.
        paint.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), radius,
                new int[] {0xFF00D994, 0x6600D994, 0x0000D994}, new float[] {0f, 0.55f, 1f},
                Shader.TileMode.CLAMP));
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }
    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }
    /**
     * TRANSLUCENT because the glow fades to full transparency at its rim.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
