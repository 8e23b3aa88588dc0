/*
 * Robolectric test of ContentHelper on the recent-recipients table. It covers upserts that pass
 * the address as the key, a query sorted newest first, a delete by address, and a query that
 * fails. useRecipient builds the row values and passes the number both in the values and as the
 * key argument.
 */
package app.database;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.provider.MailContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ContentHelper writes and reads rows through EmailProvider as the composer and lists do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private void useRecipient(String number, long time) {
        ContentValues values = new ContentValues();
        values.put("phone_number", number);
        values.put("last_used_time", time);
        values.put("type", 0);
        ContentHelper.upsert(context, resolver, MailContract.RecentRecipients.contentUri, values, number, null);
    }

    @Test public void recentRecipientIsOneRowPerAddress() {
        DecoreMailApp.useBackgroundTasks = true; // as the app sets it for the primary user
        useRecipient("09012345678", 1000L);
        useRecipient("09012345678", 2000L);
        useRecipient("alice@example.com", 1500L);
        try (Cursor c = ContentHelper.query(context, resolver, MailContract.RecentRecipients.contentUri,
                new String[] {"phone_number", "last_used_time"}, null, null, "last_used_time DESC")) {
            // Using the same number twice updates its row instead of adding one, so only two rows
            // remain. Sorted by time descending, that number comes first with its later time,
            // 2000.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("09012345678", c.getString(0));
            assertEquals(2000L, c.getLong(1));
        }
        // The delete returns the number of rows removed: one, the row of the other address.
        assertEquals(1, ContentHelper.delete(context, resolver, MailContract.RecentRecipients.contentUri,
                "phone_number=?", new String[] {"alice@example.com"}));
        // a database error gives no cursor instead of an exception
        assertNull(ContentHelper.query(context, resolver, MailContract.RecentRecipients.contentUri,
                new String[] {"no_such_column"}, null, null, null));
    }
}
