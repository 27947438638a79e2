package world.awei.awvpn.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingContentProviderTest {

    @Test
    public void appLogRowsAreServedNewestFirstUntilATimeAndDeleted() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        AppLog.info("first");
        Thread.sleep(5);
        long between = System.currentTimeMillis();
        Thread.sleep(5);
        AppLog.error("second");
        Uri all = Uri.parse(LoggingContentProvider.BASE_URI + "/all/" + (System.currentTimeMillis() + 1000));
        try (Cursor c = resolver.query(all, null, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(c.getColumnIndex("logjson")).contains("second"));
            assertTrue(c.getLong(c.getColumnIndex("timestamp")) > between);
        }
        try (Cursor c = resolver.query(Uri.parse(LoggingContentProvider.BASE_URI + "/all/" + between), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(1, resolver.delete(Uri.parse(LoggingContentProvider.BASE_URI + "/delete/" + between), null, null));
        try (Cursor c = resolver.query(all, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
