/*
 * Turns a name into a Reference. Subclasses supply lookup, and resolve falls back to Reference.of
 * on the raw value when lookup returns null. empty() always falls back.
 */
package unnamed;

public abstract class Resolver {
    public abstract Reference lookup(String name);

    public final Reference resolve(String value) {
        final Reference lookup = lookup(value);
        return lookup != null ? lookup : Reference.of(value);
    }

    public static Resolver empty() {
        return new Resolver() {
            @Override public Reference lookup(String name) {
                return null;
            }
        };
    }
}
