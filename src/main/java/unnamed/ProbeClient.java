/*
 * Binds FreeNodeProbeService when constructed, and the first probe waits on a latch until the
 * binding arrives. Each measure registers a one-slot queue under its probe id, sends a what-1
 * message carrying the probe data and replyTo, then polls the queue. Replies are handled on a
 * private HandlerThread, which puts the reported ms into the queue for that id. A disconnect
 * pushes -1 into every waiting queue, so callers return early instead of waiting out the poll.
 * close unbinds and stops the reply thread and belongs after the last measure.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import world.awei.awvpn.aw.FreeNodeProbeService;

/**
 * Messenger client of FreeNodeProbeService: binds it, sends each probe (what 1) and blocks until
 * the reply with the same id arrives; what 2 cancels a probe. Not for the main thread, which
 * delivers the binding.
 */
public final class ProbeClient implements Closeable {
    /**
     * The longest wait for onServiceConnected. The latch opens only once, so later calls pass at
     * once.
     */
    private static final long BIND_TIMEOUT_MS = 10000L;
    /**
     * Added to the probe's own timeout for the reply wait; a 3000 ms timeout waits up to 8000 ms.
     */
    private static final long REPLY_GRACE_MS = 5000L;

    private final Context context;
    private final Network network;
    /**
     * Replies are handled here, not on the main thread, so they are delivered while callers block
     * in measure.
     */
    private final HandlerThread replyThread = new HandlerThread("probe-client");
    private final Messenger replyTo;
    /**
     * Holds an entry only for a probe in flight; measure removes its own entry in finally.
     */
    private final ConcurrentHashMap<String, BlockingQueue<Long>> replies = new ConcurrentHashMap<>();
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * False when bindService refused; measure then throws without waiting.
     */
    private final boolean bound;
    private volatile Messenger service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // offer does nothing on a queue that already holds a reply, so a result that arrived
            // first is kept.
            for (BlockingQueue<Long> reply : replies.values()) reply.offer(-1L);
        }
    };

    public ProbeClient(Context context, Network network) {
        this.context = context.getApplicationContext();
        this.network = network;
        replyThread.start();
        replyTo = new Messenger(new Handler(replyThread.getLooper(), this::onReply));
        // The application context is used so the binding is not tied to a single screen.
        bound = this.context.bindService(new Intent(this.context, FreeNodeProbeService.class),
                connection, Context.BIND_AUTO_CREATE);
    }

    /** Latency in ms, or -1 when the probe failed or was cancelled. */
    public long measure(String probeId, String outboundJson, String probeUrl, int timeoutMs)
            throws Exception {
        if (!bound || !connected.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new IOException("probe service not bound");
        }
        Messenger target = service;
        // service is null after a disconnect, even though the latch stays open.
        if (target == null) throw new IOException("probe service gone");
        BlockingQueue<Long> reply = new ArrayBlockingQueue<>(1);
        // Registered before send so that a fast reply finds its queue.
        replies.put(probeId, reply);
        try {
            Bundle data = new Bundle();
            data.putString("id", probeId);
            data.putParcelable("network", network);
            data.putString("out", outboundJson);
            data.putString("url", probeUrl);
            data.putInt("timeout", timeoutMs);
            Message message = Message.obtain(null, 1);
            message.setData(data);
            message.replyTo = replyTo;
            target.send(message);
            // Returns the service's ms, or -1 when it sent none or disconnected; null means
            // nothing came in time.
            Long ms = reply.poll(timeoutMs + REPLY_GRACE_MS, TimeUnit.MILLISECONDS);
            if (ms == null) throw new TimeoutException("no reply for probe " + probeId);
            return ms;
        } finally {
            // Once the entry is removed, a late reply for this id is dropped by onReply.
            replies.remove(probeId);
        }
    }

    public void cancel(String probeId) {
        Messenger target = service;
        if (target == null) return;
        Bundle data = new Bundle();
        data.putString("id", probeId);
        // Fire and forget: the cancelled probe's measure still ends on a reply or at its poll
        // timeout.
        Message message = Message.obtain(null, 2);
        message.setData(data);
        try {
            target.send(message);
        } catch (RemoteException ignored) {
        }
    }

    private boolean onReply(Message message) {
        Bundle data = message.getData();
        // An unknown or missing id finds no queue and the reply is dropped; returning true marks
        // the message handled.
        BlockingQueue<Long> reply = replies.get(data.getString("id", ""));
        if (reply != null) reply.offer(data.getLong("ms", -1L));
        return true;
    }

    @Override
    public void close() {
        if (bound) context.unbindService(connection);
        // quitSafely still handles replies already due before the thread ends.
        replyThread.quitSafely();
    }
}
