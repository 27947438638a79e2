/*
 * Stand-in for hy2core.Hy2core, the gomobile binding of the native proxy core, which cannot be
 * had. probeFreeURL does not speak the node's protocol: it measures one TCP round trip (the
 * connect) to the server address and port named in the outbound JSON ("server", "server_port").
 */
package hy2core;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class Hy2core {
    private static final ConcurrentHashMap<String, Socket> probes = new ConcurrentHashMap<>();
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private Hy2core() {
    }

    /** Latency in ms (at least 1), or -1 when the node is unreachable or the probe is cancelled. */
    public static long probeFreeURL(String id, String outboundJson, String url, int timeoutMs) {
        Socket socket = new Socket();
        probes.put(id, socket);
        try {
            if (cancelled.contains(id)) return -1;
            JSONObject outbound = new JSONObject(outboundJson);
            InetSocketAddress address = new InetSocketAddress(
                    outbound.getString("server"), outbound.getInt("server_port"));
            long start = System.nanoTime();
            socket.connect(address, timeoutMs);
            long ms = Math.max(1, (System.nanoTime() - start) / 1000000L);
            return cancelled.contains(id) ? -1 : ms;
        } catch (Exception e) {
            return -1;
        } finally {
            probes.remove(id);
            cancelled.remove(id);
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void cancelFreeURLProbe(String id) {
        Socket socket = probes.get(id);
        if (socket == null) return;
        cancelled.add(id);
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}
