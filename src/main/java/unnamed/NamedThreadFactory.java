/*
 * Creates daemon threads that all share one priority and are named from a prefix plus a running
 * counter. The class is itself an AtomicLong, so the counter is the object's own value.
 * incrementAndGet gives every thread a unique number, starting at 1, even under concurrent calls.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.internal.schedulers.NonBlockingThread;

public final class NamedThreadFactory extends AtomicLong implements ThreadFactory {
    public final String prefix;
    public final int priority;
    public final boolean customThread;

    public NamedThreadFactory(String prefix) {
        this(prefix, Thread.NORM_PRIORITY, false);
    }

    public NamedThreadFactory(String prefix, int priority) {
        this(prefix, priority, false);
    }

    public NamedThreadFactory(String prefix, int priority, boolean customThread) {
        this.prefix = prefix;
        this.priority = priority;
        this.customThread = customThread;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // For prefix "io", the first three threads are named io-1, io-2 and io-3.
        String name = prefix + '-' + incrementAndGet();
        // With customThread set, threads are NamedThread instances, which carry the
        // NonBlockingThread marker interface.
        Thread t = customThread ? new NamedThread(runnable, name) : new Thread(runnable, name);
        t.setPriority(priority);
        // Daemon threads do not keep the JVM running once all non-daemon threads have ended.
        t.setDaemon(true);
        return t;
    }

    @Override
    public String toString() {
        return "RxThreadFactory[" + prefix + "]";
    }

    public static final class NamedThread extends Thread implements NonBlockingThread {
        public NamedThread(Runnable run, String name) {
            super(run, name);
        }
    }
}
