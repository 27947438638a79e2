package world.awei.awvpn;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

public class AwApplication extends Application implements Configuration.Provider {
    /** The application context, for code that has no Context of its own (ProxyRouter, AppLog). */
    public static Context appContext;
    /** Whether the isolated private-browser process may run. */
    public static boolean c;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /** WorkManager starts on first use with this (the build merges no library manifests). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
