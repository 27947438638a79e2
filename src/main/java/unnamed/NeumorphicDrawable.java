/*
 * Paints a soft raised background for one of several shape kinds. The constructor resolves colors
 * and dp sizes once for a shape and state. onBoundsChange rebuilds the geometry, the gradient
 * shaders and two blurred bitmaps whenever the size changes, and draw stacks them in a fixed
 * order. draw depends on onBoundsChange having run with a positive size, because every RectF,
 * Path, shader and bitmap field it reads is filled there. Alpha, color filter and level fraction
 * are live state: their setters only call invalidateSelf, and draw applies them to each paint.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import world.awei.awvpn.R;

/**
 * 拟物（新拟态）感矢量背景
 * 使用双层软阴影 + 亮侧高光 + 渐变填充 + 极淡描边，模拟柔和立体质感。
 */
public final class NeumorphicDrawable extends Drawable {

    /**
     * Selects the look. isCircle also treats 1, 3 and 4 as circles. Only 3 is stateful, reacts to
     * level and gets the extra rim layers. 4 cuts a hole to form a ring. Any value outside 1..6
     * falls back to the case-0 colors and sizes.
     */
    public final int shapeType;       // 0 rect, 1/3/4 circle, others capsule
    public final float density;
    /**
     * Requested corner radius in px. Only shapeType 0 uses it, and onBoundsChange caps it at half
     * the shorter side.
     */
    public final float maxCornerRadius;
    public final int shadowColor;
    public final int highlightColor;
    public final int startColor;
    public final int endColor;
    public final int strokeColor;
    public final float shadowRadius; // px
    public final float shadowOffset; // px
    /**
     * At least 0.75px. onBoundsChange caps the width actually drawn (strokeWidthLive) at half the
     * shorter side.
     */
    public final float strokeWidthPx;
    public final boolean darkTheme;

    /**
     * Shared by both shadow bitmaps. FILTER_BITMAP smooths them when they are stretched back from
     * their downscaled size.
     */
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint topRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Geometry that onBoundsChange fills in the drawable's own coordinates, with the origin at
     * 0,0. draw translates the canvas by the bounds' left and top before using it.
     */
    public final RectF rimBounds = new RectF();
    public final RectF shadowBounds = new RectF();
    public final RectF shadowDestRect = new RectF();
    public final RectF innerShadowDestRect = new RectF();
    public final RectF innerRimBounds = new RectF();
    public final RectF shapeBounds = new RectF();
    public final RectF strokeBounds = new RectF();
    public final RectF ringBounds = new RectF();
    public final RectF ringOuterBounds = new RectF();
    public final Path shapePath = new Path();
    public final Matrix shimmerMatrix = new Matrix();
    /**
     * Last seen size. onBoundsChange returns early when it is unchanged, so caches are rebuilt
     * only on a real resize. Both start at 0, which also makes draw skip until a positive size
     * arrives.
     */
    public int boundsWidth;
    public int boundsHeight;
    public float cornerRadius;
    public float strokeWidthLive;
    public int drawAlpha = 255;
    public boolean pressed;
    /**
     * Outer shadow and highlight, larger than the bounds by shadowPad on every side and drawn into
     * shadowDestRect. innerShadowBitmap covers only the bounds.
     */
    public Bitmap shadowBitmap;
    public Bitmap innerShadowBitmap;
    public int shadowPad;
    /**
     * Value from 0 to 1 set by onLevelChange, for shapeType 3 only. It dims the outer shadow, the
     * shadow disc and the top rim, and fades in the gloss ring.
     */
    public float levelFraction;
    /**
     * Phase read by updateShimmer. It goes through cos(2π·progress), so each unit step is one full
     * cycle.
     */
    public float animProgress;
    public LinearGradient shimmerGradient;
    /**
     * End vector of the shimmer gradient. updateShimmer reuses it to slide the gradient along the
     * same diagonal.
     */
    public float shimmerDx;
    public float shimmerDy;
    public ColorFilter colorFilter;

