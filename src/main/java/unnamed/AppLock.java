/*
 * The app lock: a six-digit PIN kept hashed (SHA-256) in private preferences, and a process-wide
 * unlocked flag. The lock is enabled while a PIN is stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AppLock {
    private static final String PREFS = "aw_applock";
    /**
     * Static and volatile: the flag lives as long as the process, so a new process starts locked,
     * and a write on one thread is seen by the others.
     */
    private static volatile boolean unlocked;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        // Enabled means only that the key exists; the stored hash is not checked here.
        return prefs(context).contains("pin_hash");
    }

    public static void setPin(Context context, String pin) {
        // commit blocks until the write reaches storage, unlike apply.
        prefs(context).edit().putString("pin_hash", hash(pin)).commit();
    }

    public static boolean verifyPin(Context context, String pin) {
        // With no PIN stored, the stored value is null and equals returns false, so every PIN
        // fails.
        return hash(pin).equals(prefs(context).getString("pin_hash", null));
    }

    public static void disable(Context context) {
        // clear removes every key in this preferences file, which leaves isEnabled false; the
        // unlocked flag is not touched.
        prefs(context).edit().clear().commit();
    }

    public static void markUnlocked() {
        unlocked = true;
    }

    public static void lockNow() {
        unlocked = false;
    }

    public static boolean isRequired(Context context) {
        return !unlocked && isEnabled(context);
    }

    /**
     * The same PIN always gives the same Base64 text, and verifyPin compares that text.
     */
    private static String hash(String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(pin.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch(NoSuchAlgorithmException e) {
            // Rethrown unchecked, since every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
