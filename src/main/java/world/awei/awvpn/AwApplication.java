package world.awei.awvpn;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import androidx.work.Configuration;

import unnamed.AnnouncementDialog;
import unnamed.ThemeSwitcher;

public class AwApplication extends Application implements Configuration.Provider {
    /** The application context, for code that has no Context of its own (ProxyRouter, AppLog). */
    public static Context appContext;
    /** Whether the isolated private-browser process may run. */
    public static boolean isolatedBrowserProcess;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        ThemeSwitcher.applySavedNightMode(this);
        // A cold start: the connect tab may show the "launch" announcement popup once.
        AnnouncementDialog.markPending();
        // The isolated browser process keeps its WebView data apart from the main process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getProcessName().endsWith(":browser")) {
            WebView.setDataDirectorySuffix("browser");
            isolatedBrowserProcess = true;
        }
    }

    /** WorkManager starts on first use with this (the build merges no library manifests). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
