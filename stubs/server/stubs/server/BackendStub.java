/*
 * Stand-in for the backend, not the real service: the JDK's com.sun.net.httpserver on 127.0.0.1
 * (ephemeral ports), state in memory, written from what the app sends and reads. The API
 * (/api/v1/...) is served over HTTP; the route host (/api/route/...) over HTTPS with the run's
 * certificate for "localhost" (LocalTls). Users, tokens, feedback, device check-ins, logs and region
 * reports are kept; the lists (apps, announcements, free nodes, servers, countries) and the
 * /api/v1/config fields are data that tests may change.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public final class BackendStub {
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,32}$");

    /** /api/v1/config fields; client_ip is added per request. */
    public final Map<String, Object> config = new ConcurrentHashMap<>();
    public final List<JSONObject> apps = new CopyOnWriteArrayList<>();
    public final List<JSONObject> announcements = new CopyOnWriteArrayList<>();
    public final List<JSONObject> freeNodes = new CopyOnWriteArrayList<>();
    public final List<JSONObject> servers = new CopyOnWriteArrayList<>();
    /** Route host countries: country, servers, status ("connected"/"closed"). */
    public final List<JSONObject> countries = new CopyOnWriteArrayList<>();
    public final Map<String, Object> appVersion = new ConcurrentHashMap<>();

    /** Received: feedback, device check-ins, uploaded logs, region reports. */
    public final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    public final List<JSONObject> checkins = new CopyOnWriteArrayList<>();
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    public final List<JSONObject> regionReports = new CopyOnWriteArrayList<>();

    /** username → {username, email, nickname, created_at, password}; token → username. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private final HttpServer api;
    private final HttpsServer route;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    });

    public BackendStub() throws Exception {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> serve(ex, false));
        api.setExecutor(pool);
        route = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        route.createContext("/", ex -> serve(ex, true));
        route.setExecutor(pool);
        api.start();
        route.start();
        int port = api.getAddress().getPort();
        config.put("announcement_popup", "off");
        config.put("tunnel_mode", "route");
        config.put("require_login", false);
        config.put("kefu_url", origin() + "/kefu");
        config.put("route_host", routeHost());
        config.put("client_country", "");
        apps.add(new JSONObject().put("name", "Notes").put("description", "A notebook")
                .put("featured", true).put("icon_url", "").put("package_name", "org.example.notes")
                .put("download_url", origin() + "/download/notes.apk"));
        announcements.add(new JSONObject().put("title", "Welcome").put("content", "Service is up")
                .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                .put("media_url", "").put("media_type", "image").put("autoplay", false));
        freeNodes.add(new JSONObject().put("region", "JP").put("name", "Tokyo").put("enabled", true)
                .put("out", new JSONObject().put("type", "hysteria2").put("server", "127.0.0.1")
                        .put("server_port", port)));
        servers.add(new JSONObject().put("name", "Local").put("region", "JP")
                .put("uri", "hysteria2://pass@127.0.0.1:" + port + "?sni=" + LocalTls.HOST + "#Local"));
        countries.add(new JSONObject().put("country", "JP").put("servers", 2).put("status", "connected"));
        countries.add(new JSONObject().put("country", "US").put("servers", 1).put("status", "connected"));
        appVersion.put("version", "1.2.94");
        appVersion.put("download_url", origin() + "/download/app.apk");
    }

    /**
     * Starts a stub, points the app at it (system property awvpn.api.origin), makes the JVM trust
     * its route host certificate and installs the OkHttp URL handler.
     */
    public static BackendStub start() throws Exception {
        BackendStub stub = new BackendStub();
        System.setProperty("awvpn.api.origin", stub.origin());
        LocalTls.installTrust();
        installUrlHandler();
        return stub;
    }

    /**
     * Once per JVM: okhttp-urlconnection's handler for http/https, which sends PATCH and DELETE
     * with a body as Android's own (OkHttp-based) one does; it trusts the run's certificate.
     */
    public static synchronized void installUrlHandler() throws Exception {
        if (System.getProperty("awvpn.stub.urlhandler") != null) return;
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(LocalTls.installTrust().getSocketFactory(), LocalTls.trustManager())
                .build();
        URL.setURLStreamHandlerFactory(new OkUrlFactory(client));
        System.setProperty("awvpn.stub.urlhandler", "okhttp");
    }

    public String origin() {
        return "http://127.0.0.1:" + api.getAddress().getPort();
    }

    /** host:port of the route host, as config route_host names it. */
    public String routeHost() {
        return LocalTls.HOST + ":" + route.getAddress().getPort();
    }

    public void stop() {
        api.stop(0);
        route.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex, boolean routeHost) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            JSONObject body = readBody(ex);
            Object value = routeHost ? route(ex, method, path, body) : api(ex, method, path, body);
            if (value == null) throw new Fail(404, "not_found", "No such path: " + method + " " + path);
            reply = value.toString();
        } catch (Fail f) {
            status = f.status;
            reply = error(f.error, f.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error("bad_json", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error("internal", String.valueOf(e));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String error, String message) {
        return "{\"error\":" + JSONObject.quote(error)
                + (message == null ? "" : ",\"message\":" + JSONObject.quote(message)) + "}";
    }

    private Object api(HttpExchange ex, String method, String path, JSONObject body) throws JSONException {
        switch (method + " " + path) {
            case "POST /api/v1/auth/register": return register(body);
            case "POST /api/v1/auth/login": {
                JSONObject user = users.get(body.optString("username"));
                if (user == null || !user.getString("password").equals(body.optString("password"))) {
                    throw new Fail(401, "invalid_credentials", "Wrong username or password");
                }
                return session(user);
            }
            case "POST /api/v1/auth/logout":
                user(ex);
                tokens.remove(token(ex));
                return new JSONObject();
            case "GET /api/v1/me": return publicUser(user(ex));
            case "PATCH /api/v1/me": {
                JSONObject user = user(ex);
                String email = body.optString("email", user.optString("email"));
                checkEmail(email);
                user.put("nickname", body.optString("nickname", user.optString("nickname"))).put("email", email);
                return publicUser(user);
            }
            case "DELETE /api/v1/me": {
                JSONObject user = user(ex);
                checkPassword(user, body.optString("password"));
                users.remove(user.getString("username"));
                tokens.values().removeIf(user.getString("username")::equals);
                return new JSONObject();
            }
            case "PUT /api/v1/me/password": {
                JSONObject user = user(ex);
                checkPassword(user, body.optString("old_password"));
                user.put("password", newPassword(body.optString("new_password")));
                return new JSONObject();
            }
            case "POST /api/v1/feedback":
                // Guests may send feedback; a token, when sent, must be valid and names the user.
                if (!token(ex).isEmpty()) body.put("user", user(ex).getString("username"));
                if (body.optString("content").trim().isEmpty()) throw new Fail(400, "invalid_content", "Feedback is empty");
                feedback.add(body.put("id", ids.incrementAndGet()));
                return new JSONObject().put("id", body.get("id"));
            case "POST /api/v1/devices/checkin":
                user(ex);
                checkins.add(requireDevice(body));
                return new JSONObject();
            case "GET /api/v1/apps": return new JSONObject().put("apps", new JSONArray(apps));
            case "GET /api/v1/announcements": return new JSONObject().put("announcements", new JSONArray(announcements));
            case "GET /api/v1/free/nodes": return new JSONObject().put("nodes", new JSONArray(freeNodes));
            case "GET /api/v1/hy2/servers": return new JSONObject().put("servers", new JSONArray(servers));
            case "GET /api/v1/app/version": {
                String platform = query(ex, "platform");
                if (!"android".equals(platform)) throw new Fail(400, "invalid_platform", "Unknown platform: " + platform);
                return new JSONObject(appVersion).put("platform", platform);
            }
            case "GET /api/v1/config": return new JSONObject(config).put("client_ip", clientIp(ex));
            case "POST /api/v1/logs": {
                if (!(body.opt("log") instanceof String)) throw new Fail(400, "invalid_log", "log must be text");
                String id = "log-" + ids.incrementAndGet();
                logs.add(body.put("id", id));
                return new JSONObject().put("id", id);
            }
            default: return null;
        }
    }

    private Object route(HttpExchange ex, String method, String path, JSONObject body) throws JSONException {
        switch (method + " " + path) {
            case "GET /api/route/info": return new JSONObject().put("countries", new JSONArray(countries));
            case "GET /api/route/region": return new JSONObject().put("client", clientIp(ex));
            case "POST /api/route/region": {
                if (!(body.opt("region") instanceof String)) throw new Fail(400, "invalid_region", "region must be text");
                String region = body.getString("region");
                String status = region.isEmpty() ? "default" : null;
                for (JSONObject c : countries) {
                    if (c.optString("country").equalsIgnoreCase(region)) status = c.optString("status", "connected");
                }
                if (status == null) throw new Fail(400, "unknown_region", "No servers in " + region);
                regionReports.add(new JSONObject().put("region", region).put("client_ip", body.optString("client_ip"))
                        .put("session_id", body.optString("session_id")).put("from", clientIp(ex)));
                return new JSONObject().put("status", status).put("region", region);
            }
            default: return null;
        }
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String username = body.optString("username");
        if (!USERNAME.matcher(username).matches()) {
            throw new Fail(400, "invalid_username", "Username must be 3-32 letters, digits or _");
        }
        String password = newPassword(body.optString("password"));
        String email = body.optString("email");
        checkEmail(email);
        JSONObject user = new JSONObject().put("id", ids.incrementAndGet()).put("username", username)
                .put("email", email).put("nickname", username).put("password", password)
                .put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        if (users.putIfAbsent(username, user) != null) throw new Fail(409, "username_taken", "Username is taken");
        return session(user);
    }

    private JSONObject session(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getString("username"));
        return new JSONObject().put("token", token).put("user", publicUser(user));
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    /** The signed-in user, or 401. */
    private JSONObject user(HttpExchange ex) {
        String name = tokens.get(token(ex));
        JSONObject user = name == null ? null : users.get(name);
        if (user == null) throw new Fail(401, "unauthorized", null);
        return user;
    }

    private static void checkPassword(JSONObject user, String password) throws JSONException {
        if (!user.getString("password").equals(password)) throw new Fail(403, "wrong_password", "Wrong password");
    }

    private static String newPassword(String password) {
        if (password.length() < 6 || password.length() > 64) {
            throw new Fail(400, "invalid_password", "Password must be 6-64 characters");
        }
        return password;
    }

    private static void checkEmail(String email) {
        if (!email.isEmpty() && !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
            throw new Fail(400, "invalid_email", "Invalid email address");
        }
    }

    private static JSONObject requireDevice(JSONObject body) {
        if (body.optString("device_id").isEmpty()) throw new Fail(400, "invalid_device", "device_id is missing");
        return body;
    }

    private static String clientIp(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String text = buf.toString(StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** An error reply: status and {"error","message"}. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String error;

        Fail(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }
}
