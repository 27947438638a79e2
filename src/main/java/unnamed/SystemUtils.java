/*
 * Small system facts for the connect tab: when the VPN last came on, and whether the app is
 * being driven by an automated UI run (no popups then).
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public final class SystemUtils {
    public static final String PREFS = "aw_system";

    /** Records when the VPN last came on (each time the state becomes ON). */
    public static void markVpnStarted(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("vpn_started_at", System.currentTimeMillis()).apply();
    }

    /** True while a monkey or similar automated run drives the UI. */
    public static boolean isRestricted() {
        return ActivityManager.isUserAMonkey();
    }
}
