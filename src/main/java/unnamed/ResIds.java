/*
 * Holds one resource identifier constant, assigned once in a static initializer.
 */
package unnamed;

public abstract class ResIds {
    public static final int resId;

    static {
        resId = 2131034121;
    }
}
