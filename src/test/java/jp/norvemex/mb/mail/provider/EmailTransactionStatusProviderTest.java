/*
 * Exercises the transaction-status provider at MessageUris.CONTENT_URI through ContentResolver.
 * The test inserts a row by type and content id, reads its status back, updates it, and deletes it
 * through the item URI. A second test checks that an insert on an item URI is refused. The run
 * uses a plain Application, so the provider is reached only through its manifest declaration.
 */
package jp.norvemex.mb.mail.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import v4.MessageUris;

/**
 * A mail transaction records its status under MessageUris; screens query it by type and content id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EmailTransactionStatusProviderTest {
    /**
     * Created when the test instance is built, which happens after Robolectric has set up the
     * application.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the status of the first matching row, or -1 when nothing matches, so a deleted row
     * reads as -1.
     */
    private int status(String selection, String... args) {
        try (Cursor c = resolver.query(MessageUris.CONTENT_URI, new String[] {"status"}, selection, args, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void transactionStatusIsRecordedUpdatedAndRemoved() {
        ContentValues values = new ContentValues();
        values.put("type", 3);
        values.put("content_id", 42);
        Uri row = resolver.insert(MessageUris.CONTENT_URI, values);
        // The insert must notify observers on the new row's own URI.
        assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(row)));
        // The caller never set status, yet the new row reads 0.
        assertEquals(0, status("type=3 AND content_id=?", "42"));

        ContentValues progress = new ContentValues();
        progress.put("status", 2);
        assertEquals(1, resolver.update(row, progress, null, null));
        assertEquals(2, status("type=3 AND content_id=?", "42"));

        // On an item URI the caller's selection narrows the row: type 8 does not match row 1's type 3.
        assertEquals(0, resolver.delete(row, "type=8", null));
        // With no selection, the item URI deletes exactly its one row.
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(-1, status("type=3"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertOnItemUriIsRefused() {
        ContentValues values = new ContentValues();
        values.put("type", 1);
        // Inserting on a URI that already carries an id throws IllegalArgumentException.
        resolver.insert(ContentUris.withAppendedId(MessageUris.CONTENT_URI, 1), values);
    }
}
