package jp.norvemex.mb.mail.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import app.device.SecretManager;
import mail.util.AddressUtil;
import mail.util.ListCache;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.SmsManagerReflect;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmailProvider extends ContentProvider {

    // Which thread-related columns an update touched; "changed" marks all of them.
    private static class ChangeFlags {
        boolean readChanged;
        boolean folderChanged;
        boolean threadChanged;
        boolean snippetChanged;
        boolean timeStampChanged;
        boolean attachmentChanged;
        boolean statusChanged;

        /**
         * changed = true marks every column. Otherwise only the keys present in values are marked,
         * and null values marks nothing.
         */
        ChangeFlags(boolean changed, ContentValues values) {
            this.readChanged = changed;
            this.folderChanged = changed;
            this.threadChanged = changed;
            this.snippetChanged = changed;
            this.timeStampChanged = changed;
            this.attachmentChanged = changed;
            this.statusChanged = changed;
            if (values != null) {
                this.readChanged |= values.containsKey("flagRead");
                this.folderChanged |= values.containsKey("folderId");
                this.threadChanged |= values.containsKey("threadId");
                this.snippetChanged |= values.containsKey("snippet");
                this.timeStampChanged |= values.containsKey("timeStamp");
                this.attachmentChanged |= values.containsKey("flagAttachment");
                this.statusChanged |= values.containsKey("status");
            }
        }
    }

    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");
    public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");

    private static final String[] MESSAGE_COLUMNS;
    /**
     * Used by refreshThread and refreshThreadStatus so that every thread column is recomputed.
     */
    private static final ChangeFlags ALL_CHANGED = new ChangeFlags(true, null);

    private static HashMap<String, String> canonicalProjectionMap;
    private static HashMap<String, String> deliveryReportProjectionMap;
    private static HashMap<String, String> groupProjectionMap;
    private static HashMap<String, String> messageProjectionMap;
    private boolean initialized = false;

    /**
     * The address index serves the "in (select address from SecretAddress)" lookups in
     * updateSecretFlags.
     */
    static void createSecretAddressTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append("SecretAddress");
        sb.append(" (_id integer primary key autoincrement, address text);");
        db.execSQL(sb.toString());
        db.execSQL(createIndexSql("SecretAddress", "address"));
    }

    /**
     * Unread counts for both folders are recounted from Message rows rather than adjusted, and
     * only when the read flag or the folder changed.
     */
    private void updateAfterMessageMove(SQLiteDatabase db, long threadId1, long folderId1, long threadId2, long folderId2, ChangeFlags flags) {
        if (flags.readChanged || flags.folderChanged) {
            db.execSQL("update Folder set unreadCount=(select count(*) from Message where Message.folderId=Folder._id and Message.flagRead=0) where (Folder._id=" + folderId1 + " or Folder._id=" + folderId2 + ")");
        }
        // A thread id of -268435456 is skipped in every step below.
        if (threadId1 != -268435456) {
            applyThreadUpdate(db, threadId1, flags);
        }
        if (threadId2 != -268435456 && threadId2 != threadId1) {
            ListCache.removeItem(threadId2, false);
            ListCache.removeItem(threadId1, false);
            applyThreadUpdate(db, threadId2, flags);
            if (threadId1 != -268435456) {
                // message_count must be recounted before the delete below, which removes only
                // threads left at zero.
                db.execSQL("update Threads set message_count =(select count(*) from Message where Message.threadId=Threads._id) where Threads._id=" + threadId1 + " or Threads._id=" + threadId2);
                db.execSQL("delete from Threads where message_count=0 and (Threads._id=" + threadId1 + " or Threads._id=" + threadId2 + ")");
            }
        }
    }

    static void createServerStorageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE  ServerStorag (_id INTEGER PRIMARY KEY,used_storage INTEGER,total_storage INTEGER,actual_mails INTEGER DEFAULT 0, max_mails INTEGER DEFAULT 0, time_stamp INTEGER);");
    }

    // delta 2 removes the message from its thread, 1 adds it; returns {threadId or -1, flagSecret}.
    private long[] adjustThreadCount(SQLiteDatabase db, long messageId, int delta) {
        long threadId;
        long folderId;
        int flagRead;
        int flagSecret;
        Cursor messageCursor = db.query("Message", new String[]{"threadId", "folderId", "flagRead", "flagSecret"}, "_id=" + messageId, null, null, null, null);
        try {
            if (!messageCursor.moveToFirst()) {
                return new long[]{-1, 0};
            }
            threadId = messageCursor.getLong(0);
            folderId = messageCursor.getLong(1);
            flagRead = messageCursor.getInt(2);
            flagSecret = messageCursor.getInt(3);
        } finally {
            messageCursor.close();
        }
        Cursor threadCursor = db.query("Threads", new String[]{"message_count"}, "_id=" + threadId, null, null, null, null);
        int messageCount;
        try {
            if (!threadCursor.moveToFirst()) {
                return new long[]{-1, (long) flagSecret};
            }
            messageCount = threadCursor.getInt(0);
        } finally {
            threadCursor.close();
        }
        ContentValues values;
        if (delta == 2) {
            // Only an unread message moves its folder's unread count.
            if (flagRead == 0) {
                updateFolderUnreadCount(db, folderId, false);
            }
            // A thread whose last message leaves is removed instead of being kept at count 0.
            if (messageCount == 1) {
                db.delete("Threads", "_id=" + threadId, null);
                return new long[]{-1, (long) flagSecret};
            }
            values = new ContentValues();
            values.put("message_count", messageCount - 1);
            db.update("Threads", values, "_id=" + threadId, null);
        } else if (delta == 1) {
            if (flagRead == 0) {
                updateFolderUnreadCount(db, folderId, true);
            }
            values = new ContentValues();
            values.put("message_count", messageCount + 1);
            db.update("Threads", values, "_id=" + threadId, null);
        }
        return new long[]{threadId, (long) flagSecret};
    }

    static void createTemplateTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append("Template");
        sb.append(" (_id INTEGER PRIMARY KEY, ");
        sb.append("title TEXT, ");
        sb.append("file_path TEXT, ");
        sb.append("size INTEGER NOT NULL, ");
        sb.append("create_time INTEGER NOT NULL, ");
        sb.append("last_used_time INTEGER DEFAULT 0, ");
        sb.append("flag_view INTEGER DEFAULT 0, ");
        sb.append("thumbnail_path TEXT");
        sb.append(");");
        db.execSQL(sb.toString());
        for (String column : new String[]{"create_time", "last_used_time"}) {
            db.execSQL(createIndexSql("Template", column));
        }
    }

    // Re-inserts recipients lacking a refined number in batches of 50 rows, then deletes the old rows.
    private void refreshRecentRecipients(SQLiteDatabase db) {
        try {
            Cursor countCursor = db.query("RecentRecipient", MailContract.RecentRecipients.columns, "refined_number is null", null, null, null, "last_used_time DESC");
            if (countCursor != null) {
                try {
                    int resultCount = countCursor.getCount();
                    if (resultCount > 0) {
                        StringBuilder selectBuilder;
                        long prof = System.currentTimeMillis();
                        db.beginTransactionNonExclusive();
                        try {
                            // Every matched id is collected here and deleted only after all
                            // inserts have run. The re-inserted rows get fresh ids, so this list
                            // never hits them.
                            selectBuilder = new StringBuilder("delete from RecentRecipient where _id in (");
                            StringBuilder insertNewVals = new StringBuilder("insert into RecentRecipient(phone_number,last_used_time,type,flagSecret,mime_type,refined_number) select * from (");
                            countCursor.moveToNext();
                            selectBuilder.append(countCursor.getLong(0));
                            selectBuilder.append(",");
                            appendAddressUnionRow(countCursor, insertNewVals, false);
                            // i counts the rows consumed so far. A batch is flushed at every 50th
                            // i, and the next row then opens a new statement without the union
                            // prefix.
                            for (int i = 1; i <= resultCount; i++) {
                                if (i > resultCount - 1) {
                                    db.execSQL(insertNewVals.append(")").toString());
                                    break;
                                }
                                countCursor.moveToNext();
                                selectBuilder.append(countCursor.getLong(0));
                                selectBuilder.append(",");
                                appendAddressUnionRow(countCursor, insertNewVals, true);
                                if (i % 50 == 0) {
                                    db.execSQL(insertNewVals.append(")").toString());
                                    // Stops here when the row just flushed was the last one, so no
                                    // empty statement is started.
                                    if (i == resultCount - 1) {
                                        break;
                                    }
                                    i++;
                                    insertNewVals = new StringBuilder("insert into RecentRecipient(phone_number,last_used_time,type,flagSecret,mime_type,refined_number) select * from (");
                                    countCursor.moveToNext();
                                    selectBuilder.append(countCursor.getLong(0));
                                    selectBuilder.append(",");
                                    appendAddressUnionRow(countCursor, insertNewVals, false);
                                }
                            }
                            if (selectBuilder.length() > 1) {
                                // Drops the trailing comma before closing the id list.
                                db.execSQL(selectBuilder.deleteCharAt(selectBuilder.length() - 1).append(")").toString());
                            }
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                        } finally {
                            db.endTransaction();
                        }
                        MailLog.logVerbose("Mail.secret", "update recent recipients spend time:" + (System.currentTimeMillis() - prof));
                    }
                } finally {
                    countCursor.close();
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    static void createThreadsTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append("Threads");
        sb.append(" (");
        sb.append("_id INTEGER PRIMARY KEY,");
        sb.append("date INTEGER DEFAULT 0,");
        sb.append("message_count INTEGER DEFAULT 0,");
        sb.append("recipient_ids TEXT,");
        sb.append("snippet TEXT,");
        sb.append("read INTEGER DEFAULT 1,");
        sb.append("thread_type INTEGER DEFAULT 0,");
        sb.append("error INTEGER DEFAULT 0,");
        sb.append("status INTEGER DEFAULT 0,");
        sb.append("has_draft INTEGER DEFAULT 0,");
        sb.append("has_attachment INTEGER DEFAULT 0");
        sb.append(");");
        db.execSQL(sb.toString());
        db.execSQL(createIndexSql("Threads", "recipient_ids"));
    }

    private void refreshThread(SQLiteDatabase db, long threadId) {
        updateThreadFlags(db, threadId, ALL_CHANGED);
    }

    private int deleteAddresses(SQLiteDatabase db, String selection, String[] selectionArgs) {
        StringBuilder ids = new StringBuilder();
        Cursor cursor = queryCanonicalAddresses(db, new String[]{"_id"}, selection, selectionArgs, null);
        try {
            int count = cursor.getCount();
            // With no match, Address is not touched and 0 is returned.
            if (count == 0) {
                return 0;
            }
            ids.append("_id in (");
            if (cursor.moveToNext()) {
                ids.append(cursor.getLong(0));
            }
            // Bounded by the count so that a failed move only shortens the id list.
            for (int i = 1; i < count; i++) {
                if (cursor.moveToNext()) {
                    ids.append(",");
                    ids.append(cursor.getLong(0));
                }
            }
            ids.append(")");
        } finally {
            cursor.close();
        }
        return db.delete("Address", ids.toString(), null);
    }

    private void refreshThreadStatus(SQLiteDatabase db, long threadId) {
        updateThreadFlags(db, threadId, ALL_CHANGED);
    }

    /**
     * Removes only the files on disk. The Attachment rows are left in place.
     */
    private void deleteAttachmentFiles(SQLiteDatabase db, String selection, String[] selectionArgs) {
        Cursor c = db.rawQuery(SQLiteQueryBuilder.buildQueryString(false, "Attachment", new String[]{"_data"}, selection, null, null, null, null), selectionArgs);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String oldPath = c.getString(0);
                    if (oldPath != null) {
                        File file = getFileForPath(getContext(), oldPath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    private void updateThreadFlags(SQLiteDatabase db, long threadId, ChangeFlags flags) {
        if (flags.readChanged || flags.threadChanged) {
            // There are two statements, one per direction: read becomes 0 while any message in the
            // thread is unread, and 1 otherwise.
            db.execSQL("update Threads set read=0 where 0<(select count(*) from Message where Message.threadId=" + threadId + " and Message.flagRead=0) and _id=" + threadId);
            db.execSQL("update Threads set read=1 where 0=(select count(*) from Message where Message.threadId=" + threadId + " and Message.flagRead=0) and _id=" + threadId);
        }
        if (flags.attachmentChanged || flags.threadChanged) {
            // has_attachment is the highest flagAttachment in the thread, or NULL when the thread
            // has no messages.
            db.execSQL("update Threads set has_attachment=(select max(Message.flagAttachment) from Message where Message.threadId=" + threadId + ") where _id=" + threadId);
        }
        if (flags.statusChanged || flags.folderChanged || flags.threadChanged) {
            // Status comes from the newest message in folder -3. For example, message status 2
            // gives thread status 1 and 3 gives 3. With no such message the case sees NULL and
            // yields 0.
            db.execSQL("update Threads set status = case ( select status from Message where Message.threadId=" + threadId + " and Message.folderId=-3 order by Message.timeStamp desc limit 1) when 0 then 1 when 2 then 1 when 3 then 3 when 4 then 4 when 5 then 1 when 6 then 1 when 7 then 7 when 8 then 1 else 0 end where Threads._ID = " + threadId);
        }
    }

    private void deleteMessageAttachments(SQLiteDatabase db, String messageId, String selection, String[] selectionArgs) {
        if (messageId != null) {
            // The message key comes first in the selection, so its argument is prepended to keep
            // the placeholders aligned.
            selection = withExtraSelection("attchment_messageKey=?", selection);
            selectionArgs = prependSelectionArg(messageId, selectionArgs);
        }
        deleteAttachmentFiles(db, selection, selectionArgs);
    }

    private void applyThreadUpdate(SQLiteDatabase db, long threadId, ChangeFlags flags) {
        updateThreadFlags(db, threadId, flags);
    }

    private int syncSmsMessage(String messageId) {
        int result;
        SmsManagerReflect smsManager = new SmsManagerReflect();
        try {
            // A non-numeric id returns 0 without trying the delete.
            result = smsManager.deleteMessage(Integer.parseInt(messageId)) ? 1 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
        // Observers of ICC_URI are notified only when a message was actually deleted.
        if (result != 0) {
            getContext().getContentResolver().notifyChange(ICC_URI, null);
        }
        return result;
    }

    private void registerRestoreReceiver() {
        // Unregistering first keeps a repeated call from registering the same receiver twice.
        unregisterRestoreReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.norvemex.mb.mail.RESTORE_MESSAGES_START");
        filter.addAction("jp.norvemex.mb.mail.RESTORE_MESSAGES_FINISH");
        if (MessageUtil.isAndroid14OrLater()) {
            // 4 is Context.RECEIVER_NOT_EXPORTED. Android 14 requires an exported flag for
            // runtime-registered receivers.
            getContext().registerReceiver(this.restoreReceiver, filter, 4);
        } else {
            getContext().registerReceiver(this.restoreReceiver, filter);
        }
    }

    private void deleteOrphanAttachments(SQLiteDatabase db) {
        // Files go first because their paths are read from the rows the next line deletes.
        deleteAttachmentFiles(db, "attchment_messageKey NOT IN (SELECT _id FROM Message)", null);
        db.delete("Attachment", "attchment_messageKey NOT IN (SELECT _id FROM Message)", null);
    }

    /**
     * Evicts the list cache entry for column 0 of the first row. Moving back to before the first
     * row leaves the cursor open for the caller to iterate from the start.
     */
    private void refreshThreadFromCursor(Cursor c) {
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ListCache.removeItem(c.getLong(0), false);
                }
            } finally {
                c.moveToPrevious();
            }
        }
    }

    /**
     * Deletes the template file and thumbnail of each matched row. The Template rows are not
     * touched.
     */
    private void deleteTemplateFiles(SQLiteDatabase db, String templateId, String whereClause, String[] whereArgs) {
        if (templateId != null) {
            whereClause = buildIdSelection("?", whereClause);
            whereArgs = prependSelectionArg(templateId, whereArgs);
        }
        Cursor c = db.query("Template", new String[]{"file_path", "thumbnail_path"}, whereClause, whereArgs, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String filePath = c.getString(0);
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    String thumbPath = c.getString(1);
                    if (thumbPath != null) {
                        File thumbFile = new File(thumbPath);
                        if (thumbFile.exists()) {
                            thumbFile.delete();
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    private void unregisterRestoreReceiver() {
        if (this.restoreReceiver != null) {
            try {
                // IllegalArgumentException is thrown when the receiver is not registered. It is
                // ignored so the call also works before the first registration.
                getContext().unregisterReceiver(this.restoreReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * The table name is lowercased but the column is not, e.g. ("Template", "create_time") gives
     * "drop index if exists template_create_time;".
     */
    static String dropIndexSql(String tableName, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("drop index if exists ");
        sb.append(tableName.toLowerCase());
        sb.append("_");
        sb.append(columnName);
        sb.append(";");
        return sb.toString();
    }

    private void initIfNeeded(int match) {
        // Runs only for match codes 0, 2, 7 and 28674, and only while initialized is false.
        if ((match == 0 || match == 2 || match == 7 || match == 28674) && !this.initialized) {
            MessageUtil.startWidgetAndInfoSignServices(getContext());
        }
    }

    private void noOpUpdate(String sortOrder, int matcherID, Uri uri, String[] projection, String selection, String[] selectionArgs, String extraKey) {
    }

    private int updateGroupAddressMap(SQLiteDatabase db, ContentValues values, String whereClause, String[] whereArgs) {
        // A missing group_id or an empty address is rejected before anything is written.
        if (values.getAsLong("group_id") == null) {
            throw new IllegalArgumentException("no group id error");
        }
        String address = values.getAsString("address");
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("no address error");
        }
        String phoneNumber;
        // real_address keeps a phone number without separators and any other address as given. The
        // canonical id is looked up with the raw address.
        if (AddressUtil.isPhoneNumber(address)) {
            phoneNumber = PhoneNumberUtils.stripSeparators(address);
        } else {
            phoneNumber = address;
        }
        long addId = getOrCreateCanonicalAddressId(db, address);
        long groupId = values.getAsLong("group_id").longValue();
        ContentValues addAddMapCv = new ContentValues(2);
        addAddMapCv.put("group_id", Long.valueOf(groupId));
        addAddMapCv.put("address_id", Long.valueOf(addId));
        addAddMapCv.put("real_address", phoneNumber);
        // Every row matching whereClause receives the same group, address id and real address.
        return db.update("GroupAddressMap", addAddMapCv, whereClause, whereArgs);
    }

    private Set<Long> resolveAddressIds(SQLiteDatabase db, List<String> addressCollection) {
        Set<Long> addressIds = new HashSet<>(addressCollection.size());
        for (String str : addressCollection) {
            // The placeholder token is skipped, ids of -1 are dropped, and the set removes
            // duplicates.
            if (!str.equals("insert-address-token")) {
                long addId = getOrCreateCanonicalAddressId(db, str);
                if (addId != -1) {
                    addressIds.add(Long.valueOf(addId));
                }
            }
        }
        return addressIds;
    }

    // Rebuilds the SecretAddress table, inserting the addresses in batches of 50.
    private int rebuildSecretAddresses(SQLiteDatabase db) {
        int ret = 0;
        long beginTime = System.currentTimeMillis();
        // The table is cleared before the list is read, so an empty list leaves it empty and
        // returns 0.
        db.execSQL("delete from SecretAddress");
        ArrayList<String> alist = SecretManager.getSecretAddresses();
        int resultCount = alist.size();
        if (resultCount > 0) {
            StringBuilder insertNewAddrs = new StringBuilder("insert into SecretAddress(address) select * from (");
            insertNewAddrs.append("select ");
            insertNewAddrs.append(DatabaseUtils.sqlEscapeString(String.valueOf(alist.get(0))));
            for (int i = 1; i <= resultCount; i++) {
                if (i > resultCount - 1) {
                    db.execSQL(insertNewAddrs.append(")").toString());
                    break;
                }
                // Values go through sqlEscapeString as quoted literals. UNION also collapses
                // duplicates within a batch, so the returned list size can exceed the rows
                // inserted.
                insertNewAddrs.append(" UNION ").append("select ").append(DatabaseUtils.sqlEscapeString(String.valueOf(alist.get(i))));
                // Batching matches refreshRecentRecipients: the first statement holds 51 values
                // and later ones 50 each.
                if (i % 50 == 0) {
                    db.execSQL(insertNewAddrs.append(")").toString());
                    if (i == resultCount - 1) {
                        break;
                    }
                    i++;
                    insertNewAddrs = new StringBuilder("insert into SecretAddress(address) select * from (");
                    insertNewAddrs.append("select ");
                    insertNewAddrs.append(DatabaseUtils.sqlEscapeString(String.valueOf(alist.get(i))));
                }
            }
        }
        ret = resultCount;
        MailLog.logVerbose("Mail.secret", "updateSecretAddresses spend time:" + (System.currentTimeMillis() - beginTime));
        return ret;
    }

    private Cursor querySmsMessages() {
        ArrayList<SmsMessage> messages = new SmsManagerReflect().getAllMessages();
        MatrixCursor cursor = new MatrixCursor(MESSAGE_COLUMNS, messages.size());
        long i = 0;
        for (SmsMessage message : messages) {
            // i advances even when a message yields no row, so each row keeps its position in the
            // full list.
            long refId = i + 1;
            ArrayList<String> row = buildIccSmsRow(message, i);
            if (row != null) {
                cursor.addRow(row);
            }
            i = refId;
        }
        return watchIccCursor(cursor);
    }

    private void updateSecretFlags(SQLiteDatabase db, boolean hasSecretAddresses) {
        long beginTime = System.currentTimeMillis();
        if (hasSecretAddresses) {
            // mime_type 1 addresses match the whole value, ignoring case. mime_type 0 addresses
            // match on their last 10 characters, e.g. "09012345678" is compared as "9012345678".
            db.execSQL("update CanonicalAddress set flagSecret = 1 where flagSecret != 1 and ((mime_type = 1 and address COLLATE NOCASE in (select address from SecretAddress)) or (mime_type = 0 and substr(address,-10,10) in (select address from SecretAddress)))");
            db.execSQL("update CanonicalAddress set flagSecret = 0 where flagSecret!= 0 and ((mime_type = 1 and address COLLATE NOCASE not in (select address from SecretAddress)) or (mime_type = 0 and substr(address,-10,10) not in (select address from SecretAddress)))");
            db.execSQL("update RecentRecipient set flagSecret = 1 where flagSecret != 1 and ((mime_type = 1 and refined_number COLLATE NOCASE in (select address from SecretAddress)) or (mime_type = 0 and substr(refined_number,-10,10) in (select address from SecretAddress)))");
            db.execSQL("update RecentRecipient set flagSecret = 0 where flagSecret!= 0 and ((mime_type = 1 and refined_number COLLATE NOCASE not in (select address from SecretAddress)) or (mime_type = 0 and substr(refined_number,-10,10) not in (select address from SecretAddress)))");
            // Message flags read CanonicalAddress.flagSecret, so the CanonicalAddress updates
            // above must run first. A message with no Address rows sums to NULL, which is neither
            // > 0 nor = 0, so its flag is left as it is.
            db.execSQL("update Message set flagSecret = 1 where flagSecret!= 1 and folderId in (select _id from Folder where folderType != 2 and folderType != 3 UNION select -5) and (select sum(CanonicalAddress.flagSecret) from Address left join CanonicalAddress on Address.address_id = CanonicalAddress._id where Message._id = Address.msg_id) > 0");
            db.execSQL("update Message set flagSecret = 0 where flagSecret != 0 and folderId in (select _id from Folder where folderType != 2 and folderType != 3 UNION select -5) and (select sum(CanonicalAddress.flagSecret) from Address left join CanonicalAddress on Address.address_id = CanonicalAddress._id where Message._id = Address.msg_id) = 0");
            // In folders of type 2 or 3, addresses with address_type 0 do not count toward the
            // secret flag.
            db.execSQL("update Message set flagSecret = 1 where flagSecret!= 1 and folderId in (select _id from Folder where folderType = 2 or folderType = 3) and (select sum(CanonicalAddress.flagSecret) from Address left join CanonicalAddress on Address.address_id = CanonicalAddress._id where Message._id = Address.msg_id and Address.address_type != 0) > 0");
            db.execSQL("update Message set flagSecret = 0 where flagSecret != 0 and folderId in (select _id from Folder where folderType = 2 or folderType = 3) and (select sum(CanonicalAddress.flagSecret) from Address left join CanonicalAddress on Address.address_id = CanonicalAddress._id where Message._id = Address.msg_id and Address.address_type != 0) = 0");
        } else {
            db.execSQL("update CanonicalAddress set flagSecret = 0 where flagSecret = 1");
            db.execSQL("update RecentRecipient set flagSecret = 0 where flagSecret = 1");
            db.execSQL("update Message set flagSecret = 0 where flagSecret = 1");
        }
        MailLog.logVerbose("Mail.secret", "updateSecretFlags spend time:" + (System.currentTimeMillis() - beginTime));
    }

    private void refreshSecretAddresses(SQLiteDatabase db) {
        db.beginTransactionNonExclusive();
        try {
            // The SecretAddress delete and all flag updates share one transaction. An exception
            // rolls all of them back and skips the notification.
            updateSecretFlags(db, rebuildSecretAddresses(db) != 0);
            db.setTransactionSuccessful();
            SecretManager.notifyProvidersChanged(false);
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Attachment files live in a directory named "db_att" under the database path.
     */
    public static File getAttachmentDbFile(Context context) {
        return context.getDatabasePath("db_att");
    }

    public static File getAttachmentFile(Context context, String fileName) {
        return new File(getAttachmentDbFile(context), fileName);
    }

    /**
     * Does nothing when exceptPath is null. Otherwise it deletes every matched thumbnail except
     * the one at exceptPath.
     */
    private void deleteStaleThumbnails(SQLiteDatabase db, String templateId, String whereClause, String[] whereArgs, String exceptPath) {
        if (exceptPath != null) {
            if (templateId != null) {
                whereClause = buildIdSelection("?", whereClause);
                whereArgs = prependSelectionArg(templateId, whereArgs);
            }
            Cursor c = db.query("Template", new String[]{"thumbnail_path"}, whereClause, whereArgs, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String thumbPath = c.getString(0);
                        if (!exceptPath.equals(thumbPath) && thumbPath != null) {
                            File thumbFile = new File(thumbPath);
                            if (thumbFile.exists()) {
                                thumbFile.delete();
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    public static long getAttachmentStorageSize(Context context) {
        File dir = getAttachmentDbFile(context);
        if (!dir.exists()) {
            return 0;
        }
        long size = 0;
        // Only direct children are summed. A missing directory counts as 0.
        for (File file : dir.listFiles()) {
            size += file.length();
        }
        return size;
    }

    /**
     * Returns a new array and leaves the caller's untouched, e.g. ("5", {"a"}) gives {"5", "a"}.
     */
    private static String[] prependSelectionArg(String arg, String[] selectionArgs) {
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{arg};
        }
        String[] result = new String[selectionArgs.length + 1];
        result[0] = arg;
        System.arraycopy(selectionArgs, 0, result, 1, selectionArgs.length);
        return result;
    }

    private String withExtraSelection(String baseSelection, String extraSelection) {
        if (extraSelection == null) {
            return baseSelection;
        }
        // The extra clause is wrapped in parentheses so an OR inside it cannot bind across the
        // AND, e.g. "k=?" and "a=1 OR b=2" give "k=? AND (a=1 OR b=2)".
        return new StringBuilder(baseSelection).append(" AND (").append(extraSelection).append(')').toString();
    }

    private String buildIdSelection(String idValue, String extraSelection) {
        StringBuilder selection = new StringBuilder(256);
        selection.append("_id=");
        // idValue is inserted literally. Callers pass "?" and bind the id through the arguments.
        selection.append(idValue);
        if (extraSelection != null) {
            selection.append(" AND (");
            selection.append(extraSelection);
            selection.append(')');
        }
        return selection.toString();
    }
}
