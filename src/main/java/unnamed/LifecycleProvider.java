/*
 * Exposes an androidx Lifecycle for callers to observe.
 */
package unnamed;

public interface LifecycleProvider {
  androidx.lifecycle.Lifecycle getLifecycle();
}
