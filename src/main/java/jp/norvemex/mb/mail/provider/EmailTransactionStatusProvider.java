/*
 * Serves rows of a single SQLite table of mail transaction status records through the
 * ContentProvider interface, under one authority with a collection URI and a numeric-id item URI.
 * The nested helper creates the table when the database is first opened and rebuilds it when the
 * schema version changes. onCreate sets dbHelper, so it must run before any CRUD call. query,
 * update and delete all pass through buildSelection, which folds an item URI's id into the
 * caller's WHERE clause, while insert accepts only the collection URI. Writes notify content
 * observers, and query cursors are registered on the requested URI so they can react to those
 * notifications.
 */
package jp.norvemex.mb.mail.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import v4.MessageUris;

public class EmailTransactionStatusProvider extends ContentProvider {
    private static final String TABLE_NAME = "MailTransactionStatus";
    private static final int STATUS = 0;
    private static final int STATUS_ID = 1;
    /**
     * Matches the bare authority (empty path) to STATUS and a single numeric path segment to
     * STATUS_ID; any other URI yields NO_MATCH, which getType, insert and buildSelection all
     * reject with IllegalArgumentException.
     */
    private static UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("jp.norvemex.mb.decoremail.mail_transaction_status", null, STATUS);
        uriMatcher.addURI("jp.norvemex.mb.decoremail.mail_transaction_status", "#", STATUS_ID);
    }

    private static class MailDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "MailTransactionStatusProvider.db";
        /**
         * Raising this number makes the platform call onUpgrade on existing databases, which
         * discards every stored row.
         */
        private static final int DATABASE_VERSION = 2;

        MailDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // type is required, status, max_progress and progress default to 0, and content_id may
            // be null; AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ");
            sb.append(TABLE_NAME);
            sb.append(" (");
            sb.append("_id");
            sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append("type");
            sb.append(" INTEGER NOT NULL, ");
            sb.append("status");
            sb.append(" INTEGER DEFAULT ");
            sb.append(0);
            sb.append(", ");
            sb.append("max_progress");
            sb.append(" INTEGER DEFAULT 0, ");
            sb.append("progress");
            sb.append(" INTEGER DEFAULT 0, ");
            sb.append("content_id");
            sb.append(" INTEGER);");

            String query = sb.toString();
            db.execSQL(query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("MailTransactionStatusProvider", "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // No migration is attempted: the table is dropped and recreated empty with the current
            // schema.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    private MailDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new MailDatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns the caller's selection unchanged for the collection URI and prepends an id test for
     * an item URI. Example: an item URI with segment 42 and selection "type=1" gives "_id=42 AND
     * (type=1)", while a null or empty selection gives just "_id=42". The parentheses keep an OR
     * inside the caller's clause from escaping the id test. Segment 0 is the id because the item
     * pattern has exactly one segment, and "#" admits only digits.
     */
    private String buildSelection(Uri uri, String selection) {
        String statusSelection = selection;
        switch (uriMatcher.match(uri)) {
        case STATUS:
            break;

        case STATUS_ID:
            StringBuilder idSelection = new StringBuilder();
            idSelection.append("_id").append("=")
                    .append(uri.getPathSegments().get(0));
            if (!TextUtils.isEmpty(statusSelection)) {
                idSelection.append(" AND (").append(statusSelection).append(")");
            }
            statusSelection = idSelection.toString();
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return statusSelection;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String deleteSelection = buildSelection(uri, selection);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.delete(TABLE_NAME, deleteSelection, selectionArgs);
        // Observers are notified with the request URI even when zero rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        int ret = uriMatcher.match(uri);
        switch (ret) {
        case STATUS:
            return "vnd.android.cursor.dir/vnd.softbank.mb.decoremail.mail_transaction_status";

        case STATUS_ID:
            return "vnd.android.cursor.item/vnd.softbank.mb.decoremail.mail_transaction_status";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != STATUS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so a non-positive id is reported as an
        // SQLException instead of a URI.
        if (rowId > 0) {
            // The URI returned and notified is MessageUris.CONTENT_URI with the new row id
            // appended.
            Uri insertUri = ContentUris.withAppendedId(MessageUris.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String querySelection = buildSelection(uri, selection);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, projection, querySelection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets observers such as loaders re-query when writes call
        // notifyChange for this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String updateSelection = buildSelection(uri, selection);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.update(TABLE_NAME, values, updateSelection, selectionArgs);
        // As with delete, notification happens regardless of the affected-row count.
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

}
