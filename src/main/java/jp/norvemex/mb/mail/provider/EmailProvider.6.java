package jp.norvemex.mb.mail.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import app.database.MessageAddress;
import app.device.SecretManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import mail.util.AddressUtil;
import mail.util.MailLog;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;

public class EmailProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");
    public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");
    public static final Uri ICC_ADDRESS_URI = Uri.parse("content://decoremail/icc/address");
    private static final ChangeFlags ALL_CHANGED = new ChangeFlags(true, null);
    // Indexed by the URI match code shifted right by 12 bits.
    private static final String[] TABLE_NAMES = {"Message", "Attachment", "Body", "ServerStorag", "Address", "RecentRecipient", "Folder", "Threads", "recent_pictograms", "CanonicalAddress", "DeliveryReport", "Rules", "Template", "MailGroup", "GroupAddressMap", "IndividualRingtone", "MyEmoji", "DecorePicture", "SecretAddress"};
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
    private static HashMap<String, String> messageProjectionMap = null;
    private static HashMap<String, String> addressProjectionMap = null;
    private static HashMap<String, String> attachmentProjectionMap = null;
    private static HashMap<String, String> canonicalProjectionMap = null;
    private static HashMap<String, String> folderProjectionMap = null;
    private static HashMap<String, String> groupProjectionMap = null;
    private static HashMap<String, String> recipientProjectionMap = null;
    private static HashMap<String, String> threadProjectionMap = null;
    private SQLiteDatabase database;
    private boolean initialized = false;

    @Override // android.content.ContentProvider
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        ContentValues changedValues = contentValues;
        // When background tasks are off, nothing is written and no change is notified; callers see
        // 0 rows.
        if (!DecoreMailApp.useBackgroundTasks) {
            MailLog.logDebug("EmailProvider", "Not owner, do not support update");
            return 0;
        }
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase database2 = getDatabase(getContext());
        // The match code's high bits select the table and the low 12 bits select the URI form, so
        // 8193 >> 12 = 2 gives "Body" and 53249 >> 12 = 13 gives "MailGroup". A new URI code must
        // keep this layout or TABLE_NAMES lookups will hit the wrong table.
        int tableId = match >> 12;
        boolean skipRefreshAll = false;
        boolean forceRefreshAll = false;
        // These query flags are read only for the whole Message table (0) and a single Message row
        // (2). An absent parameter parses as false.
        if (match == 2 || match == 0) {
            skipRefreshAll = Boolean.valueOf(uri.getQueryParameter("skip_refresh_all")).booleanValue();
            forceRefreshAll = Boolean.valueOf(uri.getQueryParameter("force_refresh_all")).booleanValue();
        }
        // This stays -1 for cases that never set it, such as 20482, 32769 and 73728, or 20480 with
        // a null selection. Since it is not > 0, the thread and folder refresh below is skipped
        // for those.
        int count = -1;
        // State of the row before the update; -268435456 stands for "unknown".
        long threadId = -268435456L;
        long folderId = -268435456L;
        int flagSecret = -268435456;
        String id = null;
        Uri notifyUri = uri;
        switch (match) {
            case 0:
            case 8192:
            case 16384:
            case 24576:
            case 28672:
            case 36864:
            case 40960:
            case 45056:
            case 53249:
            case 61440:
            case 65536:
            case 69632:
                count = database2.update(TABLE_NAMES[tableId], contentValues, selection, selectionArgs);
                break;
            case 2:
            case 8193:
            case 12288:
            case 24577:
            case 28674:
            case 36865:
            case 40961:
            case 45057:
            case 53250:
            case 57345:
            case 61441:
            case 65537:
            case 69633:
                id = (String) uri.getPathSegments().get(1);
                // The row's old thread, folder and secret flag must be read before the update
                // overwrites them. updateAfterMessageMove needs both the old and new ids to
                // refresh both sides. If the row is missing, the "unknown" values remain.
                if (match == 2 && !skipRefreshAll) {
                    Cursor cursor = database2.query("Message", new String[]{"threadId", "folderId", "flagSecret"}, "_id=?", new String[]{id}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                threadId = cursor.getLong(0);
                                folderId = cursor.getLong(1);
                                flagSecret = cursor.getInt(2);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                count = database2.update(TABLE_NAMES[tableId], contentValues, buildIdSelection(id, selection), selectionArgs);
                break;
            case 7:
                notifyUri = MailContract.Message2.allMessageUri;
                id = (String) uri.getPathSegments().get(2);
                // The parse throws on a non-numeric segment and guarantees that only a number is
                // concatenated into the WHERE clause below.
                threadId = Long.parseLong(id);
                // The caller's values are replaced here, so ChangeFlags later sees flagRead and
                // the read state is refreshed.
                changedValues = new ContentValues(2);
                changedValues.put("flagRead", Integer.valueOf(1));
                changedValues.put("flagNewArrived", Integer.valueOf(0));
                // Only unread rows are touched, so count is 0 when the thread is already read, and
                // no folder or thread refresh follows.
                String where = "threadId = " + threadId + " AND flagRead!=1";
                count = database2.update(TABLE_NAMES[tableId], changedValues, where, null);
                break;
            case 4096:
                // A missing datetaken is filled in with the current time, and the caller's
                // ContentValues is changed.
                if (!contentValues.containsKey("datetaken")) {
                    contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                }
                count = database2.update(TABLE_NAMES[tableId], contentValues, selection, selectionArgs);
                break;
            case 4097:
                if (!contentValues.containsKey("datetaken")) {
                    contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                }
                id = (String) uri.getPathSegments().get(1);
                count = database2.update(TABLE_NAMES[tableId], contentValues, buildIdSelection(id, selection), selectionArgs);
                break;
            // For this URI, selection is not a WHERE clause; it is the phone number itself, bound
            // as the argument. The row is upserted by that number (case-insensitive) and type. If
            // "type" is absent, the clause becomes "type = null", which matches no row, so an
            // insert follows.
            case 20480:
                if (selection != null) {
                    String where2 = "phone_number = ? COLLATE NOCASE AND type = " + contentValues.getAsInteger("type");
                    String[] whereArgs = {selection};
                    Cursor cursor2 = database2.query(TABLE_NAMES[tableId], null, where2, whereArgs, null, null, null);
                    try {
                        String orgAddress = contentValues.getAsString("phone_number");
                        // Separators are stripped from phone numbers before the secret check, so
                        // "090-1234" and "0901234" are looked up the same way. The stripped form
                        // is stored as refined_number. mime_type is 0 for phone numbers and 1
                        // otherwise.
                        boolean isPhoneNumber = AddressUtil.isPhoneNumber(orgAddress);
                        if (isPhoneNumber) {
                            orgAddress = PhoneNumberUtils.stripSeparators(orgAddress);
                        }
                        contentValues.put("mime_type", Integer.valueOf(isPhoneNumber ? 0 : 1));
                        boolean isSecret = SecretManager.isSecretAddress(orgAddress);
                        contentValues.put("flagSecret", Integer.valueOf(isSecret ? 1 : 0));
                        contentValues.put("refined_number", orgAddress);
                        if (cursor2.getCount() > 0) {
                            count = database2.update(TABLE_NAMES[tableId], contentValues, where2, whereArgs);
                        } else if (database2.insert(TABLE_NAMES[tableId], null, contentValues) != -1) {
                            count = 1;
                        }
                        // The security URI is left unnotified only when the address is secret and
                        // secret display is blocked.
                        if (!isSecret || !SecretManager.isSecretBlocked()) {
                            getContext().getContentResolver().notifyChange(MailContract.RecentRecipients.securityContentUri, null);
                        }
                    } finally {
                        cursor2.close();
                    }
                }
                break;
            case 20482:
                refreshRecentRecipients(database2);
                break;
            case 32768:
                // Unboxing throws if group_id is absent. A missing icon_text binds as the text
                // "null".
                int groupId = contentValues.getAsInteger("group_id");
                String where3 = "group_id=" + groupId + " AND icon_text=?";
                String[] whereArgs3 = {String.valueOf(contentValues.getAsString("icon_text"))};
                if (!TextUtils.isEmpty(selection)) {
                    where3 = where3 + " AND " + selection;
                }
                Cursor cursor3 = database2.query("recent_pictograms", null, where3, whereArgs3, null, null, null);
                if (cursor3 != null) {
                    try {
                        if (cursor3.getCount() > 0) {
                            count = database2.update("recent_pictograms", contentValues, where3, whereArgs3);
                        } else if (database2.insert("recent_pictograms", null, contentValues) != -1) {
                            autoDeleteRecentPictograms(database2, groupId);
                            count = 1;
                        }
                    } finally {
                        cursor3.close();
                    }
                }
                break;
            case 32769:
                runMigrations(database2);
                break;
            case 40963:
                id = (String) uri.getPathSegments().get(1);
                // Parsing the id guarantees that only a number is concatenated into the selection.
                count = database2.update(TABLE_NAMES[tableId], contentValues, withExtraSelection(TABLE_NAMES[tableId] + ".address_id = " + Long.parseLong(id), selection), selectionArgs);
                break;
            case 49152:
                // Stale thumbnails are removed before the update, while the rows still hold their
                // old thumbnail_path.
                deleteStaleThumbnails(database2, null, selection, selectionArgs, contentValues.getAsString("thumbnail_path"));
                count = database2.update(TABLE_NAMES[tableId], contentValues, selection, selectionArgs);
                break;
            case 49153:
                id = (String) uri.getPathSegments().get(1);
                deleteStaleThumbnails(database2, id, selection, selectionArgs, contentValues.getAsString("thumbnail_path"));
                count = database2.update(TABLE_NAMES[tableId], contentValues, buildIdSelection(id, selection), selectionArgs);
                break;
            case 57344:
                count = updateGroupAddressMap(database2, contentValues, selection, selectionArgs);
                break;
            case 73728:
                refreshSecretAddresses(database2);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        boolean needSendSecurityUriNotify = false;
        // Threads and folders are refreshed only when at least one row changed.
        if (count > 0 && changedValues != null) {
            // Each flag is set only if its column key is present in the values written.
            ChangeFlags changes = new ChangeFlags(false, changedValues);
            switch (match) {
                case 0:
                    if (!skipRefreshAll) {
                        // force_refresh_all marks folders and threads as changed even when those
                        // keys were not written.
                        if (forceRefreshAll) {
                            changes.folderChanged = true;
                            changes.threadChanged = true;
                        }
                        updateAllThreads(database2, changes);
                        getContext().getContentResolver().notifyChange(MailContract.Message2.allSecurityMessageUri, null);
                    }
                    break;
                case 2:
                    if (!skipRefreshAll) {
                        long newThreadId = -268435456L;
                        if (changedValues.containsKey("threadId")) {
                            newThreadId = changedValues.getAsLong("threadId").longValue();
                        }
                        long newFolderId = -268435456L;
                        if (changedValues.containsKey("folderId")) {
                            newFolderId = changedValues.getAsLong("folderId").longValue();
                        }
                        updateAfterMessageMove(database2, threadId, folderId, newThreadId, newFolderId, changes);
                        int newFlagSecret = -268435456;
                        if (changedValues.containsKey("flagSecret")) {
                            newFlagSecret = changedValues.getAsInteger("flagSecret");
                        }
                        // This is true when the message was secret before and stays secret, either
                        // because flagSecret is set to 1 or because it is not written. Such a
                        // message gets no plain message notification below, and its security
                        // notification is dropped while secret display is blocked.
                        needSendSecurityUriNotify = flagSecret == 1 && (newFlagSecret == 1 || newFlagSecret == -268435456);
                    }
                    break;
                case 7:
                    refreshFolders(database2, changes);
                    updateThreadFlags(database2, threadId, changes);
                    getContext().getContentResolver().notifyChange(MailContract.Message2.allSecurityMessageUri, null);
                    break;
            }
        }
        // Pictogram upserts and updates with skip_refresh_all send no notification here.
        if (!(32768 == match || skipRefreshAll)) {
            getContext().getContentResolver().notifyChange(notifyUri, null);
            initIfNeeded(match);
        }
        if (match == 2 && !skipRefreshAll) {
            if (!needSendSecurityUriNotify || !SecretManager.isSecretBlocked()) {
                getContext().getContentResolver().notifyChange(Uri.parse(MailContract.Message2.allSecurityMessageUri + "/" + id), null);
            }
            if (!needSendSecurityUriNotify) {
                getContext().getContentResolver().notifyChange(Uri.parse(MailContract.baseUri + "/" + "message" + "/" + id), null);
            }
            // The message-security URI is always notified for a single-message update, secret or
            // not.
            getContext().getContentResolver().notifyChange(Uri.parse(MailContract.baseUri + "/" + "message-security" + "/" + id), null);
        }
        return count;
    }

    /**
     * Rethrows any Throwable, checked or not, without declaring it. The cast is unchecked, so it
     * never fails, and this method never returns normally. The return type lets callers write
     * "throw rethrow(e)" to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Tells the refresh code which derived thread and folder columns need recomputing. With
     * isChanges true, every flag is set, as in ALL_CHANGED. Otherwise, each flag follows the
     * presence of its key in values.
     */
    private static class ChangeFlags {
        boolean readChanged;
        boolean folderChanged;
        boolean threadChanged;
        boolean snippetChanged;
        boolean timeStampChanged;
        boolean attachmentChanged;
        boolean statusChanged;

        ChangeFlags(boolean isChanges, ContentValues values) {
            this.readChanged = isChanges;
            this.folderChanged = isChanges;
            this.threadChanged = isChanges;
            this.snippetChanged = isChanges;
            this.timeStampChanged = isChanges;
            this.attachmentChanged = isChanges;
            this.statusChanged = isChanges;
            if (values != null) {
                this.readChanged = isChanges | values.containsKey("flagRead");
                this.folderChanged |= values.containsKey("folderId");
                this.threadChanged |= values.containsKey("threadId");
                this.snippetChanged |= values.containsKey("snippet");
                this.timeStampChanged |= values.containsKey("timeStamp");
                this.attachmentChanged |= values.containsKey("flagAttachment");
                this.statusChanged |= values.containsKey("status");
            }
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        private class GroupAddressPair {
            public long addressId;
            public long first;

            @Override
            public boolean equals(Object o) {
                // Two pairs are equal when both addressId and first match.
                return (o instanceof GroupAddressPair) && this.addressId == ((GroupAddressPair) o).addressId && this.first == ((GroupAddressPair) o).first;
            }
        }

        /**
         * threadId takes no part in equality or hashing. Keys for the same address and group type
         * therefore match across threads.
         */
        private class CompositeKey {
            public long threadId;
            public String address;
            public int groupType;

            private DatabaseHelper getOuterType() {
                return DatabaseHelper.this;
            }

            @Override
            public boolean equals(Object o) {
                if (o == null || !(o instanceof CompositeKey)) {
                    return false;
                }
                CompositeKey c = (CompositeKey) o;
                return TextUtils.equals(this.address, c.address) && this.groupType == c.groupType;
            }

            @Override
            public int hashCode() {
                int result = (getOuterType().hashCode() + 31) * 31;
                String str = this.address;
                return ((result + (str == null ? 0 : str.hashCode())) * 31) + this.groupType;
            }
        }

        private class AddressKey {
            public long addressId;
            public String address;

            @Override
            public boolean equals(Object o) {
                if (o instanceof AddressKey) {
                    // Addresses are compared by their trailing digits through
                    // AddressUtil.isSameNumberByTail rather than by exact text.
                    return AddressUtil.isSameNumberByTail(this.address, ((AddressKey) o).address);
                }
                return false;
            }
        }

        private HashMap<Long, Long> idMap = new HashMap<>();
        /**
         * These flags are set from other threads and the receivers below. Long loops poll them to
         * stop between steps.
         */
        boolean aborted = false;
        boolean cancelled = false;
        boolean copyDone = false;
        boolean importCancelled = false;
        private BroadcastReceiver copyStopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on the first stop, so later stop broadcasts are
                // not seen.
                if ("jp.norvemex.mb.mail.provider.PREINSTALL_COPY_OLD_DATA_STOP".equals(intent.getAction())) {
                    DatabaseHelper.this.cancelled = true;
                    DatabaseHelper.this.unregisterCopyReceiver();
                }
            }
        };
        private BroadcastReceiver importReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Both actions must be matched exactly as written here. A stop marks the copy as
                // done, while a cancel marks the import as cancelled.
                if ("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_STOP".equals(action)) {
                    DatabaseHelper.this.copyDone = true;
                    DatabaseHelper.this.unregisterImportReceiver();
                } else if ("jp.norvemex.mb.mail.proficer.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL".equals(action)) {
                    DatabaseHelper.this.importCancelled = true;
                    DatabaseHelper.this.unregisterImportReceiver();
                }
            }
        };
        private Context context;

        DatabaseHelper(Context context2, String secureFile) {
            // Raising the schema version (46) triggers onUpgrade on existing databases.
            super(context2, secureFile, null, 46);
            this.context = context2;
        }

        private void insertMessage(SQLiteDatabase db, MessageAddress message, long masterMessageId) {
            // Addresses with an empty realAddress are skipped. Kept ones are tied to
            // masterMessageId, and their new row id is stored back on the object.
            if (message != null && !TextUtils.isEmpty(message.realAddress)) {
                message.messageId = masterMessageId;
                ContentValues values = message.toContentValues();
                message.recordId = EmailProvider.this.insertAddress(db, values);
            }
        }

        private void insertMessages(SQLiteDatabase db, ArrayList<MessageAddress> messageAddresses, long masterMessageId) {
            Iterator<MessageAddress> it = messageAddresses.iterator();
            while (it.hasNext()) {
                insertMessage(db, it.next(), masterMessageId);
            }
        }

        private void insertAttachments(SQLiteDatabase db, ArrayList<Attachment> attachments, long masterMsgID) {
            Iterator<Attachment> it = attachments.iterator();
            while (it.hasNext()) {
                Attachment attachment = it.next();
                ContentValues cv = attachment.toContentValues();
                // Each attachment is linked to the master message through the attchment_messageKey
                // column.
                cv.put("attchment_messageKey", Long.valueOf(masterMsgID));
                db.insert("Attachment", "", cv);
            }
        }

        private void addFlagColumns(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Message", "flagSecret", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("CanonicalAddress", "flagSecret", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("CanonicalAddress", "mime_type", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("RecentRecipient", "flagSecret", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("RecentRecipient", "mime_type", "INTEGER DEFAULT 0"));
            db.execSQL(EmailProvider.buildAddColumnSql("RecentRecipient", "refined_number", "TEXT"));
            db.execSQL(EmailProvider.createIndexSql("Message", "flagSecret"));
            db.execSQL(EmailProvider.createIndexSql("CanonicalAddress", "flagSecret"));
            db.execSQL(EmailProvider.createIndexSql("CanonicalAddress", "mime_type"));
            db.execSQL(EmailProvider.createIndexSql("RecentRecipient", "flagSecret"));
            db.execSQL(EmailProvider.createIndexSql("RecentRecipient", "mime_type"));
            db.execSQL(EmailProvider.createIndexSql("RecentRecipient", "refined_number"));
        }

        private void insertBody(SQLiteDatabase db, MessageDbWrapper msg, long decoreMsgId) {
            // A Body row is written only if at least one of the text or HTML parts exists; a
            // missing part is left unset.
            if (msg != null && (msg.textContent != null || msg.htmlContent != null)) {
                ContentValues cv = new ContentValues(3);
                cv.put("body_messageKey", Long.valueOf(decoreMsgId));
                if (msg.textContent != null) {
                    cv.put("textContent", msg.textContent);
                }
                if (msg.htmlContent != null) {
                    cv.put("htmlContent", msg.htmlContent);
                }
                db.insert("Body", "", cv);
            }
        }

        private void addRealDisplayName(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Address", "real_display_name", "TEXT"));
            // Only msg_type 1 messages outside folders of type 2 or 3 are backfilled. The rest
            // keep a NULL real_display_name.
            db.execSQL("UPDATE Address SET real_display_name = (SELECT display_name FROM CanonicalAddress WHERE CanonicalAddress._id = Address.address_id) where Address.msg_id in (select Message._id from Message where Message.msg_type = 1 and Message.folderId not in (select Folder._id from Folder where Folder.folderType = 2 or Folder.folderType = 3))");
        }

        private void insertDeliveryReport(SQLiteDatabase db, long toId, String recipient, int status) {
            long canonicalId = queryAddressId(db, toId, recipient);
            ContentValues cv = new ContentValues(2);
            cv.put("address_id", Long.valueOf(canonicalId));
            cv.put("deliveryReportStatus", Integer.valueOf(status));
            db.insert("DeliveryReport", "", cv);
        }

        private void addRealAddress(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Address", "real_address", "TEXT"));
            // Rows whose address_id matches no canonical address get a NULL real_address.
            db.execSQL("UPDATE Address SET real_address = (SELECT address FROM CanonicalAddress WHERE CanonicalAddress._id = Address.address_id)");
        }

        private long insertWrappedMessage(SQLiteDatabase db, MessageDbWrapper msg) {
            // The secret flag is recomputed before the insert, so it follows the current secret
            // settings.
            msg.updateSecretFlag(EmailProvider.this.getContext());
            return db.insert("Message", "", msg.toContentValues());
        }

        private void addRealAddressToGroupMap(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("GroupAddressMap", "real_address", "TEXT"));
            db.execSQL("UPDATE GroupAddressMap SET real_address = (SELECT address FROM CanonicalAddress WHERE CanonicalAddress._id = GroupAddressMap.address_id)");
        }

        private boolean copyDeliveryReports(SQLiteDatabase db, SQLiteDatabase standardDatabase, long decoreMessageId, String standardMessageId, Cursor decoreMessage) {
            boolean found = false;
            if (standardDatabase == null) {
                if (decoreMessage != null) {
                    try {
                        String sender;
                        if (decoreMessage.getInt(decoreMessage.getColumnIndex("d_rpt")) == 128
                                && !TextUtils.isEmpty(sender = getSenderAddress(standardDatabase, decoreMessage.getLong(decoreMessage.getColumnIndex("_id"))))) {
                            insertDeliveryReport(db, decoreMessageId, sender, 0);
                            found = true;
                        }
                    } catch (Exception e) {
                        // A failure here is only logged; the copy goes on, and found stays false.
                        Log.e("EmailProvider", e.getMessage());
                    }
                }
            } else {
                // A null message id is bound as "", so the pdu query finds no reports.
                String messageId = standardMessageId == null ? "" : standardMessageId;
                String PduMessageType = Integer.toString(134);
                String[] PduUpdateArgs = {messageId, PduMessageType};
                String[] PduQueryColumns = {"_id", "st"};
                Cursor pduCursor = null;
                try {
                    pduCursor = standardDatabase.query("pdu", PduQueryColumns, "m_id = ? AND m_type = ?", PduUpdateArgs, null, null, null);
                    if (pduCursor != null) {
                        // Every matching pdu row with a non-empty sender adds one DeliveryReport
                        // row. The return value tells whether any were added.
                        while (pduCursor.moveToNext()) {
                            long pduMessageId = pduCursor.getLong(0);
                            int status = pduCursor.getInt(1);
                            String sender = getSenderAddress(standardDatabase, pduMessageId);
                            if (!TextUtils.isEmpty(sender)) {
                                insertDeliveryReport(db, decoreMessageId, sender, status);
                                found = true;
                            }
                        }
                    }
                } finally {
                    if (pduCursor != null) {
                        pduCursor.close();
                    }
                }
            }
            return found;
        }

        private void upgradeThreadsStatus(SQLiteDatabase db) {
            db.execSQL(EmailProvider.buildAddColumnSql("Threads", "status", "INTEGER DEFAULT 0"));
            // Only statusChanged is set, so refreshThreads fills in just the new status column.
            ChangeFlags changes = new ChangeFlags(false, null);
            changes.statusChanged = true;
            EmailProvider.this.refreshThreads(db, changes);
        }

        private boolean mergeDuplicateAddresses(SQLiteDatabase db, ArrayList<CompositeKey> compositeKeys, ArrayList<CompositeKey> groupAddressCompositeKeys, ArrayList<GroupAddressPair> groupAddressPairs, ArrayList<Long> groupIds) {
            ArrayList<AddressKey> canonicalAddresses = loadCanonicalAddresses(db);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            boolean needUpdateThreadAndGroup = prefs.getBoolean("need_update_thread_and_group", false);
            int index1 = 0;
            // Each address is compared with every later one, O(n²). When a later entry matches an
            // earlier one, it is merged into the earlier id. The aborted flag is checked in both
            // loops, so a stop takes effect between pairs.
            while (index1 < canonicalAddresses.size() && !this.aborted) {
                AddressKey address1 = canonicalAddresses.get(index1);
                int index2 = canonicalAddresses.size() - 1;
                while (index2 > index1 && !this.aborted) {
                    AddressKey address2 = canonicalAddresses.get(index2);
                    if (address1.equals(address2)) {
                        // Each merge has its own transaction, so merges done before an abort stay
                        // committed.
                        db.beginTransaction();
                        try {
                            long newId = address1.addressId;
                            long obsoleteId = address2.addressId;
                            replaceRecipientInThreads(db, obsoleteId, newId, compositeKeys, groupAddressCompositeKeys);
                            mergeGroupAddresses(db, obsoleteId, newId, groupAddressPairs, groupIds);
                            ContentValues values = new ContentValues(1);
                            values.put("address_id", Long.valueOf(newId));
                            db.update("Address", values, "address_id=" + obsoleteId, null);
                            db.delete("CanonicalAddress", "_id=" + obsoleteId, null);
                            db.setTransactionSuccessful();
                            // The flag is persisted on the first merge, so a later run still knows
                            // that threads and groups need rebuilding even if this one is
                            // interrupted. It is never cleared here, so the return value is also
                            // true for merges from earlier runs.
                            if (!needUpdateThreadAndGroup) {
                                prefs.edit().putBoolean("need_update_thread_and_group", true).commit();
                                needUpdateThreadAndGroup = true;
                            }
                        } finally {
                            db.endTransaction();
                        }
                    }
                    index2--;
                }
                index1++;
            }
            return needUpdateThreadAndGroup;
        }

        private void sendImportProgressBroadcast(String phase, int current, int total) {
            Intent intent = new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_PROCESS");
            intent.putExtra("import_message_from_std_msg_app", this.context.getString(R.string.import_message_broadcast, phase, Integer.valueOf(current), Integer.valueOf(total)));
            // On Android 14 or later, the broadcast is limited to this app's own package.
            if (MessageUtil.isAndroid14OrLater()) {
                intent.setPackage(this.context.getPackageName());
            }
            this.context.sendBroadcast(intent);
        }

        private void setRegroupThreadFlag(boolean finished) {
            // commit() writes synchronously, so the flag is on disk before the caller goes on.
            PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean("finish_regroup_thread", finished).commit();
        }
    }
}
