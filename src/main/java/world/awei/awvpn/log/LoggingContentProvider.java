/*
 * The app's log store: rows of (logjson, timestamp) in a SQLite table. Insert at CONTENT_URI;
 * query BASE_URI/all/<untilMillis> for the rows before that time, newest first; delete
 * BASE_URI/delete/<millis> for the rows up to that time. Every change is notified on CONTENT_URI.
 */
package world.awei.awvpn.log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class LoggingContentProvider extends ContentProvider {

    public static final String AUTHORITY = "world.awei.awvpn.log";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "logs");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "logs.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, logjson TEXT NOT NULL, timestamp INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX logs_timestamp ON logs (timestamp)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The millisecond argument of a BASE_URI/<op>/<millis> path, or null when the path is another. */
    private static String millisOf(Uri uri, String op) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !op.equals(segments.get(0))) {
            return null;
        }
        try {
            // Parsing and re-printing turns "0012" into "12". Text such as "abc", or a number too
            // large for a long, gives null instead of reaching SQL.
            return String.valueOf(Long.parseLong(segments.get(1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only a path of exactly two segments with a numeric second one matches. For example,
        // BASE_URI/all/1700 reads the rows with timestamp below 1700, while CONTENT_URI (the
        // single segment "logs") gives a null cursor; the projection, selection and sort arguments
        // are ignored.
        String until = millisOf(uri, "all");
        if (until == null) {
            return null;
        }
        // The bound is strict, so a row stamped exactly at the limit is left out. `_id DESC`
        // orders rows that share a timestamp, putting the later insert first.
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT logjson, timestamp FROM logs WHERE timestamp < ? ORDER BY timestamp DESC, _id DESC",
                new String[]{until});
        // The cursor watches CONTENT_URI, so the notifyChange after each insert or delete tells
        // its observers to re-query.
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only logjson and timestamp are copied, and the uri argument is not read. A missing
        // logjson breaks the NOT NULL rule, so insert yields -1 and the method returns null,
        // though observers are still notified.
        ContentValues row = new ContentValues();
        row.put("logjson", values.getAsString("logjson"));
        Long timestamp = values.getAsLong("timestamp");
        row.put("timestamp", timestamp != null ? timestamp : System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert("logs", null, row);
        notifyChange();
        return id < 0 ? null : Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String until = millisOf(uri, "delete");
        if (until == null) {
            return 0;
        }
        // Uses <=, unlike query's <, so deleting up to T also removes rows stamped exactly T.
        int n = helper.getWritableDatabase().delete("logs", "timestamp <= ?", new String[]{until});
        notifyChange();
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange() {
        // getContext() is null until the provider is attached, and in that case the change
        // notification is skipped.
        Context ctx = getContext();
        if (ctx != null) {
            ctx.getContentResolver().notifyChange(CONTENT_URI, null);
        }
    }
}
