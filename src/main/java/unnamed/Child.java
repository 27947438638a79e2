/*
 * What ChildManager creates, adds and removes; Spec describes one to create.
 */
package unnamed;

public interface Child {
    interface Spec {
    }
}
