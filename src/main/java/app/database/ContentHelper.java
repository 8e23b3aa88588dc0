package app.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Content resolver calls that survive database errors: a failed query gives null, a failed
 * insert null, a failed update or delete -1. A full or failing storage is told to the user.
 */
public final class ContentHelper {

    private static final String TAG = "ContentHelper";

    private ContentHelper() {
    }

    public static void handleDbError(Context context, SQLiteException e) {
        Log.e(TAG, "Database operation failed", e);
        if (e instanceof SQLiteFullException || e instanceof SQLiteDiskIOException) {
            Toast.makeText(context, "Storage is full or not available", Toast.LENGTH_SHORT).show();
        }
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            handleDbError(context, e);
            return null;
        }
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (SQLiteException e) {
            handleDbError(context, e);
            return null;
        }
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
            String where, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            handleDbError(context, e);
            return -1;
        }
    }

    /** The provider inserts the row when its update finds none (recent recipients, pictograms). */
    public static int upsert(Context context, ContentResolver resolver, Uri uri, ContentValues values,
            String where, String[] selectionArgs) {
        return update(context, resolver, uri, values, where, selectionArgs);
    }

    public static int insertOrUpdate(Context context, ContentResolver resolver, Uri uri, ContentValues values,
            String where, String[] selectionArgs) {
        return update(context, resolver, uri, values, where, selectionArgs);
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
            String[] selectionArgs) {
        try {
            return resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            handleDbError(context, e);
            return -1;
        }
    }

    public static int deleteByUri(Context context, ContentResolver resolver, Uri uri, String where,
            String[] selectionArgs) {
        return delete(context, resolver, uri, where, selectionArgs);
    }

    public static int deleteRows(Context context, ContentResolver resolver, Uri uri, String where,
            String[] selectionArgs) {
        return delete(context, resolver, uri, where, selectionArgs);
    }
}
