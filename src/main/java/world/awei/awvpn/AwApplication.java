package world.awei.awvpn;

import android.app.Application;
import android.content.Context;

public class AwApplication extends Application {
    /** The application context, for code that has no Context of its own (ProxyRouter, AppLog). */
    public static Context appContext;
    /** Whether the isolated private-browser process may run. */
    public static boolean c;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
