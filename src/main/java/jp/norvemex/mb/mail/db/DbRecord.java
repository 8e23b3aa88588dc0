/*
 * Base for provider-backed rows: subclasses supply readFromCursor and toContentValues, and the
 * base inserts through a ContentResolver, updates by id and builds the row URI. recordId of -1
 * marks an unsaved record; insert2 only accepts unsaved records and update2 only saved ones.
 */
package jp.norvemex.mb.mail.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class DbRecord {
    /**
     * A projection that asks the provider for a row count instead of row columns.
     */
    protected static final String[] COUNT_PROJECTION = new String[]{"count(*)"};
    /**
     * @info 当前数据库的Uri
     */
    public Uri uri;

    /**
     * Filled lazily by getUri.
     */
    private Uri cachedUri = null;

    /**
     * @info 当前数据库的ID
     */
    public long recordId = -1;

    /**
     * The class needs an accessible no-argument constructor for reflection. The id is taken from
     * column 0 at the cursor's current position before readFromCursor runs. If reflection fails,
     * the stack trace is printed and null is returned.
     */
    public static <T extends DbRecord> T createFromCursor(Cursor cursor, Class<T> clazz) {
        T wrapper = null;
        try {
            wrapper = clazz.newInstance();
            wrapper.recordId = cursor.getLong(0);
            wrapper = wrapper.readFromCursor(cursor);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            wrapper = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            wrapper = null;
        }
        return wrapper;
    }

    public static int updateRow(Context context, Uri uri, long id, ContentValues values) {

        final ContentResolver resolver = context.getContentResolver();
        // The id is appended to the given table URI, so the update targets a single row; the
        // return value is the provider's count of affected rows.
        Uri newUri = ContentUris.withAppendedId(uri, id);
        int rows = resolver.update(newUri, values, null, null);

        return rows;
    }

    /**
     * Built once and cached. Later changes to uri or recordId aren't reflected, except that
     * insert clears the cache.
     */
    public Uri getUri() {
        if (cachedUri == null) {
            cachedUri = ContentUris.withAppendedId(uri, recordId);
        }
        return cachedUri;
    }

    public boolean isSaved() {
        return recordId != -1;
    }

    public abstract <T extends DbRecord> T readFromCursor(final Cursor c);

    public Uri insert2(Context context) {
        if (isSaved()) {
            // An already saved record cannot be inserted again.
            throw new UnsupportedOperationException();
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(this.uri, toContentValues());
        String id = uri.getPathSegments().get(1);
        recordId = Long.parseLong(id);
        // Clearing the cache makes the next getUri call rebuild the URI with the new id.
        cachedUri = null;
        return uri;
    }

    public abstract ContentValues toContentValues();

    public int update2(Context context, ContentValues values) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }

        // Goes through getUri, so a subclass that overrides it, such as Attachment, decides which
        // URI is updated.
        return context.getContentResolver().update(getUri(), values, null, null);
    }
}
