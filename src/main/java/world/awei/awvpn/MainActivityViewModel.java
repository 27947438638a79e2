/*
 * Keeps a log source and a stats source in step with a logging content provider through one
 * observer and exposes their derived streams as logFlow and statsFlow. Refresh, restart, connect
 * and disconnect requests are each emitted into their own field and read back through the matching
 * flow method. The observer is registered in the constructor and removed in onCleared().
 */
package world.awei.awvpn;

import android.app.Application;
import android.database.ContentObserver;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.paging.PagedList;
import androidx.paging.RxPagedListBuilder;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import unnamed.LogSource;
import unnamed.StatsSource;

import world.awei.awvpn.log.LoggingContentProvider;
import world.awei.awvpn.vpncore.TabSession;

public class MainActivityViewModel extends AndroidViewModel implements DefaultLifecycleObserver {

    public final PublishSubject runningSubject = PublishSubject.create();  // whether vpn is running
    public final PublishSubject refreshSubject = PublishSubject.create();  // refresh signal
    public final PublishSubject vpnOptionsSubject = PublishSubject.create();
    public final PublishSubject proxyOptionsSubject = PublishSubject.create();
    public final PublishSubject moreOptionsSubject = PublishSubject.create();
    public final PublishSubject statusSubject = PublishSubject.create();
    public final Flowable statsFlow;
    public final Flowable logFlow;
    public final ContentObserver logObserver;


    public MainActivityViewModel(Application application) {
        super(application);
        StatsSource statsSource = new StatsSource(application.getContentResolver());
        LogSource logSource = new LogSource(application.getContentResolver());
        // A null handler means onChange is not tied to a particular looper; every provider change
        // invalidates the log source and refreshes the stats source.
        logObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                logSource.invalidate();
                statsSource.refresh();
            }
        };
        // With descendants enabled, changes to URIs below CONTENT_URI also fire the observer.
        getApplication().getContentResolver().registerContentObserver(LoggingContentProvider.CONTENT_URI, true, logObserver);
        PagedList.Config options = new PagedList.Config.Builder()
                .setPageSize(60)
                .setPrefetchDistance(20)
                .setEnablePlaceholders(true)
                .setInitialLoadSizeHint(60)
                .setMaxSize(100)
                .build();
        logFlow = new RxPagedListBuilder(logSource, options).buildFlowable(BackpressureStrategy.LATEST).replay(1).autoConnect(0);
        statsFlow = statsSource.observe().replay(1).autoConnect(0);
        // Starts a first stats load now instead of waiting for a provider change.
        statsSource.refresh();
    }

    /**
     * Each of these six callbacks forwards this and its argument to the interface's default body.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }
    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }
    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }
    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }
    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }
    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onCleared() {
        super.onCleared();
        getApplication().getContentResolver().unregisterContentObserver(logObserver);
    }

    public Flowable runningFlow() {
        return runningSubject.toFlowable(BackpressureStrategy.LATEST);
    }
    public Flowable statusFlow() {
        return statusSubject.toFlowable(BackpressureStrategy.LATEST);
    }
    public Flowable moreOptionsFlow() {
        return moreOptionsSubject.toFlowable(BackpressureStrategy.LATEST);
    }
    public Flowable proxyOptionsFlow() {
        return proxyOptionsSubject.toFlowable(BackpressureStrategy.LATEST);
    }
    public Flowable vpnOptionsFlow() {
        return vpnOptionsSubject.toFlowable(BackpressureStrategy.LATEST);
    }
    /**
     * A new Object is emitted on each call, so every request is a distinct value.
     */
    public void requestRefresh() {
        refreshSubject.onNext(new Object());
    }
    public void requestMoreOptions() {
        moreOptionsSubject.onNext(new Object());
    }
    public void requestProxyOptions() {
        proxyOptionsSubject.onNext(new Object());
    }
    public void requestVpnOptions() {
        vpnOptionsSubject.onNext(new Object());
    }
    public Flowable refreshFlow() {
        return refreshSubject.toFlowable(BackpressureStrategy.LATEST);
    }
    /**
     * Returns true without emitting unless the session is both initialized and reloading; only
     * then is running computed, emitted and returned.
     */
    public boolean updateRunningState() {
        boolean isInitialized = TabSession.isInitialized(getApplication());
        boolean isReloading = TabSession.isReloading(getApplication());
        if (!isInitialized || !isReloading) {
            return true;
        }
        TabSession.State session = TabSession.current(getApplication());
        boolean running = session != null && TabSession.isTunValid(session.tun) && TabSession.isCoreValid(session.core);
        runningSubject.onNext(running);
        return running;
    }
}
