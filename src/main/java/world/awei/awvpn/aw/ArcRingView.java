/*
 * Custom view that draws a thin ring track, a coloured arc ending at the top, and a glowing dot at
 * that top point. sweep sets the arc length in degrees. setSweep clamps it and setBusy swaps the
 * arc and dot colours; both request a redraw.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import world.awei.awvpn.R;

public class ArcRingView extends View {

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint busyDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();
    /**
     * Dot radius is 2.3 dp and its glow reaches three times that. onDraw insets the ring by the
     * stroke width plus this glow radius.
     */
    public final float dotRadius;

    public float sweep = 120f;

    public ArcRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        float strokeFactor = 2.0f;
        float strokeWidth = density * strokeFactor;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.aw_ring_track));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF00D994);

        dotRadius = getResources().getDisplayMetrics().density * 2.3f;
        busyDotPaint.setColor(0xFFB9FFE5);
        glowPaint.setShader(new RadialGradient(
                0, 0, dotRadius * 3, new int[] {0x9900E49B, 0x0000E49B}, null, Shader.TileMode.CLAMP));
    }

    public float getSweep() {
        return sweep;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The inset keeps the glow inside the view. At density 2, the 4 px stroke plus a glow of 3
        // × 4.6 = 13.8 px gives 17.8 px on every side.
        float inset = progressPaint.getStrokeWidth() + (dotRadius * 3);
        arcBounds.set(
                inset,
                inset,
                getWidth() - inset,
                getHeight() - inset);
        canvas.drawOval(arcBounds, trackPaint);
        // The arc always ends at -90 degrees, the top. With sweep 120 it starts at -210 and runs
        // 120 degrees clockwise to the top, so the dot drawn below sits at its end.
        canvas.drawArc(arcBounds, -90 - sweep, sweep, false, progressPaint);

        double endAngle = Math.toRadians(-90);
        float endX = arcBounds.centerX() + (0.5f * arcBounds.width() * (float) Math.cos(endAngle));
        float endY = arcBounds.centerY() + (0.5f * arcBounds.height() * (float) Math.sin(endAngle));
        int saveCount = canvas.save();
        // The glow gradient is centred at the origin, so the canvas is moved to the dot for
        // drawing and restored afterwards.
        canvas.translate(endX, endY);
        canvas.drawCircle(0, 0, dotRadius * 3, glowPaint);
        canvas.drawCircle(0, 0, dotRadius, busyDotPaint);
        canvas.restoreToCount(saveCount);
    }

    public void setBusy(boolean isConnecting) {
        progressPaint.setColor(isConnecting ? 0xFF00CFA8 : 0xFF23AFBE);
        busyDotPaint.setColor(isConnecting ? 0xFFF3FFFC : 0xFFBAFFF7);
        invalidate();
    }

    public void setSweep(float sweep) {
        if (Float.isNaN(sweep) || Float.isInfinite(sweep)) return;
        // Non-finite values are ignored and other values are clamped to 0–360; for example, 400
        // becomes 360 and -5 becomes 0.
        this.sweep = Math.max(0, Math.min(360, sweep));
        invalidate();
    }
}
