/*
 * Exposes an ImageView's image matrix as an animatable Property: get copies the view's current
 * matrix into one reused Matrix, and set passes the value to setImageMatrix.
 */
package unnamed;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

public class ImageMatrixProperty extends Property<ImageView, Matrix> {

    /**
     * Reused by every get, so a caller must copy it before the next get.
     */
    public final Matrix matrix = new Matrix();

    public ImageMatrixProperty() {
        super(Matrix.class, "imageMatrixProperty");
    }

    public Matrix getMatrix(ImageView object) {
        matrix.set(object.getImageMatrix());
        return matrix;
    }

    public void setMatrix(ImageView object, Matrix value) {
        object.setImageMatrix(value);
    }

    @Override
    public Matrix get(ImageView object) {
        return getMatrix(object);
    }

    @Override
    public void set(ImageView object, Matrix value) {
        setMatrix(object, value);
    }
}
