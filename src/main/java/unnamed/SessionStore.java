/*
 * Keeps one process-wide store over a private SharedPreferences file holding a token string and
 * the user as JSON text. saveLogin replaces both, saveUser only the user, clear removes both.
 * Readers turn an empty token or unreadable user text into null. Methods synchronize on the single
 * instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in session: the bearer token and the user object, kept in private storage. */
public final class SessionStore {
    private static volatile SessionStore instance;

    private final SharedPreferences prefs;

    private SessionStore(Context context) {
        prefs = context.getSharedPreferences("aw_session", Context.MODE_PRIVATE);
    }

    public static SessionStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionStore.class) {
                // Double-checked creation with the application context, so the store does not hold
                // on to the caller's activity.
                if (instance == null) instance = new SessionStore(context.getApplicationContext());
            }
        }
        return instance;
    }

    /** Saves the login or register reply: its token and its user. */
    public synchronized void saveLogin(JSONObject reply) {
        JSONObject user = reply.optJSONObject("user");
        // A reply without "token" or "user" puts null, which removes that key, so a stale value
        // does not outlive a new login.
        prefs.edit().putString("token", reply.optString("token", null))
                .putString("user", user == null ? null : user.toString()).apply();
    }

    public synchronized void saveUser(JSONObject user) {
        prefs.edit().putString("user", user.toString()).apply();
    }

    public synchronized String getToken() {
        String token = prefs.getString("token", null);
        // An empty stored token counts as signed out, the same as no token.
        return token == null || token.isEmpty() ? null : token;
    }

    public synchronized void clear() {
        prefs.edit().remove("token").remove("user").apply();
    }

    public boolean isLoggedIn() {
        return getToken() != null;
    }

    /** The stored user, or null when none. */
    public synchronized JSONObject getUser() {
        String user = prefs.getString("user", null);
        if (user == null) return null;
        try {
            return new JSONObject(user);
        } catch (JSONException e) {
            return null;
        }
    }
}
