/*
 * The power glyph of the connect button: a ring open at the top with a bar through the gap.
 * progress 0 is the off glyph; towards 1 the bar draws back into the ring, which closes to a
 * full circle (the on glyph).
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class PowerIconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();
    public final float density;
    public float progress;

    public PowerIconDrawable(float density) {
        this.density = density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2.5f * density);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidateSelf();
    }

    public void setIconColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override public int getIntrinsicWidth() { return Math.round(28 * density); }
    @Override public int getIntrinsicHeight() { return Math.round(28 * density); }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float inset = paint.getStrokeWidth();
        float radius = Math.min(b.width(), b.height()) / 2f - inset;
        if (radius <= 0) return;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The gap is 80 degrees off and closes with progress.
        float gap = 80f * (1f - progress);
        canvas.drawArc(oval, -90f + gap / 2f, 360f - gap, false, paint);
        float bar = radius * 1.1f * (1f - progress);
        if (bar > 0.5f) canvas.drawLine(cx, cy - radius * 1.1f, cx, cy - radius * 1.1f + bar, paint);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }
    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