    public NeumorphicDrawable(Context context, int shapeType, float cornerRadiusDp, int state) {
        this.shapeType = shapeType;
        Resources res = context.getResources();
        density = res.getDisplayMetrics().density;
        // NaN, infinite and negative radii become 0, so maxCornerRadius is always finite and
        // non-negative.
        float safeCornerDp = Float.isNaN(cornerRadiusDp) || Float.isInfinite(cornerRadiusDp)
                ? 0f : Math.max(0f, cornerRadiusDp);
        maxCornerRadius = safeCornerDp * density;
        // The theme is dark when the aw_light_bars boolean resource is false.
        darkTheme = !res.getBoolean(R.bool.aw_light_bars);
        boolean lightTheme = !darkTheme;
        // Only shapes 3 and 4 in the dark theme use the fixed shadow and highlight colors below.
        // Every other combination uses the resource colors.
        boolean softGlow = shapeType == 3 || shapeType == 4;

        // 亮/暗主题下的高光与阴影强度
        shadowColor = lightTheme || !softGlow ? resolveColor(context, R.color.aw_neo_shadow) : 0xD900151E;
        highlightColor = lightTheme || !softGlow ? resolveColor(context, R.color.aw_neo_light) : 0x5E315B67;

        int sCol;
        int eCol;
        int strokeCol;
        float shRadiusDp;
        float shOffsetDp;
        float strokeDp;

        // Each case sets the fill start and end colors, the stroke color, and the shadow blur,
        // shadow offset and stroke width in dp. For pill, connection and ring, state picks the
        // palette.
        switch (shapeType) {
            case 1: // surface：柔和悬浮
                sCol = resolveColor(context, R.color.aw_card_start);
                eCol = resolveColor(context, R.color.aw_card_end);
                strokeCol = resolveColor(context, R.color.aw_card_stroke);
                shRadiusDp = 6f;
                shOffsetDp = 2.5f;
                strokeDp = 1f;
                break;
            case 2: // pill
                if (state == 2) {
                    sCol = resolveColor(context, R.color.aw_pill_on_start);
                    eCol = resolveColor(context, R.color.aw_pill_on_end);
                } else if (state == 1) {
                    sCol = resolveColor(context, R.color.aw_pill_busy_start);
                    eCol = resolveColor(context, R.color.aw_pill_busy_end);
                } else {
                    sCol = resolveColor(context, R.color.aw_feature_bg);
                    eCol = resolveColor(context, R.color.aw_surface2);
                }
                strokeCol = resolveColor(context, R.color.aw_card_stroke);
                // Pulls the border 40% toward the fill start color so it follows the current
                // state. For example, red channels of 100 and 200 give round(100·0.6 + 200·0.4) =
                // 140.
                strokeCol = blendColors(strokeCol, sCol, 0.4f);
                shRadiusDp = 5f;
                shOffsetDp = 2f;
                strokeDp = 0.65f;
                break;
            case 3: // 连接球
                if (state == 2 || state == 3) {
                    sCol = resolveColor(context, R.color.aw_conn_on_start);
                    eCol = resolveColor(context, R.color.aw_conn_on_end);
                    strokeCol = resolveColor(context, R.color.aw_conn_on_stroke);
                } else if (state == 1) {
                    sCol = resolveColor(context, R.color.aw_conn_busy_start);
                    eCol = resolveColor(context, R.color.aw_conn_busy_end);
                    strokeCol = resolveColor(context, R.color.aw_conn_busy_stroke);
                } else {
                    sCol = resolveColor(context, R.color.aw_conn_off_start);
                    eCol = resolveColor(context, R.color.aw_conn_off_end);
                    strokeCol = resolveColor(context, R.color.aw_conn_off_stroke);
                }
                shRadiusDp = 13f;
                shOffsetDp = 7f;
                strokeDp = 1.1f;
                break;
            case 4: // ring：外环粗环 + 透明环心
                sCol = lightTheme ? 0xA6F0FFFB : 0x9912423A;
                eCol = lightTheme ? 0x9CA5E7DE : 0x66092D2A;
                // State 0 swaps in its own fill pair. States 1 to 3 keep the pair above and differ
                // only in stroke color.
                if (state == 0) {
                    sCol = lightTheme ? 0x99E3FCFC : 0x7A1A5867;
                    eCol = lightTheme ? 0x99A5D2D8 : 0x800B3944;
                }
                strokeCol = resolveColor(context, state == 2
                        ? R.color.aw_ring_on : (state == 1
                        ? R.color.aw_ring_busy : (state == 3
                        ? R.color.aw_ring_retract : R.color.aw_ring_off)));
                shRadiusDp = 8f;
                shOffsetDp = 3f;
                strokeDp = 1.5f;
                break;
            case 5: // nav bar
                sCol = resolveColor(context, R.color.aw_nav_fill2);
                eCol = resolveColor(context, R.color.aw_nav_fill);
                strokeCol = resolveColor(context, R.color.aw_nav_stroke);
                shRadiusDp = 11f;
                shOffsetDp = 5f;
                strokeDp = 1f;
                break;
            case 6: // nav active
                sCol = resolveColor(context, R.color.aw_nav_active_start);
                eCol = resolveColor(context, R.color.aw_nav_active_end);
                int borderTint = resolveColor(context, R.color.aw_nav_stroke);
                strokeCol = blendColors(borderTint, sCol, 0.45f);
                shRadiusDp = 3.5f;
                shOffsetDp = 1.25f;
                strokeDp = 0.65f;
                break;
            case 0:
            default: // 默认圆角
                sCol = resolveColor(context, R.color.aw_card_start);
                eCol = resolveColor(context, R.color.aw_card_end);
                strokeCol = resolveColor(context, R.color.aw_card_stroke);
                shRadiusDp = 11f;
                shOffsetDp = 4.5f;
                strokeDp = 1f;
                break;
        }

        startColor = sCol;
        endColor = eCol;
        strokeColor = strokeCol;
        shadowRadius = shRadiusDp * density;
        shadowOffset = shOffsetDp * density;
        // The 0.75px floor keeps thin borders visible on low-density screens. For example, 0.65dp
        // at density 1 would be 0.65px and is raised to 0.75.
        strokeWidthPx = Math.max(0.75f, strokeDp * density);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidthPx);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(Math.max(0.75f, 0.65f * density));
    }

    /**
     * Blends each channel, alpha included, linearly. Ratio 0 returns fromColor and ratio 1 returns
     * toColor. Callers here pass ratios between 0 and 1.
     */
    public static int blendColors(int fromColor, int toColor, float ratio) {
        float r = 1f - ratio;
        return android.graphics.Color.argb(
                Math.round(android.graphics.Color.alpha(fromColor) * r + android.graphics.Color.alpha(toColor) * ratio),
                Math.round(android.graphics.Color.red(fromColor) * r + android.graphics.Color.red(toColor) * ratio),
                Math.round(android.graphics.Color.green(fromColor) * r + android.graphics.Color.green(toColor) * ratio),
                Math.round(android.graphics.Color.blue(fromColor) * r + android.graphics.Color.blue(toColor) * ratio)
        );
    }

    /**
     * Shape 0 is the only kind whose corner radius argument matters. The other factories pass 0.
     */
    public static NeumorphicDrawable createDefault(Context context, float cornerRadiusDp) {
        return new NeumorphicDrawable(context, 0, cornerRadiusDp, 0);
    }

    /**
     * Every resource color goes through ContextCompat.getColor with the given context.
     */
    public static int resolveColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static NeumorphicDrawable createSurface(Context context) {
        return new NeumorphicDrawable(context, 1, 0f, 0);
    }

    /**
     * state picks the palette in the constructor: 2 uses the on colors, 1 the busy colors,
     * anything else the plain feature colors.
     */
    public static NeumorphicDrawable createPill(Context context, int state) {
        return new NeumorphicDrawable(context, 2, 0f, state);
    }

    /**
     * States 2 and 3 share the on palette. This is the only kind that reports itself stateful and
     * reacts to level.
     */
    public static NeumorphicDrawable createConnection(Context context, int state) {
        return new NeumorphicDrawable(context, 3, 0f, state);
    }

    /**
     * State 0 also gets its own translucent fill pair. States 1, 2 and 3 differ only in stroke
     * color.
     */
    public static NeumorphicDrawable createRing(Context context, int state) {
        return new NeumorphicDrawable(context, 4, 0f, state);
    }

    public static NeumorphicDrawable createNav(Context context) {
        return new NeumorphicDrawable(context, 5, 0f, 0);
    }

    public static NeumorphicDrawable createActiveNav(Context context) {
        return new NeumorphicDrawable(context, 6, 0f, 0);
    }

    /**
     * Scales the color's existing alpha instead of replacing it, with the factor clamped to 0..1.
     * For example, alpha 200 with factor 0.5 gives 100.
     */
    public static int withAlpha(int color, float alpha) {
        alpha = Math.max(0f, Math.min(1f, alpha));
        return android.graphics.Color.argb(Math.round(android.graphics.Color.alpha(color) * alpha),
                android.graphics.Color.red(color), android.graphics.Color.green(color),
                android.graphics.Color.blue(color));
    }

    @Override
    public void setAlpha(int alpha) {
        // Clamped to 0..255, and it invalidates only when the value changes. At 0, draw skips
        // everything.
        alpha = Math.max(0, Math.min(255, alpha));
        if (drawAlpha != alpha) {
            drawAlpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return drawAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Filters are compared by reference, so a new but equal filter object still causes a
        // redraw.
        if (this.colorFilter != colorFilter) {
            this.colorFilter = colorFilter;
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the shadows and ring are partly transparent and blend with
        // what lies behind.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean onStateChange(int[] state) {
        boolean nowPressed = false;
        for (int value : state) {
            if (value == android.R.attr.state_pressed) {
                nowPressed = true;
            }
        }
        if (pressed != nowPressed) {
            pressed = nowPressed;
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    public boolean isStateful() {
        return shapeType == 3;
    }

    @Override
    public boolean onLevelChange(int level) {
        if (shapeType != 3) return false;
        levelFraction = Math.max(0f, Math.min(1f, level / 1000f));
        invalidateSelf();
        return true;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Reports zero padding, so content is laid out over the full bounds even though the shadow
        // bitmap is drawn beyond them.
        padding.set(0, 0, 0, 0);
        return false;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        int height = bounds.height();
        // Only the size matters. A move at the same size keeps the caches, because draw translates
        // by the bounds' origin.
        if (width == boundsWidth && height == boundsHeight) {
            return;
        }
        boundsWidth = width;
        boundsHeight = height;
        // Caches are cleared before the size check. A zero or negative size therefore leaves
        // nothing cached, and draw returns early.
        shadowBitmap = null;
        innerShadowBitmap = null;
        shimmerGradient = null;
        shapePath.reset();
        if (width <= 0 || height <= 0) return;

        shapeBounds.set(0f, 0f, width, height);
        if (isCircle()) {
            // 圆形：取短边为直径的正圆
            float size = Math.min(width, height);
            float cx = width * 0.5f;
            float cy = height * 0.5f;
            shapeBounds.set(cx - size * 0.5f, cy - size * 0.5f,
                    cx + size * 0.5f, cy + size * 0.5f);
        }

        // Half the shorter side is the largest usable radius. Every shape other than 0 uses it,
        // which makes them full capsules.
        float maxCorner = Math.min(shapeBounds.width(), shapeBounds.height()) * 0.5f;
        cornerRadius = shapeType == 0 ? Math.min(maxCornerRadius, maxCorner) : maxCorner;
        // Capping the stroke at that half keeps the inset below from inverting strokeBounds on
        // very small views.
        strokeWidthLive = Math.min(strokeWidthPx, maxCorner);
        strokePaint.setStrokeWidth(strokeWidthLive);

        strokeBounds.set(shapeBounds);
        // Insetting by half the stroke keeps the whole stroke inside shapeBounds.
        strokeBounds.inset(strokeWidthLive * 0.5f, strokeWidthLive * 0.5f);

        if (isCircle()) {
            shapePath.addOval(shapeBounds, Path.Direction.CW);
        } else {
            shapePath.addRoundRect(shapeBounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        if (shapeType == 4) {
            // 透明 countersunk ring：移除中心一段径向厚度，外缘保持直径不变。
            float ringWidth = Math.min(14f * density, maxCorner * 0.24f);
            ringBounds.set(shapeBounds);
            ringBounds.inset(ringWidth, ringWidth);
            // A counter-clockwise inner oval under EVEN_ODD leaves the center empty wherever
            // shapePath is used, including the inner-shadow clip.
            shapePath.addOval(ringBounds, Path.Direction.CCW);
            shapePath.setFillType(Path.FillType.EVEN_ODD);
            // The separator line is capped at half the ring width so it stays within the band.
            ringPaint.setStrokeWidth(Math.min(Math.max(0.75f, 0.65f * density), ringWidth * 0.5f));
            ringOuterBounds.set(ringBounds);
            // The negative inset grows the bounds by half the stroke, so the line sits just
            // outside the hole's edge.
            ringOuterBounds.inset(-ringPaint.getStrokeWidth() * 0.5f, -ringPaint.getStrokeWidth() * 0.5f);
        } else {
            shapePath.setFillType(Path.FillType.WINDING);
        }

        // Connection fills whose start color has a green channel above 220 get a fixed middle
        // stop. Otherwise the middle is a 48% blend placed at the 0.48 stop.
        int middleColor = shapeType == 3 && android.graphics.Color.green(startColor) > 220
                ? (darkTheme ? 0xFF00CEA0 : 0xFF00CE91)
                : blendColors(startColor, endColor, 0.48f);
        // Default and nav shapes end in a fixed theme-dependent color over the last 10% of the
        // gradient, between stops 0.9 and 1.
        int bottomColor = shapeType == 0 || shapeType == 5
                ? (darkTheme ? 0xFF101516 : 0xFFEAFBFD)
                : endColor;
        fillPaint.setShader(createGradient(new int[]{startColor, middleColor, endColor, bottomColor},
                new float[]{0f, 0.48f, 0.9f, 1f}));
        // The stroke's leading end is lightened toward white, by 24% in the light theme and 12% in
        // the dark.
        float strokeBlend = darkTheme ? 0.12f : 0.24f;
        strokePaint.setShader(createGradient(new int[]{
                blendColors(strokeColor, 0xFFFFFFFF, strokeBlend),
                strokeColor,
                blendColors(strokeColor, endColor, 0.48f),
        }, new float[]{0f, 0.45f, 1f}));
        // With null positions, the two colors spread evenly along the diagonal.
        ringPaint.setShader(createGradient(new int[]{
                withAlpha(shadowColor, 0.70f),
                withAlpha(highlightColor, 0.80f)
        }, null));

        // The top-left sheen is white and stronger on the connection shape, and a faint
        // highlightColor on the others.
        float highlightAlpha = shapeType == 3 ? 0.18f : (darkTheme ? 0.035f : 0.06f);
        int highlightGlowColor = shapeType == 3 ? 0xFFFFFFFF : highlightColor;
        // The center sits 20% across and 3% down the shape. The radius is 85% of the longer side
        // and at least 1px, because RadialGradient rejects a radius that is not positive.
        highlightPaint.setShader(new RadialGradient(
                shapeBounds.left + shapeBounds.width() * 0.2f,
                shapeBounds.top + shapeBounds.height() * 0.03f,
                Math.max(1f, Math.max(shapeBounds.width(), shapeBounds.height()) * 0.85f),
                new int[]{withAlpha(highlightGlowColor, highlightAlpha),
                        0x00000000},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        // Connection-only layers: a solid disc offset 3.5dp down, an outer and an inner rim, a
        // gloss ring that level fades in, and the moving shimmer.
        if (shapeType == 3) {
            shadowBounds.set(shapeBounds);
            shadowBounds.offset(0f, 3.5f * density);
            shadowPaint.setShader(createGradient(new int[]{
                    blendColors(startColor, 0xFF003E44, 0.35f),
                    blendColors(endColor, 0xFF003B43, 0.62f),
            }, null));
            rimBounds.set(shapeBounds);
            rimBounds.inset(1.8f * density, 1.8f * density);
            topRimPaint.setStyle(Paint.Style.STROKE);
            topRimPaint.setStrokeWidth(3.2f * density);
            topRimPaint.setShader(createGradient(new int[]{
                    0xA6E9FFFA,
                    0x28C6FFF4,
                    0x47004449
            }, new float[]{0f, 0.48f, 1f}));
            innerRimBounds.set(shapeBounds);
            innerRimBounds.inset(4.1f * density, 4.1f * density);
            innerRimPaint.setStyle(Paint.Style.STROKE);
            innerRimPaint.setStrokeWidth(Math.max(0.7f, 0.6f * density));
            innerRimPaint.setShader(createGradient(new int[]{
                    0x32FFFFFF,
                    0x08FFFFFF,
                    0x36003F47
            }, null));
            glossPaint.setStyle(Paint.Style.STROKE);
            glossPaint.setStrokeWidth(5f * density);
            glossPaint.setShader(createGradient(new int[]{
                    0x9900252C,
                    0x1500252C,
                    0x55EAFFF7
            }, null));

            // One shimmer period is 1.65 times the width along the same 55° diagonal. REPEAT tiles
            // it, so translating it never exposes an edge.
            float shimmerSize = Math.max(1f, shapeBounds.width() * 1.65f);
            shimmerDx = shimmerSize * 0.57357645f;
            shimmerDy = shimmerSize * 0.81915206f;
            shimmerGradient = new LinearGradient(0f, 0f, shimmerDx, shimmerDy, new int[]{
                    0x00000000,
                    withAlpha(startColor, 0.08f),
                    withAlpha(0xFFFFFFFF, 0.14f),
                    0x00000000,
                    withAlpha(endColor, 0.13f),
                    0x00000000,
            }, new float[]{0f, 0.24f, 0.36f, 0.53f, 0.76f, 1f}, Shader.TileMode.REPEAT);
            glowPaint.setShader(shimmerGradient);
            // Applies the offset for the current animProgress to the new gradient.
            updateShimmer();
        }

        // The shadow bitmaps need shapeBounds, cornerRadius and shapePath, so they are rendered
        // last.
        renderShadows(width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn before a positive size has been seen, or while fully transparent.
        if (boundsWidth <= 0 || boundsHeight <= 0 || drawAlpha == 0) {
            return;
        }
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Layer order: outer shadow bitmap, connection disc, fill, shimmer and sheen, inner shadow
        // bitmap, stroke, rims, then the ring separator. Each layer paints over the earlier ones.
        applyPaintState(bitmapPaint);
        if (shadowBitmap != null) {
            if (shapeType == 3) {
                // As level rises, the outer shadow fades to 32% of drawAlpha. For example, at
                // level 0.5 and drawAlpha 255 it is round(255·0.66) = 168.
                bitmapPaint.setAlpha(Math.round(drawAlpha * (1f - levelFraction * 0.68f)));
            }
            canvas.drawBitmap(shadowBitmap, null, shadowDestRect, bitmapPaint);
        }
        // Undoes the connection dimming so the inner shadow bitmap, drawn later with this paint,
        // uses plain drawAlpha.
        applyPaintState(bitmapPaint);
        if (shapeType == 3) {
            applyPaintState(shadowPaint);
            shadowPaint.setAlpha(Math.round(drawAlpha * (1f - levelFraction * 0.70f)));
            canvas.drawOval(shadowBounds, shadowPaint);
        }

        applyPaintState(fillPaint);
        // The ring fills its path so the EVEN_ODD hole stays empty. drawShape would fill the whole
        // disc.
        if (shapeType == 4) {
            canvas.drawPath(shapePath, fillPaint);
        } else {
            drawShape(canvas, fillPaint);
        }

        if (shapeType == 3) {
            applyPaintState(glowPaint);
            canvas.drawOval(shapeBounds, glowPaint);
            applyPaintState(highlightPaint);
            canvas.drawOval(shapeBounds, highlightPaint);
        } else {
            applyPaintState(highlightPaint);
            if (shapeType == 4) {
                canvas.drawPath(shapePath, highlightPaint);
            } else {
                drawShape(canvas, highlightPaint);
            }
        }
        // The inner shadow was clipped to the shape when it was rendered, so it is simply
        // stretched over the bounds.
        if (innerShadowBitmap != null) {
            canvas.drawBitmap(innerShadowBitmap, null, innerShadowDestRect, bitmapPaint);
        }

        applyPaintState(strokePaint);
        if (isCircle()) {
            canvas.drawOval(strokeBounds, strokePaint);
        } else {
            // The centerline radius is reduced by half the stroke so the stroke's outer edge
            // follows the fill's corner.
            float radius = Math.max(0f, cornerRadius - strokeWidthLive * 0.5f);
            canvas.drawRoundRect(strokeBounds, radius, radius, strokePaint);
        }
        if (shapeType == 3) {
            applyPaintState(topRimPaint);
            topRimPaint.setAlpha(Math.round(drawAlpha * (1f - levelFraction * 0.45f)));
            canvas.drawOval(rimBounds, topRimPaint);
            applyPaintState(innerRimPaint);
            canvas.drawOval(innerRimBounds, innerRimPaint);
            // The gloss is skipped at level 0 and reaches full drawAlpha at level 1.
            if (levelFraction > 0f) {
                applyPaintState(glossPaint);
                glossPaint.setAlpha(Math.round(drawAlpha * levelFraction));
                canvas.drawOval(rimBounds, glossPaint);
            }
        }
        if (shapeType == 4) {
            applyPaintState(ringPaint);
            canvas.drawOval(ringOuterBounds, ringPaint);
        }
        // Restores the translation so the caller's canvas is left as it was.
        canvas.restoreToCount(save);
    }

    /**
     * Resets drawAlpha and the filter on a paint. Some layers lower alpha after this call, so it
     * must run again before a paint is reused.
     */
    public final void applyPaintState(Paint paint) {
        paint.setAlpha(drawAlpha);
        paint.setColorFilter(colorFilter);
    }

    /**
     * The length is half the bounds' projection onto the 55° direction, and the gradient is
     * centered on the shape. For example, a 100×100 box gives length (57.36+81.92)/2 ≈ 69.6, so
     * the ends lie about ±(40, 57) from the center. It must run after shapeBounds is set.
     */
    public final LinearGradient createGradient(int[] colors, float[] positions) {
        // 沿 55° 对角方向（cos 55°、sin 55°）铺开的渐变
        float length = (shapeBounds.width() * 0.57357645f
                + shapeBounds.height() * 0.81915206f) * 0.5f;
        float dx = 0.57357645f * length;
        float dy = length * 0.81915206f;
        return new LinearGradient(shapeBounds.centerX() - dx, shapeBounds.centerY() - dy,
                shapeBounds.centerX() + dx, shapeBounds.centerY() + dy,
                colors, positions, Shader.TileMode.CLAMP);
    }

    /**
     * Fills shapeBounds as an oval or a rounded rect. Unlike shapePath, it never has the ring
     * hole.
     */
    public final void drawShape(Canvas canvas, Paint paint) {
        if (isCircle()) {
            canvas.drawOval(shapeBounds, paint);
        } else {
            canvas.drawRoundRect(shapeBounds, cornerRadius, cornerRadius, paint);
        }
    }

    public final boolean isCircle() {
        return shapeType == 3 || shapeType == 4 || shapeType == 1;
    }

    public final void renderShadows(int width, int height) {
        // The padding covers the blur on both sides, the offset and 2dp more. For example, shape 0
        // at density 2 has radius 22 and offset 9, giving ceil(44 + 9 + 4) = 57px.
        shadowPad = (int) Math.ceil(shadowRadius * 2f + shadowOffset + density * 2f);
        // Bitmaps are rendered at no more than 1.5 px per dp and stretched back when drawn. At
        // density 3 the scale is 0.5; at density 1 it stays 1.
        float downscale = Math.min(1f, 1.5f / density);
        float left = -shadowPad;
        float top = -shadowPad;
        shadowDestRect.set(left, top, width + shadowPad, height + shadowPad);
        innerShadowDestRect.set(0f, 0f, width, height);

        // Sizes are at least 1 so createBitmap never receives zero.
        int bitmapWidth = Math.max(1, Math.round((width + shadowPad * 2) * downscale));
        int bitmapHeight = Math.max(1, Math.round((height + shadowPad * 2) * downscale));
        shadowBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        // Density 0 (DENSITY_NONE) leaves the bitmap unscaled by density. draw always gives
        // explicit destination rects.
        shadowBitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas shadowCanvas = new Canvas(shadowBitmap);
        shadowCanvas.scale(downscale, downscale);
        // Scaling comes before translating, so shapes are drawn in full-size pixels shifted by the
        // padding, and the result is then shrunk.
        shadowCanvas.translate(shadowPad, shadowPad);
        // A local paint, separate from the shadowPaint field that draw uses.
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));

        // 亮侧高光偏向左上光源
        shadowPaint.setColor(withAlpha(highlightColor, shapeType == 3 ? 0.70f : 0.85f));
        int save = shadowCanvas.save();
        shadowCanvas.translate(-shadowOffset, -shadowOffset);
        drawShape(shadowCanvas, shadowPaint);
        shadowCanvas.restoreToCount(save);

        // 暗侧阴影偏向右下方
        shadowPaint.setColor(withAlpha(shadowColor, shapeType == 3 ? 0.85f : 0.90f));
        save = shadowCanvas.save();
        shadowCanvas.translate(shadowOffset, shadowOffset);
        drawShape(shadowCanvas, shadowPaint);
        shadowCanvas.restoreToCount(save);
        shadowPaint.setMaskFilter(null);
        // Clearing a shape enlarged by 1.5px removes the blur under the body, including its
        // anti-aliased edge. Only the part outside the shape remains.
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        RectF shapeCut = new RectF(shapeBounds);
        shapeCut.inset(-1.5f, -1.5f);
        if (isCircle()) {
            shadowCanvas.drawOval(shapeCut, shadowPaint);
        } else {
            shadowCanvas.drawRoundRect(shapeCut, cornerRadius + 1.5f, cornerRadius + 1.5f, shadowPaint);
        }
        shadowPaint.setXfermode(null);

        int innerWidth = Math.max(1, Math.round(width * downscale));
        int innerHeight = Math.max(1, Math.round(height * downscale));
        innerShadowBitmap = Bitmap.createBitmap(innerWidth, innerHeight, Bitmap.Config.ARGB_8888);
        innerShadowBitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas innerCanvas = new Canvas(innerShadowBitmap);
        innerCanvas.scale(downscale, downscale);
        // Clips to the shape, then blurs a mask covering everything except the shape, so only the
        // blurred edge bleeds inward.
        innerCanvas.clipPath(shapePath);
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        // EVEN_ODD applied to the padded rectangle plus the shape leaves a frame with a
        // shape-shaped hole.
        mask.addRect(-shadowPad, -shadowPad, width + shadowPad, height + shadowPad, Path.Direction.CW);
        mask.addPath(shapePath);
        float innerRadius = shapeType == 3 ? 3.8f * density
                : (shapeType == 4 ? 3.5f * density : 2.2f * density);
        float innerOffset = shapeType == 3 ? 2.1f * density : 1.2f * density;
        // 外环的内阴影方向与其它形状相反
        float side = shapeType == 4 ? 1f : -1f;
        shadowPaint.setMaskFilter(new BlurMaskFilter(innerRadius, BlurMaskFilter.Blur.NORMAL));
        // With side −1, the dark mask moves up-left and shows along the shape's lower-right inner
        // edge, while the light mask moves the other way. The ring (side 1) swaps them.
        shadowPaint.setColor(withAlpha(shapeType == 3 ? 0xFF000000 : shadowColor,
                shapeType == 3 ? 0.24f : (shapeType == 4 ? 0.52f : 0.38f)));
        save = innerCanvas.save();
        innerCanvas.translate(side * innerOffset, side * innerOffset);
        innerCanvas.drawPath(mask, shadowPaint);
        innerCanvas.restoreToCount(save);
        shadowPaint.setColor(withAlpha(shapeType == 3 ? 0xFFFFFFFF : highlightColor, 0.42f));
        save = innerCanvas.save();
        innerCanvas.translate(-side * innerOffset, -side * innerOffset);
        innerCanvas.drawPath(mask, shadowPaint);
        innerCanvas.restoreToCount(save);
        shadowPaint.setMaskFilter(null);
    }

    /**
     * Eases the offset with 0.5 − cos(2π·p)/2, which is 0 at progress 0 and 1 and peaks at 1 at
     * 0.5. The shimmer slides out up to 65% of one period and back. It does nothing until
     * onBoundsChange has built the gradient for shape 3.
     */
    public final void updateShimmer() {
        if (shimmerGradient == null) return;
        float wave = (float) (0.5f - Math.cos(animProgress * 2f * Math.PI) * 0.5f);
        float dx = shimmerDx * 0.65f * wave;
        float dy = shimmerDy * 0.65f * wave;
        shimmerMatrix.setTranslate(dx, dy);
        shimmerGradient.setLocalMatrix(shimmerMatrix);
    }
}
