package jp.norvemex.mb.mail.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;

import mail.util.AddressUtil;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import app.database.MessageAddress;
import java.util.ArrayList;
import java.util.HashMap;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.DbRecord;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.ui.PictogramManager;

import v4.ImportException;

public class EmailProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://decoremail");
    public static final Uri ICC_URI = Uri.parse("content://decoremail/icc");
    public static final Uri ICC_ADDRESS_URI = Uri.parse("content://decoremail/icc/address");
    private static final ChangeFlags ALL_CHANGED = new ChangeFlags(true, null);
    private static HashMap<Long, Integer> pendingErrorTypes = null;
    private static HashMap<String, String> messageProjectionMap;
    private static HashMap<String, String> bodyProjectionMap;
    private static HashMap<String, String> addressProjectionMap;
    private static HashMap<String, String> attachmentProjectionMap;
    private static HashMap<String, String> folderProjectionMap;
    private SQLiteDatabase db;
    private boolean initialized = false;

    /**
     * idMap maps source folder ids to local ones. An id with no entry falls back to the inbox.
     * Either copyDone or stopRequested ends the import loop after the current message.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        boolean cancelled = false;
        boolean copyDone = false;
        private Context context = null;
        private HashMap<Long, Long> idMap = new HashMap<Long, Long>();
        boolean stopRequested = false;

        /**
         * Copies SMS and MMS from the platform providers into the given database, newest first. It
         * broadcasts one outcome: failed, limit reached, success or low storage. Without READ_SMS
         * it broadcasts failure and still returns true. Otherwise it returns false if any inserted
         * message had an importResult other than 1.
         */
        private boolean importStdMessages(SQLiteDatabase database) {
            Cursor smsCursor = null, mmsCursor = null;

            try {
                if (!PermissionUtil.hasPermission(this.context, "android.permission.READ_SMS")) {
                    if (MessageUtil.isAndroid14OrLater()) {
                        // From Android 14 on, the broadcast is limited to this app's package.
                        // Earlier releases send it without a package.
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED").setPackage(this.context.getPackageName()));
                    } else {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED"));
                    }
                    return true;
                }

                // Clears any error types left over from a previous run before this import starts.
                EmailProvider.pendingErrorTypes = null;
                boolean result = true;
                try {
                    smsCursor = context.getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date DESC");
                    mmsCursor = context.getContentResolver().query(Uri.parse("content://mms"), null, "m_type = 132 OR m_type = 128", null, "date DESC");

                    // Existing SMS are checked for duplicates against both lists, because
                    // mmsModels is appended to models. Existing MMS are checked only against
                    // mmsModels. Both lists are loaded once, before the loop.
                    ArrayList<MessageDbWrapper> models = loadMessagesOfType(database, 2);
                    ArrayList<MessageDbWrapper> mmsModels = loadMessagesOfType(database, 1);
                    int standingMessages = models.size() + mmsModels.size();
                    models.addAll(mmsModels);

                    int messages = smsCursor.getCount() + mmsCursor.getCount();
                    int imported = 0, imported_sms = 0;

                    int messageLimit = MailAutoDelete.getInstance(this.context).getMessageLimit();
                    boolean autoDelete = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("pref_key_auto_delete", false);

                    long smsMsgDate = Long.MIN_VALUE;
                    long mmsMsgDate = Long.MIN_VALUE;
                    boolean reachedLimit = false;

                    if (smsCursor.moveToNext()) {
                        smsMsgDate = smsCursor.getLong(smsCursor.getColumnIndex("date"));
                    }
                    if (mmsCursor.moveToNext()) {
                        // MMS dates are stored in seconds and SMS dates in milliseconds, so this
                        // multiplies by 1000 before the two are compared. For example, 5 s becomes
                        // 5000 ms.
                        mmsMsgDate = mmsCursor.getLong(mmsCursor.getColumnIndex("date")) * 1000;
                    }

                    // SMS and MMS are merged by date, newest first
                    while (!this.copyDone && !this.stopRequested && imported < messages) {
                        // The check runs before each insert. It counts messages inserted so far of
                        // either type plus those already stored. With a limit of 1000 and 990
                        // stored messages, at most 10 are imported.
                        if (autoDelete && imported_sms + standingMessages >= messageLimit) {
                            reachedLimit = true;
                            break;
                        }
                        checkStorageSpace();
                        boolean isSms = true;
                        MessageDbWrapper model = null;
                        // This takes whichever source holds the newer message, and a tie goes to
                        // MMS. An exhausted source keeps Long.MIN_VALUE, so the other source
                        // always wins. The imported < messages bound stops the loop before both
                        // sources are exhausted.
                        if (smsMsgDate > mmsMsgDate) {
                            model = integrateSms(database, null, smsCursor, models, true);
                            // Resetting here means that if moveToNext fails below, SMS drops out
                            // of every later comparison.
                            smsMsgDate = Long.MIN_VALUE;
                        } else {
                            model = integrateMms(database, null, mmsCursor, mmsModels, true);
                            isSms = false;
                            mmsMsgDate = Long.MIN_VALUE;
                        }
                        if (model != null) {
                            // A single bad result marks the whole import as failed, but the import
                            // does not stop there.
                            if (1 != model.importResult) {
                                result = false;
                            }
                            // A null model is a skipped message: either a duplicate or an inbox
                            // message with no sender. It still advances imported and the progress,
                            // but it does not count toward the limit.
                            imported_sms++;
                        }
                        imported++;
                        sendImportProgressBroadcast(this.context.getString(R.string.import_message), imported, messages);
                        if (isSms) {
                            if (smsCursor.moveToNext()) {
                                smsMsgDate = smsCursor.getLong(smsCursor.getColumnIndex("date"));
                            }
                        } else if (mmsCursor.moveToNext()) {
                            mmsMsgDate = mmsCursor.getLong(mmsCursor.getColumnIndex("date")) * 1000;
                        }
                    }
                    // This runs however the loop ended, including a stop or the limit, so messages
                    // that were already inserted get snippets and threads.
                    updateSnippets(database);
                    EmailProvider.this.refreshThreadsAfterUpgrade(database);
                    // When copyDone ended the loop, the outcome is reported as failure, not
                    // success.
                    if (this.copyDone) {
                    	if (MessageUtil.isAndroid14OrLater()) {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED").setPackage(this.context.getPackageName()));
                        } else {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED"));
                        }
                    } else if (reachedLimit) {
                    	if (MessageUtil.isAndroid14OrLater()) {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_REACH_LIMIT").setPackage(this.context.getPackageName()));
                        } else {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_REACH_LIMIT"));
                        }
                    } else {
                    	if (MessageUtil.isAndroid14OrLater()) {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_SUCCESS").setPackage(this.context.getPackageName()));
                        } else {
                            EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_SUCCESS"));
                        }
                    }
                    return result;
                } catch (ImportException importException) {
                	if (MessageUtil.isAndroid14OrLater()) {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_LOW_STORAGE").setPackage(this.context.getPackageName()));
                    } else {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_LOW_STORAGE"));
                    }
                    return result;
                } catch (SQLiteException sqliteException) {
                	if (MessageUtil.isAndroid14OrLater()) {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED").setPackage(this.context.getPackageName()));
                    } else {
                        EmailProvider.this.getContext().sendBroadcast(new Intent("jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED"));
                    }
                    return result;
                } finally {
                    if (smsCursor != null)
                    	smsCursor.close();
                    if (mmsCursor != null)
                        mmsCursor.close();
                }
            } catch (Throwable th) {
                throw rethrow(th);
            }
        }

        /**
         * Converts one MMS row and inserts it with its body, attachments, addresses and, for sent
         * mail, delivery reports. A null sourceDatabase means the data is read through the
         * platform content provider. It returns null for a duplicate or for an inbox message with
         * no sender. For other m_type values nothing is inserted and the bare model is returned.
         */
        private MessageDbWrapper integrateMms(SQLiteDatabase database, SQLiteDatabase sourceDatabase, Cursor cursor, ArrayList<MessageDbWrapper> models, boolean isMessageHaveAttachFile) {
            MessageDbWrapper model = new MessageDbWrapper();

            // Get message info
            long mmsId = cursor.getLong(cursor.getColumnIndex("_id"));
            int type = cursor.getInt(cursor.getColumnIndex("m_type"));
            String mmsMessageId = cursor.getString(cursor.getColumnIndex("m_id"));

            if (type == 132 || type == 128) { // 132 is a retrieved message, 128 a send request
                model.mmsFlag = 1;

                // Get addresses
                loadMmsAddresses(model, sourceDatabase, mmsId);
                // An inbox message whose addresses yielded no sender is dropped.
                if (cursor.getInt(cursor.getColumnIndex("msg_box")) == 1 && model.from == null) {
                    return null;
                }

                // Get parts as body
                loadPartsFromCursor(model, sourceDatabase, mmsId, cursor.getString(cursor.getColumnIndex("ct_t")), isMessageHaveAttachFile);

                // Decode pictogram string
                model.body = PictogramManager.decodeCarrierString(model.body);
                model.htmlBody = PictogramManager.decodeCarrierString(model.htmlBody);

                // Message envelope
                model.date = cursor.getLong(cursor.getColumnIndex("date")) * 1000;
                model.messageType = 1;
                model.read = cursor.getInt(cursor.getColumnIndex("read")) > 0;

                // Subject
                String subject = cursor.getString(cursor.getColumnIndex("sub"));
                if (!TextUtils.isEmpty(subject)) {
                    int subjectCharset = cursor.getInt(cursor.getColumnIndex("sub_cs"));
                    if (subjectCharset != 0) {
                        // The stored subject is re-encoded as ISO-8859-1 to recover its raw bytes,
                        // which are then decoded with the recorded charset. A charset of 0 leaves
                        // the subject as it is.
                        subject = decodeText(toIso88591Bytes(subject), subjectCharset);
                    }
                    subject = PictogramManager.decodeCarrierString(subject);
                    model.subject = subject;
                }
                model.messageId = mmsMessageId;

                switch (cursor.getInt(cursor.getColumnIndex("msg_box"))) {
                    case 1: // Inbox
                        try {
                            // getColumnIndexOrThrow throws IllegalArgumentException when the
                            // source has no folder_id column, and that case also falls back to the
                            // inbox.
                            long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"));
                            Long newFolderId = this.idMap.get(folderId);
                            if (newFolderId == null) {
                                // Unknown folder, fall back to the inbox
                                model.folderId = -1;
                            } else {
                                model.folderId = newFolderId;
                            }
                        } catch (IllegalArgumentException e) {
                            model.folderId = -1;
                        }

                        model.updateThreadId(this.context);
                        model.sendState = 0;
                        break;
                    case 2: // Sent
                        model.folderId = -2;
                        model.updateThreadId(this.context);
                        model.sendState = 1;
                        break;
                    case 3: // Outbox
                    case 4: // Failed
                        model.folderId = -3;
                        model.updateThreadId(this.context);

                        boolean notFailed;
                        // If a send_status column exists, only the value 5 counts as failed.
                        // Without it, an st value of 224 or more, or a send failure reported for
                        // an attached message, counts as failed.
                        if (cursor.getColumnIndex("send_status") != -1) {
                            notFailed = cursor.getInt(cursor.getColumnIndex("send_status")) != 5;
                        } else {
                            notFailed = cursor.getInt(cursor.getColumnIndex("st")) < 224
                                    && (!isMessageHaveAttachFile || !isSendFailed(mmsId));
                        }
                        if (notFailed) {
                            model.sendState = 0;
                        } else {
                            model.sendState = 3;
                        }
                        break;
                    default:
                        Log.e("EmailProvider", "Integrate MMS with unknown box!");
                        model.folderId = -3;
                        model.updateThreadId(this.context);
                        model.sendState = 0;
                }

                switch (cursor.getInt(cursor.getColumnIndex("pri"))) {
                    case 128:
                        model.priority = 5;
                        break;
                    case 130:
                        model.priority = 1;
                        break;
                    default:
                        model.priority = 3;
                        break;
                }

                if (cursor.getColumnIndex("locked") != -1) {
                    boolean z = true;
                    if (cursor.getInt(cursor.getColumnIndex("locked")) <= 0) {
                        z = false;
                    }
                    model.locked = z;
                }

                if (cursor.getColumnIndex("action_type") != -1) {
                    model.actionType = cursor.getInt(cursor.getColumnIndex("action_type"));
                }
                // This is a strict duplicate check against the MMS already stored. A match is
                // skipped before anything is written.
                if (MessageUtil.findMatchingMessageIndexStrict(this.context, models, model) > -1) {
                    return null;
                }
                // From here on, mmsId holds the new local row id, not the source MMS id. The
                // inserts and copyDeliveryReports below depend on that. isSendFailed above used
                // the source id.
                mmsId = insertWrappedMessage(database, model);

                // Insert body, attachment, recipients
                insertBody(database, model, mmsId);
                if (model.hasAttachments)
                    insertAttachments(database, model.attachments, mmsId);
                // The sender row is not written for messages filed in folder -3.
                if (model.folderId != -3) { // Not draft
                    insertMessage(database, model.from, mmsId);
                }
                insertMessages(database, model.to, mmsId);
                insertMessages(database, model.cc, mmsId);
                insertMessages(database, model.bcc, mmsId);

                // Flag the message when its delivery reports were copied
                if (model.folderId == -2 && copyDeliveryReports(database, sourceDatabase, mmsId, mmsMessageId, cursor)) {
                    ContentValues values = new ContentValues(1);
                    values.put("flagDeliveryReport", Boolean.TRUE);
                    DbRecord.updateRow(this.context, MailContract.Message2.allMessageUri, mmsId, values);
                }
            } else if (type == 130 && !isMessageHaveAttachFile) {
                MessageUtil.setHasNewMail(this.context, true);
            }
            return model;
        }

        private MessageDbWrapper integrateSms(SQLiteDatabase database, SQLiteDatabase sourceDatabase, Cursor cursor, ArrayList<MessageDbWrapper> models, boolean isMessageHaveAttachFile) {
            // The order of this array fixes the index positions used below, for example 3 for date
            // and 15 for date_sent. Missing columns give -1. Only locked and action_type are
            // checked for that.
            String[] columns = {"thread_id", "address", "person", "date", "protocol", "read", "status", "type",
                    "reply_path_present", "subject", "body", "service_center", "locked", "sender", "action_type",
                    "date_sent"};
            int[] columnIndexes = new int[16];
            for (int i = 0; i < 16; i++) {
                columnIndexes[i] = cursor.getColumnIndex(columns[i]);
            }

            // Message envelope
            MessageDbWrapper model = new MessageDbWrapper();
            model.messageType = 2;
            model.date = cursor.getLong(columnIndexes[3]);
            model.read = cursor.getInt(columnIndexes[5]) > 0;
            String address = cursor.getString(columnIndexes[1]);
            model.to = new ArrayList<MessageAddress>();

            int type = cursor.getInt(columnIndexes[7]);
            switch (type) {
                case 1: // Inbox
                    {
                        // An inbox SMS with no address is dropped, since it has no sender to
                        // store.
                        if (address == null) {
                            return null;
                        }
                        try {
                            model.dateSent = cursor.getLong(columnIndexes[15]);
                            long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"));
                            Long newFolderId = this.idMap.get(folderId);
                            if (newFolderId == null) {
                                // Unknown folder, fall back to the inbox
                                model.folderId = -1;
                            } else {
                                model.folderId = newFolderId;
                            }
                        } catch (IllegalArgumentException e) {
                            model.folderId = -1;
                        }
                        MessageAddress fromAddress = new MessageAddress();
                        fromAddress.addressType = 0;
                        fromAddress.resolveAddress(address);
                        model.from = fromAddress;
                        model.updateThreadId(this.context);
                        model.sendState = 0;
                        break;
                    }
                case 2: // Sent
                    {
                        model.folderId = -2;
                        MessageAddress toAddress = new MessageAddress();
                        toAddress.addressType = 1;
                        toAddress.resolveAddress(address);
                        model.to.add(toAddress);
                        model.updateThreadId(this.context);
                        model.sendState = 1;
                        break;
                    }
                // Types 3 to 6 go to folder -3, and their recipients come from the thread. Type 5
                // is stored as a send failure.
                case 3:
                case 4:
                case 5:
                case 6:
                    model.folderId = -3;
                    addRecipientsTo(model, sourceDatabase, cursor.getLong(columnIndexes[0]));
                    model.updateThreadId(this.context);
                    if (type == 5) { // Failed
                        model.sendState = 3;
                        break;
                    }
                    model.sendState = 0;
                    break;
                default:
                    {
                        Log.e("EmailProvider", "Integrate SMS with unknown type!");
                        model.folderId = -3;
                        addRecipientsTo(model, sourceDatabase, cursor.getLong(columnIndexes[0]));
                        model.updateThreadId(this.context);
                        model.sendState = 0;
                        break;
                    }
            }
            model.replyPathPresent = cursor.getInt(columnIndexes[8]) > 0;
            model.subject = PictogramManager.decodeCarrierString(cursor.getString(columnIndexes[9]));
            model.serviceCenter = cursor.getString(columnIndexes[11]);
            if (columnIndexes[12] != -1) {
                model.locked = cursor.getInt(columnIndexes[12]) > 0;
            }
            if (columnIndexes[14] != -1) {
                model.actionType = cursor.getInt(columnIndexes[14]);
            }
            model.body = PictogramManager.decodeCarrierString(cursor.getString(columnIndexes[10]));
            // Unlike the MMS path, this duplicate check also takes the source type and compares
            // against both SMS and MMS.
            if (MessageUtil.findMatchingMessageIndex(this.context, models, model, type) > -1) {
                return null;
            }
            // An SMS whose thread has several recipients is stored with messageType 1 rather than
            // 2.
            if (model.to.size() > 1) {
                model.messageType = 1;
            }
            long messageId = insertWrappedMessage(database, model);
            insertBody(database, model, messageId);
            insertMessage(database, model.from, messageId);
            insertMessages(database, model.to, messageId);
            // Only sent SMS carry a delivery report. A status of -1 means none is recorded.
            if (type == 2) {
                int status = cursor.getInt(columnIndexes[6]);
                if (status != -1) {
                    insertDeliveryReport(database, messageId, address, status);
                    ContentValues values = new ContentValues(1);
                    values.put("flagDeliveryReport", Boolean.TRUE);
                    DbRecord.updateRow(this.context, MailContract.Message2.allMessageUri, messageId, values);
                }
            }
            return model;
        }

        /**
         * Fills the to, cc and bcc lists of the model from scratch, and sets from only when a
         * sender address is found. It reads from the platform provider when database is null, and
         * from its addr table otherwise.
         */
        private void loadMmsAddresses(MessageDbWrapper model, SQLiteDatabase database, long mmsId) {
            model.to = new ArrayList<MessageAddress>();
            model.cc = new ArrayList<MessageAddress>();
            model.bcc = new ArrayList<MessageAddress>();

            Cursor addrCursor = null;
            try {
                if (database == null) {
                    addrCursor = this.context.getContentResolver().query(Uri.withAppendedPath(Uri.parse("content://mms"), mmsId + "/addr"), null, null, null, null);
                } else {
                    addrCursor = database.query("addr", null, "msg_id=" + mmsId, null, null, null, null);
                }
                if (addrCursor != null) {
                    while (addrCursor.moveToNext()) {
                        String address = addrCursor.getString(addrCursor.getColumnIndex("address"));
                        int charset = addrCursor.getInt(addrCursor.getColumnIndex("charset"));
                        if (charset != 0) {
                            address = decodeText(toIso88591Bytes(address), charset);
                        }
                        // This token stands for the local user as sender. It is replaced by the
                        // cached local number or, when that is empty, by the "me" string.
                        if (address.equals("insert-address-token")) {
                            // The sender is the local user
                            MessageAddress outboxAddress = new MessageAddress();
                            outboxAddress.addressType = 0;
                            String localAddress = AddressUtil.getCachedLocalNumber(this.context);
                            if (TextUtils.isEmpty(localAddress)) {
                                localAddress = this.context.getString(R.string.me);
                            }
                            outboxAddress.resolveAddress(localAddress);
                            model.from = outboxAddress;
                        } else {
                            Rfc822Token[] rfc822Tokens = Rfc822Tokenizer.tokenize(address);
                            // Only the first token is used, so any further addresses packed into
                            // the same field are ignored.
                            String name = rfc822Tokens[0].getName();
                            String address2 = rfc822Tokens[0].getAddress();
                            MessageAddress useraddress = null;

                            int addrType = addrCursor.getInt(addrCursor.getColumnIndex("type"));
                            switch (addrType) {
                                case 129: // Bcc
                                    useraddress = new MessageAddress();
                                    useraddress.addressType = 3;
                                    useraddress.resolveAddress(address2);
                                    useraddress.displayName = name;
                                    model.bcc.add(useraddress);
                                    break;
                                case 130: // Cc
                                    useraddress = new MessageAddress();
                                    useraddress.addressType = 2;
                                    useraddress.resolveAddress(address2);
                                    useraddress.displayName = name;
                                    model.cc.add(useraddress);
                                    break;
                                case 137: // From
                                    useraddress = new MessageAddress();
                                    useraddress.addressType = 0;
                                    useraddress.resolveAddress(address2);
                                    useraddress.displayName = name;
                                    model.from = useraddress;
                                    break;
                                case 151: // To
                                    useraddress = new MessageAddress();
                                    useraddress.addressType = 1;
                                    useraddress.resolveAddress(address2);
                                    useraddress.displayName = name;
                                    model.to.add(useraddress);
                                    break;
                                default:
                                    Log.e("EmailProvider", "Unknown address type!");
                                    break;
                            }
                        }
                    }
                }
                if (addrCursor != null) {
                    addrCursor.close();
                }
            } catch (SQLiteException e1) {
                if (addrCursor != null) {
                    addrCursor.close();
                }
            } catch (Throwable t) {
                if (addrCursor != null) {
                    addrCursor.close();
                }
                throw t;
            }
        }
    }
}
