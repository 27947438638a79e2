/*
 * Runs latency probes for other components over a Messenger. A message with what 1 starts a probe
 * for an id, and what 2 cancels it. Every started probe answers the sender's replyTo with its id
 * and a latency in ms, or -1. Probes run on a two-thread pool, so at most two are in flight and
 * the rest queue. activeProbes maps each running id to its cancel flag: the handler adds entries,
 * runProbe removes them when done, and onDestroy flags and cancels whatever remains before
 * stopping the pool.
 */
package world.awei.awvpn.aw;

import android.app.Service;
import android.content.Intent;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import hy2core.Hy2core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import unnamed.NetworkProtector;

public final class FreeNodeProbeService extends Service {

    public final ExecutorService probeExecutor = Executors.newFixedThreadPool(2);
    public final ConcurrentHashMap<String, AtomicBoolean> activeProbes = new ConcurrentHashMap<>();
    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        for (Map.Entry<String, AtomicBoolean> entry : activeProbes.entrySet()) {
            entry.getValue().set(true);
            cancelProbe(entry.getKey());
        }
        probeExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Runs on the main looper, and every branch returns true to mark the message handled. A cancel
     * for an unknown or finished id does nothing. A start without an id or a replyTo is dropped
     * with no reply.
     */
    public final boolean handleMessage(Message message) {
        Bundle request = message.getData();
        String id = request.getString("id", "");
        if (message.what == 2) {
            AtomicBoolean cancelled = activeProbes.get(id);
            if (cancelled != null) {
                cancelled.set(true);
                cancelProbe(id);
            }
            return true;
        }
        if (message.what != 1 || id.isEmpty() || message.replyTo == null) {
            return true;
        }
        // The bundle needs a class loader that knows Network before its parcelable can be read
        // back.
        request.setClassLoader(Network.class.getClassLoader());
        final Network network = request.getParcelable("network");
        final Messenger replyTo = message.replyTo;
        final AtomicBoolean cancelled = new AtomicBoolean();
        // putIfAbsent turns a second start for an id that is still running into a no-op, and that
        // duplicate gets no reply of its own.
        if (activeProbes.putIfAbsent(id, cancelled) == null) {
            probeExecutor.execute(() -> runProbe(network, cancelled, request, id, replyTo));
        }
        return true;
    }

    public final void runProbe(Network network, AtomicBoolean cancelled, Bundle request, String id, Messenger replyTo) {
        long latency = -1;
        try {
            try (NetworkProtector protector = new NetworkProtector(this, network)) {
                if (!cancelled.get()) {
                    // The request's out JSON gets the protector's path and bootstrap DNS added
                    // before it is handed to Hy2core.
                    JSONObject outbound = new JSONObject(request.getString("out", "{}"));
                    outbound.put("protect_path", protector.protectPath());
                    outbound.put("_aw_bootstrap_dns", protector.bootstrapDns());
                    // The timeout defaults to 3000 and is clamped to 1..10000, so 0 becomes 1 and
                    // 20000 becomes 10000.
                    latency = Hy2core.probeFreeURL(id, outbound.toString(),
                            request.getString("url", ""),
                            Math.min(10000,
                                    Math.max(1, request.getInt("timeout", 3000))));
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // The id is removed before the reply, so the caller can start the same id again as
            // soon as it hears back. A cancelled probe always reports -1. Any throwable also
            // leaves latency at -1.
            activeProbes.remove(id);
            Message reply = Message.obtain();
            Bundle data = new Bundle();
            data.putString("id", id);
            data.putLong("ms", cancelled.get() ? -1 : latency);
            reply.setData(data);
            try {
                replyTo.send(reply);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * LinkageError is caught so that a native call that fails to link does not escape into the
     * handler or onDestroy.
     */
    public static void cancelProbe(String id) {
        try {
            Hy2core.cancelFreeURLProbe(id);
        } catch (LinkageError ignored) {
        }
    }
}
