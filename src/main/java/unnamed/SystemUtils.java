/*
 * Small system facts for the connect tab: when the VPN last came on, and whether the app is
 * being driven by an automated UI run (no popups then).
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class SystemUtils {
    public static final String PREFS = "aw_system";

    /** Records the time and count of VPN starts (each time the state becomes ON). */
    public static void markVpnStarted(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putLong("vpn_started_at", System.currentTimeMillis())
                .putInt("vpn_start_count", sp.getInt("vpn_start_count", 0) + 1).apply();
    }

    /** True while a monkey or similar automated run drives the UI. */
    public static boolean isRestricted() {
        return ActivityManager.isUserAMonkey();
    }
}
