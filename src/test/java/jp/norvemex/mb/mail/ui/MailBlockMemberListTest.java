/*
 * Blocks a number through the block list screen's add dialog and unblocks it through the row's
 * button, checking each step with BlockedNumberContract.isBlocked. BlockedNumbers answers the
 * platform's blocked-number authority from an in-memory SQLite table, and its change notifications
 * make the screen reload its list. waitForList polls that list until the expected row count
 * arrives. The app is first made the default SMS package, since the platform grants blocked-number
 * access to the default SMS and dialer apps.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import jp.norvemex.mb.mail.R;

/** A number blocked and unblocked on the block list screen, in the platform's blocked-number provider. */
@RunWith(RobolectricTestRunner.class)
public class MailBlockMemberListTest {

    /** Device stand-in for the platform's blocked-number provider (Robolectric has none). */
    public static class BlockedNumbers extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
         * starts with no rows.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            // original_number is unique. A second insert of the same number therefore replaces the
            // row under CONFLICT_REPLACE instead of adding one.
            db.execSQL("create table blocked (_id integer primary key, original_number text unique)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor c = db.query("blocked", projection, selection, args, null, null, order);
            // Ties the cursor to the blocked-number content URI, so the screen's query is told to
            // reload when insert or delete notifies that URI.
            c.setNotificationUri(getContext().getContentResolver(), BlockedNumberContract.BlockedNumbers.CONTENT_URI);
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            getContext().getContentResolver().notifyChange(uri, null);
            // insertWithOnConflict returns the new row id, which is appended to the given URI to
            // form the inserted row's URI.
            return ContentUris.withAppendedId(uri, db.insertWithOnConflict("blocked", null, values, SQLiteDatabase.CONFLICT_REPLACE));
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            getContext().getContentResolver().notifyChange(uri, null);
            // Deletes by the id at the end of the URI. The selection and args are ignored, so only
            // a URI naming one row removes anything.
            return db.delete("blocked", "_id=" + ContentUris.parseId(uri), null);
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
        @Override public String getType(Uri uri) {
            return null;
        }
        /**
         * isBlocked reaches the provider through this call. can_block is always true, and blocked
         * is set when a row holds exactly the given number.
         */
        @Override public Bundle call(String method, String number, Bundle extras) {
            Bundle result = new Bundle();
            result.putBoolean("can_block", true);
            try (Cursor c = db.query("blocked", null, "original_number=?", new String[] {String.valueOf(number)}, null, null, null)) {
                result.putBoolean("blocked", c.getCount() > 0);
            }
            return result;
        }
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper each round so reloads
     * finished elsewhere reach the list. It returns without failing if the count never matches, so
     * the caller's asserts catch that.
     */
    private static void waitForList(MailBlockMemberListActivity screen, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && screen.getListView().getCount() != rows; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void numberIsBlockedAndUnblocked() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Making the app the default SMS package comes before the provider and the screen are set
        // up.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Robolectric.setupContentProvider(BlockedNumbers.class, BlockedNumberContract.AUTHORITY);
        MailBlockMemberListActivity screen = Robolectric.buildActivity(MailBlockMemberListActivity.class).setup().get();

        // Called directly with a null view, as its click handler would be, to show the add dialog.
        screen.addMailBlockMember(null);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.direct_input_address_editor)).setText("090-1234-5678");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The number is typed with hyphens but is found blocked without them, and the provider
        // matches the stored text exactly. So the screen must store the digits alone.
        assertTrue(BlockedNumberContract.isBlocked(app, "09012345678"));

        waitForList(screen, 1);
        // Row 0's view is built from the adapter, and its android.R.id.button1 is clicked. That
        // asks to confirm the removal, and the next line's positive button confirms it.
        screen.getListView().getAdapter().getView(0, null, screen.getListView()).findViewById(android.R.id.button1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(BlockedNumberContract.isBlocked(app, "09012345678"));
        // The delete notification makes the list reload, and the list drops to zero rows.
        waitForList(screen, 0);
        assertEquals(0, screen.getListView().getCount());
    }
}
