/*
 * Routes SMS transaction intents: sending stored messages, handling send results and delivery
 * reports, saving incoming messages, and keeping delayed intents in a Room database. sendSms
 * refuses to send while a backup or restore runs; otherwise it passes the message id and either
 * the queued or the all-messages URI to sendMessageUri. That method reads the row, hands it to
 * SmsMessageSender and then deletes the row. handleSmsReceived parses the PDUs, and insertMessage
 * chooses between replacing, storing or only displaying a class 0 message. A notification follows
 * unless the stored row lands in the hidden folder.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.room.Room;

import entity.DelayIntentEntry;
import app.database.ContentHelper;
import app.database.MessageAddress;
import app.database.MessageBody;
import app.device.SecretManager;
import app.prefs.ProfileSettingManager;
import app.reservation.RetryScheduler;
import app.reservation.ScheduleException;
import app.reservation.SendingReservationScheduler;
import app.reservation.SmsMessageSender;
import app.rule.RuleManager;
import sms.ConcatenatedSmsUtils;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.ClassZeroActivity;
import jp.norvemex.mb.mail.ui.PictogramManager;
import jp.norvemex.mb.mail.util.room.DelayIntentDatabase;

import mail.util.IntentCodec;
import mail.util.LogUtil;
import mail.util.MessageUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsTransactionHandler {
    private static final String LOG_TAG = "g";

    /**
     * The message URI comes from the intent data. The "is_retrying" extra picks the queued-message
     * URI; without it the all-messages URI is used.
     */
    static void sendSms(Context context, Intent intent) {
        LogUtil.traceOut(LOG_TAG, "handleSendSms() - intent: " + intent);
        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        boolean isRetry = intent.getBooleanExtra("is_retrying", false);
        boolean isToSendReservedMessage = intent.getBooleanExtra("is_to_send_reserved_message", false);
        Uri messageUri = intent.getData();
        // While a backup or restore is ongoing nothing is sent. A retry is handed back to
        // RetryScheduler, a reserved send is marked unsent, and a plain send is dropped with only
        // a log line.
        if (profileSettingManager.isBackupRestoreOngoing()) {
            if (isRetry) {
                LogUtil.debug(LOG_TAG, "Resend happens when backup or restore is ongoing. Reschedule it. messageUri=" + messageUri);
                RetryScheduler.getInstance(context).checkRetry(messageUri);
            } else if (isToSendReservedMessage) {
                LogUtil.debug(LOG_TAG, "Reserved sms sending happens when backup or restore is ongoing. Set it unable to send. messageUri=" + messageUri);
                SendingReservationScheduler.getInstance(context).markUnsent(messageUri);
            } else {
                LogUtil.debug(LOG_TAG, "Try to send SMS when backup or restore is ongoing. Abort it. messageUri=" + messageUri);
            }
            LogUtil.traceIn(LOG_TAG, "handleSendSms()");
            return;
        }
        // The last path segment must be numeric: ContentUris.parseId throws NumberFormatException
        // otherwise, and returns -1 when the URI has no path segment.
        long messageId = ContentUris.parseId(messageUri);
        if (isRetry) {
            sendReservedMessage(context, messageId);
        } else {
            sendMessage(context, messageId);
        }
        LogUtil.traceIn(LOG_TAG, "handleSendSms()");
    }

    /**
     * Reacts to the outcome of a send. The "result" extra defaults to 0, which is not
     * Activity.RESULT_OK (-1), so a missing extra counts as a failure. On failure only a message
     * pending in RetryScheduler is resent.
     */
    static void handleSmsSent(final Context context, Intent intent) {
        LogUtil.traceOut(LOG_TAG, "handleSmsSent() - intent: " + intent);
        Uri messageUri = intent.getData();
        RetryScheduler retryScheduler = RetryScheduler.getInstance(context);
        // The pending state is read once before branching, so removing it further down cannot
        // change which branch runs.
        boolean isPending = retryScheduler.isPending(messageUri);
        if (intent.getIntExtra("result", 0) == Activity.RESULT_OK) {
            // The toast is shown unless the sender explicitly set the extra to false. It is posted
            // to the main looper so it is created on the UI thread, whatever thread calls this.
            if (intent.getBooleanExtra("extra_boolean_need_toast", true)) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showSendSuccessToast(context);
                    }
                });
            }

            // A successful send writes status 1 to the message and then refreshes it from its URI.
            MessageDbWrapper.setStatus(context, messageUri, 1);
            MessageUtil.updateMessageFromUri(context, messageUri);
        } else if (isPending) {
            retryScheduler.resendMessage(messageUri);
        }
        // The pending entry is cleared after either outcome, following resendMessage when a
        // failure triggered a resend.
        if (isPending) {
            retryScheduler.removePending(messageUri);
        }
        // Notification id 220 is cancelled on every call, success or failure.
        MessagingNotification.cancelNotification(context, 220);
        LogUtil.traceIn(LOG_TAG, "handleSmsSent()");
    }

    /**
     * Stores a delivery report and notifies about it. The last path segment of the intent URI is
     * used as msg_id to find the recipient address row; if that row is missing, nothing is
     * recorded.
     */
    static void handleSmsStatus(Context context, Intent intent) {
        LogUtil.traceOut(LOG_TAG, "handleDeliveryReportMessage()");
        Uri messageUri = intent.getData();
        byte[] pdu = intent.getByteArrayExtra("pdu");
        String format = intent.getStringExtra("format");
        ContentResolver resolver = context.getContentResolver();
        long addressId = findAddressId(context, messageUri.getLastPathSegment());
        if (addressId == -1L) {
            LogUtil.debug(LOG_TAG, "Can't find message for delivery report status update: " + messageUri);
            LogUtil.traceIn(LOG_TAG, "handleDeliveryReportMessage()");
            return;
        }
        // The PDU is parsed with the format from the same intent. Its status and timestamp fill
        // the report row that is keyed by address id.
        SmsMessage sms = MessageUtil.createSmsFromPdu(pdu, format);
        ContentValues values = new ContentValues(3);
        values.put("address_id", Long.valueOf(addressId));
        values.put("deliveryReportStatus", Integer.valueOf(sms.getStatus()));
        values.put("deliveryTime", Long.valueOf(sms.getTimestampMillis()));
        Uri reportUri = ContentUris.withAppendedId(MailContract.DeliveryReport.addressUri, addressId);
        Cursor cursor = ContentHelper.query(context, resolver, reportUri, null, null, null, null);
        try {
            // A null or empty cursor means no report exists yet for this address, so one is
            // inserted; otherwise the existing row is updated in place.
            if (cursor == null || cursor.getCount() <= 0) {
                ContentHelper.insert(context, resolver, MailContract.DeliveryReport.contentUri, values);
            } else {
                ContentHelper.update(context, resolver, reportUri, values, null, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String address = findAddress(context, addressId);
        if (address != null) {
            boolean isSecretPhoneNumber = false;
            // Contacts are synced first so the secret-address check sees current data. The
            // notification is skipped only when secret blocking is on and this address is secret.
            SecretManager.initContactsSync();
            if (SecretManager.isSecretBlocked()) {
                isSecretPhoneNumber = SecretManager.isSecretAddress(address);
            }
            if (!isSecretPhoneNumber) {
                MessagingNotification.notifyDeliveryReportReceived(context, address, ContentUris.parseId(messageUri), sms.getStatus(), sms.getTimestampMillis(), true);
            }
        }
        LogUtil.traceIn(LOG_TAG, "handleDeliveryReportMessage()");
    }

    /**
     * Parses an incoming multi-part SMS, stores it through insertMessage and posts a new-message
     * notification for the stored row.
     */
    static void handleSmsReceived(Context context, Intent intent) {
        LogUtil.traceOut(LOG_TAG, "handleSmsReceived() - intent: " + intent);
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        String format = intent.getStringExtra("format");
        // Each element of the "pdus" extra holds one raw part and must be a byte[].
        byte[][] pduObjs = new byte[pdus.length][];
        for (int i = 0; i < pdus.length; i++) {
            pduObjs[i] = (byte[]) pdus[i];
        }
        byte[][] pdus2 = new byte[pduObjs.length][];
        SmsMessage[] msgs = new SmsMessage[pdus2.length];
        for (int i2 = 0; i2 < pdus2.length; i2++) {
            pdus2[i2] = pduObjs[i2];
            // Parts are parsed in the order they arrived, and storeMessage relies on that order
            // when joining bodies.
            msgs[i2] = MessageUtil.createSmsFromPdu(pduObjs[i2], format);
        }
        boolean hidden = false;
        long folderId = -1L;
        // A null URI means nothing was stored (a null first part, or a class 0 message only
        // displayed), so no notification is posted.
        Uri messageUri = insertMessage(context, msgs, format);
        long threadId = -1;
        long timeStamp = 0;
        if (messageUri != null) {
            // Folder, thread and timestamp are read back from the stored row, because rules
            // applied during storing may have changed the folder. A folderId of -5 suppresses the
            // notification.
            Cursor cursor = context.getContentResolver().query(messageUri, new String[]{"folderId", "threadId", "timeStamp"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        folderId = cursor.getInt(0);
                        threadId = cursor.getLong(1);
                        timeStamp = cursor.getLong(2);
                        if (folderId == -5) {
                            hidden = true;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            if (!hidden) {
                ArrayList<MessagingNotification.MessageInfo> newMessages = new ArrayList<>();
                // The notification uses the sender of the first part and the timestamp of the
                // stored row.
                newMessages.add(new MessagingNotification.MessageInfo(messageUri, msgs[0].getOriginatingAddress(), timeStamp, threadId));
                SecretManager.initContactsSync();
                MessagingNotification.notifyNewMessages(context, newMessages);
            }
        }
        LogUtil.traceIn(LOG_TAG, "handleSmsReceived()");
    }

    /**
     * Chooses how a received message is kept. A null first part returns null. A non-class-0
     * message replaces an earlier one when its replace flag is set, or is stored otherwise.
     */
    private static Uri insertMessage(Context context, SmsMessage[] msgs, String format) {
        LogUtil.flowOut(LOG_TAG, "insertMessage() - msgs: " + Arrays.toString(msgs) + ", format: " + format);
        Uri uri;
        SmsMessage sms = msgs[0];
        if (sms == null) {
            LogUtil.flowIn(LOG_TAG, "insertMessage() - uri: null");
            return null;
        } else if (sms.getMessageClass() != SmsMessage.MessageClass.CLASS_0) {
            if (sms.isReplace()) {
                uri = replaceMessage(context, msgs);
            } else {
                uri = storeMessage(context, msgs);
            }
            LogUtil.flowIn(LOG_TAG, "insertMessage() - uri: " + uri);
            return uri;
        } else if (!MessageUtil.isAndroidQOrLater() || !MessagingNotification.hasOngoingSendingMessages(context)) {
            displayClassZeroMessage(context, sms, format);
            LogUtil.flowIn(LOG_TAG, "insertMessage() - uri: null");
            return null;
        } else {
            uri = storeMessage(context, msgs);
            ProfileSettingManager.addFlashMessageUri(uri.toString());
            LogUtil.flowIn(LOG_TAG, "insertMessage() - uri: " + uri);
            return uri;
        }
    }

    /**
     * Only the first part's PDU and the format are passed to ClassZeroActivity. NEW_TASK is
     * required to start an activity from a non-Activity context, and MULTIPLE_TASK lets each
     * message open its own task.
     */
    private static void displayClassZeroMessage(Context context, SmsMessage msg, String format) {
        LogUtil.flowOut(LOG_TAG, "displayClassZeroMessage() - format: " + format);
        context.startActivity(new Intent(context, ClassZeroActivity.class).putExtra("pdu", msg.getPdu()).putExtra("format", format).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
        LogUtil.flowIn(LOG_TAG, "displayClassZeroMessage()");
    }

    private static void showSendSuccessToast(Context context) {
        MessageUtil.makeToast(context, R.string.send_sms_success_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new message from the first part (id 0 means none is loaded), joins the bodies of
     * all parts, applies rules and state fixes, inserts the row and saves the sender as a recent
     * contact.
     */
    private static Uri storeMessage(Context context, SmsMessage[] msgs) {
        LogUtil.flowOut(LOG_TAG, "storeMessage() - msgs: " + Arrays.toString(msgs));
        SmsMessage sms = msgs[0];
        MessageDbWrapper msgDb = extractMessage(context, sms, 0);
        msgDb.folderId = -1;

        int partCount = msgs.length;
        byte[] data = new byte[0];
        StringBuilder bodyText = new StringBuilder();
        for (int i = 0; i < partCount; i++) {
            byte[] bytes;
            int count;
            // The flag byte is located from the raw PDU. Start at first byte + 2 and read a digit
            // count there; round it up to even and halve it to get bytes; then skip the count
            // byte, those bytes and one more. Example: first byte 7 gives 9; a count of 11 becomes
            // 12, which is 6 bytes, so 9+1+6+1 = 17.
            byte[] numberHeader = msgs[i].getPdu();
            int binaryHeaderFlag = 0;
            count = (numberHeader != null && numberHeader.length > 0) ? numberHeader[0] + 2 : -1;
            // PDU bytes are signed, so a first byte of 0x80 or more makes count negative; the
            // checks then leave the flag at 0.
            if (count >= 0 && count < numberHeader.length) {
                int numberByteSize = numberHeader[count];
                boolean isOdd = numberByteSize % 2 > 0;
                if (isOdd) {
                    numberByteSize++;
                }
                count = count + 1 + (numberByteSize / 2) + 1;
                // The following byte is taken as the flag only when the byte at count equals the
                // part's protocol identifier, which guards against a misaligned offset.
                if (count >= 0 && count + 1 < numberHeader.length
                        && numberHeader[count] == msgs[i].getProtocolIdentifier()) {
                    binaryHeaderFlag = numberHeader[count + 1];
                }
            }

            // Bits 2–3 of the flag give the type. For example, a flag of 0x08 gives (8 >> 2) & 3 =
            // 2, which sends a part of a multi-part message down the raw user-data path.
            int messageType = (binaryHeaderFlag >> 2) & 0x03;
            boolean isMultipart = (msgs.length > 1) && (messageType == 2);
            // Raw user data from such parts is joined and decoded once. A two-byte unit split
            // across two parts is therefore rebuilt before decoding.
            if (isMultipart) {
                sms = msgs[i];
                bytes = sms.getUserData();
                data = ConcatenatedSmsUtils.concatBytes(data, bytes);
            } else {
                // Raw bytes still pending are decoded before a normal part is appended, so the
                // text keeps part order. Java's "UTF-16" reads big-endian unless a byte-order mark
                // says otherwise.
                if (data.length > 0) {
                    try {
                        bodyText.append(new String(data, "utf-16"));
                        data = new byte[0];
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                sms = msgs[i];
                bodyText.append(sms.getDisplayMessageBody());
            }
        }

        // Raw bytes left over after the last part are decoded and appended here.
        if (data.length > 0) {
            try {
                bodyText.append(new String(data, "utf-16"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String body = bodyText.toString();
        // The text is normalized first and then carrier pictograms are decoded. The body and the
        // snippet both hold the decoded result.
        body = MessageUtil.normalizeText(body);
        msgDb.textContent = body;
        body = PictogramManager.decodeCarrierString(msgDb.textContent);
        msgDb.textContent = body;
        msgDb.snippet = body;
        msgDb.msgType = 2;
        // sms now holds the last part processed, so the sender address comes from the last part,
        // not the first.
        String address = sms.getOriginatingAddress();
        if (address != null) {
            MessageAddress messageAddress = new MessageAddress();
            messageAddress.addressType = 0;
            messageAddress.resolveAddress(address);
            msgDb.primaryPart = messageAddress;
        }
        // The thread is looked up by the resolved real address of the sender.
        msgDb.threadId = EmailProvider.getThreadIdForRecipient(context, msgDb.primaryPart.realAddress);
        // Rules run before the state fixes and the insert, so any changes they make are saved by
        // insert2.
        RuleManager ruleManager = RuleManager.getInstance(context.getApplicationContext());
        ruleManager.applyToMessage(msgDb);
        MessageUtil.fixMessageState(context, msgDb);
        MessageUtil.updateReadFlag(context, msgDb);
        Uri msgUri = msgDb.insert2(context);
        MessageUtil.saveRecentContact(context, msgDb);
        LogUtil.flowIn(LOG_TAG, "storeMessage() - msgUri: " + msgUri);
        return msgUri;
    }

    /**
     * Sends a message from the queued-message URI. All three send methods lock the class, so sends
     * never overlap; the nested call into sendMessageUri re-enters the same lock.
     */
    private static synchronized void sendReservedMessage(final Context context, final long messageId) {
        sendMessageUri(context, messageId, MailContract.Message2.smsQueuedUri);
    }

    private static synchronized void sendMessage(final Context context, final long messageId) {
        sendMessageUri(context, messageId, MailContract.Message2.smsAllUri);
    }

    /**
     * Loads one message by id and sends it to a single recipient. The original row is deleted
     * whether or not sending throws.
     */
    private static synchronized void sendMessageUri(final Context context, final long messageId, final Uri uri) {
        LogUtil.flowOut(LOG_TAG, "sendSms() - messageId: " + messageId + ", uri" + uri);
        final String selection = "Message._id = " + messageId;
        ContentResolver resolver = context.getContentResolver();
        // Columns are read by position from messageJoinColumns: 0 is the URI string, 8 priority,
        // 10 the delivery-report flag, 11 the text, 12 the address and 13 the subscription id.
        // Only the first row is used.
        Cursor cursor = ContentHelper.query(context, resolver, uri, MailContract.Message2.messageJoinColumns, selection, null, "Message.timeStamp asc");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final String msgUriStr = cursor.getString(0);
                    final int priority = cursor.getInt(8);
                    final boolean requiresDeliveryReport = cursor.getInt(10) == 1;
                    final int currentSubscriptionId = cursor.getInt(13);
                    final String textContent = cursor.getString(11);
                    String originatingAddress = cursor.getString(12);
                    // The address column read from the row is the only recipient.
                    String[] recipients = {originatingAddress};
                    SmsMessageSender sender = new SmsMessageSender(
                            context, recipients, textContent, priority, requiresDeliveryReport, currentSubscriptionId);
                    try {
                        // If this id is the one the reservation service is processing, it is sent
                        // as a reservation with the last flag true. If it matches the retry in
                        // progress, it is sent with the last flag false. Otherwise it is a plain
                        // send.
                        if (SendingReservationService.isProcessing() && SendingReservationService.getCurrentUri() != null && messageId == ContentUris.parseId(SendingReservationService.getCurrentUri())) {
                            sender.sendReservationMessage(priority, true, true);
                        } else if (SmsReceiverService.isRetryInProgress() && SmsReceiverService.getRetryUri() != null && messageId == ContentUris.parseId(SmsReceiverService.getRetryUri())) {
                            sender.sendReservationMessage(priority, true, false);
                        } else {
                            sender.sendMessage(priority, true);
                        }
                    } catch (ScheduleException e) {
                        LogUtil.errorWithThrowable(LOG_TAG, "sendSms: failed to send message " + msgUriStr + ", caught ", e);
                    } finally {
                        // The delete sits in finally, so it also runs after a ScheduleException or
                        // any other throw. A count other than 1 is only logged.
                        int deletedCount = ContentHelper.delete(context, resolver, Uri.withAppendedPath(MailContract.Message2.allMessageUri, msgUriStr), null, null);
                        if (deletedCount != 1) {
                            LogUtil.error(LOG_TAG, "sendSms: failed to delete old msgUri " + msgUriStr + ", result=" + deletedCount);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        LogUtil.flowIn(LOG_TAG, "sendSms()");
    }

    /**
     * Reads every stored delayed intent and rebuilds it from its parcel bytes. Room rejects
     * queries on the main thread by default, so this must run on a background thread.
     */
    static ArrayList<Intent> loadDelayedIntents(Context context) {
        String tag = LOG_TAG;
        LogUtil.traceOut(tag, "loadDelayQueueIntent()");
        ArrayList<Intent> itemList = new ArrayList<Intent>();
        // All three delay-queue methods open a database by this same file name and close it after
        // one operation; the names must match for them to share data.
        DelayIntentDatabase database = Room.databaseBuilder(context.getApplicationContext(), DelayIntentDatabase.class, "SMS_Delay_QueueIntent.db").build();
        List<DelayIntentEntry> entries = database.getDelayIntentDao().getAll();
        database.close();
        for (DelayIntentEntry entry : entries) {
            Intent intent = IntentCodec.unmarshall(entry.intentData, Intent.CREATOR);
            itemList.add(intent);
        }
        LogUtil.traceIn(tag, "loadDelayQueueIntent()");
        return itemList;
    }

    /**
     * Marshals the intent into parcel bytes and stores them as one new entry. It must be called
     * off the main thread, like the other Room calls.
     */
    static void saveDelayedIntent(Context context, Intent intent) {
        String tag = LOG_TAG;
        LogUtil.traceOut(tag, "addDelayQueueIntent() - intent: " + intent);
        byte[] byteParcel = IntentCodec.marshall(intent);
        DelayIntentEntry entry = new DelayIntentEntry();
        entry.intentData = byteParcel;
        DelayIntentDatabase database = Room.databaseBuilder(context.getApplicationContext(), DelayIntentDatabase.class, "SMS_Delay_QueueIntent.db").build();
        database.getDelayIntentDao().insert(entry);
        database.close();
        LogUtil.traceIn(tag, "addDelayQueueIntent()");
    }

    /**
     * Deletes every stored delayed intent. The database is opened just for this call and closed
     * afterwards.
     */
    static void clearDelayedIntents(Context context) {
        String tag = LOG_TAG;
        LogUtil.traceOut(tag, "clearDelayQueueIntent()");
        DelayIntentDatabase database = Room.databaseBuilder(context.getApplicationContext(), DelayIntentDatabase.class, "SMS_Delay_QueueIntent.db").build();
        database.getDelayIntentDao().deleteAll();
        database.close();
        LogUtil.traceIn(tag, "clearDelayQueueIntent()");
    }

    /**
     * A messageId above 0 loads that message to be overwritten; 0 creates a new one. The subject
     * is copied only when non-empty, so an existing subject is kept otherwise. The message is
     * always marked unread.
     */
    private static MessageDbWrapper extractMessage(Context context, SmsMessage sms, long messageId) {
        LogUtil.flowOut(LOG_TAG, "extractMessage() - messageId: " + messageId);
        MessageDbWrapper msgDb;
        if (messageId > 0) {
            msgDb = MessageDbWrapper.loadById(context, messageId);
        } else {
            msgDb = new MessageDbWrapper();
        }
        msgDb.timeStamp = sms.getTimestampMillis();
        msgDb.protocol = sms.getProtocolIdentifier();
        msgDb.flagRead = false;
        String subject = sms.getPseudoSubject();
        if (!TextUtils.isEmpty(subject)) {
            msgDb.subject = subject;
        }
        msgDb.replyPathPresent = sms.isReplyPathPresent();
        msgDb.serviceCenter = sms.getServiceCenterAddress();
        LogUtil.flowIn(LOG_TAG, "extractMessage()");
        return msgDb;
    }

    /**
     * Finds an earlier message from the same sender (address_type 0) with the same protocol
     * identifier. The first match gets its body, snippet and metadata replaced from the first part
     * alone; with no match, all parts are stored as a new message.
     */
    private static Uri replaceMessage(Context context, SmsMessage[] msgs) {
        LogUtil.flowOut(LOG_TAG, "replaceMessage() - msgs: " + Arrays.toString(msgs));
        SmsMessage sms = msgs[0];
        String[] selectionArgs = {sms.getOriginatingAddress(), Integer.toString(sms.getProtocolIdentifier())};
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), MailContract.Message2.smsAllUri, MESSAGE_ID_PROJECTION, "Address.real_address=? AND Address.address_type=0 AND Message.protocol=?", selectionArgs, null);
        Uri msgUri;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long existingMessageId = cursor.getLong(0);
                    MessageBody msgBody = MessageBody.queryByMessageKey(context, existingMessageId);
                    msgBody.textContent = sms.getMessageBody();
                    msgBody.textContent = PictogramManager.decodeCarrierString(msgBody.textContent);
                    msgBody.update2(context, msgBody.toContentValues());
                    MessageDbWrapper msgDb = extractMessage(context, sms, existingMessageId);
                    msgDb.snippet = msgBody.textContent;
                    msgDb.update2(context, msgDb.toContentValues());
                    msgUri = msgDb.getUri();
                    LogUtil.flowIn(LOG_TAG, "replaceMessage() - uri: " + msgUri);
                    return msgUri;
                }
            } finally {
                cursor.close();
            }
        }
        msgUri = storeMessage(context, msgs);
        LogUtil.flowIn(LOG_TAG, "replaceMessage() - uri: " + msgUri);
        return msgUri;
    }

    /**
     * Returns the real_address of the given address row, or null when no row is found.
     */
    private static String findAddress(Context context, long addressId) {
        LogUtil.flowOut(LOG_TAG, "findAddress() - addressId: " + addressId);
        String address = null;
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), ContentUris.withAppendedId(MailContract.Address.allAddressUri, addressId), new String[]{"real_address"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    address = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        LogUtil.flowIn(LOG_TAG, "findAddress() - address: " + address);
        return address;
    }

    /**
     * Returns the id of the first address row for the message whose type is not 0, which excludes
     * the sender row written by storeMessage. Returns -1 when no such row is found.
     */
    private static long findAddressId(Context context, String msgId) {
        LogUtil.flowOut(LOG_TAG, "findAddressId() - messageId: " + msgId);
        long addressId = -1;
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), MailContract.Address.allAddressUri, new String[]{"_id"}, "msg_id=? AND address_type!=0", new String[]{msgId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    addressId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        LogUtil.flowIn(LOG_TAG, "findAddressId() - addressId: " + addressId);
        return addressId;
    }

    /**
     * Projection for replaceMessage, whose cursor reads column 0 as the existing message id.
     */
    private static final String[] MESSAGE_ID_PROJECTION = new String[]{"Message._id"};
}
