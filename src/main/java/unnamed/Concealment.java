/*
 * Client of ConcealmentProvider: every operation is a ContentResolver.call on the provider's
 * authority, which returns the provider's status Bundle (enabled, locked, success, ...).
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public abstract class Concealment {
    /** Must equal the authority of ConcealmentProvider in the manifest. */
    public static final String AUTHORITY = "world.awei.awvpn.concealment";

    public static Bundle call(Context context, String method, String arg) {
        return context.getContentResolver().call(Uri.parse("content://" + AUTHORITY), method, arg, null);
    }

    /** Whether the calculator disguise is on. */
    public static boolean isEnabled(Context context) {
        return call(context, "status", null).getBoolean("enabled");
    }

    public static boolean enable(Context context) {
        return call(context, "enable", null).getBoolean("success");
    }

    public static boolean disable(Context context) {
        return call(context, "disable", null).getBoolean("success");
    }

    /** Registers a visible screen of the app; the session stays unlocked while one is registered. */
    public static void start(Context context, String token) {
        call(context, "start", token);
    }

    public static void stop(Context context, String token) {
        call(context, "stop", token);
    }
}
