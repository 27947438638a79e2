/*
 * Talks to the backend over HTTP. Static helpers build JSON request bodies, and the public
 * operations wrap them into asynchronous chains. Every request funnels through call, send, request
 * and execute, which opens the connection, adds headers and the bearer token from SessionStore,
 * and returns the reply as a JSONObject or throws an ApiException. SessionStore holds the shared
 * state: login and registration responses are saved there, profile replies update the stored user,
 * and a 401 on a request that sent a token clears it, as do logout and account deletion.
 * Connections normally use the default route, but private hosts and the free-node fetch use a
 * network found through ConnectivityManager that is not a VPN.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import world.awei.awvpn.R;

/**
 * 服务端 API 客户端：构造请求体、执行 HTTP 调用并维护本地会话。
 *
 * <p>请求在 {@code Schedulers.io()} 调度器上异步执行。
 */
public final class ApiClient {
    /**
     * Request URLs are this prefix joined directly to a path that starts with "/", so the prefix
     * carries no trailing slash; resolveUrl uses the same joining rule.
     */
    private static final String BASE_URL = "https://api.service.example";
    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
     * other threads.
     */
    public static volatile ApiClient INSTANCE;

    /**
     * Holds the application context when the client is built through getInstance. It is used for
     * the device id, the tunnel mode and the connectivity service.
     */
    public final Context context;
    public final String baseUrl;
    public final SessionStore session;

    public ApiClient(Context context) {
        this.context = context;
        session = SessionStore.getInstance(context);
        baseUrl = origin(BASE_URL);
    }

