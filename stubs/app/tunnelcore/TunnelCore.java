/*
 * Stand-in for the tunnel core: the native library that carries the VPN interface's packets to
 * the servers (modes psiphon, hysteria2, anytls, route, free) cannot be had. This stand-in speaks
 * no server protocol. It opens a protected TCP connection to the given server and reports connected
 * once that is open; then it sends each packet read from the interface over it with a two-byte
 * length in front, writes each such framed packet it receives back to the interface, and counts
 * the bytes both ways. It reports stopped when the connection fails or the server ends it.
 */
package tunnelcore;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

public class TunnelCore {

    public interface Listener {
        void onConnected(TunnelCore core);

        void onStopped(TunnelCore core, Exception error);
    }

    private final ParcelFileDescriptor tun;
    private final String host;
    private final int port;
    private final VpnService protector;
    private final Listener listener;
    private final AtomicLong up = new AtomicLong();
    private final AtomicLong down = new AtomicLong();
    private volatile SocketChannel channel;
    private volatile boolean connected;
    private volatile boolean stopped;

    public TunnelCore(ParcelFileDescriptor tun, String host, int port, VpnService protector, Listener listener) {
        this.tun = tun;
        this.host = host;
        this.port = port;
        this.protector = protector;
        this.listener = listener;
    }

    public void start() {
        Thread t = new Thread(this::run, "tunnel-core");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        stopped = true;
        close();
    }

    public boolean isConnected() {
        return connected && !stopped;
    }

    public long uploadBytes() {
        return up.get();
    }

    public long downloadBytes() {
        return down.get();
    }

    private void run() {
        Exception error = null;
        try {
            channel = SocketChannel.open();
            Socket socket = channel.socket();
            protector.protect(socket);
            socket.connect(new InetSocketAddress(host, port), 10000);
            connected = true;
            if (!stopped) {
                listener.onConnected(this);
            }
            Thread uplink = new Thread(() -> uplink(socket), "tunnel-core-up");
            uplink.setDaemon(true);
            uplink.start();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
            byte[] packet = new byte[65535];
            while (!stopped) {
                int length = in.readUnsignedShort();
                in.readFully(packet, 0, length);
                out.write(packet, 0, length);
                down.addAndGet(length);
            }
        } catch (IOException e) {
            error = e;
        } finally {
            connected = false;
            close();
        }
        if (!stopped) {
            listener.onStopped(this, error);
        }
    }

    private void uplink(Socket socket) {
        try {
            FileInputStream in = new FileInputStream(tun.getFileDescriptor());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] packet = new byte[65535];
            int length;
            while (!stopped && (length = in.read(packet)) >= 0) {
                out.writeShort(length);
                out.write(packet, 0, length);
                out.flush();
                up.addAndGet(length);
            }
        } catch (IOException ignored) {
        }
    }

    private void close() {
        SocketChannel c = channel;
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
