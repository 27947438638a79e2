/*
 * Stand-in for net.grandcentrix.tray.AppPreferences (the Tray multi-process preference library,
 * which no registry serves). Only the members the app calls, over one SharedPreferences file that
 * is reloaded on each read and written synchronously, so the app's processes see each other's
 * values.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences store() {
        return context.getSharedPreferences("tray_app_preferences", Context.MODE_MULTI_PROCESS);
    }

    public String getString(String key, String defaultValue) {
        return store().getString(key, defaultValue);
    }

    public boolean put(String key, String value) {
        return store().edit().putString(key, value).commit();
    }
}
