/*
 * Adapts an ApiCall to Q6. Each call to q subscribes a new EmitterObserver to the source. The
 * observer passes the disposable and any error straight on to the given emitter, and turns a
 * received value into emitter.a().
 */
package unnamed;

public final class SingleSubscriber extends Q6 {
    public final ApiCall source;

    public SingleSubscriber(ApiCall source) {
        this.source = source;
    }

    @Override
    public void q(a7 emitter) {
        source.subscribe(new EmitterObserver(emitter));
    }

    public static final class EmitterObserver implements Cq {
        public final a7 emitter;

        public EmitterObserver(a7 emitter) {
            this.emitter = emitter;
        }

        @Override
        public void d(E9 disposable) {
            emitter.d(disposable);
        }

        // The value is dropped; only completion is passed on.
        @Override
        public void e(Object value) {
            emitter.a();
        }

        @Override
        public void b(Throwable throwable) {
            emitter.b(throwable);
        }
    }
}
