/*
 * Drives the mail content provider the way app code does, through ContentResolver on the
 * MailContract URIs. Each message is stored as a message row plus a body row keyed by the message
 * id. Threads come from getThreadIdForRecipient or from direct inserts of canonical addresses and
 * threads. The tests then read columns the provider derives from these rows: thread message
 * counts, folder totals and unread counts, read flags, and joined body text. They also check that
 * deletes and the regroup insert leave the thread and address tables consistent.
 */
package jp.norvemex.mb.mail.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider as the app's code uses it: through the ContentResolver on the MailContract URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailProviderTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The manifest declares the provider for the "decoremail" authority.
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Inserts the message row, then a body row whose body_messageKey is the id parsed from the
     * returned URI, and returns that id. Each message starts unread (flagRead 0) with msg_type 2
     * and a fixed timestamp, so the folder and thread counts in the tests start from known values.
     */
    private long insertMessage(long folderId, long threadId, String subject, String text) {
        ContentValues values = new ContentValues();
        values.put("folderId", folderId);
        values.put("threadId", threadId);
        values.put("subject", subject);
        values.put("timeStamp", 1700000000000L);
        values.put("flagRead", 0);
        values.put("msg_type", 2);
        Uri uri = resolver.insert(MailContract.Message2.allMessageUri, values);
        long id = ContentUris.parseId(uri);
        ContentValues body = new ContentValues();
        body.put("body_messageKey", id);
        body.put("textContent", text);
        resolver.insert(MailContract.Body.bodyAllUri, body);
        return id;
    }

    /**
     * Returns how many rows match the selection. Only _id is projected, since only the row count
     * is used. The cursor is closed by try-with-resources.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, new String[] {"_id"}, selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Reads one int column from the first matching row. The assertTrue makes a missing row fail
     * the test at this point instead of at getInt.
     */
    private int intColumn(Uri uri, String column, String selection, String... args) {
        try (Cursor c = resolver.query(uri, new String[] {column}, selection, args, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void messagesAreStoredAndQueriedByFolderAndThread() {
        // The same number must map to the same thread on a second call, and a different address
        // must map to a different thread.
        long thread = EmailProvider.getThreadIdForRecipient(context, "09012345678");
        assertEquals(thread, EmailProvider.getThreadIdForRecipient(context, "09012345678"));
        long other = EmailProvider.getThreadIdForRecipient(context, "user@example.com");
        assertNotEquals(thread, other);

        long first = insertMessage(-1, thread, "hello", "first body");
        insertMessage(-1, thread, "again", "second body");
        insertMessage(-2, other, "sent", "third body");

        // Folder -1 holds the first two messages and folder -2 the third, so each folder and each
        // thread count comes to 2.
        assertEquals(2, count(MailContract.Message2.allMessageUri, "folderId=?", "-1"));
        assertEquals(2, count(MailContract.Message2.allMessageUri, "Message.threadId=?", String.valueOf(thread)));
        // The item URI returns the subject from the message row together with textContent from its
        // body row.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, first),
                new String[] {"subject", "textContent"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("hello", c.getString(0));
            assertEquals("first body", c.getString(1));
        }
        // The thread list: one row per thread with its message count.
        assertEquals(2, intColumn(MailContract.Thread.threadUri, "message_count", "_id=?", String.valueOf(thread)));
        // The folder list counts messages per folder (the projection maps of query()).
        assertEquals(2, intColumn(MailContract.Message2.allMessageFolderUri, "_count", "_id=?", "-1"));
    }

    @Test
    public void readFlagUpdateRefreshesFolderAndThread() {
        long thread = EmailProvider.getThreadIdForRecipient(context, "09012345678");
        long id = insertMessage(-1, thread, "hello", "body");
        insertMessage(-1, thread, "again", "body");
        // Both inserted messages are unread, so folder -1 reports 2.
        assertEquals(2, intColumn(MailContract.Message2.allMessageFolderUri, "unreadCount", "_id=?", "-1"));

        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        // Updating the item URI changes exactly one row.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id), read, null, null));

        assertEquals(1, intColumn(MailContract.Message2.allMessageUri, "flagRead", "Message._id=?", String.valueOf(id)));
        // After one read message, the folder's unread count drops from 2 to 1. The thread's read
        // stays 0 because one message in it is still unread.
        assertEquals(1, intColumn(MailContract.Folder.contentUri, "unreadCount", "_id=?", "-1"));
        assertEquals(0, intColumn(MailContract.Thread.threadUri, "read", "_id=?", String.valueOf(thread)));

        // Marking the whole thread read through its URI leaves no unread message in it.
        resolver.update(ContentUris.withAppendedId(MailContract.Thread.markAsReadUri, thread), new ContentValues(), null, null);
        // Once markAsRead has run, the thread reads 1 and the folder has 0 unread.
        assertEquals(1, intColumn(MailContract.Thread.threadUri, "read", "_id=?", String.valueOf(thread)));
        assertEquals(0, intColumn(MailContract.Folder.contentUri, "unreadCount", "_id=?", "-1"));
    }

    @Test
    public void deletingMessagesRemovesTheirRowsAndEmptyThread() {
        long thread = EmailProvider.getThreadIdForRecipient(context, "09012345678");
        long id = insertMessage(-1, thread, "hello", "body");

        // Deleting the only message of a thread must also remove its body row and the thread
        // itself.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id), null, null));

        assertEquals(0, count(MailContract.Message2.allMessageUri, "Message._id=?", String.valueOf(id)));
        assertEquals(0, count(MailContract.Body.bodyAllUri, "body_messageKey=?", String.valueOf(id)));
        assertEquals(0, count(MailContract.Thread.threadUri, "_id=?", String.valueOf(thread)));
    }

    /**
     * Stores the value as a string through String.valueOf, so a long id such as 1 is saved as "1".
     * Returns the new row's id.
     */
    private long insertRow(Uri uri, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    @Test
    public void regroupMergesThreadsOfOneNumberUnderTwoAddresses() {
        // Older versions stored one number in two forms, each with its own thread.
        long national = insertRow(MailContract.CanonicalAddress.contentUri, "address", "09012345678");
        long international = insertRow(MailContract.CanonicalAddress.contentUri, "address", "+819012345678");
        // Each thread's recipient_ids holds the id of one canonical address, which gives one
        // number two threads.
        long thread1 = insertRow(MailContract.Thread.threadUri, "recipient_ids", national);
        long thread2 = insertRow(MailContract.Thread.threadUri, "recipient_ids", international);
        insertMessage(-1, thread1, "one", "body");
        insertMessage(-1, thread2, "two", "body");

        // An empty insert on the regroup URI runs the merge. Afterwards there is one thread and
        // one address, both messages are under thread1, and the finish_regroup_thread preference
        // is set.
        resolver.insert(MailContract.Thread.regroupThreadUri, new ContentValues());

        assertEquals(1, count(MailContract.Thread.threadUri, null));
        assertEquals(1, count(MailContract.CanonicalAddress.contentUri, null));
        assertEquals(2, count(MailContract.Message2.allMessageUri, "Message.threadId=?", String.valueOf(thread1)));
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("finish_regroup_thread", false));
    }

    @Test
    public void smsIsFoundBySenderWithBoundSelectionArgs() {
        // Stored as a received SMS is: text body and the sender as the type-0 address.
        jp.norvemex.mb.mail.db.MessageDbWrapper sms = new jp.norvemex.mb.mail.db.MessageDbWrapper();
        sms.folderId = -1;
        sms.msgType = 2;
        sms.textContent = "hello";
        sms.primaryPart = new app.database.MessageAddress();
        sms.primaryPart.addressType = 0;
        // realAddress is read on the next line, after resolveAddress has run, so these two calls
        // stay in this order.
        sms.primaryPart.resolveAddress("09012345678");
        sms.threadId = EmailProvider.getThreadIdForRecipient(context, sms.primaryPart.realAddress);
        // The query below joins an Address row with type 0 and real_address equal to the sender.
        // The count of 1 therefore shows that insert2 wrote that address row along with the
        // message.
        sms.insert2(context);

        // The lookup a replace-type or class-0 SMS makes for an earlier one from the same sender.
        try (Cursor c = resolver.query(MailContract.Message2.smsAllUri, new String[] {"Message._id"},
                "Address.real_address=? AND Address.address_type=0", new String[] {"09012345678"}, null)) {
            // The sender goes in as a bound selection argument, not as text in the SQL, and
            // exactly one row must match.
            assertEquals(1, c.getCount());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRejected() {
        // A path under the same authority that no URI pattern matches makes query throw
        // IllegalArgumentException.
        resolver.query(Uri.parse("content://decoremail/nothing"), null, null, null, null);
    }
}
