/*
 * Static argument and null checks that throw IllegalArgumentException or NullPointerException, or
 * otherwise return the checked value.
 */
package unnamed;

public abstract class Preconditions {

    public static void checkArgument(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) throw new IllegalArgumentException(String.valueOf(errorMessage));
    }

    public static Object requireNonNull(Object reference) {
        // throws NullPointerException when reference is null
        reference.getClass();
        return reference;
    }

    public static Object requireNonNull(Object reference, Object errorMessage) {
        // The message goes through String.valueOf, so a null message still yields an exception.
        if (reference == null) throw new NullPointerException(String.valueOf(errorMessage));
        return reference;
    }

    /**
     * Zero passes, and only negative values throw.
     */
    public static int checkNonNegative(int value) {
        if (value < 0) throw new IllegalArgumentException();
        return value;
    }
}
