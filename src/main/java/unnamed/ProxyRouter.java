/*
 * Chooses and persists which tunnel mode and server the VPN client uses, keeping its state in one
 * SharedPreferences store plus small files in the app's files directory. refreshConfig saves the
 * backend config to preferences and to a policy file. getEffectiveMode reads that policy back,
 * together with a user override and a cached probe result, to decide the active mode. In auto
 * mode, runAutoProbe walks the protocol order and races TCP connects to each mode's candidate
 * hosts on a shared two-thread pool; the first mode with a reachable host is cached and applied.
 * Route mode also reports the chosen region to the route server over a socket kept outside the
 * tunnel. Most network and storage failures are swallowed and become empty, null or FALSE results.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import world.awei.awvpn.AwApplication;
import world.awei.awvpn.R;
import world.awei.awvpn.vpncore.TunnelVpnService;

/**
 * No constructor or instance member is declared; everything, including the nested classes, is
 * reached statically.
 */
public abstract class ProxyRouter {
  /**
   * Set by requestProbe and read-and-cleared by consumeProbeRequest; while it is true,
   * shouldShowLogin returns false. It is volatile so that a write on one thread is seen on others.
   */
  public static volatile boolean probeRequested;
  /**
   * Raw hy2_servers JSON that serversCache was parsed from. loadServers compares against it to
   * decide whether to reparse, and it reads and replaces both fields under its lock.
   */
  public static String serversCacheKey;
  /**
   * Parsed list shared by every caller of loadServers until the stored JSON changes, so callers
   * receive the same list instance and must not modify it.
   */
  public static List<ServerEntry> serversCache;

  /**
   * Fallback entries in name, region, uri order. loadServers uses them when the stored list is
   * missing, unparsable or yields no entries.
   */
  public static final String[][] defaultServers = {
      { "", "", "" },
      { "", "", "" },
  };

  /**
   * Default probing and stage order, used whenever the backend policy has no usable auto_order.
   * The auto_stage preference is an index into this order or into the configured one.
   */
  public static final String[] protocolOrder = { "psiphon", "hysteria2", "anytls", "route" };

  /**
   * Shared by every raceTargets call, so at most two connect probes run at once across all races;
   * extra targets wait in the queue.
   */
  public static final ExecutorService probePool =
      Executors.newFixedThreadPool(2, runnable -> newProbeThread(runnable));

  /**
   * Raw text of the most recent postRegion response from any thread, status line and headers
   * included; reportRegionWorker parses the JSON body out of it.
   */
  public static volatile String lastRouteResponse = "";

  /**
   * Returns the race winner for one mode, or null when nothing answered or the mode is unknown.
   * The returned value is what applyProbeResult stores for that mode: a server URI, a region or a
   * free-node tag.
   */
  public static String buildProbeTarget(Context ctx, String mode) {
    switch (mode) {
      case "anytls":
      case "hysteria2":
        return hy2Targets(ctx, mode);
      case "psiphon":
        return psiphonTargets(ctx);
      case "free":
        return pickFreeNodeFromList(ctx);
      case "route": {
        String routeHost = getRouteHost(ctx);
        String altHost = routeHost.contains("route2") ? "" : "";
        // Regions come from loadRouteCounts, already sorted by descending server count, so the
        // busiest country is used; with no route info the region is auto, which applyRouteRegion
        // stores as empty.
        List<String> regions = new ArrayList<>(loadRouteCounts(ctx).keySet());
        String region = regions.isEmpty() ? "auto" : regions.get(0);
        // Every route target carries the same region as its result, so whichever host connects
        // first, the winner is that region.
        List<String[]> targets = new ArrayList<>();
        targets.add(new String[]{"", "443", region});
        targets.add(new String[]{"", "443", region});
        targets.add(new String[]{routeHost, "443", region});
        targets.add(new String[]{altHost, "443", region});
        // Route hosts get a 7-second wait, slightly shorter than the 8 seconds the other modes
        // use.
        return raceTargets(targets, 7000);
      }
      default:
        return null;
    }
  }

  /**
   * Stores the node list returned by ApiClient into free_nodes.json and preferences, and emits
   * FALSE instead of an error.
   */
  public static Single<Boolean> fetchFreeNodeList(Context ctx) {
    return saveFreeNodesFrom(ctx, ApiClient.getInstance(ctx.getApplicationContext()).getFreeNodes());
  }

  /**
   * Builds race targets from stored servers whose URI scheme matches mode, each as host, port (443
   * when the URI gives none) and full URI. The race winner is therefore a URI, which saveHy2Node
   * later stores.
   */
  public static String hy2Targets(Context ctx, String mode) {
    List<String[]> targets = new ArrayList<>();
    int added = 0;
    for (ServerEntry entry : loadServers(ctx)) {
      // The cap of four counts accepted entries only. Entries with the wrong protocol, no host or
      // a malformed URI are skipped without counting.
      if (added >= 4) break;
      if (!mode.equals(protocolOfUri(entry.uri))) continue;
      try {
        URI uri = URI.create(entry.uri);
        if (uri.getHost() == null) continue;
        added++;
        targets.add(new String[]{uri.getHost(),
            String.valueOf(uri.getPort() == -1 ? 443 : uri.getPort()), entry.uri});
      } catch (Exception ignored) {}
    }
    return raceTargets(targets, 8000);
  }

  /**
   * Same saving path as fetchFreeNodeList, fed from a different ApiClient call; both overwrite the
   * one stored free-node list.
   */
  public static Single<Boolean> fetchRouteNodes(Context ctx) {
    return saveFreeNodesFrom(ctx, ApiClient.getInstance(ctx.getApplicationContext()).fetchFreeNodes());
  }

  /**
   * Decodes up to four embedded server entries into connect targets keyed by region. The winner is
   * a region code, later stored as the egress region preference.
   */
  public static String psiphonTargets(Context ctx) {
    List<String[]> targets = new ArrayList<>();
    int added = 0;
    for (String entry : PsiphonServerList.ENTRIES) {
      if (added >= 4) break;
      try {
        // entries are hex-encoded, with a JSON object after a prefix
        int len = entry.length() / 2;
        // Each pair of hex digits becomes one byte; an odd trailing digit is dropped because len
        // rounds down.
        byte[] raw = new byte[len];
        for (int i = 0; i < len; i++) {
          int pos = i * 2;
          raw[i] = (byte) Integer.parseInt(entry.substring(pos, pos + 2), 16);
        }
        String json = new String(raw, "UTF-8");
        // Text before the first brace is discarded. With no brace, indexOf returns -1 and
        // substring throws, which skips the entry.
        JSONObject server = new JSONObject(json.substring(json.indexOf('{')));
        String ip = server.optString("ipAddress", "");
        String region = server.optString("region", "");
        if (!ip.isEmpty() && !region.isEmpty()) {
          added++;
          int meekPort = server.optInt("meekServerPort", 0);
          int sshPort = server.optInt("sshObfuscatedPort", server.optInt("sshPort", 0));
          if (meekPort > 0) targets.add(new String[]{ip, String.valueOf(meekPort), region});
          if (sshPort > 0) targets.add(new String[]{ip, String.valueOf(sshPort), region});
        }
      } catch (Exception ignored) {}
    }
    return raceTargets(targets, 8000);
  }

  /**
   * Saves the servers array from the response into preferences; any failure of the request becomes
   * FALSE.
   */
  public static Single<Boolean> fetchServers(Context ctx) {
    Context app = ctx.getApplicationContext();
    return ApiClient.getInstance(app).getHy2Servers()
        .map(r -> saveServers(app, r)).onErrorReturnItem(Boolean.FALSE);
  }

  /**
   * The file copy written by saveFreeFixedNode wins; preferences are read only when the file
   * cannot be read.
   */
  public static String getFreeNode(Context ctx) {
    String node = readTextFile(ctx, "free_node.txt");
    return node == null ? prefs(ctx).getString("free_fixed_node", "") : node;
  }

  /**
   * Outside route mode, completes immediately with FALSE and makes no network call; otherwise runs
   * refreshRouteInfo on the IO scheduler.
   */
  public static Single<Boolean> refreshRouteInfoAsync(Context ctx) {
    Context app = ctx.getApplicationContext();
    if (!isRouteMode(app)) {
      return Single.just(Boolean.FALSE);
    }
    return Single.fromCallable(() -> refreshRouteInfo(app))
        .subscribeOn(Schedulers.io()).onErrorReturnItem(Boolean.FALSE);
  }

