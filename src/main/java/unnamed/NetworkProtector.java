/*
 * Runs a daemon thread that accepts connections on an abstract local socket. For each connection
 * it reads one request byte with its passed descriptors, binds each descriptor to the chosen
 * network through Network.bindSocket, closes its own copy, and writes back one status byte. The
 * constructor also records the network's DNS servers for bootstrapDns. close ends the accept loop
 * by shutting the server socket down before closing it. If the socket cannot be opened, the DNS
 * list is still available.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Network;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

/**
 * Serves a local socket on which the proxy core hands over the descriptors of its sockets (one
 * byte plus SCM_RIGHTS); each is bound to the given Network and answered with 0 (bound) or 1.
 * Without the socket the core's sockets are simply left unbound.
 */
public final class NetworkProtector implements AutoCloseable {
    private final Network network;
    private final String bootstrapDns;
    private final String name;
    private final LocalServerSocket server;
    /**
     * Set once by close and checked by the serve loop between accepts; volatile so the serving
     * thread sees it.
     */
    private volatile boolean closed;

    public NetworkProtector(Context context, Network network) {
        this.network = network;
        bootstrapDns = dnsServersOf(context, network);
        // A random UUID gives each instance its own name, so two protectors in one process do not
        // collide.
        name = context.getPackageName() + ".protect." + UUID.randomUUID();
        LocalServerSocket opened = null;
        try {
            // The String constructor binds in the abstract namespace, which is why protectPath
            // adds the "@" prefix.
            opened = new LocalServerSocket(name);
            // The thread is started only if the socket opened. As a daemon it does not keep the
            // process alive.
            Thread thread = new Thread(this::serve, "net-protect");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Log.w("NetworkProtector", "no protect socket: " + e);
        }
        server = opened;
    }

    /** Abstract-namespace socket name ("@" prefix), or "" when none could be opened. */
    public String protectPath() {
        return server == null ? "" : "@" + name;
    }

    /** The network's DNS servers, comma-separated; "" when it names none. */
    public String bootstrapDns() {
        return bootstrapDns;
    }

    private static String dnsServersOf(Context context, Network network) {
        StringBuilder out = new StringBuilder();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or network leaves the list empty instead of failing.
        LinkProperties lp = cm == null || network == null ? null : cm.getLinkProperties(network);
        if (lp != null) {
            for (InetAddress dns : lp.getDnsServers()) {
                // The comma goes before every address but the first, so two servers give
                // "first,second" with no trailing comma.
                if (out.length() > 0) out.append(',');
                out.append(dns.getHostAddress());
            }
        }
        return out.toString();
    }

    private void serve() {
        while (!closed) {
            LocalSocket client;
            try {
                // Any accept error, including the one caused by the shutdown in close, ends the
                // loop and the thread.
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            try (LocalSocket c = client) {
                // The byte itself is only a marker; -1 means the peer closed without sending one,
                // and that counts as a failure.
                int request = c.getInputStream().read();
                // Ancillary descriptors come with the read, so they are fetched after it.
                FileDescriptor[] fds = c.getAncillaryFileDescriptors();
                boolean ok = request >= 0 && fds != null && fds.length > 0;
                if (fds != null) {
                    for (FileDescriptor fd : fds) {
                        try {
                            // With a null network the descriptor is left unbound, but the reply
                            // can still be 0.
                            if (network != null) network.bindSocket(fd);
                        } catch (IOException e) {
                            ok = false;
                        }
                        // The received descriptor is a duplicate owned here, so it is closed
                        // whether or not binding worked. An error while closing skips the reply
                        // for this client.
                        Os.close(fd);
                    }
                }
                // 0 only when the byte and at least one descriptor arrived and every bind
                // succeeded; otherwise 1.
                c.getOutputStream().write(ok ? 0 : 1);
            } catch (IOException | ErrnoException ignored) {
            }
        }
    }

    @Override
    public void close() {
        // Returns early when there is no socket or close already ran, so a second call does
        // nothing.
        if (server == null || closed) return;
        closed = true;
        try {
            // accept() does not return on close alone
            Os.shutdown(server.getFileDescriptor(), OsConstants.SHUT_RDWR);
        } catch (ErrnoException ignored) {
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
