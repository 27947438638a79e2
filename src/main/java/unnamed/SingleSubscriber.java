/*
 * Adapts a SingleSource to a Completable. Each call to subscribeActual subscribes a new EmitterObserver to the source. The
 * observer passes the disposable and any error straight on to the given emitter, and turns a
 * received value into emitter.onComplete().
 */
package unnamed;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;

public final class SingleSubscriber extends Completable {
    public final SingleSource source;

    public SingleSubscriber(SingleSource source) {
        this.source = source;
    }

    @Override
    public void subscribeActual(CompletableObserver emitter) {
        source.subscribe(new EmitterObserver(emitter));
    }

    public static final class EmitterObserver implements SingleObserver {
        public final CompletableObserver emitter;

        public EmitterObserver(CompletableObserver emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            emitter.onSubscribe(disposable);
        }

        // The value is dropped; only completion is passed on.
        @Override
        public void onSuccess(Object value) {
            emitter.onComplete();
        }

        @Override
        public void onError(Throwable throwable) {
            emitter.onError(throwable);
        }
    }
}
