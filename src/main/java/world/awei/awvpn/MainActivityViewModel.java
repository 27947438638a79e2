/*
 * Keeps a log source and a stats source in step with a logging content provider through one
 * observer and exposes their derived streams as logFlow and statsFlow. Refresh, restart, connect
 * and disconnect requests are each emitted into their own field and read back through the matching
 * flow method. The observer is registered in the constructor and removed in k().
 */
package world.awei.awvpn;

import android.app.Application;
import android.database.ContentObserver;

import unnamed.LogSource;
import unnamed.StatsSource;
import unnamed.T0;
import unnamed.Ye;
import unnamed.d9;
import unnamed.e9;
import unnamed.in;
import unnamed.jk;
import unnamed.lb;
import unnamed.o5;
import unnamed.up;

import world.awei.awvpn.log.LoggingContentProvider;
import world.awei.awvpn.vpncore.TabSession;

public class MainActivityViewModel extends T0 implements e9 {

    public final in runningSubject = in.N();  // whether vpn is running
    public final in refreshSubject = in.N();  // refresh signal
    public final in disconnectSubject = in.N();
    public final in connectSubject = in.N();
    public final in restartSubject = in.N();
    public final in statusSubject = in.N();
    public final lb statsFlow;
    public final lb logFlow;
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
        l().getContentResolver().registerContentObserver(LoggingContentProvider.CONTENT_URI, true, logObserver);
        jk.c options = new jk.c.a()
                .e(60)
                .f(20)
                .b(true)
                .c(60)
                .d(100)
                .a();
        logFlow = new up(logSource, options).a(o5.LATEST).z(1).J(0);
        statsFlow = statsSource.observe().z(1).J(0);
        // Starts a first stats load now instead of waiting for a provider change.
        statsSource.refresh();
    }

    /**
     * Each of these six callbacks forwards this and its argument to a d9 method, but not by
     * matching letter: b goes to f and g goes to a.
     */
    @Override
    public void b(Ye ye) {
        d9.f(this, ye);
    }
    @Override
    public void c(Ye ye) {
        d9.e(this, ye);
    }
    @Override
    public void d(Ye ye) {
        d9.c(this, ye);
    }
    @Override
    public void e(Ye ye) {
        d9.b(this, ye);
    }
    @Override
    public void f(Ye ye) {
        d9.d(this, ye);
    }
    @Override
    public void g(Ye ye) {
        d9.a(this, ye);
    }

    @Override
    public void k() {
        super.k();
        l().getContentResolver().unregisterContentObserver(logObserver);
    }

    public lb runningFlow() {
        return runningSubject.I(o5.LATEST);
    }
    public lb statusFlow() {
        return statusSubject.I(o5.LATEST);
    }
    public lb restartFlow() {
        return restartSubject.I(o5.LATEST);
    }
    public lb connectFlow() {
        return connectSubject.I(o5.LATEST);
    }
    public lb disconnectFlow() {
        return disconnectSubject.I(o5.LATEST);
    }
    /**
     * A new Object is emitted on each call, so every request is a distinct value.
     */
    public void requestRefresh() {
        refreshSubject.e(new Object());
    }
    public void requestRestart() {
        restartSubject.e(new Object());
    }
    public void requestConnect() {
        connectSubject.e(new Object());
    }
    public void requestDisconnect() {
        disconnectSubject.e(new Object());
    }
    public lb refreshFlow() {
        return refreshSubject.I(o5.LATEST);
    }
    /**
     * Returns true without emitting unless the session is both initialized and reloading; only
     * then is running computed, emitted and returned.
     */
    public boolean updateRunningState() {
        boolean isInitialized = TabSession.isInitialized(l());
        boolean isReloading = TabSession.isReloading(l());
        if (!isInitialized || !isReloading) {
            return true;
        }
        TabSession.State session = TabSession.current(l());
        boolean running = session != null && TabSession.isFirstValid(session.first) && TabSession.isSecondValid(session.second);
        runningSubject.e(running);
        return running;
    }
}
