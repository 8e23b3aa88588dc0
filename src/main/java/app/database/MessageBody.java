/*
 * Holds the stored body of one message and converts it to and from a row of the body table in the
 * mail content provider. The body has HTML and text content, reply parts, a source message key and
 * intro text, all keyed by messageKey. queryByMessageKey fetches the first row matching a key, and
 * toContentValues gives the values to write back.
 */
package app.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.norvemex.mb.mail.db.DbRecord;
import jp.norvemex.mb.mail.provider.MailContract;

public class MessageBody extends DbRecord {

    public long messageKey;

    public String htmlContent;

    public String textContent;

    public String htmlReply;

    public String textReply;

    public long sourceMessageKey;

    public String introText;

    public MessageBody() {
        uri = MailContract.Body.bodyAllUri;
    }

    /**
     * Closes the cursor.
     */
    private static MessageBody firstFromCursor(Cursor c) {
        // Only the first row is read, and further rows for the same key are ignored. With no rows
        // the method falls through to return null.
        try {
            if (c.moveToFirst()) {
                return (MessageBody)DbRecord.createFromCursor(c, MessageBody.class);
            }
        } finally {
            c.close();
        }
        return null;
    }
    
    public static MessageBody queryByMessageKey(Context context,long messageKey) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor query = contentResolver.query(MailContract.Body.bodyAllUri,
                MailContract.Body.columns, "body_messageKey=?", 
                new String[] { Long.toString(messageKey) }, null);

        return firstFromCursor(query);
    }
    
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("body_messageKey", messageKey);
        values.put("htmlContent", htmlContent);
        values.put("textContent", textContent);
        values.put("htmlReply", htmlReply);
        values.put("textReply", textReply);
        values.put("sourceMessageKey",sourceMessageKey);
        values.put("introText", introText);
        
        return values;
    }

    @Override
    public MessageBody readFromCursor(Cursor cursor) {
        uri = MailContract.Body.bodyAllUri;
        // Columns 1 to 7 are read by position, so MailContract.Body.columns must keep this order.
        // Column 0 is not read, and recordId is not set here.
        messageKey = cursor.getLong(1);
        htmlContent = cursor.getString(2);
        textContent = cursor.getString(3);
        htmlReply = cursor.getString(4);
        textReply = cursor.getString(5);
        sourceMessageKey = cursor.getLong(6);
        introText = cursor.getString(7);
        
        return this;
    }
}