  /**
   * Matches by exact string equality of the outbound JSON, which is the form applyProbeResult
   * saves as the fixed node. Returns empty when nothing matches.
   */
  public static String getFreeNodeRegion(Context ctx) {
    String fixed = getFreeNode(ctx);
    for (FreeNode node : loadFreeNodes(ctx)) {
      if (node.outbound.equals(fixed)) return node.region;
    }
    return "";
  }

  public static boolean isLoginRequired(Context ctx) {
    return prefs(ctx).getBoolean("require_login", false);
  }

  /**
   * Reads free_nodes.json, falling back to the preferences copy, and keeps only enabled entries
   * that have an out object and a region. A parse error part-way keeps the nodes already parsed.
   */
  public static List<FreeNode> loadFreeNodes(Context ctx) {
    List<FreeNode> out = new ArrayList<>();
    String json = readTextFile(ctx, "free_nodes.json");
    if (json == null) json = prefs(ctx).getString("free_nodes", "");
    if (json != null && !json.isEmpty()) {
      try {
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.optJSONObject(i);
          if (o == null) continue;
          // An entry without an enabled field counts as enabled; only an explicit false skips it.
          if (o.has("enabled") && !o.optBoolean("enabled")) continue;
          JSONObject outbound = o.optJSONObject("out");
          String region = o.optString("region", "");
          if (outbound == null || region.isEmpty()) continue;
          // Region is uppercased and doubles as the title when name is missing; the outbound
          // object is kept as its JSON text.
          out.add(new FreeNode(o.optString("", ""), region.toUpperCase(Locale.ROOT),
              o.optString("name", region), outbound.toString()));
        }
      } catch (Exception ignored) {}
    }
    return out;
  }

  /**
   * Stage 0 makes getCurrentMode return the first protocol in the order.
   */
  public static void resetAutoStage(Context ctx) {
    prefs(ctx).edit().putInt("auto_stage", 0).apply();
  }

  /**
   * Groups appear in order of first appearance, because LinkedHashMap keeps insertion order;
   * regions are already uppercased by loadFreeNodes.
   */
  public static LinkedHashMap<String, List<FreeNode>> groupFreeNodesByRegion(Context ctx) {
    LinkedHashMap<String, List<FreeNode>> grouped = new LinkedHashMap<>();
    for (FreeNode node : loadFreeNodes(ctx)) {
      List<FreeNode> list = grouped.get(node.region);
      if (list == null) {
        list = new ArrayList<>();
        grouped.put(node.region, list);
      }
      list.add(node);
    }
    return grouped;
  }

  // Resolves an A record over plain UDP DNS, outside the tunnel.
  public static InetAddress resolveViaDns(String host) {
    // The server list is comma-separated and can be overridden through a system property. Each
    // server gets two attempts with a 4-second receive timeout, so with no replies from two
    // servers the call spends about 16 seconds before returning null.
    String[] servers = System.getProperty("awvpn.dns.servers", "8.8.8.8,1.1.1.1").split(",");
    for (int i = 0; i < servers.length; i++) {
      String server = servers[i];
      for (int attempt = 0; attempt < 2; attempt++) {
        DatagramSocket socket = null;
        try {
          socket = new DatagramSocket();
          // Protecting the socket keeps the query off the VPN tunnel, so lookups work while the
          // tunnel is down or still being set up.
          TunnelVpnService.protectDatagramSocket(socket);
          socket.setSoTimeout(4000);
          byte[] query = buildDnsQuery(host);
          socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(server), 53));
          byte[] buf = new byte[1500];
          DatagramPacket packet = new DatagramPacket(buf, 1500);
          socket.receive(packet);
          // A reply without a usable A record yields null and counts as a failed attempt, moving
          // on to the next attempt or server.
          InetAddress address = parseDnsResponse(packet.getData(), packet.getLength());
          if (address != null) return address;
        } catch (Exception ignored) {
        } finally {
          // A new socket is opened for each attempt and closed on every path.
          if (socket != null) socket.close();
        }
      }
    }
    return null;
  }

  /**
   * Returns the stored node only while it still appears in the current server list, so a node
   * dropped from the list reads as no selection.
   */
  public static ServerEntry getSelectedServer(Context ctx) {
    String stored = getHy2Node(ctx);
    if (stored.isEmpty()) return null;
    for (ServerEntry s : loadServers(ctx)) if (stored.equals(s.uri)) return s;
    return null;
  }

  /**
   * Depends on route_host from the last successful refreshConfig.
   */
  public static String routeBaseUrl(Context ctx) {
    return "https://" + getRouteHost(ctx);
  }

  /**
   * Display name without leading flag or emoji characters; empty when nothing is selected.
   */
  public static String getSelectedServerName(Context ctx) {
    ServerEntry e = getSelectedServer(ctx);
    return e == null ? "" : stripFlagEmoji(e.name);
  }

  /**
   * Parses route_info into country-to-server-count pairs, most servers first. Example:
   * [{country:us,servers:3},{country:JP,servers:5}] gives JP=5 then US=3. A repeated country keeps
   * the position of its first occurrence and the count of its later one.
   */
  public static LinkedHashMap<String, Integer> loadRouteCounts(Context ctx) {
    LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
    String json = prefs(ctx).getString("route_info", "");
    if (json != null && !json.isEmpty()) {
      try {
        JSONArray arr = new JSONArray(json);
        List<String[]> pairs = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.optJSONObject(i);
          if (o == null) continue;
          String c = o.optString("country", "").toUpperCase(Locale.ROOT);
          if (c.isEmpty()) continue;
          pairs.add(new String[]{c, String.valueOf(o.optInt("servers", 0))});
        }
        // Counts are kept as strings in the pairs and parsed back here and in compareByServers.
        pairs.sort((a, b) -> compareByServers(a, b));
        for (String[] p : pairs) out.put(p[0], Integer.parseInt(p[1]));
      } catch (Exception ignored) {}
    }
    return out;
  }

  public static String getSelectedRegionCode(Context ctx) {
    ServerEntry e = getSelectedServer(ctx);
    return e == null ? "" : e.region;
  }

  /**
   * Returns the status of the first route_info entry whose country matches code
   * case-insensitively. Returns empty for a null or empty code, an unknown country or unreadable
   * info.
   */
  public static String getRouteStatus(Context ctx, String code) {
    if (code != null && !code.isEmpty()) {
      String want = code.toUpperCase(Locale.ROOT);
      String json = prefs(ctx).getString("route_info", "");
      if (json != null && !json.isEmpty()) {
        try {
          JSONArray arr = new JSONArray(json);
          for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && want.equals(o.optString("country", "").toUpperCase(Locale.ROOT))) {
              return o.optString("status", "");
            }
          }
        } catch (Exception ignored) {}
      }
    }
    return "";
  }

  /**
   * The hy2_node.txt file takes precedence: if it exists, its content is returned even when empty.
   * AppPreferences is consulted only when the file is absent or reading it throws.
   */
  public static String getHy2Node(Context ctx) {
    String node = "";
    try {
      File file = new File(ctx.getFilesDir(), "hy2_node.txt");
      if (file.exists()) {
        // The buffer is sized to the file's current length and filled by a single read call.
        byte[] buf = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
          int read = in.read(buf);
          return read > 0 ? new String(buf, 0, read, "UTF-8").trim() : "";
        }
      }
    } catch (Throwable ignored) {}
    try {
      String stored = new AppPreferences(ctx).getString(ctx.getString(R.string.hy2NodePreference), "");
      if (stored != null) node = stored;
    } catch (Throwable ignored) {}
    return node;
  }

  /**
   * Trimmed; a missing or whitespace-only value comes back as empty.
   */
  public static String getRouteHost(Context ctx) {
    String h = prefs(ctx).getString("route_host", "");
    return h != null && !h.trim().isEmpty() ? h.trim() : "";
  }

  /**
   * Synchronized because it reads and replaces the shared cache fields. It reparses only when the
   * stored JSON string differs from the one last parsed.
   */
  public static synchronized List<ServerEntry> loadServers(Context ctx) {
    String raw = prefs(ctx).getString("hy2_servers", "");
    if (raw == null) raw = "";
    if (raw.equals(serversCacheKey)) {
      List<ServerEntry> cached = serversCache;
      if (cached != null) return cached;
    }
    List<ServerEntry> out = new ArrayList<>();
    if (!raw.isEmpty()) {
      try {
        JSONArray arr = new JSONArray(raw);
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.optJSONObject(i);
          if (o == null) continue;
          String uri = o.optString("uri", "").trim();
          // Entries without a uri are dropped. Name falls back to the uri, and region is
          // uppercased and may stay empty.
          if (uri.isEmpty()) continue;
          String region = o.optString("region", "").trim().toUpperCase(Locale.ROOT);
          out.add(new ServerEntry(o.optString("name", uri), region, uri));
        }
      } catch (JSONException ignored) {}
    }
    // Defaults replace an empty result and are cached under the same key, so they keep being
    // returned until the stored JSON changes.
    if (out.isEmpty()) {
      for (String[] d : defaultServers) out.add(new ServerEntry(d[0], d[1], d[2]));
    }
    serversCacheKey = raw;
    serversCache = out;
    return out;
  }

  public static String getRouteLastStatus(Context ctx) {
    String s = prefs(ctx).getString("route_last_status", "");
    return s != null ? s : "";
  }

  /**
   * Servers without a region are left out of every group; groups follow first-appearance order.
   */
  public static LinkedHashMap<String, List<ServerEntry>> groupServersByRegion(Context ctx) {
    LinkedHashMap<String, List<ServerEntry>> grouped = new LinkedHashMap<>();
    for (ServerEntry s : loadServers(ctx)) {
      if (s.region.isEmpty()) continue;
      List<ServerEntry> list = grouped.get(s.region);
      if (list == null) {
        list = new ArrayList<>();
        grouped.put(s.region, list);
      }
      list.add(s);
    }
    return grouped;
  }

  public static String getRouteRealIp(Context ctx) {
    String ip = prefs(ctx).getString("route_real_ip", "");
    if (ip == null) ip = "";
    return isBlankText(ip) ? ip : "";
  }

  /**
   * Builds a failover order: the selected server first, then shuffled servers of the given region,
   * then the rest shuffled. With no region, every non-selected server falls into the first
   * shuffled group. Example: selected A(JP), plus B(JP) and C(US); region JP gives A, B, C and
   * region US gives A, C, B.
   */
  public static List<ServerEntry> orderedCandidates(Context ctx, String region) {
    List<ServerEntry> all = loadServers(ctx);
    List<ServerEntry> sameRegion = new ArrayList<>();
    List<ServerEntry> others = new ArrayList<>();
    boolean noRegion = region == null || region.isEmpty();
    ServerEntry current = getSelectedServer(ctx);
    for (ServerEntry s : all) {
      // The selected server is skipped here so it appears only once, at the front.
      if (current != null && s.uri.equals(current.uri)) continue;
      if (!noRegion && !region.equalsIgnoreCase(s.region)) {
        others.add(s);
        continue;
      }
      sameRegion.add(s);
    }
    Collections.shuffle(sameRegion);
    Collections.shuffle(others);
    List<ServerEntry> ordered = new ArrayList<>();
    if (current != null) ordered.add(current);
    ordered.addAll(sameRegion);
    ordered.addAll(others);
    return ordered;
  }

  public static String getRouteRegion(Context ctx) {
    String s = prefs(ctx).getString("route_region", "");
    return s != null ? s : "";
  }

  /**
   * True only when the resolved mode is auto and auto_direct is off. With auto_direct on,
   * getEffectiveMode maps auto to a fixed mode instead of probing.
   */
  public static boolean isAutoMode(Context ctx) {
    JSONObject policy = loadBackendPolicy(ctx);
    return "auto".equals(ModeResolver.resolve(normalizeMode(policy.optString("tunnel_mode", "psiphon")),
        getModeOverride(ctx), policy.optBoolean("force_backend_mode", false),
        policy.optBoolean("free_force", false)))
        && !policy.optBoolean("auto_direct", false);
  }

  /**
   * Returns the whole file content, which writeRouteRegionFile stores as a timestamp, a colon and
   * the region; resendRouteRegion splits it apart.
   */
  public static String readRouteRegionFile(Context ctx) {
    try {
      File file = new File(ctx.getFilesDir(), "route_region.txt");
      if (file.exists()) {
        byte[] buf = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        int read = in.read(buf);
        in.close();
        if (read > 0) return new String(buf, 0, read, "UTF-8").trim();
      }
    } catch (Exception ignored) {}
    return "";
  }

  public static boolean isFreeMode(Context ctx) {
    return "free".equals(getEffectiveMode(ctx));
  }

  /**
   * The file copy takes precedence over preferences; an empty or unreadable file falls through to
   * the preference.
   */
  public static String getRouteSessionId(Context ctx) {
    try {
      File file = new File(ctx.getFilesDir(), "route_session.txt");
      if (file.exists()) {
        byte[] buf = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        int read = in.read(buf);
        in.close();
        if (read > 0) return new String(buf, 0, read, "US-ASCII").trim();
      }
    } catch (Exception ignored) {}
    String s = prefs(ctx).getString("route_session_id", "");
    return s != null ? s : "";
  }

  /**
   * Either backend flag locks the mode: getModeOverride then reports auto and setModeOverride
   * ignores user choices.
   */
  public static boolean isForcedBackend(Context ctx) {
    JSONObject policy = loadBackendPolicy(ctx);
    return policy.optBoolean("force_backend_mode", false) || policy.optBoolean("free_force", false);
  }

  /**
   * Null is stored as empty. The atomic file is what getFreeNode reads first; the preference is
   * the fallback.
   */
  public static void saveFreeFixedNode(Context ctx, String node) {
    if (node == null) node = "";
    writeAtomic(ctx, "free_node.txt", node);
    prefs(ctx).edit().putString("free_fixed_node", node).apply();
  }

  public static boolean isRouteMode(Context ctx) {
    return "route".equals(getEffectiveMode(ctx));
  }

  /**
   * Writes a temp file and renames it over hy2_node.txt so readers never see a half-written node.
   * If the rename fails, the target is written directly and the temp file removed. File errors are
   * swallowed and the preference write still runs.
   */
  public static void saveHy2Node(Context ctx, String node) {
    if (node == null) node = "";
    try {
      File dir = ctx.getFilesDir();
      File tmp = new File(dir, "hy2_node.txt.tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(node.getBytes("UTF-8"));
        out.flush();
      }
      File target = new File(dir, "hy2_node.txt");
      if (!tmp.renameTo(target)) {
        try (FileOutputStream out = new FileOutputStream(target)) {
          out.write(node.getBytes("UTF-8"));
        }
        tmp.delete();
      }
    } catch (Throwable ignored) {}
    try {
      // AppPreferences is the store getHy2Node falls back to; if it throws, the value goes to
      // local SharedPreferences instead.
      new AppPreferences(ctx).put(ctx.getString(R.string.hy2NodePreference), node);
    } catch (Throwable e) {
      prefs(ctx).edit().putString("hy2_node", node).apply();
    }
  }

  public static boolean isBlankText(String s) {
    if (s == null) return false;
    return s.trim().matches("");
  }

  /**
   * Has no effect while the backend forces the mode. Input is trimmed and lowercased, and anything
   * other than the five known modes is stored as auto: " Route " becomes route, "xyz" becomes
   * auto. The value goes to both preferences and mode_override.txt, the file being what
   * getModeOverride reads first.
   */
  public static void setModeOverride(Context ctx, String mode) {
    if (isForcedBackend(ctx)) return;
    String normalized = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
    if (!"psiphon".equals(normalized) && !"hysteria2".equals(normalized) && !"anytls".equals(normalized)
        && !"route".equals(normalized) && !"free".equals(normalized)) {
      normalized = "auto";
    }
    prefs(ctx).edit().putString("mode_override", normalized).apply();
    try {
      FileOutputStream out = ctx.openFileOutput("mode_override.txt", Context.MODE_PRIVATE);
      out.write(normalized.getBytes("UTF-8"));
      out.close();
    } catch (Exception ignored) {}
  }

  public static String getKefuUrl(Context ctx) {
    return prefs(ctx).getString("kefu_url", "");
  }

  /**
   * Stores and reports the region with no fixed tag and no completion callback.
   */
  public static void setRouteRegion(Context ctx, String region) {
    applyRegion(ctx, region, "");
  }

  /**
   * Returns FALSE without writing when the response has no nodes array. The free_nodes_at
   * preference records when the list was saved.
   */
  public static Boolean saveFreeNodes(Context ctx, JSONObject r) {
    JSONArray nodes = r.optJSONArray("nodes");
    if (nodes == null) return Boolean.FALSE;
    writeAtomic(ctx, "free_nodes.json", nodes.toString());
    prefs(ctx).edit().putString("free_nodes", nodes.toString())
        .putLong("free_nodes_at", System.currentTimeMillis()).apply();
    return Boolean.TRUE;
  }

  /**
   * Fire-and-forget variant: with no callback, reportRegionWorker makes a single posting round.
   */
  public static void applyRegion(Context ctx, String region, String fixedTag) {
    applyRouteRegion(ctx, region, fixedTag, null);
  }

  /**
   * Asks the route server which address it sees and stores it as route_real_ip for later region
   * reports. Runs synchronously; fetchRealIpAsync calls it on its own thread. Non-200 replies and
   * errors leave the stored value unchanged.
   */
  public static void learnRealIp(Context ctx) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(routeBaseUrl(ctx) + "/api/route/region").openConnection();
      c.setConnectTimeout(6000);
      c.setReadTimeout(6000);
      if (c.getResponseCode() != 200) return;
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] t = new byte[1024];
      int n;
      while ((n = in.read(t)) > 0) bo.write(t, 0, n);
      in.close();
      String client = new JSONObject(new String(bo.toByteArray(), "UTF-8")).optString("client", "");
      if (!client.isEmpty() && isBlankText(client)) {
        prefs(ctx).edit().putString("route_real_ip", client).apply();
        AppLog.info("route: \u5b66\u5230\u672c\u673a\u771f\u5b9e IP " + client);
      }
    } catch (Exception e) {
      AppLog.warn("route: \u5b66\u4e60\u771f\u5b9e IP \u5931\u8d25 " + e);
    }
  }

  /**
   * Null, empty and auto in any case are stored as empty; anything else is uppercased, so jp
   * becomes JP. The preference and the region file are written before reportRegion starts its
   * thread, so the report and later resends see the new value.
   */
  public static void applyRouteRegion(Context ctx, String region, String fixedTag, Runnable onDone) {
    String normalized = "";
    if (region != null && !region.isEmpty() && !"".equals(region) && !"auto".equalsIgnoreCase(region)) {
      normalized = region.toUpperCase(Locale.ROOT);
    }
    prefs(ctx.getApplicationContext()).edit().putString("route_region", normalized).apply();
    writeRouteRegionFile(ctx.getApplicationContext(), normalized);
    reportRegion(ctx, normalized, onDone);
  }

  public static boolean acceptAnyHost(String host, SSLSession session) {
    return true;
  }

  /**
   * Ignores empty ids and ids equal to the one already stored, so repeating the same session
   * causes no writes or re-reports. A new id in route mode triggers resendRouteRegion, which sends
   * the current region again with that id.
   */
  public static void setRouteSessionId(Context ctx, String sessionId) {
    if (sessionId == null || sessionId.isEmpty()) return;
    if (sessionId.equals(getRouteSessionId(ctx))) return;
    prefs(ctx).edit().putString("route_session_id", sessionId).apply();
    try {
      File file = new File(ctx.getFilesDir(), "route_session.txt");
      FileOutputStream out = new FileOutputStream(file);
      out.write(sessionId.getBytes("US-ASCII"));
      out.close();
    } catch (Exception ignored) {}
    AppLog.info("" + sessionId);
    if (isRouteMode(ctx)) resendRouteRegion(ctx);
  }

  /**
   * Runs on the route-region thread. Posts the body to each URL until it succeeds, retrying only
   * the URLs not yet sent: four rounds when a callback waits, otherwise one. A sleep follows every
   * round that leaves a URL unsent, 700 ms after the first round and 3.5 s after later ones, so
   * four failing rounds spend about 11.2 s sleeping. It then records the server's status and posts
   * onDone to the main thread.
   */
  public static void reportRegionWorker(Runnable onDone, String[] urls, String body, String region,
                                        String sessionId, String clientIp, Context ctx) {
    // One flag per URL; urls is expected to hold exactly two entries, as reportRegion builds it.
    boolean[] posted = {false, false};
    int rounds = onDone != null ? 4 : 1;
    for (int round = 0; round < rounds; round++) {
      for (int i = 0; i < urls.length; i++) {
        if (posted[i]) continue;
        try {
          if (postRegion(urls[i] + "/api/route/region", body)) posted[i] = true;
        } catch (Exception ignored) {}
      }
      // Stops early only when both URLs have accepted the report.
      if (posted[0] && posted[1]) break;
      long delay = round == 0 ? 700L : 3500L;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException ignored) {}
    }
    AppLog.info("route: \u672c\u673a\u5730\u533a\u5df2\u4e0a\u62a5 "
        + (region.isEmpty() ? "\u81ea\u52a8\uff08\u670d\u52a1\u7aef\u9ed8\u8ba4\uff09" : region)
        + " session=" + sessionId + " client_ip=" + clientIp + ""
        + (posted[0] ? "route" : "-") + "/" + (posted[1] ? "" : "-"));
    try {
      // the stored response still carries the status line and headers
      String response = posted[0] || posted[1] ? lastRouteResponse : "{}";
      // Parsing starts at the first brace to skip the HTTP head. With no successful post, the
      // fallback {} gives an empty status and nothing is stored.
      String status = new JSONObject(response.substring(response.indexOf('{'))).optString("status", "");
      if (!status.isEmpty()) {
        prefs(ctx.getApplicationContext()).edit().putString("route_last_status", status).apply();
        AppLog.info("" + status);
        // A closed status also clears the egress region preference.
        if ("closed".equals(status)) {
          prefs(ctx.getApplicationContext()).edit()
              .putString(ctx.getString(R.string.egressRegionPreference), "").apply();
        }
      }
    } catch (Exception ignored) {}
    if (onDone != null) {
      try {
        // The 400 ms delay runs onDone on the main looper after the preference writes above have
        // been queued.
        new Handler(Looper.getMainLooper()).postDelayed(onDone, 400L);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Only hysteria2 and anytls need a matching stored server; every other mode counts as available.
   * nextAutoProtocol uses this to skip modes that have no servers.
   */
  public static boolean hasServerForProtocol(Context ctx, String mode) {
    String want = "hysteria2";
    if (!"hysteria2".equals(mode) && !"anytls".equals(mode)) return true;
    if ("anytls".equals(mode)) want = "anytls";
    for (ServerEntry e : loadServers(ctx)) {
      if (want.equals(protocolOfUri(e.uri))) return true;
    }
    return false;
  }

  /**
   * Tries each mode in the configured order, one at a time, and stops at the first whose race
   * returns a target. Each race waits up to 7 or 8 seconds, and free mode may first block on a
   * 15-second list download, so a full miss can take tens of seconds; probeAsync runs it off the
   * main thread. A hit is cached against the current probe IP and applied.
   */
  public static String[] runAutoProbe(Context ctx) {
    // The start and result files record each run; errors writing them are ignored.
    writeTextFile(ctx, "auto_probe_start.txt",
        "chain=" + String.join(",", protocolsFor(ctx)) + " key=" + getProbeIp(ctx) + "" + getClientIp(ctx));
    String hitMode = "";
    String hitTarget = "";
    for (String mode : protocolsFor(ctx)) {
      String target = buildProbeTarget(ctx, mode);
      if (target != null) {
        hitMode = mode;
        hitTarget = target;
        break;
      }
    }
    if (!hitMode.isEmpty()) {
      prefs(ctx).edit().putString("auto_probe_mode", hitMode).putString("auto_probe_ip", getProbeIp(ctx)).apply();
      writeTextFile(ctx, "auto_probe_result.txt", "hit=" + hitMode + " target=" + hitTarget);
      AppLog.info("" + hitMode + " " + hitTarget);
      applyProbeResult(ctx, hitMode, hitTarget);
    } else {
      writeTextFile(ctx, "auto_probe_result.txt", "hit=none");
      AppLog.warn("auto \u534f\u8bae\u63a2\u6d4b\uff1a\u5168\u90e8\u4e0d\u53ef\u8fbe\uff0c\u6309\u987a\u5e8f\u9996\u9879");
    }
    return new String[]{hitMode, hitTarget};
  }

  /**
   * Skips leading whitespace, regional-indicator letters (the pairs that form flags), pictographs
   * in the 127744 to 129791 range and the emoji variation selector, then trims. Example: a flag
   * pair, a space and Tokyo yields Tokyo. Such characters later in the name are kept.
   */
  public static String stripFlagEmoji(String name) {
    if (name == null) return "";
    int i = 0;
    while (i < name.length()) {
      int cp = name.codePointAt(i);
      if (Character.isWhitespace(cp)
          || (cp >= 127462 && cp <= 127487)
          || (cp >= 127744 && cp <= 129791)
          || cp == 65039) {
        // charCount advances past both chars of a surrogate pair, so supplementary code points are
        // skipped whole.
        i += Character.charCount(cp);
      } else {
        break;
      }
    }
    return name.substring(i).trim();
  }

  /**
   * Skips the connect when another target has already won, and records its value with
   * compareAndSet so only the first success counts. countDown runs in finally, so the latch
   * reaches zero even after an exception.
   */
  public static void probeServerWorker(AtomicReference<String> winner, String[] target, CountDownLatch done) {
    try {
      if (winner.get() == null && probeHost(target[0], Integer.parseInt(target[1]), 6000)) {
        winner.compareAndSet(null, target[2]);
        traceProbe(target[0] + ":" + target[1] + "");
      } else {
        traceProbe(target[0] + ":" + target[1] + " fail");
      }
    } catch (Exception e) {
      traceProbe(target[0] + ":" + target[1] + " err " + e);
    } finally {
      done.countDown();
    }
  }

  public static boolean probeHost(String host, int port, int timeout) {
    String h = stripScheme(host);
    try {
      InetAddress[] all = InetAddress.getAllByName(h);
      int tried = 0;
      for (InetAddress address : all) {
        if (address instanceof Inet4Address && tried < 2) {
          tried++;
          if (tcpConnect(address.getHostAddress(), port, timeout)) return true;
        }
      }
      if (tried > 0) return false;
    } catch (Exception ignored) {}
    return tcpConnect(h, port, timeout);
  }

  /**
   * Fetches the backend config through openConnection and copies its fields into preferences and
   * the policy file. Change checks compare new values with the preferences as they were before
   * this call, so they must stay ahead of the edit below. Any exception returns FALSE, including
   * one from saveBackendPolicy after preferences were already written.
   */
  public static Boolean refreshConfig(Context ctx) {
    try {
      HttpURLConnection c = openConnection(ApiClient.origin("https://api.example") + "/api/v1/config");
      if (c.getResponseCode() != 200) {
        AppLog.warn("config: HTTP " + c.getResponseCode());
        return Boolean.FALSE;
      }
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      in.close();
      JSONObject r = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
      String popup = r.optString("announcement_popup", "off");
      // Only launch and home are kept; any other value, including a missing one, becomes off.
      if (!"launch".equals(popup) && !"home".equals(popup)) popup = "off";
      // normalizeMode turns a missing tunnel_mode into psiphon.
      String tunnelMode = normalizeMode(r.optString("tunnel_mode", ""));
      String orderStr = r.optString("auto_order", "").trim();
      String oldOrder = prefs(ctx).getString("auto_order", "");
      // Compares against the stored string, which defaults to empty, so an empty order on the
      // first fetch does not count as a change.
      boolean orderChanged = !(oldOrder != null && oldOrder.equals(orderStr));
      boolean autoDirect = r.optBoolean("auto_direct", false);
      boolean freeForce = r.optBoolean("free_force", false);
      boolean forceBackend = r.optBoolean("force_backend_mode", false);
      boolean policyChanged = (prefs(ctx).getBoolean("force_backend_mode", false) != forceBackend)
          || (prefs(ctx).getBoolean("free_force", false) != freeForce)
          || !tunnelMode.equals(prefs(ctx).getString("tunnel_mode", "psiphon"));
      String autoDirectMode = normalizeMode(r.optString("auto_direct_mode", "route"));
      String clientCountry = r.optString("client_country", "").trim();
      String newIp = r.optString("client_ip", "").trim();
      String oldIp = prefs(ctx).getString("client_ip", "");
      // A new, non-empty client IP invalidates the cached probe result, which was keyed to the old
      // IP.
      if (!newIp.isEmpty() && !newIp.equals(oldIp)) clearProbeCache(ctx);
      boolean autoDirectChanged = prefs(ctx).getBoolean("auto_direct", false) != autoDirect;
      prefs(ctx).edit().putBoolean("require_login", r.optBoolean("require_login", false))
          .putString("announcement_popup", popup)
          .putString("kefu_url", r.optString("kefu_url", "").trim())
          .putString("route_host", r.optString("route_host", "").trim())
          .putString("auto_order", orderStr)
          .putBoolean("auto_direct", autoDirect)
          .putBoolean("free_force", freeForce)
          .putBoolean("force_backend_mode", forceBackend)
          .putString("auto_direct_mode", autoDirectMode)
          .putString("client_country", clientCountry)
          .putString("client_ip", newIp)
          .putString("tunnel_mode", tunnelMode)
          .apply();
      AppLog.info("config: \u5237\u65b0\u6210\u529f tunnel_mode=" + tunnelMode + " auto_order=" + orderStr
          + " auto_direct=" + autoDirect + (autoDirect ? "(" + autoDirectMode + ")" : "")
          + " country=" + clientCountry + "" + newIp);
      saveBackendPolicy(ctx, r);
      // Any change to the order, auto_direct or the forced policy restarts auto mode at stage 0
      // and forgets the cached probe.
      if (orderChanged || autoDirectChanged || policyChanged) {
        resetAutoStage(ctx);
        clearProbeCache(ctx);
      }
      // In route mode the real client IP is relearned on a background thread.
      if ("route".equals(tunnelMode)) fetchRealIpAsync(ctx);
      return Boolean.TRUE;
    } catch (Exception e) {
      AppLog.warn("" + e);
      return Boolean.FALSE;
    }
  }

  /**
   * Binds the socket to a non-VPN network when one is found, so the probe tests the underlying
   * network rather than the tunnel; if binding fails, the connect proceeds unbound. Returns true
   * only when the connect completes within the timeout, and closes the socket in every case.
   */
  public static boolean tcpConnect(String host, int port, int timeout) {
    Socket s = new Socket();
    try {
      Network n = findUsableNetwork();
      if (n != null) {
        try {
          n.bindSocket(s);
        } catch (Exception ignored) {}
      }
      s.connect(new InetSocketAddress(host, port), timeout);
    } catch (Exception e) {
      traceProbe("  tcpTo " + host + ":" + port + " -> " + e.getClass().getSimpleName() + " " + e.getMessage());
      return false;
    } finally {
      try {
        s.close();
      } catch (Exception ignored) {}
    }
    return true;
  }

  /**
   * An empty or missing servers array leaves the stored list untouched, and the result is TRUE
   * either way.
   */
  public static Boolean saveServers(Context ctx, JSONObject r) {
    JSONArray servers = r.optJSONArray("servers");
    if (servers != null && servers.length() > 0) {
      prefs(ctx).edit().putString("hy2_servers", servers.toString()).apply();
    }
    return Boolean.TRUE;
  }

  /**
   * Resolves the configured mode from the policy and the user override. Auto then becomes
   * auto_direct_mode when auto_direct is set; otherwise the cached probe result for this network;
   * otherwise the mode at the current stage.
   */
  public static String getEffectiveMode(Context ctx) {
    JSONObject policy = loadBackendPolicy(ctx);
    String mode = normalizeMode(ModeResolver.resolve(normalizeMode(policy.optString("tunnel_mode", "psiphon")),
        getModeOverride(ctx), policy.optBoolean("force_backend_mode", false),
        policy.optBoolean("free_force", false)));
    if ("auto".equals(mode)) {
      if (policy.optBoolean("auto_direct", false)) {
        return normalizeMode(policy.optString("auto_direct_mode", "route"));
      }
      String probed = getAutoProbeMode(ctx);
      if (!probed.isEmpty()) return probed;
      return getCurrentMode(ctx);
    }
    return mode;
  }

  /**
   * Downloads the route country list and stores it as route_info. commit writes synchronously, so
   * readers right after this call see the new list. A response without countries stores an empty
   * array.
   */
  public static Boolean refreshRouteInfo(Context ctx) {
    try {
      HttpURLConnection c = openConnection(routeBaseUrl(ctx) + "/api/route/info");
      if (c.getResponseCode() != 200) {
        AppLog.warn("refreshRoute HTTP " + c.getResponseCode());
        return Boolean.FALSE;
      }
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      in.close();
      JSONArray countries = new JSONObject(new String(bo.toByteArray(), "UTF-8")).optJSONArray("countries");
      prefs(ctx).edit().putString("route_info", countries == null ? "[]" : countries.toString()).commit();
      AppLog.info("route \u56fd\u5bb6\u5217\u8868\u5df2\u5237\u65b0\uff1a" + (countries == null ? 0 : countries.length()));
      return Boolean.TRUE;
    } catch (Exception e) {
      AppLog.warn("refreshRoute failed: " + e);
      return Boolean.FALSE;
    }
  }

  /**
   * Hysteria2 and AnyTLS share the stored-node path, so either one counts.
   */
  public static boolean isHy2Mode(Context ctx) {
    String mode = getEffectiveMode(ctx);
    return "hysteria2".equals(mode) || "anytls".equals(mode);
  }

  /**
   * The reversed arguments give descending order by server count, so 5 sorts before 3.
   */
  public static int compareByServers(String[] a, String[] b) {
    return Integer.compare(Integer.parseInt(b[1]), Integer.parseInt(a[1]));
  }

  /**
   * Overwrites the named file in private storage; errors are ignored.
   */
  public static void writeTextFile(Context ctx, String name, String text) {
    try {
      FileOutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE);
      out.write(text.getBytes("UTF-8"));
      out.close();
    } catch (Exception ignored) {}
  }

  /**
   * Daemon threads let the process exit without the pool being shut down.
   */
  public static Thread newProbeThread(Runnable runnable) {
    Thread t = new Thread(runnable, "auto-probe");
    t.setDaemon(true);
    return t;
  }

  /**
   * AtomicFile keeps the previous content until finishWrite succeeds, and failWrite discards a
   * partial file. Errors are swallowed, so the caller cannot tell whether the write happened.
   */
  public static void writeAtomic(Context ctx, String name, String text) {
    AtomicFile f = new AtomicFile(new File(ctx.getFilesDir(), name));
    FileOutputStream fos = null;
    try {
      fos = f.startWrite();
      fos.write(text.getBytes("UTF-8"));
      f.finishWrite(fos);
    } catch (Exception e) {
      if (fos != null) f.failWrite(fos);
    }
  }

  /**
   * Uses the application context so the thread holds no reference to an activity.
   */
  public static void fetchRealIpAsync(Context ctx) {
    Context app = ctx.getApplicationContext();
    new Thread(() -> learnRealIp(app), "route-realip").start();
  }

  /**
   * Copies only those of the six mode-related keys that the response contains into
   * backend_mode_policy.json. Absent keys are omitted, so readers fall back to their optX
   * defaults. Unlike writeAtomic, errors are rethrown to the caller.
   */
  public static void saveBackendPolicy(Context ctx, JSONObject r) throws IOException, JSONException {
    JSONObject policy = new JSONObject();
    for (String key : new String[]{"force_backend_mode", "free_force", "tunnel_mode", "auto_direct",
        "auto_direct_mode", "auto_order"}) {
      if (r.has(key)) policy.put(key, r.get(key));
    }
    AtomicFile f = new AtomicFile(new File(ctx.getFilesDir(), "backend_mode_policy.json"));
    FileOutputStream fos = null;
    try {
      fos = f.startWrite();
      fos.write(policy.toString().getBytes("UTF-8"));
      f.finishWrite(fos);
    } catch (Exception e) {
      if (fos != null) f.failWrite(fos);
      throw e;
    }
  }

  /**
   * Returns the first IPv4 address on any up, non-loopback interface in enumeration order, or
   * empty when there is none or enumeration fails.
   */
  public static String localIpv4Address() {
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (ni.isUp() && !ni.isLoopback()) {
          for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
              return address.getHostAddress();
            }
          }
        }
      }
    } catch (Exception ignored) {}
    return "";
  }

  /**
   * Prefixes the region with the current time in milliseconds and a colon, as in 123:JP; an empty
   * region is written as 123: alone.
   */
  public static void writeRouteRegionFile(Context ctx, String region) {
    try {
      File file = new File(ctx.getFilesDir(), "route_region.txt");
      FileOutputStream out = new FileOutputStream(file);
      out.write((System.currentTimeMillis() + ":" + region).getBytes("UTF-8"));
      out.close();
    } catch (Exception ignored) {}
  }

  /**
   * The login gate shows only when the config requires login, no probe request is pending and the
   * session is not logged in.
   */
  public static boolean shouldShowLogin(Context ctx) {
    return isLoginRequired(ctx) && !probeRequested && !ApiClient.getInstance(ctx).getSession().isLoggedIn();
  }

  /**
   * A forced backend policy hides any user choice. Otherwise the first line of mode_override.txt
   * wins, then the preference, with auto as the default for anything missing or empty.
   */
  public static String getModeOverride(Context ctx) {
    if (isForcedBackend(ctx)) return "auto";
    try {
      File file = new File(ctx.getFilesDir(), "mode_override.txt");
      if (file.exists()) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String line = reader.readLine();
        reader.close();
        if (line != null && !line.trim().isEmpty()) return line.trim();
      }
    } catch (Exception ignored) {}
    String stored = prefs(ctx).getString("mode_override", "auto");
    return stored != null && !stored.isEmpty() ? stored : "auto";
  }

  /**
   * Reads the policy file saved by saveBackendPolicy. If the file is missing or unparsable, it
   * rebuilds the same keys from preferences with the same defaults used elsewhere.
   */
  public static JSONObject loadBackendPolicy(Context ctx) {
    try {
      AtomicFile f = new AtomicFile(new File(ctx.getFilesDir(), "backend_mode_policy.json"));
      return new JSONObject(new String(f.readFully(), "UTF-8"));
    } catch (Exception e) {
      JSONObject p = new JSONObject();
      try {
        p.put("force_backend_mode", prefs(ctx).getBoolean("force_backend_mode", false));
        p.put("free_force", prefs(ctx).getBoolean("free_force", false));
        p.put("tunnel_mode", prefs(ctx).getString("tunnel_mode", "psiphon"));
        p.put("auto_direct", prefs(ctx).getBoolean("auto_direct", false));
        p.put("auto_direct_mode", prefs(ctx).getString("auto_direct_mode", "route"));
        p.put("auto_order", prefs(ctx).getString("auto_order", ""));
      } catch (Exception ignored) {}
      return p;
    }
  }

  /**
   * Reads tunnel_mode and auto_direct straight from preferences rather than the policy file, and
   * also requires that no probe result is cached for this network.
   */
  public static boolean isPureAutoNoOverride(Context ctx) {
    return "auto".equals(normalizeMode(prefs(ctx).getString("tunnel_mode", "psiphon")))
        && !prefs(ctx).getBoolean("auto_direct", false)
        && getAutoProbeMode(ctx).isEmpty();
  }

  /**
   * Advances auto mode to the mode after the stored stage, wrapping around and skipping hysteria2
   * or anytls when no such server is stored. It saves the new stage and records it as the probe
   * result for this network. Example with the default order at stage 0 and no hysteria2 servers:
   * index 1 is skipped, anytls at 2 is chosen if such a server exists, else route at 3. An
   * out-of-range stage counts as 0.
   */
  public static String nextAutoProtocol(Context ctx) {
    String[] protocols = protocolsFor(ctx);
    int stage = prefs(ctx).getInt("auto_stage", 0);
    if (stage < 0 || stage >= protocols.length) stage = 0;
    for (int i = 1; i <= protocols.length; i++) {
      int idx = (stage + i) % protocols.length;
      if (hasServerForProtocol(ctx, protocols[idx])) {
        prefs(ctx).edit().putInt("auto_stage", idx).apply();
        prefs(ctx).edit().putString("auto_probe_mode", protocols[idx])
            .putString("auto_probe_ip", getProbeIp(ctx)).apply();
        AppLog.info("\u81ea\u52a8\u8df3\u8dc3\uff1a\u6539\u7528 " + protocols[idx]);
        return protocols[idx];
      }
    }
    // Reached only when no mode qualifies; the stage is left unchanged.
    return protocols[stage];
  }

  public static String protocolOfUri(String u) {
    if (u == null) return "";
    if (u.startsWith("anytls://")) return "anytls";
    if (!u.startsWith("hysteria2://") && !u.startsWith("")) return "";
    return "hysteria2";
  }

  /**
   * Stays set until consumeProbeRequest clears it, and suppresses the login gate meanwhile.
   */
  public static void requestProbe() {
    probeRequested = true;
  }

  public static String stripScheme(String uri) {
    if (uri == null) return "";
    String s = uri.trim();
    if (s.startsWith("https://")) s = s.substring(8);
    int slash = s.indexOf('/');
    return slash > 0 ? s.substring(0, slash) : s;
  }

  public static String getAnnouncementPopup(Context ctx) {
    return prefs(ctx).getString("announcement_popup", "off");
  }

  // The popup waits while the login gate is (to be) shown.
  public static boolean isAnnouncementPopupSuppressed(Context ctx) {
    return world.awei.awvpn.aw.AuthActivity.hasLoginRequiredScreen() || shouldShowLogin(ctx);
  }

  /**
   * Case-insensitive. Null and any unknown value map to psiphon, so callers always get one of six
   * known modes.
   */
  public static String normalizeMode(String mode) {
    if ("hysteria2".equalsIgnoreCase(mode)) return "hysteria2";
    if ("anytls".equalsIgnoreCase(mode)) return "anytls";
    if ("route".equalsIgnoreCase(mode)) return "route";
    if ("free".equalsIgnoreCase(mode)) return "free";
    if ("auto".equalsIgnoreCase(mode)) return "auto";
    return "psiphon";
  }

  /**
   * Stores a race winner where each mode reads it: the URI as the hy2 node, the region as the
   * egress region preference, the matching free node's outbound JSON, or the route region. Null or
   * empty targets change nothing.
   */
  public static void applyProbeResult(Context ctx, String mode, String target) {
    if (target == null || target.isEmpty()) return;
    switch (mode) {
      case "anytls":
      case "hysteria2":
        saveHy2Node(ctx, target);
        break;
      case "psiphon":
        try {
          new AppPreferences(ctx).put(ctx.getString(R.string.egressRegionPreference), target);
        } catch (Exception ignored) {}
        break;
      case "free":
        // A tag with no matching node changes nothing.
        for (FreeNode node : loadFreeNodes(ctx)) {
          if (node.tag.equals(target)) {
            saveFreeFixedNode(ctx, node.outbound);
            break;
          }
        }
        break;
      case "route":
        setRouteRegion(ctx, target);
        break;
      default:
        break;
    }
  }

  // Tries each IPv4 address of the host first, then the host name itself.
  public static HttpURLConnection openConnection(String address) {
    // The first candidate that produces a status line is returned already connected; errors from
    // earlier candidates are dropped. Example: two A records give three candidates, the two IP
    // literals followed by the named URL.
    try {
      URL url = new URL(address);
      List<URL> candidates = new ArrayList<>();
      try {
        // The port is fixed up front so IP-literal URLs keep the implicit 443 or 80.
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        for (InetAddress a : InetAddress.getAllByName(url.getHost())) {
          if (a instanceof Inet4Address) {
            candidates.add(new URL(url.getProtocol(), a.getHostAddress(), port, url.getFile()));
          }
        }
      } catch (UnknownHostException ignored) {}
      // If resolution fails, the original URL is still there to try.
      candidates.add(url);
      ConnectivityManager cm = (ConnectivityManager) AwApplication.appContext
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      IOException lastError = null;
      Network network = null;
      if (cm != null) {
        // first pass wants a validated network, second pass takes any non-VPN one with internet
        for (int pass = 0; pass < 2 && network == null; pass++) {
          for (Network candidate : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(candidate);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                && (pass == 1 || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))) {
              network = candidate;
              break;
            }
          }
        }
      }
      // Connections go through the chosen physical network when one exists, bypassing the VPN;
      // otherwise they use the default route.
      for (URL candidate : candidates) {
        HttpURLConnection connection = (HttpURLConnection) (network != null
            ? network.openConnection(candidate) : candidate.openConnection());
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        // Certificates are checked against the original host name, because an IP-literal candidate
        // would never match it.
        if (connection instanceof HttpsURLConnection) {
          ((HttpsURLConnection) connection).setHostnameVerifier((host, session) ->
              HttpsURLConnection.getDefaultHostnameVerifier().verify(url.getHost(), session));
        }
        if (candidate != url) {
          // The Host header keeps virtual hosting working when connecting by IP.
          connection.setRequestProperty("Host", url.getHost());
        }
        connection.setRequestProperty("User-Agent", "");
        try {
          // getResponseCode forces the connect and request, so a failing address is caught here
          // and the next candidate is tried.
          connection.getResponseCode();
          return connection;
        } catch (IOException e) {
          lastError = e;
          connection.disconnect();
        }
      }
      // Rethrows the last connection error, or a generic one when there was no candidate.
      throw lastError == null ? new IOException("no address") : lastError;
    } catch (Throwable t) {
      // sneakyThrow rethrows checked exceptions unchanged without declaring them, so callers see
      // the original IOException.
      throw sneakyThrow(t);
    }
  }

  /**
   * Parses the policy's auto_order into a list of modes without duplicates or auto. A missing
   * order, or one that yields nothing, gives protocolOrder.
   */
  public static String[] protocolsFor(Context ctx) {
    String order = loadBackendPolicy(ctx).optString("auto_order", "");
    if (order != null && !order.trim().isEmpty()) {
      List<String> list = new ArrayList<>();
      for (String part : order.split("")) {
        // normalizeMode maps unknown parts to psiphon, so an unrecognized name adds psiphon rather
        // than being dropped.
        String mode = normalizeMode(part.trim());
        if (!mode.isEmpty() && !"auto".equals(mode) && !list.contains(mode)) list.add(mode);
      }
      return list.isEmpty() ? protocolOrder : list.toArray(new String[0]);
    }
    return protocolOrder;
  }

  // Returns the first A record of a DNS response, or null.
  public static InetAddress parseDnsResponse(byte[] data, int length) {
    try {
      // Answer count is the big-endian 16-bit field at offset 6; the question section starts after
      // the 12-byte header.
      int answerCount = (data[6] & 0xff) << 8 | data[7] & 0xff;
      if (answerCount <= 0) return null;
      int pos = 12;
      while (pos < length && data[pos] != 0) pos += (data[pos] & 0xff) + 1;
      // skip the name terminator, QTYPE and QCLASS
      pos += 5;
      // Each answer needs at least 12 more bytes. A name that is a compression pointer takes two
      // bytes; otherwise its labels are walked to the zero byte.
      for (int i = 0; i < answerCount && pos + 12 <= length; i++) {
        int typeOffset;
        if ((data[pos] & 0xc0) != 0xc0) {
          while (pos < length && data[pos] != 0) pos += (data[pos] & 0xff) + 1;
          typeOffset = pos + 1;
        } else {
          typeOffset = pos + 2;
        }
        // TYPE, CLASS, TTL and RDLENGTH take 10 bytes after the name, so RDLENGTH sits at offset 8
        // and the record data starts right after.
        int rdataOffset = typeOffset + 10;
        if (rdataOffset > length) return null;
        int type = (data[typeOffset] & 0xff) << 8 | data[typeOffset + 1] & 0xff;
        int rdLength = (data[typeOffset + 8] & 0xff) << 8 | data[typeOffset + 9] & 0xff;
        // Type 1 with four data bytes is an IPv4 A record; other records, such as a CNAME, are
        // skipped by their length.
        if (type == 1 && rdLength == 4) {
          return InetAddress.getByAddress(new byte[]{data[rdataOffset], data[typeOffset + 11],
              data[typeOffset + 12], data[typeOffset + 13]});
        }
        pos = rdataOffset + rdLength;
      }
      return null;
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * The cached probe mode is valid only for the probe IP it was recorded under, and only while the
   * mode is still in the configured order. Otherwise this returns empty and getEffectiveMode falls
   * back to the stage.
   */
  public static String getAutoProbeMode(Context ctx) {
    String ip = getProbeIp(ctx);
    String cachedIp = prefs(ctx).getString("auto_probe_ip", "");
    if (!ip.isEmpty() && ip.equals(cachedIp)) {
      String protocol = prefs(ctx).getString("auto_probe_mode", "");
      if (protocol.isEmpty()) return "";
      for (String configured : protocolsFor(ctx)) {
        if (configured.equals(protocol)) return protocol;
      }
    }
    return "";
  }

  /**
   * Returns the first validated non-VPN network with internet access, else the first unvalidated
   * one, else null.
   */
  public static Network findUsableNetwork() {
    try {
      ConnectivityManager cm = (ConnectivityManager) AwApplication.appContext
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return null;
      Network fallback = null;
      for (Network n : cm.getAllNetworks()) {
        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
          if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return n;
          if (fallback == null) fallback = n;
        }
      }
      return fallback;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Time allowed per stage for the stage's mode: 40 s for route, 30 s for psiphon, 25 s for free,
   * 15 s otherwise. It reads the stage mode, not a cached probe result.
   */
  public static long getStageTimeoutMs(Context ctx) {
    String mode = getCurrentMode(ctx);
    if ("route".equals(mode)) return 40000L;
    if ("psiphon".equals(mode)) return 30000L;
    if ("free".equals(mode)) return 25000L;
    return 15000L;
  }

  // Posts JSON over a protected TLS socket so the request bypasses the tunnel.
  public static boolean postRegion(String address, String body) throws IOException {
    // Writes a raw HTTP/1.1 POST over TLS instead of using HttpURLConnection, so the socket can be
    // protected before it connects.
    URL url = new URL(address);
    String host = url.getHost();
    // The port defaults to 443 when the URL has none.
    int port = url.getPort() > 0 ? url.getPort() : 443;
    String path = url.getPath();
    Socket socket = new Socket();
    try {
      TunnelVpnService.protectSocket(socket);
      // Resolves through protected UDP DNS so the lookup does not depend on the tunnel; the system
      // resolver is the fallback.
      InetAddress resolved = resolveViaDns(host);
      InetAddress target = resolved == null ? InetAddress.getByName(host) : resolved;
      socket.connect(new InetSocketAddress(target, port), 8000);
      SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      // Wrapping with the host name sends it for SNI; autoClose true makes closing the TLS socket
      // close the plain one too.
      SSLSocket ssl = (SSLSocket) factory.createSocket(socket, host, port, true);
      ssl.setSoTimeout(10000);
      ssl.startHandshake();
      // SSLSocket does not check the host name itself, so it is verified here before any data is
      // sent.
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
        ssl.close();
        throw new SSLPeerUnverifiedException("hostname mismatch: " + host);
      }
      byte[] bytes = body.getBytes("UTF-8");
      String head = "POST " + path + " HTTP/1.1\r\nHost: " + host
          + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
          + "\r\nConnection: close\r\n\r\n";
      ssl.getOutputStream().write(head.getBytes("UTF-8"));
      ssl.getOutputStream().write(bytes);
      ssl.getOutputStream().flush();
      InputStream in = ssl.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      try {
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      } catch (SocketTimeoutException ignored) {}
      String response = new String(bo.toByteArray(), "UTF-8");
      ssl.close();
      lastRouteResponse = response;
      // Success means a response starting with an HTTP status line and containing a 200 code, as
      // in HTTP/1.1 200 OK.
      return response.startsWith("HTTP/") && response.contains(" 200 ");
    } finally {
      try {
        socket.close();
      } catch (Exception ignored) {}
    }
  }

  /**
   * Mode at the stored stage index. An out-of-range stage, such as after the order shrank, falls
   * back to the first mode.
   */
  public static String getCurrentMode(Context ctx) {
    String[] protocols = protocolsFor(ctx);
    int stage = prefs(ctx).getInt("auto_stage", 0);
    return protocols[stage >= 0 && stage < protocols.length ? stage : 0];
  }

  /**
   * Builds a JSON body with the quoted region, real client IP and session id, then posts it on a
   * new route-region thread so the caller never blocks.
   */
  public static void reportRegion(Context ctx, String region, Runnable onDone) {
    String clientIp = getRouteRealIp(ctx);
    String sessionId = getRouteSessionId(ctx);
    String baseUrl = routeBaseUrl(ctx);
    String[] urls = {baseUrl, baseUrl.contains("route2.") ? "" : ""};
    String body = "{\"region\":" + JSONObject.quote(region)
        + ",\"client_ip\":" + JSONObject.quote(clientIp == null ? "" : clientIp)
        + ",\"session_id\":" + JSONObject.quote(sessionId) + "}";
    new Thread(() -> reportRegionWorker(onDone, urls, body, region, sessionId, clientIp, ctx), "route-region").start();
  }

  public static byte[] buildDnsQuery(String host) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    bo.write(new byte[]{});
    for (String label : host.split("\\.")) {
      byte[] b = label.getBytes("US-ASCII");
      bo.write(b.length);
      bo.write(b);
    }
    bo.write(0);
    bo.write(new byte[]{});
    return bo.toByteArray();
  }

  /**
   * Every setting lives in one private preferences file reached through the application context.
   */
  public static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences("aw_config", Context.MODE_PRIVATE);
  }

  /**
   * Maps the response through saveFreeNodes; any error in the request or in saving becomes FALSE.
   */
  public static Single<Boolean> saveFreeNodesFrom(Context ctx, Single<JSONObject> source) {
    Context app = ctx.getApplicationContext();
    return source.map(r -> saveFreeNodes(app, r)).onErrorReturnItem(Boolean.FALSE);
  }

  /**
   * Runs the probe on the IO scheduler; an error yields a pair of empty strings, the same shape as
   * a miss.
   */
  public static Single<String[]> probeAsync(Context ctx) {
    Context app = ctx.getApplicationContext();
    return Single.fromCallable(() -> runAutoProbe(app))
        .subscribeOn(Schedulers.io()).onErrorReturnItem(new String[]{"", ""});
  }

  /**
   * Forgets the probe result and the IP it was tied to, so getAutoProbeMode returns empty until
   * the next probe.
   */
  public static void clearProbeCache(Context ctx) {
    prefs(ctx).edit().remove("auto_probe_mode").remove("auto_probe_ip").apply();
  }

  /**
   * Key for the probe cache: the client IP reported by the config, or the local IPv4 address when
   * the config gave none.
   */
  public static String getProbeIp(Context ctx) {
    String ip = getClientIp(ctx);
    return ip.isEmpty() ? localIpv4Address() : ip;
  }

  public static String getClientIp(Context ctx) {
    return prefs(ctx).getString("client_ip", "");
  }

  /**
   * Re-reports the stored region, for example after a new session id. The file's value after its
   * timestamp and colon overrides the preference; with no colon the preference is used. With no
   * callback, one posting round is made.
   */
  public static void resendRouteRegion(Context ctx) {
    if (!isRouteMode(ctx)) return;
    String region = getRouteRegion(ctx);
    String stored = readRouteRegionFile(ctx);
    // the file holds "<timestamp>:<region>"
    int colon = stored.indexOf(':');
    if (colon > 0) region = stored.substring(colon + 1);
    reportRegion(ctx, region, null);
  }

  /**
   * Appends one line to the probe trace file; write errors are ignored.
   */
  public static void traceProbe(String line) {
    try {
      FileOutputStream fos = AwApplication.appContext.openFileOutput("auto_probe_trace.txt", Context.MODE_APPEND);
      fos.write((line + "\n").getBytes("UTF-8"));
      fos.close();
    } catch (Exception ignored) {}
  }

  /**
   * Submits every target to probePool and waits up to timeoutMs for all of them. Returns the value
   * of the first target that connected, or null. Probes still queued or running after the wait
   * keep going, but their results are lost. Example: eight targets on two threads with 6-second
   * connects can leave later targets unprobed within 8 seconds.
   */
  public static String raceTargets(List<String[]> targets, int timeoutMs) {
    if (targets.isEmpty()) return null;
    AtomicReference<String> winner = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(targets.size());
    for (String[] target : targets) {
      probePool.execute(() -> probeServerWorker(winner, target, done));
    }
    try {
      done.await(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ignored) {}
    return winner.get();
  }

  /**
   * Returns whether a probe was requested and clears the flag.
   */
  public static boolean consumeProbeRequest() {
    boolean r = probeRequested;
    probeRequested = false;
    return r;
  }

  /**
   * Null on a missing or unreadable file, which callers take as the cue to read preferences.
   */
  public static String readTextFile(Context ctx, String name) {
    try {
      return new String(new AtomicFile(new File(ctx.getFilesDir(), name)).readFully(), "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * When no free nodes are stored, downloads the list first, waiting at most 15 seconds. Then
   * ranks the nodes with LatencyUtil and returns the top node's tag, or null when there are none.
   */
  public static String pickFreeNodeFromList(Context ctx) {
    if (loadFreeNodes(ctx).isEmpty()) {
      try {
        fetchFreeNodeList(ctx).timeout(15L, TimeUnit.SECONDS).blockingGet();
      } catch (Throwable ignored) {}
    }
    List<FreeNode> ranked = LatencyUtil.rankNodes(ctx, loadFreeNodes(ctx));
    return ranked.isEmpty() ? null : ranked.get(0).tag;
  }

  /**
   * Runs refreshConfig on the IO scheduler; errors become FALSE.
   */
  public static Single<Boolean> refreshConfigAsync(Context ctx) {
    Context app = ctx.getApplicationContext();
    return Single.fromCallable(() -> refreshConfig(app))
        .subscribeOn(Schedulers.io()).onErrorReturnItem(Boolean.FALSE);
  }

  /**
   * The cast is unchecked and erased, so the original Throwable is thrown as is. At the call site
   * the type parameter is inferred as RuntimeException, which lets checked exceptions escape
   * without a throws clause.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * A free node from free_nodes.json. Its region is uppercased, and outbound holds the node's out
   * object as JSON text, which is the value stored as the fixed node.
   */
  public static final class FreeNode {
    public final String tag;
    public final String region;
    public final String title;
    public final String outbound;

    public FreeNode(String tag, String region, String title, String outbound) {
      this.tag = tag;
      this.region = region;
      this.title = title;
      this.outbound = outbound;
    }
  }

  /**
   * A server from hy2_servers. Its region is uppercased and may be empty; uri identifies the
   * server, and its scheme decides the protocol.
   */
  public static final class ServerEntry {
    public final String name;
    public final String region;
    public final String uri;

    public ServerEntry(String name, String region, String uri) {
      this.name = name;
      this.region = region;
      this.uri = uri;
    }
  }
}
