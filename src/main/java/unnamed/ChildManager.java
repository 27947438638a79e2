/*
 * Creates a Child from its Spec and is notified when children are added or removed.
 */
package unnamed;

public interface ChildManager {
    Child createChild(Child.Spec spec);

    void onChildAdded(Child child);

    void onChildRemoved(Child child);
}
