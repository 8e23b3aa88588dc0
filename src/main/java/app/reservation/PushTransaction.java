/*
 * Turns a pushed byte payload into a PDU and acts on it. execute drops the payload when it is
 * null, when the app is not the default SMS app, or when parsing yields nothing. It then sends
 * type 134 to handleDeliveryReport and type 130 to handleNotification, and logs any other type. A
 * delivery report is matched by message id and recipient, then saved by updating or inserting a
 * report row and announced. A new-mail notification either starts automatic retrieval through
 * MailService or flags new mail and may show a notice.
 */
package app.reservation;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.database.ContentHelper;
import app.database.MessageAddress;
import app.device.SecretManager;
import app.prefs.ProfileSettingManager;
import app.rule.RuleManager;

import pdu.DeliveryInd;
import pdu.EncodedStringValue;
import pdu.GenericPdu;
import pdu.NotificationInd;
import pdu.PduParser;

import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.transaction.Transaction;

import mail.util.AddressUtil;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;

/**
 * Handles a pushed PDU: delivery reports and notifications of new mail on the server.
 */
public class PushTransaction extends Transaction {
    private byte[] pushData;

    public PushTransaction(Context context, int serviceId, byte[] data) {
        super(context, serviceId);
        pushData = data;
        key = String.valueOf(System.currentTimeMillis());
    }

