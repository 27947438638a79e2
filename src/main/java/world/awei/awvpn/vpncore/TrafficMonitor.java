/*
 * Time connected and bytes moved by the running tunnel, for the connect screen's figures.
 */
package world.awei.awvpn.vpncore;

import tunnelcore.TunnelCore;

public final class TrafficMonitor {

    private static volatile TunnelCore core;
    private static volatile long startTime;
    /** The totals at sampleTime, and the bytes per second measured up to it. */
    private static long sampleTime, sampleUp, sampleDown, upRate, downRate;

    static synchronized void started(TunnelCore c) {
        core = c;
        startTime = System.currentTimeMillis();
        sampleTime = startTime;
        sampleUp = sampleDown = upRate = downRate = 0L;
    }

    static void stopped() {
        core = null;
        startTime = 0L;
    }

    /** Upload and download are the bytes moved in the last second, not the running totals. */
    public static synchronized TrafficSnapshot snapshot() {
        TunnelCore c = core;
        long start = startTime;
        if (c == null || start == 0L) {
            return new TrafficSnapshot(0L, 0L, 0L, 0L);
        }
        long now = System.currentTimeMillis();
        if (now - sampleTime >= 1000L) {
            long up = c.uploadBytes();
            long down = c.downloadBytes();
            upRate = (up - sampleUp) * 1000L / (now - sampleTime);
            downRate = (down - sampleDown) * 1000L / (now - sampleTime);
            sampleTime = now;
            sampleUp = up;
            sampleDown = down;
        }
        return new TrafficSnapshot(start, now - start, upRate, downRate);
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

        /** Bytes sent in the last second. */
        public long getUploadBytes() {
            return uploadBytes;
        }

        /** Bytes received in the last second. */
        public long getDownloadBytes() {
            return downloadBytes;
        }
    }
}
