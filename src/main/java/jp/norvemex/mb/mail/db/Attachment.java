/*
 * Holds one attachment row and moves it between the attachment content provider, cursors and
 * Parcels: readFromCursor fills fields by column position, toContentValues writes them by column
 * name, and the Parcel constructor restores them. queryAttachments and loadAttachments query the
 * rows under one message, sorted by location, and build one Attachment per row. insert2 writes a
 * row at most once, using originalId to tell whether the record already exists, and stores the
 * resulting row URI in uri2, which getUri and getContentUri return. Changing the content id
 * notifies every registered ContentIdTarget.
 */
package jp.norvemex.mb.mail.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import jp.norvemex.mb.mail.provider.MailContract;
import app.database.ContentIdTarget;
import v4.MimeTypeUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class Attachment extends DbRecord implements Serializable {
    /**
     * Parcel deserialization delegates to the Parcel constructor, and arrays are created at the
     * requested size.
     */
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel source) {
            return new Attachment(source);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
    /**
     * Read once when the class loads, so later changes to the log level have no effect here; level
     * 3 is Log.DEBUG.
     */
    private static final boolean DEBUG = Log.isLoggable("AttachmentDbWrapper", 3);
    public String contentId;
    public String displayName;
    /**
     * Row URI set by insert2 or readFromCursor and returned by getUri in place of the base class's
     * cached URI. Being transient, it is dropped by Java serialization.
     */
    public transient Uri uri2;
    public String filePath;
    public String mimeType;
    /**
     * -1 means the row is not yet in the provider, which is what isPersisted checks. It is set to
     * recordId when a row is read or inserted.
     */
    public long originalId = -1;
    public String encoding;
    public int flags;
    public int downloadStatus;
    public long messageKey;
    public long size;
    public String location;
    /**
     * Transient, so it is null after Java deserialization, and also after the Parcel constructor,
     * until addListener creates it.
     */
    private transient ArrayList<ContentIdTarget> listeners;

    /**
     * initialize points uri at the all-attachments table so that a later insert2 knows where to
     * write.
     */
    public Attachment() {
        super();
        initialize();
    }

    /**
     * Fields are read in a fixed order, and whatever writes the Parcel must use the same order.
     * This path doesn't call initialize, so listeners stays null until addListener runs and uri2
     * is unset until insert2 or readFromCursor runs.
     */
    public Attachment(Parcel in) {
        uri = MailContract.Attachment.attachmentAllUri;
        recordId = in.readLong();
        originalId = recordId;
        displayName = in.readString();
        mimeType = in.readString();
        size = in.readLong();
        contentId = in.readString();
        filePath = in.readString();
        messageKey = in.readLong();
        location = in.readString();
        encoding = in.readString();
        flags = in.readInt();
        downloadStatus = in.readInt();
    }

    /**
     * Returns every attachment of the message, with no extra filter.
     */
    public static Attachment[] loadAttachments(Context context, long messageId) {
        return queryAttachments(context, messageId, null, null);
    }

    /**
     * Queries the message-scoped URI, sorted by the "location" column. The array is sized from
     * getCount, so a message with no attachments yields a zero-length array. The finally block
     * closes the cursor even if reading a row throws.
     */
    public static Attachment[] queryAttachments(Context context, long messageId, String selection, String[] selectionArgs) {
        Uri uri = ContentUris.withAppendedId(MailContract.Attachment.attachmentUri, messageId);
        final Cursor c = context.getContentResolver().query(uri, MailContract.Attachment.columns, selection, selectionArgs, "location");
        try {
            int cnt = c.getCount();
            Attachment[] result = new Attachment[cnt];
            for (int i = 0; i < cnt; i++) {
                // The cursor starts before the first row, so the first moveToNext lands on row 0.
                c.moveToNext();
                Attachment att = new Attachment();
                att.readFromCursor(c);
                result[i] = att;
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert2(Context context) {
        // An already persisted attachment gets no new row: recordId is restored from originalId,
        // and uri2 is rebuilt if missing. For example, originalId 42 gives attachmentAllUri/42.
        if (isPersisted()) {
            recordId = originalId;
            if (null == uri2) {
                uri2 = ContentUris.withAppendedId(MailContract.Attachment.attachmentAllUri, recordId);
            }
            return getUri();
        }

        // The base insert throws UnsupportedOperationException unless recordId is still -1.
        Uri uri = super.insert2(context);
        uri2 = uri;
        // Keeping originalId in step with the new recordId makes a second insert2 call take the
        // persisted branch and return the same URI.
        originalId = recordId;
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Attachment)) {
            return false;
        }

        Attachment a = (Attachment) o;
        // Compares all stored columns plus uri, recordId and originalId; listeners and uri2 take
        // no part.
        return ((this.uri != null) ? this.uri.equals(a.uri) : (a.uri == null))
                && ((this.contentId != null) ? this.contentId.equals(a.contentId) : (a.contentId == null))
                && ((this.filePath != null) ? this.filePath.equals(a.filePath) : (a.filePath == null))
                && ((this.encoding != null) ? this.encoding.equals(a.encoding) : (a.encoding == null))
                && ((this.displayName != null) ? this.displayName.equals(a.displayName) : (a.displayName == null))
                && ((this.location != null) ? this.location.equals(a.location) : (a.location == null))
                && ((this.mimeType != null) ? this.mimeType.equals(a.mimeType) : (a.mimeType == null))
                && this.messageKey == a.messageKey
                && this.downloadStatus == a.downloadStatus
                && this.flags == a.flags
                && this.recordId == a.recordId
                && this.originalId == a.originalId
                && this.size == a.size;
    }

    @Override
    public Uri getUri() {
        // Null until insert2 or readFromCursor sets uri2. The base update2 uses this URI, so
        // updates go to uri2.
        return uri2;
    }

    @Override
    public ContentValues toContentValues() {
        // recordId is not included, so the provider assigns the row id on insert.
        ContentValues values = new ContentValues();
        values.put("_display_name", displayName);
        values.put("mime_type", mimeType);
        values.put("_size", size);
        values.put("contentId", contentId);
        values.put("_data", filePath);
        values.put("attchment_messageKey", messageKey);
        values.put("location", location);
        values.put("encoding", encoding);
        values.put("attachment_flags", flags);
        values.put("attachment_continue_download_status", downloadStatus);
        return values;
    }

    @Override
    public int hashCode() {
        // A null content id contributes 0 to the hash.
        return super.hashCode() ^ (null == contentId ? 0 : contentId.hashCode());
    }

    /**
     * Creates the list if initialize hasn't run; duplicate and null listeners are ignored.
     */
    public void addListener(ContentIdTarget listener) {
        if (null == listeners) {
            listeners = new ArrayList<ContentIdTarget>();
        }
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Replaces any previous listener list with an empty one.
     */
    public void initialize() {
        uri = MailContract.Attachment.attachmentAllUri;
        listeners = new ArrayList<ContentIdTarget>();
    }

    /**
     * A single String from the lookup on displayName wins. If the lookup gives an array, the
     * stored type is kept when it matches an entry case-insensitively, using the table's spelling;
     * otherwise the first entry is used. For example, stored "image/JPG" and entries
     * {"image/jpeg", "image/jpg"} give "image/jpg". Any other lookup result, or an empty array,
     * returns the stored mimeType.
     */
    public String getMimeType() {
        String result = mimeType;
        Object obj = MimeTypeUtils.lookupMimeTypes(displayName);
        if (obj instanceof String) {
            result = String.valueOf(obj);
        } else if (obj instanceof String[]) {
            String[] exts = (String[]) obj;
            if (exts.length > 0) {
                result = null;
                if (null != mimeType) {
                    for (String e : exts) {
                        if (mimeType.equalsIgnoreCase(e)) {
                            result = e;
                            break;
                        }
                    }
                }
                if (null == result) {
                    result = exts[0];
                }
            }
        }

        if (DEBUG) {
            Log.d("AttachmentDbWrapper", "MimeTypeForThirdApp: " + result + " originalMimeType: " + mimeType);
        }
        return result;
    }

    public Uri getContentUri() {
        // URIs under the "decoremail" authority are rebuilt on thirdAppAttachmentAllUri with the
        // same numeric last segment; for example, a URI ending in /7 becomes
        // thirdAppAttachmentAllUri/7. Long.valueOf throws NumberFormatException if that segment is
        // not a number.
        if (null != uri2 && "decoremail".equals(uri2.getAuthority())) {
            return ContentUris.withAppendedId(MailContract.Attachment.thirdAppAttachmentAllUri, Long.valueOf(uri2.getLastPathSegment()));
        } else {
            return uri2;
        }
    }

    public boolean hasContentId() {
        // Null and "" both count as having no content id.
        return !TextUtils.isEmpty(contentId);
    }

    public boolean isInlineText() {
        // True only for an HTML or plain-text part that has neither a display name nor a file,
        // meaning body text rather than a file attachment.
        return ("text/html".equalsIgnoreCase(mimeType) || "text/plain".equalsIgnoreCase(mimeType)) && null == displayName && null == filePath;
    }

    public boolean isPersisted() {
        // Persistence is judged by originalId, not by recordId.
        return originalId != -1;
    }

    @Override
    public Attachment readFromCursor(Cursor c) {
        uri = MailContract.Attachment.attachmentAllUri;
        recordId = c.getLong(0);
        originalId = recordId;
        uri2 = ContentUris.withAppendedId(MailContract.Attachment.attachmentAllUri, recordId);
        displayName = c.getString(1);
        mimeType = c.getString(2);
        size = c.getLong(3);
        contentId = c.getString(4);
        filePath = c.getString(5);
        messageKey = c.getLong(6);
        location = c.getString(7);
        encoding = c.getString(8);
        flags = c.getInt(9);
        downloadStatus = c.getInt(10);
        return this;
    }

    /**
     * Gives the attachment a new content id (if it has one) and passes the
     * current content id to all listeners.
     */
    public void regenerateContentId() {
        if (hasContentId()) {
            if (DEBUG) {
                Log.d("AttachmentDbWrapper", this + " Old content id:" + contentId);
            }
            // The long millisecond time and the random int are added numerically before string
            // concatenation, so 1000 plus 5 gives "1005@decomail". nextInt yields a value from 0
            // to Integer.MAX_VALUE - 1.
            contentId = System.currentTimeMillis() + new Random().nextInt(Integer.MAX_VALUE) + "@decomail";
            if (DEBUG) {
                Log.d("AttachmentDbWrapper", this + " New content id:" + contentId);
            }
        }

        // Listeners are notified even when there was no content id to regenerate, and then receive
        // the unchanged null or empty value. A null list, as after Parcel construction, notifies
        // nobody.
        if (null != listeners) {
            for (ContentIdTarget l : listeners) {
                l.onContentIdChanged(contentId);
            }
        }
    }

    public void attachFile(File file) {
        // Stores the absolute path, then gives the attachment a new content id so that listeners
        // pick up the change.
        filePath = file.getAbsolutePath();
        regenerateContentId();
    }

    @Override
    public String toString() {
        // The row id, the URIs and the listeners are left out of the text.
        return "[" + displayName + ", " + mimeType + ", " + size + ", " + contentId + ", " + filePath + ", " + messageKey + ", " + location + ", " + encoding + ", " + flags + ", " + downloadStatus + "]";
    }
}