    /** API origin: the system property awvpn.api.origin when set, else the given default origin. */
    public static String origin(String fallback) {
        String value = System.getProperty("awvpn.api.origin");
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** 单例入口；持有 Application Context。 */
    public static ApiClient getInstance(Context context) {
        // The unlocked null test keeps the common path free of locking. The second test inside the
        // lock stops two racing threads from each building an instance. Only the first caller's
        // context is kept; later arguments are ignored.
        if (INSTANCE == null) {
            synchronized (ApiClient.class) {
                if (INSTANCE == null) INSTANCE = new ApiClient(context.getApplicationContext());
            }
        }
        return INSTANCE;
    }

    /** 返回本地会话存储。 */
    public SessionStore getSession() {
        return session;
    }

    /**
     * 判断 host 是否为本机或私网地址：localhost / 回环 / RFC1918。
     * 命中时 {@link #openConnection} 优先走物理网络直连。
     */
    public static boolean isPrivateHost(String host) {
        // Matching is plain text prefix matching on the host string, so only literal IPv4 hosts
        // and "localhost" are recognised.
        if (host == null) return false;
        if (host.equals("localhost") || host.startsWith("10.")
                || host.startsWith("127.") || host.startsWith("192.168.")) {
            return true;
        }
        if (host.startsWith("172.")) {
            String[] parts = host.split("\\.");
            if (parts.length > 1) {
                try {
                    int second = Integer.parseInt(parts[1]);
                    return second >= 16 && second <= 31;
                } catch (NumberFormatException ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /** 把以 / 开头的相对路径补成服务端绝对 URL；空输入返回空串。 */
    public String resolveUrl(String pathOrUrl) {
        // For example, "/api/v1/apps" becomes baseUrl followed by "/api/v1/apps", while an
        // absolute URL or a bare "img.png" is returned unchanged.
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return "";
        if (pathOrUrl.startsWith("/")) {
            return baseUrl + pathOrUrl;
        }
        return pathOrUrl;
    }

    /** 持久化登录响应，并返回其中的 user。 */
    public final JSONObject storeUser(JSONObject response) throws JSONException {
        // The whole response is saved before "user" is read, so the session is stored even if
        // getJSONObject then throws because the user field is missing.
        session.saveLogin(response);
        return response.getJSONObject("user");
    }

    /** 登录请求体。 */
    public static JSONObject loginBody(String username, String password) throws JSONException {
        return new JSONObject().put("username", username).put("password", password);
    }

    /** 注册请求体。 */
    public static JSONObject registerBody(String username, String password, String email)
            throws JSONException {
        return new JSONObject().put("username", username).put("password", password)
                .put("email", email);
    }

    /** 个人资料更新请求体。 */
    public static JSONObject profileBody(String nickname, String email) throws JSONException {
        return new JSONObject().put("nickname", nickname).put("email", email);
    }

    /** 设备签到请求体。 */
    public final JSONObject deviceInfo() throws JSONException {
        // Locale.toString uses underscores, so "en_US" is sent as "en-US". The tunnel_mode value
        // is read from ProxyRouter.getEffectiveMode each time the body is built.
        return new JSONObject().put("device_id", DeviceIds.getDeviceId(context))
                .put("platform", "android")
                .put("brand", Build.BRAND).put("model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE)
                .put("app_version", "1.2.94")
                .put("locale", Locale.getDefault().toString().replace('_', '-'))
                .put("tunnel_mode", ProxyRouter.getEffectiveMode(context));
    }

    /** report-google 请求体：设备 ID 与结果。 */
    public final JSONObject deviceStatusBody(boolean ok) throws JSONException {
        return new JSONObject().put("device_id", DeviceIds.getDeviceId(context))
                .put("ok", ok);
    }

    /** 反馈请求体：用户输入、客户端版本与设备信息。 */
    public static JSONObject feedbackBody(String content, String contact) throws JSONException {
        // The device field has the form "<manufacturer> <model> / Android <release>".
        return new JSONObject().put("content", content).put("contact", contact)
                .put("app_version", "1.2.94")
                .put("device", Build.MANUFACTURER + " " + Build.MODEL
                        + " / Android " + Build.VERSION.RELEASE);
    }

    /** 改密请求体。 */
    public static JSONObject changePasswordBody(String oldPassword, String newPassword)
            throws JSONException {
        return new JSONObject().put("old_password", oldPassword)
                .put("new_password", newPassword);
    }

    /** 删除账号请求体，只含当前密码。 */
    public static JSONObject passwordBody(String password) throws JSONException {
        return new JSONObject().put("password", password);
    }

    /** 把整个流读成 UTF-8 字符串并关闭流；流为 null 时返回空串。 */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) return "";
        // try-with-resources closes the caller's stream even if a read throws. Bytes are collected
        // first and decoded once, so a multi-byte UTF-8 character split across two 8192-byte reads
        // is not broken.
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] scratch = new byte[8192];
            int read;
            while ((read = stream.read(scratch)) != -1) buffer.write(scratch, 0, read);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Hy2 服务器列表。 */
    public Single<JSONObject> getHy2Servers() {
        return call("GET", "/api/v1/hy2/servers", null, false);
    }

    /** 获取 Android 平台的应用版本信息。 */
    public Single<JSONObject> getAppVersion() {
        return call("GET", "/api/v1/app/version?platform=android", null, false);
    }

    /** 设备签到；只关心完成与否。 */
    public Completable reportCheckin() {
        return Single.fromCallable(() -> deviceInfo())
                .flatMap(body -> checkin(body)).ignoreElement();
    }

    /** 向 report-google 上报结果；只关心完成与否。 */
    public Completable reportGoogleResult(boolean ok) {
        return Single.fromCallable(() -> deviceStatusBody(ok))
                .flatMap(body -> reportGoogle(body)).ignoreElement();
    }

    /** 应用列表。 */
    public Single<JSONObject> getApps() {
        return call("GET", "/api/v1/apps", null, false);
    }

    /** 免费线路列表。 */
    public Single<JSONObject> getFreeNodes() {
        return call("GET", "/api/v1/free/nodes", null, false);
    }

    /** 免费线路列表，走物理网络直连，绕开当前代理路由。 */
    public Single<JSONObject> fetchFreeNodes() {
        // Unlike getFreeNodes, this path passes physical=true, so it fails with IOException "No
        // physical network" instead of falling back to the default route.
        return Single.fromCallable(() -> requestFreeNodes()).subscribeOn(Schedulers.io());
    }

    /** 经物理网络直连请求免费线路。 */
    public final JSONObject requestFreeNodes() throws IOException, JSONException, ApiException {
        return execute("GET", "/api/v1/free/nodes", null, false, true);
    }

    public Single<JSONArray> getAnnouncements() {
        return call("GET", "/api/v1/announcements", null, false)
                .map(response -> announcementsOf(response));
    }

    /** 登录不需要已有 JWT，登录成功后由响应刷新本地会话。 */
    public Single<JSONObject> signIn(String username, String password) {
        // Credentials are sent with authenticated=false, so no token is attached. storeUser then
        // saves the whole response and passes on only its nested user object.
        return Single.fromCallable(() -> loginBody(username, password))
                .flatMap(body -> login(body))
                .map(response -> storeUser(response));
    }

    public Single<JSONObject> signUp(String username, String password, String email) {
        return Single.fromCallable(() -> registerBody(username, password, email))
                .flatMap(body -> register(body))
                .map(response -> storeUser(response));
    }

    /** 登出；请求失败也视为完成，结束后清除本地会话。 */
    public Completable logout() {
        // The request is authenticated, so the current token is sent. The session::clear reference
        // is what removes the local login state afterwards.
        return call("POST", "/api/v1/auth/logout", null, true)
                .ignoreElement().onErrorComplete().doFinally(session::clear);
    }

    public Single<JSONObject> fetchProfile() {
        // The /api/v1/me reply is stored as the user object itself, whereas the login reply nests
        // the user under "user".
        return call("GET", "/api/v1/me", null, true)
                .doOnSuccess(user -> session.saveUser(user));
    }

    public Single<JSONObject> saveProfile(String nickname, String email) {
        return Single.fromCallable(() -> profileBody(nickname, email))
                .flatMap(body -> patchProfile(body))
                .doOnSuccess(user -> session.saveUser(user));
    }

    public Completable submitFeedback(String content, String contact) {
        return Single.fromCallable(() -> feedbackBody(content, contact))
                .flatMap(body -> postFeedback(body)).ignoreElement();
    }

    public Completable changePassword(String oldPassword, String newPassword) {
        return Single.fromCallable(() -> changePasswordBody(oldPassword, newPassword))
                .flatMap(body -> changePasswordRequest(body)).ignoreElement();
    }

    /** 删除账号；成功后清除本地会话。 */
    public Completable deleteAccount(String password) {
        // session::clear is attached after the delete request, in the same way as logout.
        return Single.fromCallable(() -> passwordBody(password))
                .flatMap(body -> deleteAccountRequest(body)).ignoreElement()
                .doOnComplete(session::clear);
    }

    public final SingleSource<JSONObject> reportGoogle(JSONObject body) {
        return call("POST", "/api/v1/devices/report-google", body, true);
    }

    public final SingleSource<JSONObject> checkin(JSONObject body) {
        return call("POST", "/api/v1/devices/checkin", body, true);
    }

    /** 提取公告数组；字段缺省时返回空数组。 */
    public static JSONArray announcementsOf(JSONObject response) {
        // optJSONArray returns null both when the key is absent and when its value is not an
        // array, so either case yields an empty array.
        JSONArray list = response.optJSONArray("announcements");
        return list == null ? new JSONArray() : list;
    }

    /** 在 {@code Schedulers.io()} 调度器上异步执行请求。 */
    public final Single<JSONObject> call(String method, String path, JSONObject body,
                                     boolean authenticated) {
        return Single.fromCallable(() -> send(method, path, body, authenticated))
                .subscribeOn(Schedulers.io());
    }

    /** 异步任务内执行的 HTTP 调用入口。 */
    public final JSONObject send(String method, String path, JSONObject body, boolean authenticated)
            throws IOException, JSONException, ApiException {
        // send only delegates to request, so every call() goes through openConnection's route
        // choice and never forces physical=true.
        return request(method, path, body, authenticated);
    }

    public final SingleSource<JSONObject> login(JSONObject body) {
        return call("POST", "/api/v1/auth/login", body, false);
    }

    public final SingleSource<JSONObject> register(JSONObject body) {
        return call("POST", "/api/v1/auth/register", body, false);
    }

    public final SingleSource<JSONObject> patchProfile(JSONObject body) {
        return call("PATCH", "/api/v1/me", body, true);
    }

    public final SingleSource<JSONObject> postFeedback(JSONObject body) {
        return call("POST", "/api/v1/feedback", body, true);
    }

    public final SingleSource<JSONObject> changePasswordRequest(JSONObject body) {
        return call("PUT", "/api/v1/me/password", body, true);
    }

    public final SingleSource<JSONObject> deleteAccountRequest(JSONObject body) {
        return call("DELETE", "/api/v1/me", body, true);
    }

    /**
     * 把异常转成用户可读的本地化字符串：
     * <ul>
     *   <li>{@link ApiException}：message 非空就直接展示；否则 401 → 会话过期、其他 → 通用兜底。</li>
     *   <li>{@link IOException}：网络错误提示。</li>
     *   <li>其它 → 通用兜底。</li>
     * </ul>
     */
    public static String errorMessage(Context ctx, Throwable t) {
        if (t instanceof ApiException) {
            ApiException api = (ApiException) t;
            // A non-empty server message always wins, even on 401. ApiException(401,
            // "unauthorized", null) shows the session string, while a 401 carrying the message
            // "Wrong password" shows that text.
            if (api.getMessage() != null && !api.getMessage().isEmpty()) {
                return api.getMessage();
            }
            if (api.code == 401) return ctx.getString(R.string.aw_err_session);
            return ctx.getString(R.string.aw_err_unknown);
        }
        if (t instanceof IOException) return ctx.getString(R.string.aw_err_network);
        return ctx.getString(R.string.aw_err_unknown);
    }

    /** 不强制物理网络的 HTTP 调用，连接由 {@link #openConnection} 选择。 */
    public final JSONObject request(String method, String path, JSONObject body, boolean authenticated)
            throws IOException, JSONException, ApiException {
        return execute(method, path, body, authenticated, false);
    }

    /**
     * HTTP 调用底层。{@code physical=true} 强制走物理网络直连（找不到时抛 IOException）；
     * 其余走 {@link #openConnection} 选择连接。
     * 设通用头（Accept/UA/X-Device-Id/ngrok-skip-browser-warning）；authenticated 时附 Bearer Token；
     * 写 body；读响应体；状态码 ≥ 400 → {@link ApiException}（带 token 的 401 顺带清会话）；解析 JSON。
     */
    public final JSONObject execute(String method, String path, JSONObject body,
                                    boolean authenticated, boolean physical)
            throws IOException, JSONException, ApiException {
        // The path is appended as is, so a query such as "?platform=android" must already be
        // URL-encoded.
        URL url = new URL(baseUrl + path);
        HttpURLConnection connection;
        if (physical) {
            Network physicalNetwork = findPhysicalNetwork();
            if (physicalNetwork == null) throw new IOException("No physical network");
            // Network.openConnection(URL, Proxy) exists from API 23; NO_PROXY also keeps any
            // configured HTTP proxy off the direct path. Older releases use the one-argument form.
            connection = (HttpURLConnection) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? physicalNetwork.openConnection(url, Proxy.NO_PROXY)
                    : physicalNetwork.openConnection(url));
        } else {
            connection = openConnection(url);
        }
        try {
            // The connect timeout is 20 s and the read timeout is 30 s.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "AwVpn-Android/1.2.94");
            // The device id header goes on every request, whether or not it is authenticated.
            connection.setRequestProperty("X-Device-Id", DeviceIds.getDeviceId(context));
            connection.setRequestProperty("ngrok-skip-browser-warning", "true");

            // The token is null when the request is unauthenticated or no token is stored. No
            // Authorization header is then sent, and a later 401 leaves the session alone.
            String token = authenticated ? session.getToken() : null;
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends Content-Length instead of chunked encoding and needs
                // exactly bytes.length bytes written. That is why the length comes from the
                // encoded bytes rather than from the string, which differs for non-ASCII text.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int code = connection.getResponseCode();
            // For statuses of 400 and above, getInputStream throws, so the body is read from
            // getErrorStream. That stream may be null, in which case readStream returns "".
            String text = readStream(code >= 400
                    ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 400) {
                // A 502 with an HTML body fails JSON parsing and yields error "http_502" with a
                // null message. A body of {"error":"bad_password"} replaces the error but leaves
                // the message null.
                String error = "http_" + code;
                String message = null;
                try {
                    JSONObject j = new JSONObject(text);
                    error = j.optString("error", error);
                    message = j.optString("message", null);
                } catch (JSONException ignored) {
                }
                // The session is cleared only when a token was actually sent, so a failed login
                // with wrong credentials does not wipe the session.
                if (code == 401 && token != null) session.clear();
                throw new ApiException(code, error, message);
            }
            // An empty or whitespace-only body, as from a 204, becomes an empty object. A
            // successful reply that is not JSON throws JSONException.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs on success and on every exception, including the ApiException thrown above.
            connection.disconnect();
        }
    }

    /** 为 URL 选连接；私网地址优先用物理网络直连，否则走默认路由。 */
    public final HttpURLConnection openConnection(URL url) throws IOException {
        // Network and its openConnection need API 21. If no physical network is found, this falls
        // back to the default route without error, unlike execute with physical=true, which
        // throws. No proxy override is passed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isPrivateHost(url.getHost())) {
            Network physical = findPhysicalNetwork();
            if (physical != null) return (HttpURLConnection) physical.openConnection(url);
        }
        return (HttpURLConnection) url.openConnection();
    }

    /** 在所有网络中找一条物理网络：具备 INTERNET 与 NOT_VPN 能力，且不带 TRANSPORT_VPN。 */
    public final Network findPhysicalNetwork() {
        // getAllNetworks and NetworkCapabilities need API 21. The first network in getAllNetworks
        // order that passes all three checks wins, and both the NOT_VPN capability and the VPN
        // transport are tested. Networks whose capabilities come back null are skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null) continue;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            return n;
        }
        return null;
    }

}
