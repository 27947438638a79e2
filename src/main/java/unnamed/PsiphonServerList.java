package unnamed;

/**
 * Built-in psiphon server entries for the auto probe: hex of "<prefix>{json}" with ipAddress,
 * region, meekServerPort, sshObfuscatedPort and sshPort. None are shipped.
 */
public final class PsiphonServerList {
    public static final String[] ENTRIES = {};

    private PsiphonServerList() {
    }
}
