/*
 * Declares a single untyped mapping from one object to another.
 */
package unnamed;

public interface Transformer {
    Object map(Object original);
}
