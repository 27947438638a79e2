/*
 * Runs the free-node latency scan in the background and keeps it recurring about every 30 minutes
 * by three routes. The first is a named recurring request. The second is a main-thread timer that
 * ticks only while some activity is started. The third is a follow-up request that each run books
 * relative to the stored last start time. doWork passes the input's startup flag to
 * LatencyUtil.scheduleScan and always ends with scheduleAfterLastRun. Static flags limit the
 * startup enqueue and the periodic setup to once per process.
 */
package world.awei.awvpn.aw;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.LatencyUtil;
import unnamed.ProxyRouter;

public final class FreeNodeLatencyWorker extends Worker {

    /**
     * Guarded by the class lock in schedulePeriodic and set before any scheduling, so a second
     * call returns at once.
     */
    public static boolean periodicScheduled;
    /**
     * Flipped with compareAndSet in enqueueOnceAtStartup, so even racing first calls enqueue only
     * one startup run.
     */
    public static final AtomicBoolean immediateScheduled = new AtomicBoolean();

    public FreeNodeLatencyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            LatencyUtil.scheduleScan(
                    getApplicationContext(),
                    getInputData().getBoolean("startup", false),
                    this::isStopped);
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            return ListenableWorker.Result.success();
        } finally {
            // This call sits in finally so the follow-up run is booked even when the scan throws.
            scheduleAfterLastRun(getApplicationContext());
        }
    }

    public static void enqueueOnceAtStartup(final Context app) {
        if (immediateScheduled.compareAndSet(false, true)) {
            enqueueImmediate(app, true);
        }
    }

    public static void enqueueRefresh(final Context context, boolean startup) {
        enqueueImmediate(context, startup);
    }

    public static synchronized void schedulePeriodic(final Application app) {
        if (periodicScheduled) return;
        periodicScheduled = true;
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
                "free-latency-periodic-v1",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(FreeNodeLatencyWorker.class, 30L, TimeUnit.MINUTES)
                        .setInitialDelay(30L, TimeUnit.MINUTES)
                        .setConstraints(connectedConstraints())
                        .build());
        // The handler uses the main looper, so the timer runnable and the lifecycle callbacks
        // below, which also run on the main thread, never overlap.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable periodicRunnable = new Runnable() {
            @Override
            public void run() {
                enqueueRefresh(app, false);
                // Reposting itself makes the runnable tick every 30 minutes with startup=false
                // until onActivityStopped removes it.
                mainHandler.postDelayed(this, 1800000L);
            }
        };
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Counts activities currently started; 0 means no activity of the app is visible.
            public int startedCount;
            public boolean hasStarted;
            public boolean stoppedForConfig;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the change from zero started activities to one counts as coming to the
                // foreground. The very first start skips the refresh, and so does a restart after
                // a configuration-change stop such as a rotation. A real return from the
                // background enqueues a refresh with startup=true. The timer is then restarted, so
                // its next tick is a full 30 minutes away.
                if (startedCount++ == 0) {
                    if (hasStarted && !stoppedForConfig) {
                        enqueueRefresh(app, true);
                    }
                    hasStarted = true;
                    stoppedForConfig = false;
                    mainHandler.removeCallbacks(periodicRunnable);
                    mainHandler.postDelayed(periodicRunnable, 1800000L);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at 0 so that a stop with no matching start, such as one for an activity
                // started before these callbacks were registered, cannot drive the count negative.
                startedCount = Math.max(0, startedCount - 1);
                if (startedCount == 0) {
                    // Remembered for the next start, so that a rotation is not taken for the user
                    // returning to the app.
                    stoppedForConfig = activity.isChangingConfigurations();
                    mainHandler.removeCallbacks(periodicRunnable);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void enqueueIfEnabled(Context app) {
        if (!ProxyRouter.isFreeMode(app)) return;
        enqueueImmediate(app, true);
    }

    public static void scheduleAfterLastRun(Context app) {
        if (!ProxyRouter.isFreeMode(app)) return;
        long last = app.getSharedPreferences("free_latency_schedule", Context.MODE_PRIVATE)
                .getLong("last_started", 0L);
        // Zero means no start time has been stored, so no follow-up is booked.
        if (last == 0) return;
        // Waits the rest of the 30 minutes since the last start, and at least one second. A start
        // 10 minutes ago gives 1,200,000 ms. A start 40 minutes ago gives a negative value, which
        // becomes 1000 ms.
        long delay = Math.max(1000L,
                1800000L - (System.currentTimeMillis() - last));
        // The name embeds the start time, so repeated calls for the same last start share one name
        // while a newer start gets a new name.
        WorkManager.getInstance(app).enqueueUniqueWork(
                "free-latency-after-" + last,
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(FreeNodeLatencyWorker.class)
                        .setConstraints(connectedConstraints())
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build());
    }

    public static Constraints connectedConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /**
     * Unlike enqueueIfEnabled, this ignores the free-latency setting. All immediate runs share one
     * name and differ only in the startup flag they carry.
     */
    public static void enqueueImmediate(Context app, boolean startup) {
        WorkManager.getInstance(app).enqueueUniqueWork(
                "free-latency-immediate-v1",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(FreeNodeLatencyWorker.class)
                        .setConstraints(connectedConstraints())
                        .setInputData(new Data.Builder().putBoolean("startup", startup).build())
                        .build());
    }

    // Due when forced, never started, the clock went back, or 30 minutes have passed.
    public static boolean shouldRun(long now, long lastStarted, boolean force) {
        return force || lastStarted == 0L || now < lastStarted || now - lastStarted >= 1800000L;
    }
}
