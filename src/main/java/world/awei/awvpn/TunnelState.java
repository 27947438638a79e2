/*
 * State of the VPN tunnel as the service reports it: a status and, while the tunnel runs, the
 * connection's details. The queries the screens call are computed from these two parts.
 */
package world.awei.awvpn;

import java.util.ArrayList;

public abstract class TunnelState {

    /** UNKNOWN until the service has reported; RUNNING from the start of a connect until stopped. */
    public enum TunnelStatus {
        UNKNOWN,
        RUNNING,
        STOPPED
    }

    public abstract TunnelStatus status();

    public abstract ConnectionData connectionData();

    public boolean isIdle() {
        return status() == TunnelStatus.UNKNOWN;
    }

    public boolean isActive() {
        return status() == TunnelStatus.RUNNING;
    }

    public boolean isConnected() {
        return isActive() && connectionData() != null && connectionData().isConnected();
    }

    public abstract static class ConnectionData {

        public enum ConnectionState {
            CONNECTING,
            CONNECTED,
            WAITING_FOR_NETWORK
        }

        public abstract ConnectionState networkConnectionState();

        public abstract String clientRegion();

        public abstract String clientVersion();

        public abstract String propagationChannelId();

        public abstract String sponsorId();

        public abstract int httpPort();

        public abstract ArrayList homePages();

        public boolean isConnected() {
            return networkConnectionState() == ConnectionState.CONNECTED;
        }

        public abstract static class ConnectionDataBuilder {
            public abstract ConnectionData build();

            public abstract ConnectionDataBuilder clientRegion(String clientRegion);

            public abstract ConnectionDataBuilder clientVersion(String clientVersion);

            public abstract ConnectionDataBuilder homePages(ArrayList homePages);

            public abstract ConnectionDataBuilder httpPort(int httpPort);

            public abstract ConnectionDataBuilder networkConnectionState(ConnectionState networkConnectionState);

            public abstract ConnectionDataBuilder propagationChannelId(String propagationChannelId);

            public abstract ConnectionDataBuilder sponsorId(String sponsorId);
        }
    }
}
