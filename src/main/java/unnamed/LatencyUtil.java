/*
 * Measures and caches proxy latency for free nodes over the best non-VPN network. A scan picks
 * that network and loads fresh samples from a JSON cache file that is keyed by network. It then
 * submits probes for uncached or forced nodes to the shared executor, publishes a LatencyResult to
 * the scan's emitter after each completion, and merges samples back into the file under a lock
 * file. Readers use cachedLatencies, rankNodes and observeState to turn cached samples into
 * per-outbound latencies, where -1 or a missing entry means unmeasured. Scans are serialized by
 * scanLock within the process and by a second lock file across processes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ProxyRouter.FreeNode;
import world.awei.awvpn.aw.FreeNodeLatencyWorker;

public abstract class LatencyUtil {

    /**
     * Samples aged one day (86,400,000 ms) or more are dropped both when the file is read and when
     * it is saved.
     */
    private static final long CACHE_TTL = 24L * 60L * 60L * 1000L;
    /**
     * After eight minutes of elapsed realtime a scan stops submitting and waiting, even if probes
     * remain.
     */
    private static final long SCAN_DEADLINE = 8L * 60L * 1000L;
    private static final int PROBE_TIMEOUT_MS = 3000;
    /**
     * Bounds both the pool size and how many probes runScan keeps submitted but not yet taken.
     */
    private static final int MAX_IN_FLIGHT = 2;
    /**
     * Minimum gap between cache-file merges during a scan; the first completed probe is always
     * merged at once.
     */
    private static final long PARTIAL_FLUSH_MS = 750L;
    /**
     * Set while scheduleScan runs so that overlapping calls return immediately; buildState reports
     * it as ProbeState.usable.
     */
    public static final AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Memo from probe URL plus raw outbound JSON to the hashed cache key; it is cleared wholesale
     * once it holds more than 1024 entries.
     */
    public static final ConcurrentHashMap<String, String> cacheKeyMemo = new ConcurrentHashMap<>();
    public static final Object scanLock = new Object();
    /**
     * Pool threads come from newDaemonThread, so idle workers do not keep the process alive.
     */
    public static final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newFixedThreadPool(
                    MAX_IN_FLIGHT, LatencyUtil::newDaemonThread);

    /**
     * One latency for a cache key plus the wall-clock time it was taken; latencyMs of -1 marks a
     * failed or cancelled probe.
     */
    public static final class LatencySample {

        public final String key;
        public final long latencyMs, timestamp;

        public LatencySample(String key, long latencyMs, long timestamp) {
            this.key = key;
            this.latencyMs = latencyMs;
            this.timestamp = timestamp;
        }

        /**
         * A timestamp in the future gives a negative age and counts as stale, as does any age of
         * 24 hours or more.
         */
        public boolean isFresh() {
            long age = System.currentTimeMillis() - timestamp;
            return age >= 0 && age < CACHE_TTL;
        }
    }

    /**
     * Runs on the executor and measures one outbound through the ProbeClient shared by a scan;
     * probeId lets cancel address exactly this request in the client.
     */
    public static final class LatencyProbe implements Callable<LatencySample> {

        public final ProbeClient client;
        public final String probeId = UUID.randomUUID().toString();
        public final String url, cacheKey;
        public volatile boolean cancelled;

        public LatencyProbe(ProbeClient client, String url, String cacheKey) {
            this.client = client;
            this.url = url;
            this.cacheKey = cacheKey;
        }

        @Override
        public LatencySample call() {
            // Stays -1 if the probe was cancelled before starting or if measure threw.
            long latency = -1;
            try {
                if (!cancelled)
                    latency = client.measure(
                            probeId, url, LatencyUtil.defaultProbeUrl(), PROBE_TIMEOUT_MS);
            } catch (Exception ignored) {
                // On failure the client-side request is cancelled by id, and the sample records
                // -1.
                client.cancel(probeId);
            }
            // A cancel that lands while measure is running still forces -1, even when measure
            // returned a value.
            return new LatencySample(
                    cacheKey, cancelled ? -1 : latency, System.currentTimeMillis());
        }

        /**
         * Called from other threads (scan cleanup or a controller cancel); the volatile flag makes
         * call skip or discard the measurement.
         */
        public void cancel() {
            cancelled = true;
            client.cancel(probeId);
        }
    }

    /**
     * Serializes JSON with object keys sorted so equal outbounds with differently ordered keys
     * hash the same; for example {"b":1,"a":[true]} becomes {"a":[true],"b":1}. Arrays keep their
     * order, strings are quoted, and other values go through String.valueOf.
     */
    public static String canonicalJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            Collections.sort(keys);
            StringBuilder builder = new StringBuilder("{");
            for (String key : keys) {
                // A length of 1 means only the opening brace is present, so no comma goes before
                // the first pair.
                if (builder.length() > 1) builder.append(',');
                builder.append(JSONObject.quote(key)).append(':')
                        .append(canonicalJson(object.get(key)));
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) builder.append(',');
                builder.append(canonicalJson(array.get(i)));
            }
            return builder.append(']').toString();
        }
        return value instanceof String
                ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /**
     * Produces the hex SHA-256 of the method tag, probe URL and canonical outbound JSON, a
     * 64-character key used in the cache file and in probe samples. Throws JSONException if
     * outboundJson is not a JSON object.
     */
    public static String cacheKeyFor(String outboundJson)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, JSONException {
        String probeUrl = getProbeUrl();
        // The memo is keyed by raw text, so two spellings of the same outbound get separate memo
        // entries but the same hash.
        String memoKey = probeUrl + "|" + outboundJson;
        String cached = cacheKeyMemo.get(memoKey);
        if (cached != null) return cached;

        String data = "proxy-head-204-v2|" + probeUrl + "|"
                + canonicalJson(new JSONObject(outboundJson));
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(data.getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        // b & 0xFF turns the signed byte into 0-255, so each byte prints as exactly two hex
        // digits; for example -1 prints as ff.
        for (byte b : hash) builder.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        // Clearing before the put keeps the memo bounded; later lookups just recompute their
        // hashes.
        if (cacheKeyMemo.size() > 1024) cacheKeyMemo.clear();
        String key = builder.toString();
        cacheKeyMemo.put(memoKey, key);
        return key;
    }

    public static String getProbeUrl() {
        return "https://www.gstatic.com/generate_204";
    }

    public static String defaultProbeUrl() {
        return getProbeUrl();
    }

    /**
     * Returns the highest-scoring network that has internet capability and is not a VPN. It
     * returns null below API 21, without a ConnectivityManager, when no network qualifies, or on
     * any exception.
     */
    public static Network findBestNetwork(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return null;
            int bestScore = -1;
            Network best = null;
            for (Network candidate : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities =
                        connectivityManager.getNetworkCapabilities(candidate);
                if (capabilities == null
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    continue;
                // Score: active network 4, validated 2, Wi-Fi 1; the highest score wins.
                int score = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 1 : 0;
                // Validation and active-network checks need API 23, so below that only Wi-Fi
                // scores. Example: a validated active cellular network scores 6 and beats a
                // validated inactive Wi-Fi network at 3.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    score += 2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && candidate.equals(connectivityManager.getActiveNetwork()))
                    score += 4;
                // The strict comparison keeps the first network among equal scores; bestScore
                // starts at -1, so any qualifying network beats it.
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The key is the network handle plus interface name, link addresses and DNS servers, so a
     * change in any of these makes the cache and a running scan treat it as another network.
     * Without link properties, only the handle text is used.
     */
    public static String networkKey(Context context, Network network) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = connectivityManager == null
                ? null : connectivityManager.getLinkProperties(network);
        return network.toString() + (linkProperties == null ? ""
                        : "|" + linkProperties.getInterfaceName()
                        + "|" + linkProperties.getLinkAddresses()
                        + "|" + linkProperties.getDnsServers());
    }

    /**
     * Two states match only when their usable flags and their whole latency maps are equal.
     */
    public static boolean sameState(ProbeState a, ProbeState b) {
        return a.usable == b.usable
                && LatencyResult.latencyMap(a.result).equals(LatencyResult.latencyMap(b.result));
    }

    /**
     * Marks every node -1; used when no usable network exists.
     */
    public static LatencyResult unmeasuredResults(List<FreeNode> nodes) {
        Map<String, Long> values = new HashMap<>();
        for (FreeNode node : nodes) values.put(node.outbound, -1L);
        return new LatencyResult(values);
    }

    /**
     * Reads cached samples for the current best network without probing. Nodes with no fresh
     * sample are left out of the map, and nodes whose key cannot be computed are skipped.
     */
    public static LatencyResult cachedLatencies(Context context, List<FreeNode> nodes) {
        Network network = findBestNetwork(context);
        if (network == null) return unmeasuredResults(nodes);
        Map<String, LatencySample> samples = readSamplesLocked(
                new AtomicFile(new File(context.getFilesDir(), "free_latency.json")),
                networkKey(context, network));
        Map<String, Long> values = new HashMap<>();
        for (FreeNode node : nodes) {
            try {
                LatencySample sample = samples.get(cacheKeyFor(node.outbound));
                if (sample != null) values.put(node.outbound, sample.latencyMs);
            } catch (Exception ignored) {
            }
        }
        return new LatencyResult(values);
    }

    /**
     * Holds an exclusive lock on a sibling .lock file while reading, which serializes reads
     * against mergeSamples across processes. Any exception, including a lock that cannot be taken,
     * yields an empty map.
     */
    public static Map<String, LatencySample> readSamplesLocked(
            AtomicFile cacheFile, String networkKey) {
        try (RandomAccessFile lockFile = new RandomAccessFile(
                cacheFile.getBaseFile() + ".lock", "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            return readSamples(cacheFile, networkKey);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * A read-modify-write under the same lock file: it reloads what is on disk for this network,
     * overlays each given sample unless the stored one is strictly newer (equal timestamps favour
     * the incoming one), and rewrites the file. readSamples returns nothing for another network
     * key, so a merge on a new network replaces the previous network's samples. Errors are
     * swallowed.
     */
    public static void mergeSamples(
            AtomicFile cacheFile, String networkKey,
            Map<String, LatencySample> samples) {
        try (RandomAccessFile lockFile = new RandomAccessFile(
                cacheFile.getBaseFile() + ".lock", "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            Map<String, LatencySample> merged =
                    readSamples(cacheFile, networkKey);
            for (LatencySample sample : samples.values()) {
                LatencySample existing = merged.get(sample.key);
                if (existing == null
                        || sample.timestamp >= existing.timestamp)
                    merged.put(sample.key, sample);
            }
            saveSamples(cacheFile, networkKey, merged);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adapter for a tick-driven lambda; the tick value is not used.
     */
    public static boolean callBoolean(Callable<Boolean> predicate,
                                       Long ignored) throws Exception {
        return predicate.call();
    }

    /**
     * Snapshot of cached latencies for the stored free nodes, plus whether scheduleScan is
     * running; the tick argument is not used.
     */
    public static ProbeState buildState(Context context, Long ignored) {
        return new ProbeState(cachedLatencies(context, ProxyRouter.loadFreeNodes(context)),
                       scanning.get());
    }

    public static Thread newDaemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "free-latency");
        thread.setDaemon(true);
        return thread;
    }

    public static void cancelProbes(List<LatencyProbe> probes) {
        for (LatencyProbe probe : probes) probe.cancel();
    }

    /**
     * Scans are serialized twice: first scanLock within this process, then a non-blocking tryLock
     * on a scan lock file that is retried every 50 ms until it is acquired or the controller is
     * cancelled. Any exception goes to controller.fail unless the controller was cancelled.
     */
    public static void runScanLocked(
            Context context, List<FreeNode> nodes, boolean force,
            ObservableEmitter<LatencyResult> controller) {
        synchronized (scanLock) {
            try (RandomAccessFile lockFile = new RandomAccessFile(
                    new File(context.getFilesDir(), "free_latency.scan.lock"), "rw")) {
                FileLock lock = null;
                try {
                    while (!controller.isDisposed() && lock == null) {
                        lock = lockFile.getChannel().tryLock();
                        if (lock == null) Thread.sleep(50);
                    }
                    if (!controller.isDisposed()) runScan(context, nodes, controller, force);
                } finally {
                    // Releases the lock here, before try-with-resources closes the file.
                    if (lock != null && lock.isValid()) lock.release();
                }
            } catch (Exception e) {
                if (!controller.isDisposed()) controller.onError(e);
            }
        }
    }

    /**
     * Null, zero and negative latencies (unmeasured or failed) map to Long.MAX_VALUE so they sort
     * after every measured node.
     */
    public static long orderingValue(Long latency) {
        return latency != null && latency > 0 ? latency : Long.MAX_VALUE;
    }

    /**
     * Returns only fresh samples, and only when the file's method tag, probe URL and network key
     * all match. A missing, unparsable or mismatched file gives an empty map; a malformed entry
     * stops the read and returns the samples gathered before it.
     */
    public static Map<String, LatencySample> readSamples(
            AtomicFile cacheFile, String networkKey) {
        Map<String, LatencySample> samples = new HashMap<>();
        try {
            JSONObject cache = new JSONObject(
                    new String(cacheFile.readFully(), "UTF-8"));
            if (!"proxy-head-204-v2".equals(cache.optString("method"))
                    || !getProbeUrl().equals(cache.optString("url"))
                    || !networkKey.equals(cache.optString("network")))
                return samples;

            JSONArray jsonSamples = cache.optJSONArray("samples");
            if (jsonSamples != null)
                for (int i = 0; i < jsonSamples.length(); i++) {
                    JSONObject item = jsonSamples.getJSONObject(i);
                    LatencySample sample = new LatencySample(
                            item.getString("key"), item.getLong("ms"),
                            item.getLong("at"));
                    if (sample.isFresh()) samples.put(sample.key, sample);
                }
        } catch (Exception ignored) {
        }
        return samples;
    }

    /**
     * Writes a single-network document through AtomicFile and drops stale samples. If an error
     * occurs after startWrite, failWrite abandons the partial write and the previous file remains.
     */
    public static void saveSamples(
            AtomicFile cacheFile, String networkKey,
            Map<String, LatencySample> samples) {
        java.io.FileOutputStream out = null;
        try {
            JSONArray jsonSamples = new JSONArray();
            for (LatencySample sample : samples.values())
                if (sample.isFresh())
                    jsonSamples.put(new JSONObject()
                            .put("key", sample.key)
                            .put("ms", sample.latencyMs)
                            .put("at", sample.timestamp));
            byte[] data = new JSONObject()
                    .put("method", "proxy-head-204-v2")
                    .put("url", getProbeUrl())
                    .put("network", networkKey)
                    .put("samples", jsonSamples)
                    .toString().getBytes("UTF-8");
            out = cacheFile.startWrite();
            out.write(data);
            cacheFile.finishWrite(out);
        } catch (Exception ignored) {
            if (out != null) cacheFile.failWrite(out);
        }
    }

    /**
     * Probes nodes that lack a fresh cached sample, or all nodes when force is set, on the current
     * best network. Cached values are published first, and each completed probe then updates the
     * sample map and the published result. The loop ends when every probe has finished, the
     * controller is cancelled, the deadline passes or the network key changes.
     */
    public static void runScan(
            Context context, List<FreeNode> nodes,
            ObservableEmitter<LatencyResult> controller, boolean force)
            throws IOException, InterruptedException, ExecutionException {
        Network network = findBestNetwork(context);
        // With no network, every node is published as -1 and the scan counts as complete.
        if (network == null) {
            controller.onNext(unmeasuredResults(nodes));
            controller.onComplete();
            return;
        }

        String networkKey = networkKey(context, network);
        AtomicFile cacheFile = new AtomicFile(
                new File(context.getFilesDir(), "free_latency.json"));
        Map<String, LatencySample> networkSamples =
                readSamplesLocked(cacheFile, networkKey);
        // keysByOutbound maps every node to its key, while outboundsByKey holds only the nodes to
        // probe. It is keyed by cache key, so outbounds sharing a key are probed once.
        Map<String, String> keysByOutbound = new LinkedHashMap<>();
        Map<String, String> outboundsByKey = new LinkedHashMap<>();
        Map<String, Long> latencies = new HashMap<>();
        for (FreeNode node : nodes) {
            try {
                String cacheKey = cacheKeyFor(node.outbound);
                keysByOutbound.put(node.outbound, cacheKey);
                // A fresh cached sample, including a -1 failure, is reused unless force is set.
                LatencySample cached =
                        networkSamples.get(cacheKey);
                boolean scanNow;
                if (force) {
                    scanNow = true;
                } else if (cached != null
                        && cached.isFresh()) {
                    latencies.put(
                            node.outbound, cached.latencyMs);
                    scanNow = false;
                } else {
                    scanNow = true;
                }
                if (scanNow) {
                    outboundsByKey.put(cacheKey, node.outbound);
                }
            } catch (Exception ignored) {
                // A node whose key cannot be computed is published as -1 and is never probed.
                latencies.put(node.outbound, -1L);
            }
        }
        controller.onNext(new LatencyResult(latencies));

        // With nothing to probe, the cached result already published is final.
        if (outboundsByKey.isEmpty() || controller.isDisposed()) {
            if (!controller.isDisposed()) controller.onComplete();
            return;
        }

        // ProbeClient is closed after the loop and cleanup finish; all probes share it and cancel
        // by their own ids.
        try (ProbeClient client = new ProbeClient(context, network)) {
            java.util.concurrent.ExecutorCompletionService<LatencySample>
                    completion = new java.util.concurrent.ExecutorCompletionService<>(
                        executor);
            List<java.util.concurrent.Future<LatencySample>> submitted =
                    new ArrayList<>();
            List<LatencyProbe> probes = new ArrayList<>();
            for (Map.Entry<String, String> entry : outboundsByKey.entrySet())
                probes.add(new LatencyProbe(client, entry.getValue(), entry.getKey()));
            // Lets a controller cancel reach probes that are already running, not only the loop
            // condition.
            controller.setCancellable(() -> cancelProbes(probes));
            int index = 0, finished = 0;
            long start = android.os.SystemClock.elapsedRealtime();
            long lastFlush = start;
            try {
                while (finished < probes.size() && !controller.isDisposed()
                        && android.os.SystemClock.elapsedRealtime() - start
                                < SCAN_DEADLINE) {
                    // Checked on every iteration; if the best network becomes null or its key
                    // changes, the remaining probes are not run under the old key.
                    Network current = findBestNetwork(context);
                    if (current == null
                            || !networkKey.equals(networkKey(context, current)))
                        break;

                    // Tops up submissions so that at most MAX_IN_FLIGHT probes are outstanding,
                    // where index - finished counts those submitted but not yet taken. Example:
                    // with index 2 and finished 1, one more probe is submitted.
                    while (index < probes.size()
                            && index - finished < MAX_IN_FLIGHT
                            && !controller.isDisposed()) {
                        submitted.add(completion.submit(probes.get(index++)));
                    }

                    // Waiting at most 100 ms keeps the cancel, deadline and network checks
                    // responsive.
                    java.util.concurrent.Future<LatencySample> completedFuture =
                            completion.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (completedFuture == null) continue;

                    // Does not block, because the completion service only hands back finished
                    // futures; call catches the probe's own exceptions.
                    LatencySample completed = completedFuture.get();
                    finished++;
                    networkSamples.put(completed.key, completed);
                    // Flushes on the first result and then at most every 750 ms. Example: after a
                    // flush at t, a result at t+300 is held in memory and a result at t+800
                    // triggers the next merge.
                    if (finished == 1
                            || android.os.SystemClock.elapsedRealtime() - lastFlush
                                    >= PARTIAL_FLUSH_MS) {
                        mergeSamples(cacheFile, networkKey, networkSamples);
                        lastFlush = android.os.SystemClock.elapsedRealtime();
                    }
                    // Every outbound that shares the completed key receives its latency.
                    for (Map.Entry<String, String> entry
                            : keysByOutbound.entrySet())
                        if (entry.getValue().equals(completed.key))
                            latencies.put(entry.getKey(), completed.latencyMs);
                    controller.onNext(new LatencyResult(latencies));
                    if (!controller.isDisposed()) Thread.sleep(60);
                }
            } finally {
                // Runs on every exit. It cancels probes and futures, then clears this thread's
                // interrupt flag so the final merge's channel lock is not refused by an interrupt,
                // and restores the flag afterwards.
                for (LatencyProbe probe : probes) probe.cancel();
                for (java.util.concurrent.Future<LatencySample> future : submitted) future.cancel(true);
                boolean interrupted = Thread.interrupted();
                mergeSamples(cacheFile, networkKey, networkSamples);
                if (interrupted) Thread.currentThread().interrupt();
            }
        }

        // Republishes and completes only if not cancelled; stopping on a network change or the
        // deadline still counts as completion.
        if (!controller.isDisposed()) {
            controller.onNext(new LatencyResult(latencies));
            controller.onComplete();
        }
    }

    /**
     * A null or empty code, ANY in any case, or exactly lowercase auto keeps every row; any other
     * code keeps rows whose region equals it ignoring case.
     */
    public static List<FreeNode> filterByNetwork(
            List<FreeNode> rows, String networkCode) {
        List<FreeNode> out = new ArrayList<>();
        boolean auto = networkCode == null || networkCode.isEmpty()
                || "ANY".equalsIgnoreCase(networkCode) || "auto".equals(networkCode);
        for (FreeNode row : rows)
            if (auto || row.region.equalsIgnoreCase(networkCode))
                out.add(row);
        return out;
    }

    /**
     * Takes the application context so the long-lived chain does not hold the caller. The lambdas
     * build a ProbeState from the cache for each tick value and compare two states with sameState.
     */
    public static Observable observeState(Context context) {
        Context appContext = context.getApplicationContext();
        return Observable.interval(0L, 1L, TimeUnit.SECONDS, Schedulers.io())
                .map(tick -> buildState(appContext, tick))
                .distinctUntilChanged((first, second) -> sameState(first, second));
    }

    /**
     * Variant whose cancel flag is never set.
     */
    public static List<FreeNode> rankNodes(Context context, List<FreeNode> nodes) {
        return rankNodesChecked(context, nodes, new AtomicBoolean(false));
    }

    /**
     * Ranks from cached samples only, keeping nodes with latency above 0, fastest first. It throws
     * on the main thread because cachedLatencies does file I/O under a blocking lock, and it
     * returns an empty list on other errors.
     */
    public static List<FreeNode> rankNodesChecked(
            Context context, List<FreeNode> nodes, AtomicBoolean cancelled) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Latency ranking must run off the UI thread");
        }
        try {
            return cachedLatencies(context, nodes).reachableOnly(nodes);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Copies the node list and takes the application context, so later changes to the caller's
     * list do not reach the scan; the lambda runs runScanLocked with the controller it receives.
     */
    public static Observable scanAsync(
            Context context, List<FreeNode> nodes, boolean force) {
        Context appContext = context.getApplicationContext();
        List<FreeNode> nodeCopy = new ArrayList<>(nodes);
        return Observable.<LatencyResult>create(controller -> runScanLocked(appContext, nodeCopy, force, controller))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Returns early if another call in this process is running, if
     * FreeNodeLatencyWorker.shouldRun rejects the last start time, if free mode is off, or if
     * shouldRetain reports true. Otherwise it records the start, refreshes the free node list and
     * runs a forced scan, with shouldRetain also checked through callBoolean.
     */
    public static void scheduleScan(
            Context context, boolean automatic, Callable<Boolean> shouldRetain)
            throws Exception {
        if (!scanning.compareAndSet(false, true)) return;
        try {
            SharedPreferences schedulePrefs = context.getSharedPreferences(
                    "free_latency_schedule", Context.MODE_PRIVATE);
            long currentTime = System.currentTimeMillis();
            if (!FreeNodeLatencyWorker.shouldRun(
                    currentTime,
                    schedulePrefs.getLong("last_started", 0L),
                    automatic))
                return;

            if (!ProxyRouter.isFreeMode(context)) return;

            if (shouldRetain.call()) return;

            // The start time is stored before fetching, so a failed fetch or scan still counts
            // toward the next shouldRun decision.
            schedulePrefs.edit().putLong("last_started", currentTime).apply();
            boolean fetched =
                    ProxyRouter.fetchFreeNodeList(context)
                            .timeout(20, TimeUnit.SECONDS)
                            .onErrorReturnItem(Boolean.FALSE)
                            .blockingGet();

            if (!fetched || shouldRetain.call()) return;
            scanAsync(context, ProxyRouter.loadFreeNodes(context), true)
                    .takeUntil(Observable.interval(100, TimeUnit.MILLISECONDS)
                            .filter(tick -> callBoolean(shouldRetain, tick)))
                    .ignoreElements().blockingAwait();
        } finally {
            // Always cleared, including on early returns and exceptions, so later calls can run.
            scanning.set(false);
        }
    }

    /**
     * Immutable copy of a map from outbound JSON to latency in ms, where -1 or a missing entry
     * means no measurement.
     */
    public static final class LatencyResult {

        public final Map<String, Long> latencies;

        public LatencyResult(Map<String, Long> values) {
            latencies = Collections.unmodifiableMap(new HashMap<>(values));
        }

        public static Map<String, Long> latencyMap(LatencyResult result) {
            return result.latencies;
        }

        /**
         * Example: 120 sorts before 300, and both sort before -1 or an absent entry.
         */
        public final int compareByLatency(FreeNode a, FreeNode b) {
            return Long.valueOf(orderingValue(latencyOf(a.outbound)))
                    .compareTo(orderingValue(latencyOf(b.outbound)));
        }

        public Long latencyOf(String outbound) {
            return latencies.get(outbound);
        }

        /**
         * Collections.sort is stable, so unmeasured nodes keep their input order at the end.
         */
        public List<FreeNode> sortedBy(List<FreeNode> nodes) {
            List<FreeNode> sorted = new ArrayList<>(nodes);
            Collections.sort(sorted, (a, b) -> compareByLatency(a, b));
            return sorted;
        }

        /**
         * Filters after sorting, so the result stays fastest-first.
         */
        public List<FreeNode> reachableOnly(List<FreeNode> nodes) {
            List<FreeNode> reachable = new ArrayList<>();
            for (FreeNode node : sortedBy(nodes)) {
                Long latency = latencyOf(node.outbound);
                if (latency != null && latency > 0) reachable.add(node);
            }
            return reachable;
        }
    }

    /**
     * What observeState emits: cached latencies plus the scanning flag at the time the state was
     * built.
     */
    public static final class ProbeState {

        public final LatencyResult result;
        public final boolean usable;

        public ProbeState(LatencyResult result, boolean usable) {
            this.result = result;
            this.usable = usable;
        }
    }
}
