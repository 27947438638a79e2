/*
 * Paints a horizontally tiling map image whose position and zoom are set from outside the view.
 * The constructor decodes the image, may strip its color, and attaches a repeating shader.
 * setTransform stores scale and pan, rebuilds the shader's local matrix through updateMatrix, and
 * requests a redraw. onDraw then fills only the band of rows that the scaled image covers, and the
 * shader supplies the pixels. The scale and pan fields are the one state shared by the matrix, the
 * drawing bounds and the getters.
 */
package world.awei.awvpn.aw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import world.awei.awvpn.R;

/**
 * A world map background drawn through a bitmap shader, horizontally repeated,
 * with an externally supplied scale/pan transform.
 */
public class WorldMapView extends View {

    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Matrix matrix = new Matrix();

    // Bitmap tile that the shader samples.
    public Bitmap bitmap;

    // Scale / pan transform. Defaults to identity.
    public float scale = 1;
    public float panX = 0;
    public float panY = 0;

    public WorldMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Render the map desaturated unless aw_light_bars is set.
        if (!getResources().getBoolean(R.bool.aw_light_bars)) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.aw_world_map);
        if (bitmap != null) {
            // REPEAT in x for the wrap-around world map; CLAMP in y is inert here
            // because onDraw limits the drawn rect to the image's rows.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
            // Applies the default identity transform to the newly attached shader.
            updateMatrix();
        }
    }

    public int getBitmapWidth() {
        // Falls back to 1 rather than 0 when no image was decoded, so the result is never zero.
        return bitmap != null ? bitmap.getWidth() : 1;
    }

    public int getBitmapHeight() {
        return bitmap != null ? bitmap.getHeight() : 1;
    }

    /**
     * Apply an externally computed transform: content coordinate (cx, cy) maps to
     * view coordinate (cx * scale + panX, cy * scale + panY).
     */
    public void setTransform(float scale, float panX, float panY) {
        this.scale = scale;
        this.panX = panX;
        this.panY = panY;
        updateMatrix();
        invalidate();
    }

    public final void updateMatrix() {
        // With no shader, because decoding failed, there is nothing to transform, but the fields
        // still hold the new values.
        if (paint.getShader() == null) return;
        matrix.reset();
        // Scale first (around the content origin), then translate.
        matrix.setScale(scale, scale);
        // postTranslate applies after the scale, so the pan is in view pixels: with scale 2 and
        // pan (10, 0), content x=5 lands at 2*5+10=20.
        matrix.postTranslate(panX, panY);
        paint.getShader().setLocalMatrix(matrix);
    }

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public float getScaleF() {
        return scale;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null) return;

        // Draw only the on-screen rows covered by the scaled image.
        float top = Math.max(0, panY);
        // Example: panY -50, image height 400, scale 0.5 and view height 300 give top 0 and bottom
        // min(300, -50+200)=150.
        float bottom = Math.min(getHeight(), panY + bitmap.getHeight() * scale);
        // When the image is panned fully above or below the view, the band is empty and nothing is
        // drawn.
        if (bottom > top) {
            canvas.drawRect(0, top, getWidth(), bottom, paint);
        }
    }

}
