/*
 * On each subscription, calls the callable and delivers the Throwable it returns to the observer
 * as an error, so this source never emits values.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class CallableSource extends AbstractSource {

    public final Callable callable;

    public CallableSource(Callable callable) {
        this.callable = callable;
    }

    @Override
    public void subscribeActual(Cq observer) {
        Throwable error;

        try {
            error = (Throwable) sj.e(callable.call(), "Callable returned null throwable. Null values are generally not allowed in 2.x operators and sources.");
        } catch (Throwable t) {
            error = t;
            RxErrors.throwIfFatal(error);
        }
        EmissionUtils.error(error, observer);
    }
}
