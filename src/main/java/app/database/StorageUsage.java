/*
 * Records server storage figures and maps them to and from a row of the server storage provider
 * table. The figures are used and total storage, current and maximum mail counts, and a time
 * stamp.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import jp.norvemex.mb.mail.db.DbRecord;
import jp.norvemex.mb.mail.provider.MailContract;

public class StorageUsage extends DbRecord {

    public float usedStorage;

    public float totalStorage;
    
    public int actualMails;

    public int maxMails;

    public long timeStamp;

    public StorageUsage() {
        this.uri = MailContract.ServerStorage.contentUri;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("used_storage", usedStorage);
        values.put("total_storage", totalStorage);
        values.put("actual_mails", actualMails);
        values.put("max_mails", maxMails);
        values.put("time_stamp", timeStamp);
        return values;
    }

    @Override
    public StorageUsage readFromCursor(Cursor cursor) {
        uri = MailContract.ServerStorage.contentUri;
        // Columns are read by position 0 to 5, so the projection must list the id first and then
        // the fields in the order toContentValues writes them.
        recordId = cursor.getLong(0);
        usedStorage = cursor.getFloat(1);
        totalStorage = cursor.getFloat(2);
        actualMails = cursor.getInt(3);
        maxMails = cursor.getInt(4);
        timeStamp = cursor.getLong(5);
        return this;
    }

}