    /**
     * By default the address must match exactly, ignoring case. When lastTenDigits returns a
     * value, the match becomes a suffix pattern: digits 0123456789 give %0123456789, which matches
     * any real_address ending in them. Rows with address_type 0 never match. Returns the first
     * row's id, or -1 when no row is found or the cursor is null.
     */
    private long findAddressId(long messageRowId, String address) {
        long addressId = -1; // Not found before

        String sqlSelection = "msg_id=? AND real_address=? COLLATE NOCASE AND address_type!=0";
        String[] sqlArgs = new String[] { String.valueOf(messageRowId), address };

        String lastTenDigits = AddressUtil.lastTenDigits(address);
        if (lastTenDigits != null) {
            sqlSelection = "msg_id=? AND real_address LIKE ? AND address_type!=0";
            sqlArgs = new String[] { String.valueOf(messageRowId), "%" + lastTenDigits };
        }

        Cursor cursor = ContentHelper.query(context, context.getContentResolver(),
                MailContract.Address.allAddressUri, new String[] { "_id" }, sqlSelection, sqlArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    addressId = cursor.getLong(0 /* address id */);
                }
            } finally {
                cursor.close();
            }
        }

        return addressId;
    }

    /**
     * Returns the _id of the first message whose messageId column equals the given text, or -1
     * when there is none.
     */
    private long findMessageRowId(String messageId) {
        long rId = -1;

        String sqlSelection = "messageId=?";
        String[] sqlArgs = new String[] { messageId };
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(),
                MailContract.Message2.allMessageListUri, new String[] { "_id" }, sqlSelection, sqlArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rId = cursor.getLong(0 /* message id */);
                }
            } finally {
                cursor.close();
            }
        }

        return rId;
    }

    private void handleDeliveryReport(DeliveryInd ind) {
        byte[] messageId = ind.getMessageId();
        EncodedStringValue[] addressEncodedStrings = ind.getTo();
        // A delivery report needs a non-empty message id and at least one To address; only the
        // first address is used.
        if ((messageId == null) || (messageId.length == 0) ||
            (addressEncodedStrings == null) || (addressEncodedStrings.length == 0)) {
            Log.e(TAG, "Invalid MessageId or To value");
            return;
        }

        // The raw id bytes are turned into text with the platform default charset before the
        // lookup.
        String to = new String(messageId);
        String address = addressEncodedStrings[0].getString();
        long messageRowId = findMessageRowId(to);
        if (messageRowId == -1) {
            Log.v(TAG, "Discard the PDU, as no message with the MessageId value.");
            return;
        }

        long addressId = findAddressId(messageRowId, address);
        if (addressId == -1) {
            Log.v(TAG, "Discard the PDU, as no message with the To value.");
            return;
        }

        // Persist a report.
        ContentValues values = new ContentValues(3);
        values.put("address_id", addressId);
        values.put("deliveryReportStatus", ind.getStatus());
        values.put("deliveryTime", ind.getDate());
        Uri uri = ContentUris.withAppendedId(MailContract.DeliveryReport.addressUri, addressId);

        // If any report row already exists for this address, it is updated; otherwise a new row is
        // inserted. The cursor only tells the two cases apart and is closed either way.
        Cursor cur = ContentHelper.query(this.context, this.context.getContentResolver(), uri, null, null, null, null);
        try {
            if (cur != null && cur.getCount() > 0) {
                ContentHelper.update(this.context, this.context.getContentResolver(),
                        uri, values, null, null);
            }
            else {
                ContentHelper.insert(this.context, this.context.getContentResolver(),
                        MailContract.DeliveryReport.contentUri, values);
            }
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }

        SecretManager.initContactsSync();
        // The notice is held back only when secret blocking is on and the address is a secret one.
        if (!SecretManager.isSecretBlocked() || !SecretManager.isSecretAddress(address)) {
            MessagingNotification.notifyDeliveryReportReceived(this.context, address, messageRowId,
                    ind.getStatus(), System.currentTimeMillis(), false);
        }
    }

    private void handleNotification(NotificationInd ind) {
        final byte[] transactionId = ind.getTransactionId();
        // A null transaction id makes the String constructor throw NullPointerException, which
        // execute catches and logs.
        final String txId = new String(transactionId);

        if (Log.isLoggable("Mail.app", Log.VERBOSE)) {
            final EncodedStringValue from = ind.getFrom();
            final EncodedStringValue subject = ind.getSubject();
            Log.v(TAG, "Handle new the M-Notification.ind transaction id = " + txId +
                    " .      Message.from = " + (from == null ? "" : from.getString()) +
                    "      Message.subject = " + (subject != null ? subject.getString() : ""));
        }

        final ProfileSettingManager prefs = new ProfileSettingManager(this.context);
        // All five checks must pass for automatic retrieval. notifyDataSaverOn is evaluated last,
        // so it is called only when the first four checks hold.
        if (prefs.getSendMode() != 1
                && MessageUtil.shouldShowUpgradeNotice(this.context)
                && PermissionUtil.canModifySystemSettings(this.context)
                && MessageUtil.getUpdateState(this.context) != 2
                && !MessagingNotification.notifyDataSaverOn(this.context, false, true)) {
            // Start the auto reception.
            Log.v(TAG, "Start auto reception.");
            Intent intent = new Intent(this.context.getApplicationContext(), MailService.class);
            intent.setAction("jp.norvemex.mb.decoremail.AUTO_RETRIEVE_NEW_MAILS");
            // The transaction id is passed as an extra so the service can tell which notified
            // message to fetch.
            intent.putExtra("mms_transaction_id", txId);
            ServiceStarter.startService2(this.context, intent);
            MessageUtil.notifyMessageChange(this.context);
        }
        else {
            // Notify about the new message and leave retrieving it to the user.
            MessageUtil.setHasNewMail(this.context, true);

            SecretManager.initContactsSync();
            // saveNotification runs only when the spam folder preference is on. The notice appears
            // if that preference is off, the sender is invalid, a rule assigned a folder, or the
            // receive scope is 0. A secret-blocked sender suppresses it. A null sender counts as invalid.
            if ((!prefs.isSpamMailFolder() || !saveNotification(ind) || prefs.getReceiveScope() == 0) &&
                    (!SecretManager.isSecretBlocked() || ind.getFrom() == null
                            || !SecretManager.isSecretAddress(ind.getFrom().getString()))) {
                MessagingNotification.notifyNewMailOnServer(this.context.getApplicationContext(), txId);
            }
        }
    }

    /**
     * Returns whether the sender is valid and no rule assigned a folder to the notified message.
     */
    private boolean saveNotification(NotificationInd ind) {
        if (ind.getFrom() == null) { // No sender
            return false;
        }
        String from = ind.getFrom().getString();

        if (!MessageUtil.isValidSender(this.context, from, null)) { // Not valid address
            return false;
        }

        // The subject is taken with toString, while the sender uses getString.
        final String subject = (ind.getSubject() != null ? ind.getSubject().toString() : null);

        final MessageDbWrapper dbWrapper = new MessageDbWrapper();
        final MessageAddress main = new MessageAddress();
        main.realAddress = from;

        // A folderId of -1 marks that no folder has been assigned, and applyToMessage may replace
        // it.
        dbWrapper.folderId = -1L;
        dbWrapper.subject = subject;
        dbWrapper.primaryPart = main;

        RuleManager.getInstance(this.context.getApplicationContext()).applyToMessage(dbWrapper);

        // If a rule sets folderId to 5, the method returns false; if no rule changes it, it
        // returns true.
        return dbWrapper.folderId == -1L;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public void execute() {
        // Every exit path calls traceIn after this traceOut, including the three early returns.
        LogUtil.traceOut(TAG, "process");

        if (this.pushData == null) {
            LogUtil.error(TAG, "Discard null PUSH content.");
            LogUtil.traceIn(TAG, "process");
            return;
        }
        else if(!MessageUtil.isDefaultSmsApp(this.context)) {
            LogUtil.debug(TAG, "S!Mail is not set as default message app, abort this PUSH content.");
            LogUtil.traceIn(TAG, "process");
            return;
        }

        PduParser parser = new PduParser(this.pushData);
        GenericPdu pdu = parser.parse();

        if (pdu == null) {
            LogUtil.error(TAG, "Invalid PUSH data");
            LogUtil.traceIn(TAG, "process");
            return;
        }

        // The casts rely on the type code. A mismatch would throw ClassCastException, which the
        // catch below logs along with any other RuntimeException from the handlers.
        int type = pdu.getMessageType();
        try {
            switch (type) {
                case 134:
                    handleDeliveryReport((DeliveryInd)pdu);
                    break;
                case 130:
                    handleNotification((NotificationInd)pdu);
                    break;
                default:
                    Log.e(TAG, "Received unrecognized PDU.");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Unexpected RuntimeException.", e);
        }

        LogUtil.debug(TAG, "PUSH Intent processed.");
        LogUtil.traceIn(TAG, "process");
    }

    private static final String TAG = "PushMessageTransaction";
}
