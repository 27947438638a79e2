/*
 * Spin speed that eases exponentially from a start speed to a target speed, and the angle turned
 * under it. angleAt is the integral of speedAt over [0, ms].
 */
package unnamed;

public final class Easing {
    /** Time constant of the approach, in ms. */
    public static final double TAU = 450.0;

    /** Speed in degrees per ms, ms after the start. */
    public static double speedAt(double ms, double v0, double v1) {
        return v1 + (v0 - v1) * Math.exp(-ms / TAU);
    }

    /** Degrees turned since the start. */
    public static double angleAt(double ms, double v0, double v1) {
        return v1 * ms + (v0 - v1) * TAU * (1.0 - Math.exp(-ms / TAU));
    }
}
