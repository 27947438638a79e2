/*
 * The running tunnel session as the view model checks it: initialized once the VPN service runs,
 * reloading while its tunnel restarts, and its two parts, the VPN interface (tun) and the tunnel
 * core (core), each valid while it is up.
 */
package world.awei.awvpn.vpncore;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import tunnelcore.TunnelCore;

public final class TabSession {

    public static final class State {
        public final ParcelFileDescriptor tun;
        public final TunnelCore core;

        State(ParcelFileDescriptor tun, TunnelCore core) {
            this.tun = tun;
            this.core = core;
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

    public static boolean isTunValid(ParcelFileDescriptor tun) {
        return tun != null && tun.getFileDescriptor().valid();
    }

    public static boolean isCoreValid(TunnelCore core) {
        return core != null && core.isConnected();
    }
}
