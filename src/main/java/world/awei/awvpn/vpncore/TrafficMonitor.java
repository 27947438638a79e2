/*
 * Time connected and bytes moved by the running tunnel, for the connect screen's figures.
 */
package world.awei.awvpn.vpncore;

import tunnelcore.TunnelCore;

public final class TrafficMonitor {

    private static volatile TunnelCore core;
    private static volatile long startTime;

    static void started(TunnelCore c) {
        core = c;
        startTime = System.currentTimeMillis();
    }

    static void stopped() {
        core = null;
        startTime = 0L;
    }

    public static TrafficSnapshot snapshot() {
        TunnelCore c = core;
        long start = startTime;
        if (c == null || start == 0L) {
            return new TrafficSnapshot(0L, 0L, 0L, 0L);
        }
        return new TrafficSnapshot(start, System.currentTimeMillis() - start, c.uploadBytes(), c.downloadBytes());
    }

    public static final class TrafficSnapshot {
        private final long startTime;
        private final long duration;
        private final long uploadBytes;
        private final long downloadBytes;

        TrafficSnapshot(long startTime, long duration, long uploadBytes, long downloadBytes) {
            this.startTime = startTime;
            this.duration = duration;
            this.uploadBytes = uploadBytes;
            this.downloadBytes = downloadBytes;
        }

        /** Milliseconds since the epoch when the tunnel connected; 0 when it is not connected. */
        public long getStartTime() {
            return startTime;
        }

        /** Milliseconds connected. */
        public long getDuration() {
            return duration;
        }

        public long getUploadBytes() {
            return uploadBytes;
        }

        public long getDownloadBytes() {
            return downloadBytes;
        }
    }
}
