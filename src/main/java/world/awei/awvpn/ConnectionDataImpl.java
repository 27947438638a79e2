/*
 * Immutable snapshot of a connection's details: network connection state, client region and
 * version, propagation channel and sponsor IDs, HTTP port, and an optional list of home pages.
 * Instances come from the nested Builder, which collects fields one at a time. Its build() checks
 * that every field except homePages was set, then calls the constructor. equals and hashCode read
 * any TunnelState.ConnectionData through its accessors, so they agree with other implementations
 * of that type.
 */
package world.awei.awvpn;

import java.util.ArrayList;

public final class ConnectionDataImpl extends TunnelState.ConnectionData {

    public final ConnectionState state;
    public final String clientRegion;
    public final String clientVersion;
    public final String propagationChannelId;
    public final String sponsorId;
    public final int httpPort;
    /**
     * Raw list that may be null. It is stored and returned exactly as given, so equality follows
     * whatever it contains at comparison time.
     */
    public final ArrayList homePages;

    @Override
    public String clientRegion() {
        return clientRegion;
    }

    @Override
    public String clientVersion() {
        return clientVersion;
    }

    @Override
    public ArrayList homePages() {
        return homePages;
    }

    @Override
    public int httpPort() {
        return httpPort;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // String and state fields are compared with equals called on this side, which relies on
        // them being non-null as build() ensures. Only homePages is compared null-aware. Values of
        // another ConnectionData type are read through its accessors.
        if (o instanceof TunnelState.ConnectionData) {
            TunnelState.ConnectionData that = (TunnelState.ConnectionData) o;
            return (this.state.equals(that.networkConnectionState()))
                    && (this.clientRegion.equals(that.clientRegion()))
                    && (this.clientVersion.equals(that.clientVersion()))
                    && (this.propagationChannelId.equals(that.propagationChannelId()))
                    && (this.sponsorId.equals(that.sponsorId()))
                    && (this.httpPort == that.httpPort())
                    && ((this.homePages == null) ? (that.homePages() == null) : this.homePages.equals(that.homePages()));
        }
        return false;
    }

    @Override
    public ConnectionState networkConnectionState() {
        return state;
    }

    @Override
    public String propagationChannelId() {
        return propagationChannelId;
    }

    @Override
    public String sponsorId() {
        return sponsorId;
    }

    @Override
    public int hashCode() {
        // Uses the same multiply-by-1000003-then-XOR scheme, over the same fields that equals
        // compares. httpPort is XORed in as its int value and a null homePages adds 0, so equal
        // objects give equal hashes.
        int h = 1;
        h *= 1000003;
        h ^= this.state.hashCode();
        h *= 1000003;
        h ^= this.clientRegion.hashCode();
        h *= 1000003;
        h ^= this.clientVersion.hashCode();
        h *= 1000003;
        h ^= this.propagationChannelId.hashCode();
        h *= 1000003;
        h ^= this.sponsorId.hashCode();
        h *= 1000003;
        h ^= this.httpPort;
        h *= 1000003;
        h ^= (this.homePages == null) ? 0 : this.homePages.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "ConnectionData{"
                + "networkConnectionState=" + state + ", "
                + "clientRegion=" + clientRegion + ", "
                + "clientVersion=" + clientVersion + ", "
                + "propagationChannelId=" + propagationChannelId + ", "
                + "sponsorId=" + sponsorId + ", "
                + "httpPort=" + httpPort + ", "
                + "homePages=" + homePages
                + "}";
    }

    /**
     * Does no null checks of its own; the Builder's build() is what guards the required fields.
     */
    public ConnectionDataImpl(
            ConnectionState networkConnectionState,
            String clientRegion,
            String clientVersion,
            String propagationChannelId,
            String sponsorId,
            int httpPort,
            ArrayList homePages) {
        this.state = networkConnectionState;
        this.clientRegion = clientRegion;
        this.clientVersion = clientVersion;
        this.propagationChannelId = propagationChannelId;
        this.sponsorId = sponsorId;
        this.httpPort = httpPort;
        this.homePages = homePages;
    }

    /**
     * The fields are public, so callers can also assign them directly and skip the setters' null
     * checks. build() still reports any required field left null.
     */
    public static final class Builder extends ConnectionDataBuilder {
        public ConnectionState state;
        public String clientRegion;
        public String clientVersion;
        public String propagationChannelId;
        public String sponsorId;
        /**
         * Boxed so that null can mean never set, which build() reports. An int would default to 0
         * and pass the check unnoticed.
         */
        public Integer httpPort;
        public ArrayList homePages;

        @Override
        public TunnelState.ConnectionData build() {
            // Names of unset fields are collected, each with a leading space. For example, with
            // clientRegion and httpPort unset the message reads "Missing required properties:
            // clientRegion httpPort".
            String missing = "";
            if (state == null) {
                missing += " networkConnectionState";
            }
            if (clientRegion == null) {
                missing += " clientRegion";
            }
            if (clientVersion == null) {
                missing += " clientVersion";
            }
            if (propagationChannelId == null) {
                missing += " propagationChannelId";
            }
            if (sponsorId == null) {
                missing += " sponsorId";
            }
            if (httpPort == null) {
                missing += " httpPort";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // httpPort is unboxed here, which cannot fail because the check above has already
            // rejected null.
            return new ConnectionDataImpl(
                    state,
                    clientRegion,
                    clientVersion,
                    propagationChannelId,
                    sponsorId,
                    httpPort,
                    homePages);
        }

        @Override
        public ConnectionDataBuilder clientRegion(String clientRegion) {
            // Setters for required fields throw at once on null, so the error points at the caller
            // rather than at build().
            if (clientRegion == null) {
                throw new NullPointerException("Null clientRegion");
            }
            this.clientRegion = clientRegion;
            return this;
        }

        @Override
        public ConnectionDataBuilder clientVersion(String clientVersion) {
            if (clientVersion == null) {
                throw new NullPointerException("Null clientVersion");
            }
            this.clientVersion = clientVersion;
            return this;
        }

        @Override
        public ConnectionDataBuilder homePages(ArrayList homePages) {
            // homePages is optional: null is accepted and build() does not require it.
            this.homePages = homePages;
            return this;
        }

        @Override
        public ConnectionDataBuilder httpPort(int httpPort) {
            // Autoboxed into the Integer field; any int, including 0 or a negative value, counts
            // as set.
            this.httpPort = httpPort;
            return this;
        }

        @Override
        public ConnectionDataBuilder networkConnectionState(ConnectionState networkConnectionState) {
            if (networkConnectionState == null) {
                throw new NullPointerException("Null networkConnectionState");
            }
            this.state = networkConnectionState;
            return this;
        }

        @Override
        public ConnectionDataBuilder propagationChannelId(String propagationChannelId) {
            if (propagationChannelId == null) {
                throw new NullPointerException("Null propagationChannelId");
            }
            this.propagationChannelId = propagationChannelId;
            return this;
        }

        @Override
        public ConnectionDataBuilder sponsorId(String sponsorId) {
            if (sponsorId == null) {
                throw new NullPointerException("Null sponsorId");
            }
            this.sponsorId = sponsorId;
            return this;
        }
    }
}
