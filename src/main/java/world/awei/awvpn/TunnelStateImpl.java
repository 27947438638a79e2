/*
 * Immutable value that pairs a required TunnelStatus with optional ConnectionData. Equality,
 * hashing and the text form cover both fields, and equals compares against any TunnelState through
 * its accessors.
 */
package world.awei.awvpn;

public final class TunnelStateImpl extends TunnelState {

    public final TunnelStatus status;

    public final ConnectionData connectionData;

    public TunnelStateImpl(TunnelStatus status, ConnectionData connectionData) {
        // Status is required because equals and hashCode dereference it; connectionData may be
        // null.
        if (status == null) {
            throw new NullPointerException("Null status");
        }
        this.status = status;
        this.connectionData = connectionData;
    }

    @Override
    public ConnectionData connectionData() {
        return connectionData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof TunnelState) {
            TunnelState that = (TunnelState) o;
            return (this.status.equals(that.status()))
                    && ((this.connectionData == null) ? (that.connectionData() == null) : this.connectionData.equals(that.connectionData()));
        }
        return false;
    }

    @Override
    public TunnelStatus status() {
        return status;
    }

    @Override
    public int hashCode() {
        // Each field is mixed in by multiplying by 1000003 and then XORing. Starting from 1, h
        // becomes 1000003 XOR the status hash, then that value times 1000003 XOR the data hash,
        // with 0 standing for null data.
        int h = 1;
        h *= 1000003;
        h ^= this.status.hashCode();
        h *= 1000003;
        h ^= (this.connectionData == null) ? 0 : this.connectionData.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "TunnelState{"
                + "status=" + status + ", "
                + "connectionData=" + connectionData
                + "}";
    }

}
