/*
 * A name as Resolver hands it out: either a subclass's lookup result or the raw value itself.
 */
package unnamed;

public final class Reference {
    public final String value;

    private Reference(String value) {
        this.value = value;
    }

    public static Reference of(String value) {
        return new Reference(value);
    }
}
