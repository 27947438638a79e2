/*
 * Stand-in for paging-rxjava2's RxPagedListBuilder (2.1.2 is not served), with the members the app
 * calls. Each subscription builds a PagedList from a new DataSource of the factory on the IO
 * executor and emits it; when that DataSource is invalidated it builds and emits the next one.
 */
package androidx.paging;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;

public final class RxPagedListBuilder<Key, Value> {

    private final DataSource.Factory<Key, Value> factory;
    private final PagedList.Config config;

    public RxPagedListBuilder(DataSource.Factory<Key, Value> factory, PagedList.Config config) {
        this.factory = factory;
        this.config = config;
    }

    public Flowable<PagedList<Value>> buildFlowable(BackpressureStrategy strategy) {
        return Observable.<PagedList<Value>>create(emitter -> {
            Executor fetch = ArchTaskExecutor.getIOThreadExecutor();
            AtomicReference<DataSource<Key, Value>> current = new AtomicReference<>();
            DataSource.InvalidatedCallback[] onInvalid = new DataSource.InvalidatedCallback[1];
            Runnable build = () -> {
                if (emitter.isDisposed()) {
                    return;
                }
                DataSource<Key, Value> source = factory.create();
                current.set(source);
                source.addInvalidatedCallback(onInvalid[0]);
                PagedList<Value> list = new PagedList.Builder<>(source, config)
                        .setFetchExecutor(fetch)
                        .setNotifyExecutor(ArchTaskExecutor.getMainThreadExecutor())
                        .build();
                emitter.onNext(list);
            };
            onInvalid[0] = () -> fetch.execute(build);
            emitter.setCancellable(() -> {
                DataSource<Key, Value> source = current.get();
                if (source != null) {
                    source.removeInvalidatedCallback(onInvalid[0]);
                }
            });
            fetch.execute(build);
        }).toFlowable(strategy);
    }
}
