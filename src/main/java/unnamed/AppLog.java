/*
 * Builds a JSON row holding the level and message, adds a millisecond timestamp, and inserts it
 * through the content resolver. The info, warn and error methods differ only in the level string
 * they pass. JSON and provider failures are swallowed, so a failed write does not reach the
 * caller.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import world.awei.awvpn.AwApplication;
import world.awei.awvpn.log.LoggingContentProvider;

/** Writes log rows into LoggingContentProvider, where the logs screen reads them. */
public final class AppLog {

    public static void info(String message) {
        write("info", message);
    }

    public static void warn(String message) {
        write("warn", message);
    }

    public static void error(String message) {
        write("error", message);
    }

    private static void write(String level, String message) {
        Context ctx = AwApplication.appContext;
        // While the application context is still null, the message is dropped rather than queued.
        if (ctx == null) {
            return;
        }
        ContentValues row = new ContentValues();
        try {
            // For example, warn("x") stores the text {"level":"warn","msg":"x"} in the logjson
            // column.
            row.put("logjson", new JSONObject().put("level", level).put("msg", message).toString());
        } catch (JSONException e) {
            return;
        }
        row.put("timestamp", System.currentTimeMillis());
        try {
            // A provider error is ignored so logging cannot crash the calling code.
            ctx.getContentResolver().insert(LoggingContentProvider.CONTENT_URI, row);
        } catch (RuntimeException ignored) {
        }
    }
}
