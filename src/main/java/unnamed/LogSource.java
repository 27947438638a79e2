/*
 * Feeds the log screen's paged list from LoggingContentProvider. create builds a
 * PositionalDataSource whose query URI ends in a cutoff, the creation time plus 1 ms. Both the
 * initial load and range loads re-run that query and copy logjson strings through rows. current
 * keeps the latest source so invalidate can discard it, and the paged list then asks for a fresh
 * one with a new cutoff.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import androidx.paging.DataSource;
import androidx.paging.PositionalDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import world.awei.awvpn.log.LoggingContentProvider;

/**
 * Pages of LoggingContentProvider's rows (their logjson), newest first. Each DataSource reads the
 * rows written before it was created; invalidate() makes the paged list read again.
 */
public class LogSource extends DataSource.Factory<Integer, String> {

    private final ContentResolver resolver;
    private volatile DataSource<Integer, String> current;

    public LogSource(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public DataSource<Integer, String> create() {
        // The +1 includes rows stamped in this same millisecond. The cutoff is fixed per source,
        // so later rows show only after invalidate.
        Uri uri = Uri.parse(LoggingContentProvider.BASE_URI + "/all/" + (System.currentTimeMillis() + 1));
        current = new PositionalDataSource<String>() {
            @Override
            public void loadInitial(LoadInitialParams params, LoadInitialCallback<String> callback) {
                try (Cursor c = resolver.query(uri, null, null, null, null)) {
                    // A null cursor counts as zero rows, and rows then returns an empty list.
                    int total = c == null ? 0 : c.getCount();
                    int position = computeInitialLoadPosition(params, total);
                    callback.onResult(rows(c, position, computeInitialLoadSize(params, position, total)), position, total);
                }
            }

            @Override
            public void loadRange(LoadRangeParams params, LoadRangeCallback<String> callback) {
                try (Cursor c = resolver.query(uri, null, null, null, null)) {
                    // Each range load queries the whole set again and seeks to startPosition.
                    callback.onResult(rows(c, params.startPosition, params.loadSize));
                }
            }
        };
        return current;
    }

    static List<String> rows(Cursor c, int start, int count) {
        // A start past the end makes moveToPosition fail, which gives an empty page.
        if (c == null || !c.moveToPosition(start)) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        int column = c.getColumnIndex("logjson");
        // Stops at count rows or at the cursor's end; start 20 with count 10 on 25 rows returns
        // rows 20 to 24.
        do {
            out.add(c.getString(column));
        } while (out.size() < count && c.moveToNext());
        return out;
    }

    public void invalidate() {
        DataSource<Integer, String> source = current;
        if (source != null) {
            source.invalidate();
        }
    }
}
