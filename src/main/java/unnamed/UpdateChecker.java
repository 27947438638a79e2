/*
 * Asks the backend for the app's latest version. A newer one is shown and remembered as pending
 * (the profile tab badges it) until a later check finds none.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import world.awei.awvpn.R;

public final class UpdateChecker {
    public static final String TAG = "UpdateChecker";
    public static final String CURRENT_VERSION = "1.2.94";
    private static final String PREFS = "aw_update";
    private static final String KEY_PENDING = "pending_version";

    /** The remembered newer version, or null when there is none. */
    public static String pendingVersion(Context context) {
        String version = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PENDING, null);
        // The stored value is compared again with the running version, so once the app reaches
        // that version the badge goes away even without a new check.
        return version != null && isNewer(version, CURRENT_VERSION) ? version : null;
    }

    public static void check(Activity activity) {
        Context context = activity.getApplicationContext();
        // The request runs on an io thread and its reply is handled on the main thread. A failure
        // only shows a toast through the application context.
        ApiClient.getInstance(context).getAppVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> onVersion(activity, reply),
                        e -> UiUtils.showToast(context, context.getString(R.string.aw_upgrade_failed)));
    }

    public static void onVersion(Activity activity, JSONObject reply) {
        // A missing "version" gives an empty string, which isNewer parses as 0 and so reports as
        // not newer.
        String version = reply.optString("version");
        boolean newer = isNewer(version, CURRENT_VERSION);
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PENDING, newer ? version : null).apply();
        if (!newer) {
            UiUtils.showToast(activity, activity.getString(R.string.aw_upgrade_latest));
        } else if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.aw_upgrade_new_fmt, version))
                    .setPositiveButton(R.string.aw_upgrade_download,
                            (d, w) -> UiUtils.openUrl(activity, reply.optString("download_url")))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /** Compares dotted version numbers part by part; a part that is not a number counts as 0. */
    public static boolean isNewer(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" are equal and give false, while
        // "1.10" against "1.9" compares 10 with 9 and gives true.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            // A part such as "3-beta" counts as 0.
            return 0;
        }
    }
}
