/*
 * The running tunnel session as the view model checks it: initialized once the VPN service runs,
 * reloading while its tunnel restarts, and its two parts, the VPN interface (first) and the tunnel
 * core (second), each valid while it is up.
 */
package world.awei.awvpn.vpncore;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import tunnelcore.TunnelCore;

public final class TabSession {

    public static final class State {
        public final ParcelFileDescriptor first;
        public final TunnelCore second;

        State(ParcelFileDescriptor first, TunnelCore second) {
            this.first = first;
            this.second = second;
        }
    }

    public static boolean isInitialized(Context context) {
        return TunnelVpnService.running() != null;
    }

    public static boolean isReloading(Context context) {
        TunnelVpnService service = TunnelVpnService.running();
        return service != null && service.reloading;
    }

    /** Null when the service does not run. */
    public static State current(Context context) {
        TunnelVpnService service = TunnelVpnService.running();
        return service == null ? null : new State(service.tun, service.core);
    }

    public static boolean isFirstValid(ParcelFileDescriptor first) {
        return first != null && first.getFileDescriptor().valid();
    }

    public static boolean isSecondValid(TunnelCore second) {
        return second != null && second.isConnected();
    }
}
