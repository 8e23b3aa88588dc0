package jp.norvemex.mb.mail.provider;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;

import mail.util.ListCache;
import mail.util.MailAutoDelete;
import mail.util.MailLog;
import mail.util.MessageUtil;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import app.device.SecretManager;
import jp.norvemex.mb.mail.DecoreMailApp;

public class EmailProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");
    public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");

    private static final ChangeFlags ALL_CHANGED = new ChangeFlags(true, null);

    private static final String[] TABLE_NAMES = new String[] {
        "Message",              // 0
        "Attachment",           // 1
        "Body",                 // 2
        "ServerStorag",         // 3
        "Address",              // 4
        "RecentRecipient",      // 5
        "Folder",               // 6
        "Threads",              // 7
        "recent_pictograms",    // 8
        "CanonicalAddress",     // 9
        "DeliveryReport",       // 10
        "Rules",                // 11
        "Template",             // 12
        "MailGroup",            // 13
        "GroupAddressMap",      // 14
        "IndividualRingtone",   // 15
        "MyEmoji",              // 16
        "DecorePicture",        // 17
        "SecretAddress"         // 18
    };

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static HashMap<String, String> messageProjectionMap;
    private static HashMap<String, String> addressProjectionMap;
    private static HashMap<String, String> folderProjectionMap;
    private static HashMap<String, String> recipientProjectionMap;
    private static HashMap<String, String> canonicalProjectionMap;

    private SQLiteDatabase database;

    private boolean initialized = false;

    private static class ChangeFlags {
        boolean readChanged;
        boolean folderChanged;
        boolean threadChanged;
        boolean snippetChanged;
        boolean timeStampChanged;
        boolean attachmentChanged;
        boolean statusChanged;
        ChangeFlags(boolean allChanged, ContentValues values) {
            this.readChanged = allChanged;
            this.folderChanged = allChanged;
            this.threadChanged = allChanged;
            this.snippetChanged = allChanged;
            this.timeStampChanged = allChanged;
            this.attachmentChanged = allChanged;
            this.statusChanged = allChanged;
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

    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (null != database) {
            return database;
        }

        final DatabaseHelper dataHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
        database = dataHelper.getWritableDatabase();
        database.execSQL("PRAGMA foreign_keys = ON;"); // 外部キー制約反映
        return database;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFileHelper(uri, mode);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (!DecoreMailApp.useBackgroundTasks) {
            MailLog.logDebug("EmailProvider", "Not owner, do not support delete");
            return 0;
        }
        final int match = URI_MATCHER.match(uri);
        final SQLiteDatabase database = getDatabase(getContext());
        int tableId = 0xFFF & (match >> 12);
        boolean skip_refresh = false;
        if (match == 0) {
            skip_refresh = Boolean.valueOf(uri.getQueryParameter("skip_refresh_all"));
        }
        boolean trans = false;
        if (match == 0 || match == 2 || match == 28674 || match == 24576 || match == 24577) {
            database.beginTransaction();
            trans = true;
        }
        int count = -1;
        long threadId = -1;
        boolean messageNotified = false;
        String messageId = "0";
        try {
            switch (match) {
                case 0: {
                    int secretCount = -1;
                    Cursor cursor = null;
                    try {
                        cursor = database.query("Message", new String[] { "_id" },
                                withExtraSelection("Message.flagSecret=1", where), whereArgs, null,
                                null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            secretCount = cursor.getCount();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    count = database.delete(TABLE_NAMES[tableId], where, whereArgs);
                    // Non-secret listeners are told only if not every deleted message was secret
                    messageNotified = !(secretCount != -1 && secretCount == count);
                    break;
                }
                case 2: {
                    messageId = uri.getPathSegments().get(1);
                    long[] threadInfo = adjustThreadCount(database, Long.parseLong(messageId), 2);
                    threadId = threadInfo[0];
                    messageNotified = threadInfo[1] == 0L;
                    count = database.delete(TABLE_NAMES[tableId],
                            buildIdSelection(messageId, where), whereArgs);
                    break;
                }
                case 4096:
                    deleteAttachmentFiles(database, where, whereArgs);
                    count = database.delete(TABLE_NAMES[tableId], where, whereArgs);
                    break;

                case 4097:
                    messageId = uri.getPathSegments().get(1);
                    deleteAttachmentFiles(database, buildIdSelection(messageId, where), whereArgs);
                    count = database.delete(TABLE_NAMES[tableId], buildIdSelection(messageId, where),
                            whereArgs);
                    break;

                case 4098:
                    messageId = uri.getPathSegments().get(2);
                    deleteMessageAttachments(database, messageId, where, whereArgs);
                    count = database.delete(TABLE_NAMES[tableId],
                            withExtraSelection("attchment_messageKey=" + messageId, where), whereArgs);
                    break;

                case 4099:
                    deleteOrphanAttachments(database);
                    break;

                case 8192:
                case 20480:
                case 20481:
                case 24576:
                case 32768:
                case 36864:
                case 40960:
                case 45056:
                case 53249:
                case 57344:
                case 61440:
                case 65536:
                case 69632:
                    count = database.delete(TABLE_NAMES[tableId], where, whereArgs);
                    break;

                case 8193:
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
                    messageId = uri.getPathSegments().get(1);
                    count = database.delete(TABLE_NAMES[tableId],
                            buildIdSelection(messageId, where), whereArgs);
                    break;

                case 12288:
                    count = database.delete(TABLE_NAMES[tableId], null, null);
                    break;

                case 16384:
                    count = deleteAddresses(database, where, whereArgs);
                    break;

                case 16385:
                    messageId = uri.getPathSegments().get(1);
                    count = deleteAddresses(database,
                            "Address._id=" + messageId
                                    + (TextUtils.isEmpty(where) ? "" : " and (" + where + ")"),
                            whereArgs);
                    break;

                case 16386:
                    count = database.delete(TABLE_NAMES[tableId],
                            withExtraSelection("msg_id=" + uri.getPathSegments().get(2), where),
                            whereArgs);
                    break;

                case 49152:
                    deleteTemplateFiles(database, null, where, whereArgs);
                    count = database.delete(TABLE_NAMES[tableId], where, whereArgs);
                    break;

                case 49153:
                    messageId = uri.getPathSegments().get(1);
                    deleteTemplateFiles(database, messageId, where, whereArgs);
                    count = database.delete(TABLE_NAMES[tableId],
                            buildIdSelection(messageId, where), whereArgs);
                    break;

                case 77828:
                    return deleteById(uri.getPathSegments().get(1));

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            if (trans) {
                switch (match) {
                    case 0:
                        ListCache.clearCache(false);
                        database.execSQL("delete from Body where body_messageKey in (select body_messageKey from Body except select _id from Message)");
                        database.execSQL("delete from Address where msg_id in (select msg_id from Address except select _id from Message)");
                        if (!skip_refresh) {
                            refreshAllThreads(database);
                            getContext().getContentResolver()
                                    .notifyChange(EmailContent.MessageSecurity.allSecurityMessageUri, null);
                            if (messageNotified) {
                                getContext().getContentResolver().notifyChange(
                                        EmailContent.MessageSecurity.messageUri, null);
                            }
                            getContext().getContentResolver().notifyChange(
                                    EmailContent.MessageSecurity.securityMessageUri, null);
                        }
                        break;
                    case 2:
                        ListCache.removeItem(Long.valueOf(messageId), true);
                        database.execSQL("delete from Body where body_messageKey=" + messageId);
                        database.execSQL("delete from Address where msg_id=" + messageId);
                        deleteMessageAttachments(database, messageId, where, whereArgs);
                        if (threadId != -1) {
                            ListCache.removeItem(threadId, false);
                            refreshThread(database, threadId);
                        }
                        if (messageNotified || !SecretManager.isSecretBlocked()) {
                            getContext().getContentResolver().notifyChange(
                                    Uri.parse(EmailContent.MessageSecurity.allSecurityMessageUri + "/" + messageId), null);
                        }
                        if (messageNotified) {
                            getContext().getContentResolver().notifyChange(
                                    Uri.parse(EmailContent.authorityUri + "/message/" + messageId), null);
                        }
                        getContext().getContentResolver().notifyChange(
                                Uri.parse(EmailContent.authorityUri + "/message-security/" + messageId), null);
                        break;
                    case 28674:
                        ListCache.removeItem(Long.valueOf(uri.getLastPathSegment()), false);
                        database.execSQL("delete from Message where threadId=" + uri.getLastPathSegment());
                        database.execSQL("delete from Body where body_messageKey in (select body_messageKey from Body except select _id from Message)");
                        database.execSQL("delete from Address where msg_id in (select msg_id from Address except select _id from Message)");
                        break;
                }
                database.setTransactionSuccessful();
            }
        } finally {
            if (trans) {
                database.endTransaction();
            }
        }
        // Notify any changes
        if (!skip_refresh) {
            getContext().getContentResolver().notifyChange(uri, null);
            initIfNeeded(match);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case 0:
                return "vnd.android-dir/decore-mail-message";
            case 2:
            case 24:
                return "vnd.android/decore-mail-message";
            case 4096:
            case 4098:
                return "vnd.android-dir/decore-mail-attachment";
            case 4097:
            case 4100:
            case 4101:
            case 4102:
                return null;
            case 8192:
                return "vnd.android-dir/decore-mail-message";
            case 8193:
                return "vnd.android/decore-mail-body";
            case 12288:
                return "vnd.android/decore-mail-server-storage";
            case 16384:
            case 16386:
                return "vnd.android-dir/decore-mail-address";
            case 16385:
                return "vnd.android/decore-mail-address";
            case 24576:
                return "vnd.android-dir/decore-mail-folder";
            case 24577:
                return "vnd.android/decore-mail-folder";
            case 40960:
            case 40962:
                return "vnd.android-dir/decore-mail-deliveryreport";
            case 40961:
            case 40963:
                return "vnd.android/decore-mail-deliveryreport";
            case 49152:
                return "vnd.android-dir/decore-mail-template";
            case 49153:
                return "vnd.android/decore-mail-template";
            case 53248:
                return "vnd.android-dir/decore-mail-group";
            case 53250:
                return "vnd.android/decore-mail-group";
            case 57344:
                return "vnd.android-dir/decore-mail-group-address-map";
            case 57345:
                return "vnd.android/decore-mail-group-address-map";
            case 61440:
                return "vnd.android-dir/decore-mail-individual-ringtone";
            case 61441:
                return "vnd.android/decore-mail-individual-ringtone";
            case 65536:
                return "vnd.android-dir/decore-mail-my-emoji";
            case 65537:
                return "vnd.android/decore-mail-my-emoji";
            case 69632:
                return "vnd.android-dir/decore-mail-decore-picture";
            case 69633:
                return "vnd.android/decore-mail-decore-picture";
            case 73728:
                return "vnd.android-dir/decore-mail-secret-address";
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!DecoreMailApp.useBackgroundTasks) {
            MailLog.logDebug("EmailProvider", "Not owner, do not support insert");
            return null;
        }
        final int match = URI_MATCHER.match(uri);
        Context context = getContext();
        final SQLiteDatabase database = getDatabase(context);
        long rowId;
        Uri returnUri;
        int tableId = 0xFFF & (match >> 12);
        boolean isSecurity = false;
        switch (match) {
            case 12:
                DatabaseHelper dbHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
                PowerManager pm = (PowerManager) (getContext())
                        .getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "Update thread rules Lock");
                if (null != wakeLock) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(7200000L); // two hours
                }
                dbHelper.updateThreadRules(database);
                if (null != wakeLock) {
                    wakeLock.release();
                }
                return null;
            case 13:
                dbHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
                int backup_type = values.getAsInteger("restore_type");
                boolean overwrite = (backup_type == 0);
                String filePath = values.getAsString("restore_file");
                if (backup_type == 0 || (MessageUtil.isAndroidROrLater() && backup_type == 1)) {
                    dbHelper.importFromUri(database, Uri.parse(filePath), overwrite);
                } else {
                    dbHelper.importFromFile(database, new File(filePath), overwrite);
                }
                MessageUtil.startWidgetAndInfoSignServices(getContext());
                return null;
            case 14:
                dbHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
                dbHelper.registerCopyReceiver();
                pm = (PowerManager) (getContext())
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "Migration Lock");
                if (null != wakeLock) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(7200000L);
                }

                dbHelper.migrateOldMmsSmsDatabase(database);

                if (null != wakeLock) {
                    wakeLock.release();
                }
                dbHelper.unregisterCopyReceiver();
                return null;

            case 15:
                dbHelper = new DatabaseHelper(context, "DecoreMailProvider.db");
                dbHelper.registerImportReceiver();
                pm = (PowerManager) (getContext()).getSystemService(Context.POWER_SERVICE);
                wakeLock = pm
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Import Lock");
                if (null != wakeLock) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(7200000L);
                }

                notifyUriChanges(dbHelper.importStdMessages(database));

                if (null != wakeLock) {
                    wakeLock.release();
                }
                dbHelper.unregisterImportReceiver();
                MessageUtil.startWidgetAndInfoSignServices(getContext());
                return null;

            case 0:
                if (SecretManager.isSecretBlocked()) {
                    if (values.containsKey("flagSecret")) {
                        int secret = -1;
                        if (values.getAsInteger("flagSecret") != null)
                            secret = values.getAsInteger("flagSecret");

                        isSecurity = (1 == secret);
                    }
                }
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;

            case 2:
                rowId = Long.parseLong(uri.getPathSegments().get(1));
                values.put("attchment_messageKey", Long.valueOf(rowId));
                returnUri = insert(EmailContent.Attachment.attachmentAllUri, values);
                break;

            case 4096:
                if (values.containsKey("flagSecret")) {
                    int secret = -1;
                    if (values.getAsInteger("flagSecret") != null)
                        secret = values.getAsInteger("flagSecret");

                    isSecurity = (1 == secret);
                    values.remove("flagSecret");
                }
                if (!values.containsKey("datetaken")) {
                    values.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                }
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;

            case 4098:
                if (!values.containsKey("datetaken")) {
                    values.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                }
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(EmailContent.Attachment.attachmentAllUri, rowId);
                break;

            case 8192:
                if (values.containsKey("flagSecret")) {
                    int secret = -1;
                    if (values.getAsInteger("flagSecret") != null)
                        secret = values.getAsInteger("flagSecret");

                    isSecurity = (1 == secret);
                    values.remove("flagSecret");
                }
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;

            case 12288:
            case 24576:
            case 28672:
            case 36864:
            case 40960:
            case 45056:
            case 49152:
            case 53249:
            case 61440:
            case 65536:
            case 69632:
                rowId = database.insert(TABLE_NAMES[tableId], "foo", values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;

            case 16384:
                if (values.containsKey("flagSecret")) {
                    int secret = -1;
                    if (values.getAsInteger("flagSecret") != null)
                        secret = values.getAsInteger("flagSecret");

                    isSecurity = (1 == secret);
                    values.remove("flagSecret");
                }
                rowId = insertAddress(database, values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;
            case 16386:
                ContentValues vals = new ContentValues(values);
                vals.put("msg_id", uri.getPathSegments().get(2));
                rowId = insertAddress(database, vals);
                returnUri = ContentUris.withAppendedId(EmailContent.Address.allAddressUri, rowId);
                break;

            case 57344:
                rowId = insertGroupAddressMap(database, values);
                returnUri = ContentUris.withAppendedId(uri, rowId);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // Secure inserts skip the non-secure listeners
        if (match == 0) {
            long threadId = adjustThreadCount(database, rowId, 1)[0];
            if (threadId != -1) {
                ListCache.removeItem(threadId, false);
                refreshThreadStatus(database, threadId);
            } else {
                ListCache.clearCache(false);
            }
            MailAutoDelete.getInstance(getContext()).queryMessagesToDelete();
            notifyUriChanges(isSecurity);
        } else if (match == 16384) {
            if (!isSecurity) {
                getContext().getContentResolver().notifyChange(EmailContent.Address.addressUri, null);
            }
            getContext().getContentResolver().notifyChange(EmailContent.Address.securityAddressUri, null);
        } else if (match == 8192) {
            if (!isSecurity) {
                getContext().getContentResolver().notifyChange(EmailContent.Body.bodyUri, null);
            }
            getContext().getContentResolver().notifyChange(EmailContent.Body.bodySecurityUri, null);
        } else if (match == 4096) {
            if (!isSecurity) {
                getContext().getContentResolver().notifyChange(EmailContent.Attachment.attachmentUri, null);
            }
            getContext().getContentResolver().notifyChange(EmailContent.Attachment.attachmentSecurityUri, null);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        initIfNeeded(match);
        return returnUri;
    }

    @Override
    public boolean onCreate() {
        registerRestoreReceiver();
        return true;
    }
}
