package jp.norvemex.mb.mail.provider;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import mail.util.AddressUtil;
import mail.util.AdFolderUtil;
import mail.util.MailLog;
import mail.util.SmsManagerReflect;
import app.database.ContentHelper;
import app.device.SecretManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.norvemex.mb.mail.ui.PictogramManager;

/**
 * Content provider for the mail database.
 */
public class EmailProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");
    public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");

    private static HashMap<Long, Integer> pendingErrorTypes = null;
    private static final String[] TABLE_NAMES = {"Message", "Attachment", "Body", "ServerStorag", "Address",
            "RecentRecipient", "Folder", "Threads", "recent_pictograms", "CanonicalAddress", "DeliveryReport", "Rules",
            "Template", "MailGroup", "GroupAddressMap", "IndividualRingtone", "MyEmoji", "DecorePicture",
            "SecretAddress"};
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
    private static final String[] MESSAGE_COLUMNS;
    private static final String[] ADDRESS_COLUMNS;
    private static HashMap<String, String> messageProjectionMap;
    private static HashMap<String, String> threadProjectionMap;
    private static HashMap<String, String> addressProjectionMap;
    private static HashMap<String, String> attachmentProjectionMap;
    private static HashMap<String, String> folderProjectionMap;
    private static HashMap<String, String> groupProjectionMap;
    private static HashMap<String, String> ruleProjectionMap;
    private static HashMap<String, String> templateProjectionMap;
    private static HashMap<String, String> pictureProjectionMap;

    public static long getDatabaseSize(Context context) {
        // Only the main database file is measured, and 0 is returned when the file does not exist
        // yet.
        File file = context.getDatabasePath("DecoreMailProvider.db");
        if (!file.exists()) {
            return 0;
        } else {
            return file.length();
        }
    }


    private Cursor watchIccCursor(Cursor cursor) {
        ContentResolver cr = getContext().getContentResolver();
        // Observers registered on ICC_URI are notified for this cursor.
        cursor.setNotificationUri(cr, ICC_URI);
        return cursor;
    }

    private Cursor queryIccAddress(String iccUriId) {
        Cursor cursor = null;

        cursor = queryIccMessage(iccUriId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // result of query for address is the first row
                    MatrixCursor iccAddress = new MatrixCursor(ADDRESS_COLUMNS, 1);
                    ArrayList<Object> addressRow = new ArrayList<Object>();
                    addressRow.add(cursor.getLong(cursor
                            .getColumnIndexOrThrow("_id")));
                    addressRow.add(cursor.getString(cursor
                            .getColumnIndexOrThrow("address")));
                    iccAddress.addRow(addressRow);
                    return iccAddress;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    private Cursor queryIccMessage(String iccUriId) {
        // A non-numeric id throws NumberFormatException.
        int ciccUriId = Integer.parseInt(iccUriId);
        ArrayList<SmsMessage> messages = new SmsManagerReflect().getAllMessages();
        if (messages != null) {
            int length = messages.size();
            for (int i = 0; i < length; ++i) {
                SmsMessage message = messages.get(i);
                int iccId = message.getIndexOnIcc();
                // Matching is by the message's index on the ICC. The row's _id is the message's
                // position in the returned list, not that index.
                if (ciccUriId == iccId) {
                    MatrixCursor iccMessage = new MatrixCursor(MESSAGE_COLUMNS, 1);
                    ArrayList<String> addressRow = buildIccSmsRow(message, i);
                    if (addressRow != null) {
                        iccMessage.addRow(addressRow);
                    }
                    // If a secret-blocked sender left no row, an empty cursor is returned. null is
                    // returned only when no message has the index.
                    return watchIccCursor(iccMessage);
                }
            }
        }
        return null;
    }

    private ArrayList<String> buildIccSmsRow(SmsMessage message, long id) {
        // While secret blocking is on, a message from a secret sender yields no row. Callers then
        // get an empty cursor.
        if (SecretManager.isSecretBlocked()) {
            if (!TextUtils.isEmpty(message.getDisplayOriginatingAddress())) {
                if (SecretManager.isSecretAddress(message.getDisplayOriginatingAddress())) {
                    return null;
                }
            }
        }
        // the row keeps the raw column values, not only strings
        ArrayList row = new ArrayList();
        row.add(Long.valueOf(id));
        row.add(message.getServiceCenterAddress());
        row.add(message.getDisplayOriginatingAddress());
        row.add(String.valueOf(message.getMessageClass()));
        row.add(message.getDisplayMessageBody());
        row.add(Long.valueOf(message.getTimestampMillis()));
        row.add(Integer.valueOf(message.getStatusOnIcc()));
        row.add(Integer.valueOf(message.getIndexOnIcc()));
        row.add(Boolean.valueOf(message.isStatusReportMessage()));
        row.add("sms");
        row.add(Integer.valueOf(0));
        row.add(Integer.valueOf(0));

        return row;
    }

    /**
     * Gets the spam thread ID if there is one for this recipients. Otherwise create it.
     * @param context the context object to use.
     * @param recipients the recipients to use.
     * @return the thread ID
     */
    public static long getSpamThreadIdForRecipients(Context context, Set<String> recipients) {
        return queryThreadId(context, recipients, true);
    }

    /**
     * Gets the threadID for a single recipient
     * @param context the context object to use.
     * @param recipient the recipient to use.
     * @return the thread ID
     */
    public static long getThreadIdForRecipient(Context context, String recipient) {
        Set<String> recipients = new HashSet<String>();
        recipients.add(recipient);
        return getThreadIdForRecipients(context, recipients);
    }

    /**
     * Gets the threadID for a list of recipients.
     * @param context the context object to use.
     * @param recipients the recipients to use.
     * @return the thread ID
     */
    public static long getThreadIdForRecipients(Context context, Set<String> recipients) {
        return queryThreadId(context, recipients, false);
    }

    private static long queryThreadId(Context context, Set<String> recipients, boolean isSpam) {
        // using a fixed project uri to get corresponding thread
        StringBuilder builder = new StringBuilder();
        builder.append("content://decoremail").append("/").append("getThreadID");
        Uri.Builder uriBuilder = (Uri.parse(builder.toString()).buildUpon());

        for (String recipient : recipients) {
            if (AddressUtil.isEmailAddress(recipient)) {
                recipient = AddressUtil.extractAddress(recipient);
            }
            uriBuilder.appendQueryParameter("recipient", recipient);
        }
        uriBuilder.appendQueryParameter("isSpam", Boolean.valueOf(isSpam).toString());
        Uri uri = uriBuilder.build();

        Cursor cursor = ContentHelper.query(context, context.getContentResolver(),
                uri, new String[] {
                    "_id"
                }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        // Reached when the query returns null or no row.
        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }


    static final int ROW_COUNT_PERQUERY = 2000;

    private Cursor queryInBatches(SQLiteDatabase db, SQLiteQueryBuilder qb, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);

        int rowsRet = cursor.getCount();
        // Above 2000 rows the result is re-read in LIMIT windows and merged, so no single cursor
        // holds more than 2000 rows. For 4500 rows the windows are "0,2000", "2000,2000" and
        // "4000,500".
        if (rowsRet > ROW_COUNT_PERQUERY) {
            cursor.close();

            ArrayList<Cursor> cursors = new ArrayList<Cursor>();

            int start = 0;
            int count = rowsRet;

            if (rowsRet > ROW_COUNT_PERQUERY) {
                while (count > 0) {
                    int limit = Math.min(ROW_COUNT_PERQUERY, count);
                    String cLimit = start + "," + limit;

                    // Both counters move by the full chunk size. The last window's limit is cut to
                    // what is left, and count ending at or below zero stops the loop.
                    start += ROW_COUNT_PERQUERY;
                    count -= ROW_COUNT_PERQUERY;

                    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, cLimit);

                    cursors.add(c);
                }

                cursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
            }

        }

        return cursor;
    }

    private String joinIds(Set<Long> ids){
        String joinThreadIds = "";
        // Ids are sorted and joined with single spaces, so the same recipient set always gives the
        // same string whatever the set's order. {42, 7, 15} becomes "7 15 42", and an empty set
        // becomes "".
        long[] recipientIds = toSortedLongArray(ids);
        int size = recipientIds.length;
        StringBuilder idsBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                idsBuilder.append(' ');
            }
            idsBuilder.append(recipientIds[i]);
        }
        joinThreadIds = idsBuilder.toString();
        return joinThreadIds;
    }

    private String buildRecipientIdString(SQLiteDatabase db, List<String> recipient) {
        Set<Long> recipientIds = resolveAddressIds(db, recipient);
        return joinIds(recipientIds);
    }

    static public File getFileForPath(Context context, String path) {
        return new File(path);
    }

    private long getOrCreateCanonicalAddressId(SQLiteDatabase db, String address) {
        // Empty or null addresses never create a row. -1 stands for no id.
        if (TextUtils.isEmpty(address)) {
            return -1;
        }
        // 更新CanonicalAddress
        String refinedAddress = address;
        if (AddressUtil.isPhoneNumber(address)) {
            refinedAddress = PhoneNumberUtils.stripSeparators(address);
        }
        // Non-phone addresses are compared case-insensitively.
        String selection = "address = ? COLLATE NOCASE";
        String[] selectionArgs = new String[] {
            refinedAddress
        };
        // For phone numbers the exact match is replaced by a suffix match on the value from
        // lastTenDigits. Stored numbers with different prefixes but the same trailing digits then
        // resolve to one CanonicalAddress row.
        if (AddressUtil.isPhoneNumber(address)) {
            String lastTenDigits = AddressUtil.lastTenDigits(refinedAddress);
            if (lastTenDigits != null) {
                // match numbers that end with the same digits
                selection = "address LIKE ?";
                selectionArgs = new String[] {
                    "%" + lastTenDigits
                };
            }
        }

        // 从db中查找数据，获取id
        Cursor cursor = null;
        try {
            // A null db falls back to the provider's own database.
            SQLiteDatabase dataBase = db != null ? db : getDatabase(getContext());
            cursor = dataBase.query("CanonicalAddress",
                    new String[] {
                        "_id",
                        "address",
                        "flagSecret"
                    }, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                ContentValues updateValues = new ContentValues(4);
                // Only the first matching row is used. Its stored address is rewritten to the
                // refined form and its flagSecret is resynced with SecretManager, and the update
                // runs only when one of these changed.
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    String existingAddress = cursor.getString(1);
                    int flagSecret = cursor.getInt(2);

                    if (!TextUtils.isEmpty(refinedAddress)) {
                        if (!refinedAddress.equals(existingAddress)) {
                            updateValues.put("address", refinedAddress);
                        }
                    }
                    int secretState = 0;
                    if (SecretManager.isSecretAddress(refinedAddress)) {
                        secretState = 1;
                    }
                    if (secretState != flagSecret) {
                        updateValues.put("flagSecret", secretState);
                    }

                    if (updateValues.size() > 0) {
                        String updateWhere = "_id=" + id;
                        dataBase.update("CanonicalAddress", updateValues,
                                updateWhere, null);
                    }
                    return id;
                }

                // No match, so a new row is added. mime_type is 0 for phone numbers and 1 for
                // anything else, and the return is the new row id, or -1 if the insert fails.
                updateValues.put("address", refinedAddress);
                updateValues.put("flagSecret",
                        SecretManager.isSecretAddress(refinedAddress) ? 1 : 0);
                updateValues.put("mime_type",
                        AddressUtil.isPhoneNumber(address) ? 0 : 1);
                return dataBase.insert("CanonicalAddress", "foo", updateValues);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // All operations run in one transaction. If any of them throws, none of the changes are
        // kept.
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * For ("Folder", "x", "integer") this gives "alter table Folder add column x integer;".
     */
    static String buildAddColumnSql(String tableSrc, String column, String columnType) {
        StringBuilder sb = new StringBuilder();
        sb.append("alter");
        sb.append(" table ");
        sb.append(tableSrc);
        sb.append(" add column ");
        sb.append(column);
        sb.append(" ");
        sb.append(columnType);
        sb.append(";");

        return sb.toString();
    }

    private long[] toSortedLongArray(Set<Long> ids) {
        long[] longIds = new long[ids.size()];
        int i = 0;
        for (long id : ids) {
            longIds[i++] = id;
        }
        Arrays.sort(longIds);
        return longIds;
    }

    private void autoDeleteRecentPictograms(SQLiteDatabase db, int groupId) {
        String groupIdStr = String.valueOf(groupId);
        StringBuilder sb = new StringBuilder();
        // Keeps the 100 most recently used pictograms of the group and deletes the rest. The group
        // id is bound twice, once for the subquery and once for the outer filter.
        sb.append("_id NOT IN (select _id from recent_pictograms where group_id = ?");
        sb.append(" order by last_used_time desc limit 100) and group_id = ?");

        String where = sb.toString();
        int nDel = db.delete("recent_pictograms", where, new String[] {
                groupIdStr, groupIdStr
        });
        MailLog.logDebug("Mail:app_launch",
                "autoDeleteRecentPictogram group " + groupId + " delete count " + nDel);
    }
    /**
     * Builds the query that selects each recipient's address and its latest display name in the thread.
     * @param threadId the thread ID
     * @param sortedRecipientIds the recipient IDs, separated by ", "
     * @return the query, or null if an argument is empty
     */
    private static String buildRecipientNamesQuery(String threadId, String sortedRecipientIds) {
        // Expects recipient ids separated by ", ". Each id gets its own sub-query, and the
        // sub-queries are joined by UNION.
        if (TextUtils.isEmpty(threadId) || TextUtils.isEmpty(sortedRecipientIds)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append("address");
        sb.append(", ");
        sb.append("real_display_name");
        sb.append(" from (");

        sb.append("select ");
        sb.append("_id");
        sb.append(", ");
        sb.append("address");
        sb.append(" from ");
        sb.append("CanonicalAddress");
        sb.append(" where ");
        sb.append("_id");
        sb.append(" in(P:recipientIds)");
        String main_sql = sb.toString();
        main_sql = main_sql.replace("P:recipientIds", sortedRecipientIds);

        sb = new StringBuilder();
        sb.append(main_sql);

        sb.append(") t1 left join (");

        // Each sub-query yields at most one row: the newest non-null display name for that address
        // in the thread. Equal timestamps are ordered by address_type ascending.
        String sub_sql = "select * from (select "
                + "address_id"
                + ", "
                + "real_display_name"
                + " from "
                + "Address"
                + " left join "
                + "Message"
                + " on "
                + "msg_id"
                + " = "
                + "Message"
                + "."
                + "_id"
                + " where "
                + "address_id"
                + " in(P:recipientIds)"
                + " and "
                + "real_display_name"
                + " is not null and "
                + "threadId"
                + " = P:threadId order by "
                + "timeStamp"
                + " desc, "
                + "address_type"
                + " limit 1)";

        // 将recipientIds用", "分割开，每个sub_sql对应一个id
        String[] aRecipientIds = sortedRecipientIds.split(", ");

        // With ids "3, 8", main_sql filters "in(3, 8)" and two sub-queries follow, one with
        // "in(3)" and one with "in(8)".
        for (int i = 0; i < aRecipientIds.length; i++) {
            if (i != 0) {
                sb.append(" union ");
            }
            sb.append(sub_sql.replace("P:recipientIds", aRecipientIds[i]).replace("P:threadId",
                    threadId));
        }

        // The left join keeps addresses that have no display name in the thread, with
        // real_display_name as null.
        sb.append(") t2 on t1.");
        sb.append("_id");
        sb.append(" = t2.");
        sb.append("address_id");

        return sb.toString();
    }


    /**
     * 添加查询的别名参数
     * @param cursor
     * @param sb
     * @param addUnion
     */
    private void appendAddressUnionRow(Cursor cursor, StringBuilder sb, boolean addUnion) {
        // Expects cursor columns 1 to 5 in this order: address, a long, then three ints. Only the
        // first row is written without a leading UNION.
        final String address = cursor.getString(1);
        String appendAddress = address;
        if (AddressUtil.isPhoneNumber(address)) {// 号码特殊处理
            appendAddress = PhoneNumberUtils.stripSeparators(address);
        }
        StringBuilder primaryField = sb;
        if (addUnion) {
            sb.append(" UNION ");
        }
        // Strings are quoted with sqlEscapeString, and a null address becomes the literal 'null'.
        primaryField.append("select ")
            .append(DatabaseUtils.sqlEscapeString(String.valueOf(address)))
            .append(", ")
            .append(cursor.getLong(2))
            .append(", ")
            .append(cursor.getInt(3))
            .append(", ")
            .append(cursor.getInt(4))
            .append(", ")
            .append(cursor.getInt(5))
            .append(", ")
            .append(DatabaseUtils.sqlEscapeString(String.valueOf(appendAddress)));
    }

    /**
     * Synchronized so two callers cannot both see no thread and both insert one for the same
     * recipients. The returned cursor is left open for the caller to close.
     */
    private synchronized Cursor getOrCreateThreadId(
            SQLiteDatabase db, List<String> recipient, boolean createThreadItem) {
        Cursor cursor = null;
        String recipientIds = buildRecipientIdString(db, recipient);

        // No recipient resolved to an id. Every such case shares the one thread_type=2 thread,
        // which is created on first use.
        if (TextUtils.isEmpty(recipientIds)) {// create fake thread
            cursor = db.rawQuery("SELECT _id FROM Threads WHERE thread_type=2", null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                // No thread for these recipients, create one.
                insertFakeThread(db);

                // Find it again.
                cursor = db.rawQuery("SELECT _id FROM Threads WHERE thread_type=2", null);
                refreshThreadFromCursor(cursor);
            }
        } else {
            final StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT _id FROM Threads WHERE recipient_ids=?");
            // SDN threads (type 3) are kept apart from ordinary ones, so one recipient set can own
            // one of each.
            if (createThreadItem) {
                queryBuilder.append(" AND thread_type=3");
            } else {
                queryBuilder.append(" AND thread_type!=3");
            }
            String cqContent = queryBuilder.toString();
            cursor = db.rawQuery(cqContent, new String[] {
                recipientIds
            });
            // No thread of the wanted kind exists for this exact recipient_ids string. Insert one,
            // then run the same query again so the returned cursor holds the new row's _id.
            if (cursor.getCount() == 0) {
                cursor.close();
                // No thread for these recipients, create one.
                insertThread(db, recipientIds, recipient.size(), createThreadItem);

                // Find it again.
                cursor = db.rawQuery(cqContent, new String[] {
                    recipientIds
                });
                refreshThreadFromCursor(cursor);
            }
        }
        return cursor;
    }

    private void updateFolderUnreadCount(SQLiteDatabase db, long folderId, boolean plus) {
        Cursor folderCursor = db.query(
                "Folder",
                new String[] {
                    "unreadCount"
                },
                "_id=" + folderId, null, null, null, null);
        try {
            // The read cursor is closed before the update, and the finally block skips it once it
            // is nulled. A missing folder leaves everything unchanged.
            if (folderCursor.moveToFirst()) {
                int unreadCount = folderCursor.getInt(0);
                folderCursor.close();
                folderCursor = null;

                ContentValues updateValue = new ContentValues();
                if (plus) {
                    // Unread count is read, changed by exactly one, and written back.
                    unreadCount++;
                } else {
                    unreadCount--;
                }

                updateValue.put("unreadCount", unreadCount);
                db.update("Folder", updateValue, "_id=" + folderId, null);
            }
        } finally {
            if (folderCursor != null) {
                folderCursor.close();
            }
        }
    }

    private void mergeRecentPictograms(SQLiteDatabase db, int groupId) {
        HashSet<String> keyOfIds = new HashSet<String>();
        StringBuilder sbDatas = new StringBuilder();
        final String[] colNames = new String[] {
                "icon_id", "icon_text", "last_used_time"
        };

        Cursor validCursor = null;
        // Reads up to 200 of the newest entries so that duplicates can be dropped and up to 100
        // distinct ones still remain.
        Cursor tmpCursor = db.query("recent_pictograms", colNames, "group_id = " + groupId, null,
                null, null, "last_used_time desc", String.valueOf(200));
        sbDatas.append("insert into recent_pictograms(icon_id, icon_text, group_id, last_used_time)");
        validCursor = tmpCursor;

        try {
            // With nothing recent for the group, nothing is deleted or inserted.
            if (validCursor == null || (validCursor.getCount() == 0)) {
                MailLog.logDebug("Mail:app_launch", "mergeRecentPictgorams groupId "
                        + groupId + " has no recent");
                return;
            }

            int nDatas = validCursor.getCount();
            MailLog.logDebug("Mail:app_launch", "mergeRecentPictgorams groupId "
                    + groupId + " getmax " + nDatas);

            int effectiveDataCount = 0;
            while (validCursor.moveToNext()) {
                int id = validCursor.getInt(0);
                String iconText = PictogramManager.decodeCarrierString(validCursor.getString(1));
                long timestamp = validCursor.getLong(2);

                // Rows arrive newest first, so only the newest entry for each decoded icon text is
                // kept.
                if (keyOfIds.contains(iconText)) {
                    continue;
                }

                if (keyOfIds.size() > 0) {
                    sbDatas.append(" union");
                }
                keyOfIds.add(iconText);

                // 这里把(select *), 拆成多条语句
                sbDatas.append(" select ");
                sbDatas.append(id);
                sbDatas.append(", ");
                sbDatas.append(DatabaseUtils.sqlEscapeString(String.valueOf(iconText)));
                sbDatas.append(", ");
                sbDatas.append(groupId);
                sbDatas.append(", ");
                sbDatas.append(timestamp);

                effectiveDataCount++;

                // 每个分组最多保留100条最近信息
                if (effectiveDataCount >= 100) {
                    break;
                }

            }

            // The cursor over recent_pictograms is closed before the group's rows are deleted and
            // rewritten.
            validCursor.close();
            validCursor = null;

            // All rows of the group are removed, then replaced by the single INSERT ... SELECT ...
            // UNION statement built above.
            int nDel = db.delete("recent_pictograms", "group_id = " + groupId, null);
            MailLog.logDebug("Mail:app_launch", "mergeRecentPictgorams deleted all " + nDel
                    + " old recent pictograms in groupId" + groupId);

            String insertRecentPictogram = sbDatas.toString();
            db.execSQL(insertRecentPictogram);
            MailLog.logDebug("Mail:app_launch", "mergeRecentPictgorams insert merged recent count "
                    + keyOfIds.size() + " in group " + groupId);

        } finally {
            if (validCursor != null) {
                validCursor.close();
            }
        }
    }


    static void createAddressTable(SQLiteDatabase db) {
        // The ON DELETE CASCADE clauses take effect only when SQLite foreign-key enforcement is on
        // for the connection.
        db.execSQL("CREATE TABLE  Address (_id INTEGER PRIMARY KEY,"
                + "msg_id INTEGER references Message ( _id ) on delete cascade ,"
                + "address_id INTEGER references CanonicalAddress ( _id ) on delete cascade ,"
                + "address_type INTEGER,real_address TEXT,real_display_name TEXT);");
        db.execSQL(createIndexSql("Address", "msg_id"));
    }

    static void createAttachmentTable(SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        str.append("create table Attachment (");
        str.append("_id integer primary key autoincrement, ");
        str.append("_display_name text, ");
        str.append("mime_type text, ");
        str.append("_size integer, ");
        str.append("contentId text, ");
        str.append("_data text, ");
        str.append("attchment_messageKey integer, ");
        str.append("location text, ");
        str.append("encoding text, ");
        str.append("attachment_flags integer, ");
        str.append("datetaken integer, ");
        str.append("attachment_continue_download_status integer DEFAULT 0");
        str.append(");");
        db.execSQL(str.toString());
        db.execSQL(createIndexSql("Attachment", "attchment_messageKey"));
    }

    static void createBodyTable(SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        str.append("create table Body (");
        str.append("_id integer primary key autoincrement, ");
        str.append("body_messageKey integer references ");
        str.append("Message");
        str.append(" ( _id ) on delete cascade  , ");
        str.append("htmlContent text, ");
        str.append("textContent text, ");
        str.append("htmlReply text, ");
        str.append("textReply text, ");
        str.append("sourceMessageKey text, ");
        str.append("introText text");
        str.append(");");
        db.execSQL(str.toString());
        db.execSQL(createIndexSql("Body", "body_messageKey"));
    }

    static void createDecorePictureTable(SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        str.append("create table DecorePicture (");
        str.append("_id integer primary key autoincrement, ");
        str.append("name text, ");
        str.append("sortOrder integer not null, ");
        str.append("categoryType integer not null");
        str.append(");");
        db.execSQL(str.toString());
        db.execSQL(createIndexSql("DecorePicture",
                "sortOrder"));
    }

    static void createCanonicalAddressTable(SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        str.append("CREATE TABLE CanonicalAddress (");
        str.append("_id INTEGER PRIMARY KEY,");
        str.append("contact_id INTEGER,");
        str.append("display_name TEXT,");
        str.append("address TEXT,");
        str.append("flagSecret INTEGER DEFAULT 0,");
        str.append("mime_type INTEGER DEFAULT 0");
        str.append(");");
        db.execSQL(str.toString());

        db.execSQL(createIndexSql("CanonicalAddress", "address"));
        db.execSQL(createIndexSql("CanonicalAddress", "flagSecret"));
        db.execSQL(createIndexSql("CanonicalAddress", "mime_type"));
    }

    static void insertDefaultFolders(SQLiteDatabase db) {
        // Default folders take fixed negative ids -1, -2 and -3 with sort orders 0, 10000 and
        // 10001.
        insertFolder(db, -1L, 1, 0);
        insertFolder(db, -2L, 2, 10000);
        insertFolder(db, -3L, 3, 10001);
    }

    static void insertDefaultRules(SQLiteDatabase db) {
        // Only ad builds get folder -6 and a rule of type 4 pointing at it. The folder's sort
        // order is larger than any default folder's.
        if (AdFolderUtil.isAdBuild()) {
            insertFolder(db, -6L, 1, 1073741824);
            ContentValues values = new ContentValues(2);
            values.put("ruler_folderId", Long.valueOf(-6L));
            values.put("ruler_type", Integer.valueOf(4));
            db.insert("Rules", "foo", values);
        }
    }


    private static void insertFolder(SQLiteDatabase db, long id, int folderType,
            int folderSortOrder) {
        ContentValues folderValues = new ContentValues(4);
        folderValues.put("_id", id);
        folderValues.put("unreadCount", 0);
        folderValues.put("sortOrder", folderSortOrder);
        folderValues.put("folderType", folderType);
        db.insert("Folder", "foo", folderValues);
    }


    private static void createThreadTriggers(SQLiteDatabase db) {
        // These triggers keep Threads.date equal to the newest message timestamp in the thread.
        // When a thread's last message is deleted, the subquery yields NULL and the date becomes
        // NULL.
        db.execSQL("CREATE TRIGGER update_thread_on_delete AFTER DELETE ON Message BEGIN "
                + "  UPDATE Threads SET date = "
                + "   (SELECT timeStamp FROM Message    "
                + " WHERE threadId = OLD.threadId     ORDER BY timeStamp"
                + " DESC LIMIT 1)   WHERE Threads._id = OLD.threadId; END;");
        db.execSQL("CREATE TRIGGER update_thread_on_insert AFTER INSERT ON Message BEGIN "
                + "  UPDATE Threads SET date = "
                + "   (SELECT timeStamp FROM Message    "
                + " WHERE threadId = NEW.threadId     ORDER BY timeStamp"
                + " DESC LIMIT 1)   WHERE Threads._id = NEW.threadId; END;");
        db.execSQL("CREATE TRIGGER update_thread_on_update AFTER UPDATE ON Message BEGIN "
                + "  UPDATE Threads SET date = "
                + "   (SELECT timeStamp FROM Message    "
                + " WHERE threadId = NEW.threadId     ORDER BY timeStamp"
                + " DESC LIMIT 1)   WHERE Threads._id = NEW.threadId; END;");
    }

    private void insertThread(SQLiteDatabase db, String recipientIds, int recipientCnt,
            boolean creatSdnThread) {
        ContentValues values = new ContentValues(4);

        long date = System.currentTimeMillis();
        // The date is cut to whole seconds, so 12345 ms is stored as 12000.
        values.put("date", date - date % 1000);
        values.put("recipient_ids", recipientIds);
        // Type 3 marks an SDN thread and type 1 a thread with more than one recipient. A
        // single-recipient thread keeps the column's default type.
        if (creatSdnThread) {
            values.put("thread_type", 3);
        } else if (recipientCnt > 1) {
            values.put("thread_type", 1);
        }
        values.put("message_count", 0);
        db.insert("Threads", null, values);
        // Observers of MailProvider.BASE_URI are told a thread was added.
        getContext().getContentResolver().notifyChange(MailProvider.BASE_URI, null);
    }

    private long insertGroupAddressMap(SQLiteDatabase db, ContentValues values) {
        if (values.getAsLong("group_id") == null) {
            throw new IllegalArgumentException("no group id error");
        }
        String address = values.getAsString("address");
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("no address error");
        }

        String refinedAddress = address;
        if (AddressUtil.isPhoneNumber(address)) {
            refinedAddress = PhoneNumberUtils.stripSeparators(address);
        }

        // The raw address is passed in because getOrCreateCanonicalAddressId refines it itself.
        // The map row stores the refined form.
        long addressId = getOrCreateCanonicalAddressId(db, address);
        long groupId = values.getAsLong("group_id");
        ContentValues group_address_map_Values = new ContentValues();
        group_address_map_Values.put("group_id", groupId);
        group_address_map_Values.put("address_id", addressId);

        group_address_map_Values.put("real_address", refinedAddress);
        Long fkAddressId = values.getAsLong("_id");

        // A caller-supplied _id is kept, and otherwise SQLite assigns one.
        if (fkAddressId != null) {
            group_address_map_Values.put("_id", fkAddressId);
        }
        return db.insert("GroupAddressMap", "foo", group_address_map_Values);
    }

    private long insertAddress(SQLiteDatabase db, ContentValues values) {
        //check inputs

        if (values.getAsLong("msg_id") == null) {
            throw new IllegalArgumentException(
                    "EmailProvider.insert: the address values must contain message ID");
        }
        String address = values.getAsString("real_address");
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("EmailProvider.insert: the address values must contain address");
        }

        String refinedAddress = address;
        if (AddressUtil.isPhoneNumber(address)) {
            refinedAddress = PhoneNumberUtils.stripSeparators(address);
        }
        String displayName = values.getAsString("real_display_name");

        // The stored real_address is the refined address. Phone separators are stripped, so
        // "090-1234" is stored as "0901234".
        long addressId =  getOrCreateCanonicalAddressId(db, refinedAddress);

        long messageId = values.getAsLong("msg_id");
        ContentValues addrValues = new ContentValues(4);
        addrValues.put("address_id", addressId);
        addrValues.put("msg_id", messageId);
        addrValues.put("address_type", values.getAsInteger("address_type"));
        addrValues.put("real_address", refinedAddress);
        addrValues.put("real_display_name", displayName);
        return db.insert("Address", "foo", addrValues);
    }

    private static final ChangeFlags ALL_CHANGED = new ChangeFlags(true, null);
}
