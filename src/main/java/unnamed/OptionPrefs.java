/*
 * The keys of the options screens, by screen. The screens save into the default
 * SharedPreferences; apply copies those values into the Tray preferences the VPN reads, and
 * snapshot reads them back from there so a change can be found by equals.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.grandcentrix.tray.AppPreferences;

import world.awei.awvpn.R;

public final class OptionPrefs {
    public static final int[] VPN_OPTIONS = {R.string.vpnExcludedAppsPreference};
    public static final int[] PROXY_OPTIONS = {R.string.modeOverridePreference};
    public static final int[] MORE_OPTIONS = {};
    public static final int[] MORE_EXTRA_OPTIONS = {};

    private OptionPrefs() {
    }

    public static void apply(Context context, AppPreferences prefs, int[]... sections) {
        Map<String, ?> saved = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (int[] keys : sections) {
            for (int id : keys) {
                String key = context.getString(id);
                Object value = saved.get(key);
                if (value instanceof Set) {
                    // sorted, so the same choice always gives the same text
                    prefs.put(key, TextUtils.join(",", new TreeSet<>((Set<?>) value)));
                } else if (value != null) {
                    prefs.put(key, String.valueOf(value));
                }
            }
        }
    }

    public static Map<String, String> snapshot(Context context, AppPreferences prefs, int[] keys) {
        Map<String, String> out = new HashMap<>();
        for (int id : keys) {
            String key = context.getString(id);
            out.put(key, prefs.getString(key, null));
        }
        return out;
    }
}
