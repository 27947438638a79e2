/*
 * The app lock: a six-digit PIN kept hashed (SHA-256 with a random salt) in private preferences,
 * and a process-wide unlocked flag. The lock is enabled while a PIN is stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class AppLock {
    private static final String PREFS = "aw_applock";
    private static volatile boolean unlocked;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).contains("pin_hash");
    }

    public static void setPin(Context context, String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
        prefs(context).edit().putString("pin_salt", saltText)
            .putString("pin_hash", hash(saltText, pin)).commit();
    }

    public static boolean verifyPin(Context context, String pin) {
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString("pin_hash", null);
        return stored != null && pin != null && MessageDigest.isEqual(
            stored.getBytes(StandardCharsets.US_ASCII),
            hash(prefs.getString("pin_salt", ""), pin).getBytes(StandardCharsets.US_ASCII));
    }

    public static void disable(Context context) {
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

    private static String hash(String salt, String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((salt + pin).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch(NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
