/*
 * Counts the rows of the provider's "all" query on an io thread and publishes each count through a
 * subject that replays the latest one to new subscribers. observe() exposes it as a Flowable that
 * keeps only the newest value under backpressure.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import world.awei.awvpn.log.LoggingContentProvider;

/** The number of rows in LoggingContentProvider, counted again on each refresh(). */
public class StatsSource {

    private final ContentResolver resolver;
    private final Subject<Integer> count = BehaviorSubject.<Integer>create().toSerialized();

    public StatsSource(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void refresh() {
        Schedulers.io().scheduleDirect(() -> {
            Uri uri = Uri.parse(LoggingContentProvider.BASE_URI + "/all/" + (System.currentTimeMillis() + 1));
            try (Cursor c = resolver.query(uri, null, null, null, null)) {
                // A null cursor reports 0. A query that throws emits nothing, so subscribers keep
                // the previous count.
                count.onNext(c == null ? 0 : c.getCount());
            } catch (RuntimeException ignored) {
            }
        });
    }

    public Flowable<Integer> observe() {
        return count.toFlowable(BackpressureStrategy.LATEST);
    }
}
