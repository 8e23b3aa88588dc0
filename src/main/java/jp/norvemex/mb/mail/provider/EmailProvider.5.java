package jp.norvemex.mb.mail.provider;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import app.device.SecretManager;
import java.util.HashMap;

/**
 * Content provider over the mail database. Each URI maps to a match code, and `match >> 12` picks
 * the table in TABLE_NAMES. Odd low codes and some paired codes are variants that hide secret
 * rows.
 */
public class EmailProvider extends ContentProvider {
    /**
     * Order matters: the position must equal the match code shifted right by 12. For example,
     * 40960 >> 12 = 10 gives "DeliveryReport" and 73728 >> 12 = 18 gives "SecretAddress".
     * Inserting or reordering entries changes which table every generic case reads.
     */
    private static final String[] TABLE_NAMES = {"Message", "Attachment", "Body", "ServerStorag", "Address", "RecentRecipient", "Folder", "Threads", "recent_pictograms", "CanonicalAddress", "DeliveryReport", "Rules", "Template", "MailGroup", "GroupAddressMap", "IndividualRingtone", "MyEmoji", "DecorePicture", "SecretAddress"};
    /**
     * A URI with no registered pattern matches as -1, which reaches the default branch and throws
     * IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
    private static HashMap<String, String> MESSAGE_PROJECTION_MAP;
    private static HashMap<String, String> THREAD_PROJECTION_MAP;
    private static HashMap<String, String> BODY_PROJECTION_MAP;
    private static HashMap<String, String> EXTERNAL_APP_MESSAGE_PROJECTION_MAP;
    private static HashMap<String, String> EXTERNAL_APP_ADDRESS_PROJECTION_MAP;
    private static HashMap<String, String> EXTERNAL_APP_ATTACHMENT_PROJECTION_MAP;
    private static HashMap<String, String> FOLDER_PROJECTION_MAP;
    private static HashMap<String, String> FOLDER_TABLE_PROJECTION_MAP;
    private static HashMap<String, String> GROUP_PROJECTION_MAP;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays equal to the caller's selection except in cases 9/10 and 4102, which replace it
        // with a secret-filtered version. The single-row cases at the bottom read it unchanged.
        String where = selection;
        Uri notifyUri = EmailProviderContract.CONTENT_URI;
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase database = getDatabase(getContext());
        // The upper bits of the match code select the table in TABLE_NAMES.
        int tableIndex = match >> 12;
        Cursor cursor = null;
        switch (match) {
            case 0:
            case 1: {
                // Codes 1, 6, 10, 11 and 53249 add the flagSecret=0 condition only while
                // SecretManager reports secrets blocked. The unfiltered twins (0, 5, 9, 53248)
                // always return secret rows.
                String messageSelection = match == 1 && SecretManager.isSecretBlocked()
                        ? withExtraSelection("Message.flagSecret=0", selection) : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // address_type = 0 sits in the ON clause, not in WHERE. That way a message without
                // such an address still appears with NULL address columns instead of being
                // dropped.
                builder.setTables("Message left join Body on Message._id = Body.body_messageKey left join Address on Message._id = Address.msg_id and Address.address_type = 0 left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                builder.setProjectionMap(MESSAGE_PROJECTION_MAP);
                cursor = queryInBatches(database, builder, projection, messageSelection, selectionArgs, sortOrder);
                break;
            }
            case 2:
            case 24: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                String lastPathSegment = uri.getLastPathSegment();
                builder.setTables("Message left join Body on Message._id = Body.body_messageKey left join Address on Message._id = Address.msg_id and Address.address_type = 0 left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                builder.setProjectionMap(MESSAGE_PROJECTION_MAP);
                // Long.parseLong throws NumberFormatException on a non-numeric segment. So only a
                // plain signed number is ever concatenated into the SQL.
                builder.appendWhere("Message._id = " + Long.parseLong(lastPathSegment));
                if (match == 24) {
                    // appendWhere concatenates raw text, so every fragment after the first must
                    // carry its own leading " AND".
                    builder.appendWhere(" AND Message.flagSecret = 0");
                }
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 3:
            case 4: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // The UNION adds a spam folder row with _id -5 and sortOrder 10002. The left join
                // keeps folders with no messages, whose count columns are then NULL. With 0/1
                // flags, _unreadNonSecretCount counts only rows where flagRead and flagSecret are
                // both 0. For example, read=0, secret=0 adds 1, and read=0, secret=1 adds 0.
                builder.setTables("(select _id, folderName,folderType,unreadCount,sortOrder from Folder UNION select -5, 'spam', 0, 0, 10002) as Folder left join (select folderId, count(*) as _count, sum(flagSecret) as _secretCount, sum(flagRead) as _readCount, sum((flagRead + flagSecret) = 0) as _unreadNonSecretCount from Message group by folderId) on Folder._id = folderId");
                builder.setProjectionMap(FOLDER_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 5:
            case 6: {
                String messageSelection = match == 6 && SecretManager.isSecretBlocked()
                        ? withExtraSelection("flagSecret=0", selection) : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(TABLE_NAMES[tableIndex]);
                cursor = queryInBatches(database, builder, projection, messageSelection, selectionArgs, sortOrder);
                break;
            }
            case 8: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message left join Address on Message._id = Address.msg_id and Address.address_type = 0 left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                builder.setProjectionMap(MESSAGE_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 9:
            case 10: {
                if (match == 10 && SecretManager.isSecretBlocked()) {
                    where = withExtraSelection("Message.flagSecret=0", selection);
                }
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message left join Threads on Message.threadId = Threads._id");
                builder.setProjectionMap(THREAD_PROJECTION_MAP);
                cursor = builder.query(database, projection, where, selectionArgs, null, null, sortOrder);
                break;
            }
            case 11: {
                String messageSelection = SecretManager.isSecretBlocked()
                        ? withExtraSelection("Message.flagSecret=0", selection) : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message left join Address on Message._id = Address.msg_id left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                builder.setProjectionMap(MESSAGE_PROJECTION_MAP);
                // This join has no address_type filter, so a message yields one row per address.
                // Grouping on Message._id collapses them back to one row per message.
                cursor = builder.query(database, projection, messageSelection, selectionArgs, "Message._id", null, sortOrder);
                break;
            }
            case 16: {
                noOpUpdate("EXTAPP_MESSAGE", match, uri, projection, selection, selectionArgs, sortOrder);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey) LEFT JOIN Folder ON (Message.folderId = Folder._id)");
                builder.appendWhere("Message.flagSecret = 0");
                builder.setProjectionMap(EXTERNAL_APP_MESSAGE_PROJECTION_MAP);
                // Unlike code 17, this always excludes secret messages, whatever SecretManager
                // reports.
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 17: {
                noOpUpdate("EXTAPP_MESSAGE_SECURITY", match, uri, projection, selection, selectionArgs, sortOrder);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey) LEFT JOIN Folder ON (Message.folderId = Folder._id)");
                builder.setProjectionMap(EXTERNAL_APP_MESSAGE_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 18: {
                noOpUpdate("EXTAPP_MESSAGE_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey) LEFT JOIN Folder ON (Message.folderId = Folder._id)");
                builder.appendWhere("Message.flagSecret = 0");
                // Both fragments end up in one WHERE: flagSecret = 0 AND the id from the path.
                builder.appendWhere(" AND Message._id = " + Long.parseLong(lastPathSegment));
                builder.setProjectionMap(EXTERNAL_APP_MESSAGE_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 19: {
                noOpUpdate("EXTAPP_MESSAGE_SECURITY_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey) LEFT JOIN Folder ON (Message.folderId = Folder._id)");
                builder.appendWhere("Message._id = " + Long.parseLong(lastPathSegment));
                builder.setProjectionMap(EXTERNAL_APP_MESSAGE_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 20: {
                noOpUpdate("EXTAPP_ADDRESS_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Address join CanonicalAddress on Address.address_id=CanonicalAddress._id");
                // Code 20 hides addresses whose canonical entry is secret. Code 21 returns them
                // all.
                builder.appendWhere("CanonicalAddress.flagSecret = 0");
                builder.appendWhere(" AND Address.msg_id = " + Long.parseLong(lastPathSegment));
                builder.setProjectionMap(EXTERNAL_APP_ADDRESS_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 21: {
                noOpUpdate("EXTAPP_ADDRESS_SECURITY_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Address join CanonicalAddress on Address.address_id=CanonicalAddress._id");
                builder.appendWhere("Address.msg_id = " + Long.parseLong(lastPathSegment));
                builder.setProjectionMap(EXTERNAL_APP_ADDRESS_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 22: {
                noOpUpdate("EXTAPP_ATTACHMENT_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                // The message id is the fourth path segment. A shorter path throws
                // IndexOutOfBoundsException, and a non-numeric id fails in parseLong below.
                String messageId = uri.getPathSegments().get(3);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Attachment join Message on Attachment.attchment_messageKey=Message._id");
                // Attachments of secret messages are always hidden here. Code 23 reads Attachment
                // directly with no such check.
                builder.appendWhere("Message.flagSecret = 0");
                builder.appendWhere(" AND Attachment.attchment_messageKey = " + Long.parseLong(messageId));
                builder.setProjectionMap(EXTERNAL_APP_ATTACHMENT_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 23: {
                noOpUpdate("EXTAPP_ATTACHMENT_SECURITY_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String messageId = uri.getPathSegments().get(3);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Attachment");
                builder.appendWhere("Attachment.attchment_messageKey = " + Long.parseLong(messageId));
                builder.setProjectionMap(EXTERNAL_APP_ATTACHMENT_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 40960:
                cursor = queryDeliveryReports(database, projection, selection, selectionArgs, sortOrder);
                break;
            case 40961:
                cursor = queryDeliveryReports(database, projection,
                        withExtraSelection("DeliveryReport._id = " + Long.parseLong(uri.getLastPathSegment()), selection), selectionArgs, sortOrder);
                break;
            case 40962:
                cursor = queryDeliveryReports(database, projection,
                        withExtraSelection("msg_id=" + Long.parseLong(uri.getPathSegments().get(2)), selection), selectionArgs, sortOrder);
                break;
            case 40963:
                cursor = queryDeliveryReports(database, projection,
                        withExtraSelection("Address._id = " + Long.parseLong(uri.getLastPathSegment()), selection), selectionArgs, sortOrder);
                break;
            case 53248:
            case 53249: {
                String groupSelection = match == 53249 && SecretManager.isSecretBlocked()
                        ? withExtraSelection("flagSecret=0", selection) : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // A group counts as secret when any member address has flagSecret 1. A group with
                // no members gets max(NULL), which is not 1, so it reports 0.
                builder.setTables("(select MailGroup._id, name, (case when max(flagSecret) = 1 then 1 else 0 end) as flagSecret from MailGroup left join GroupAddressMap on MailGroup._id = group_id left join CanonicalAddress on address_id = CanonicalAddress._id group by MailGroup._id)");
                builder.setProjectionMap(GROUP_PROJECTION_MAP);
                cursor = builder.query(database, projection, groupSelection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 57344:
                cursor = queryGroupAddressMap(database, projection, selection, selectionArgs, sortOrder);
                break;
            case 77824:
            case 77825:
            case 77826: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // A comma join behaves as an inner join. Messages lacking a body, address or
                // canonical address are left out. Codes 77825/77826 also require status 4, and
                // 77826 is limited to one row.
                builder.setTables("Message, Body, Address , CanonicalAddress");
                String mmsSelection = match == 77824
                        ? "Message.msg_type = 2 AND Message._id = Body.body_messageKey AND Message._id = Address.msg_id AND Address.address_id = CanonicalAddress._id"
                        : "Message.msg_type = 2 AND Message._id = Body.body_messageKey AND Message._id = Address.msg_id AND Address.address_id = CanonicalAddress._id AND Message.status = 4";
                cursor = database.rawQuery(builder.buildQuery(projection, withExtraSelection(mmsSelection, selection),
                        selectionArgs, null, null, sortOrder, match == 77826 ? "1" : null), null);
                break;
            }
            case 77827:
                cursor = querySmsMessages();
                break;
            case 77828:
                // Returns directly, so no notification URI is registered on these cursors.
                return queryIccAddress(uri.getPathSegments().get(1));
            case 77829:
                return queryIccMessage(uri.getPathSegments().get(2));
            case 4098:
                cursor = database.query("Attachment", projection,
                        withExtraSelection("attchment_messageKey=" + Long.parseLong(uri.getPathSegments().get(2)), selection),
                        selectionArgs, null, null, sortOrder);
                break;
            case 4100: {
                noOpUpdate("EXT_ATTACHMENT_ID", match, uri, projection, selection, selectionArgs, sortOrder);
                String attachmentId = uri.getPathSegments().get(1);
                // An attachment with messageKey 0 is not tied to any message and stays visible.
                // Any other attachment shows only when its message has flagSecret 0. Code 4100
                // applies this always, and 4102 only while secrets are blocked.
                String attachmentSelection = withExtraSelection("(attchment_messageKey = 0 OR (select flagSecret from Message where attchment_messageKey=Message._id) = 0)",
                        selection);
                cursor = database.query(TABLE_NAMES[tableIndex], projection, buildIdSelection(attachmentId, attachmentSelection),
                        selectionArgs, null, null, sortOrder);
                break;
            }
            case 4102:
                if (SecretManager.isSecretBlocked()) {
                    where = withExtraSelection("(attchment_messageKey = 0 OR (select flagSecret from Message where attchment_messageKey=Message._id) = 0)",
                            selection);
                }
                cursor = database.query(TABLE_NAMES[tableIndex], projection, buildIdSelection(uri.getLastPathSegment(), where),
                        selectionArgs, null, null, sortOrder);
                break;
            case 16384:
                cursor = queryAddresses(database, projection, selection, selectionArgs, sortOrder);
                break;
            case 16385:
                cursor = queryAddresses(database, projection,
                        withExtraSelection("Address._id=" + Long.parseLong(uri.getLastPathSegment()), selection), selectionArgs, sortOrder);
                break;
            case 16386:
                cursor = queryAddresses(database, projection,
                        withExtraSelection("msg_id=" + Long.parseLong(uri.getPathSegments().get(2)), selection), selectionArgs, sortOrder);
                break;
            case 16387: {
                String recipientQuery = buildRecipientNamesQuery(uri.getPathSegments().get(2), uri.getPathSegments().get(3));
                // When no query can be built, the cursor stays null and null is returned to the
                // caller.
                if (recipientQuery != null) {
                    cursor = database.rawQuery(recipientQuery, null);
                }
                break;
            }
            case 28673: {
                String threadSelection = SecretManager.isSecretBlocked()
                        ? withExtraSelection("(select sum(flagSecret) from Message where threadId = Threads._id) = 0", selection)
                        : where;
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(TABLE_NAMES[tableIndex]);
                cursor = queryInBatches(database, builder, projection, threadSelection, selectionArgs, sortOrder);
                break;
            }
            case 28675:
                // An absent isSpam parameter yields an empty list, and get(0) throws
                // IndexOutOfBoundsException. Any value other than "true" (any case) is read as
                // false.
                cursor = getOrCreateThreadId(database, uri.getQueryParameters("recipient"),
                        Boolean.valueOf(uri.getQueryParameters("isSpam").get(0)));
                break;
            case 8192: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("Body");
                builder.setProjectionMap(BODY_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 8193: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                String lastPathSegment = uri.getLastPathSegment();
                builder.setTables("Body");
                builder.setProjectionMap(BODY_PROJECTION_MAP);
                builder.appendWhere("Body._id = " + Long.parseLong(lastPathSegment));
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 20481: {
                String recipientSelection = SecretManager.isSecretBlocked()
                        ? withExtraSelection("RecentRecipient.flagSecret=0", selection) : where;
                cursor = database.query(TABLE_NAMES[tableIndex], projection, recipientSelection, selectionArgs, null, null, sortOrder);
                break;
            }
            case 24576: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(TABLE_NAMES[tableIndex]);
                builder.setProjectionMap(FOLDER_TABLE_PROJECTION_MAP);
                cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // Whole table selected by the match code.
            case 4096:
            case 12288:
            case 20480:
            case 28672:
            case 32768:
            case 36864:
            case 45056:
            case 49152:
            case 61440:
            case 65536:
            case 69632:
            case 73728:
                cursor = database.query(TABLE_NAMES[tableIndex], projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Single row of the table selected by the match code.
            case 4097:
            case 4101:
            case 24577:
            case 28674:
            case 36865:
            case 45057:
            case 49153:
            case 53250:
            case 57345:
            case 61441:
            case 65537:
            case 69633:
                cursor = database.query(TABLE_NAMES[tableIndex], projection, buildIdSelection(uri.getLastPathSegment(), where),
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Every registered cursor watches the provider-wide CONTENT_URI, not the specific query
        // URI. Temporary instances and codes 77827, 24, 4100 and 4101 get no change notifications.
        if (cursor != null && !isTemporary() && match != 77827 && match != 24 && match != 4100 && match != 4101) {
            cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }
        return cursor;
    }

    /**
     * Inserts an empty thread: no recipients, type 2 and zero messages.
     */
    void insertThread(SQLiteDatabase db) {
        ContentValues values = new ContentValues(4);
        long date = System.currentTimeMillis();
        // Truncates to whole seconds while keeping milliseconds as the unit. For example,
        // 1700000123456 becomes 1700000123000.
        values.put("date", Long.valueOf(date - (date % 1000)));
        values.put("recipient_ids", "");
        values.put("thread_type", (Integer) 2);
        values.put("message_count", (Integer) 0);
        db.insert("Threads", null, values);
    }
}
