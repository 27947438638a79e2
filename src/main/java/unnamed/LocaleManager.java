/*
 * Keeps the language chosen in the profile tab ("zh" or "ko") and wraps a context so its
 * resources use that locale. With nothing chosen the context is returned as it is.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public final class LocaleManager {
    private static LocaleManager instance;
    private final SharedPreferences prefs;

    private LocaleManager(Context context) {
        prefs = context.getSharedPreferences("aw_locale", Context.MODE_PRIVATE);
    }

    public static synchronized LocaleManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LocaleManager(app != null ? app : context);
        }
        return instance;
    }

    public void setLanguage(Context context, String language) {
        prefs.edit().putString("language", language).commit();
    }

    /** The stored code, or null when none was chosen. */
    public String getLanguage() {
        return prefs.getString("language", null);
    }

    public Context wrap(Context base) {
        String language = getLanguage();
        if (language == null) return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale("ko".equals(language) ? Locale.KOREAN : Locale.SIMPLIFIED_CHINESE);
        return base.createConfigurationContext(config);
    }
}
