/*
 * Records an outgoing SMS in the message store once per recipient and then sends it through
 * SmsManager. The constructor normalizes the text and passes each destination through
 * AddressUtil.digitsOnly. It picks a service center from the thread's newest message and inserts
 * one record per address, keeping the resulting URIs in the same order as the addresses.
 * sendMessage and sendReservationMessage recode the text for the compose charset and split it into
 * parts. For each address in turn they register its URI with RetryScheduler and send with
 * broadcast intents that carry that URI, while setInitialized controls whether each send posts the
 * ongoing notification.
 */
package app.reservation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import app.database.MessageAddress;
import app.prefs.ProfileSettingManager;

import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.transaction.SendingReservationService;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;
import jp.norvemex.mb.mail.ui.PictogramManager;

import mail.util.AddressUtil;
import mail.util.FlagUtil;
import mail.util.LogUtil;
import mail.util.MessageUtil;

import sbm.charset.ShiftJisCharsetProvider;

import java.util.ArrayList;
import java.util.List;

public class SmsMessageSender {
    
    /**
     * Order matters: queryServiceCenter reads index 0 as the reply-path flag and index 1 as the
     * service center address.
     */
    private static final String[] columns = new String[]{"replyPathPresent", "serviceCenter"};
    
    private final Context context;
    
    /**
     * Parallel to addresses: index i of each refers to the same recipient, and the send loops rely
     * on both lists having equal length.
     */
    private ArrayList<Uri> uris;
    
    /**
     * Taken once in the constructor, so every record stored for this message carries the same
     * time.
     */
    private long timestamp;
    
    private boolean deliveryReport;
    private int subscriptionId;
    
    private final String text;
    
    private final ArrayList<String> addresses;
    
    private final long threadId;
    
    /**
     * Null unless the thread's newest message has a reply path; SmsManager treats a null service
     * center as the default one.
     */
    private final String serviceCenter;
    
    /**
     * While false, both send methods post the ongoing notification once per destination;
     * setInitialized(true) stops that.
     */
    private boolean initialized;

    /**
     * Every field storeMessage reads is assigned before storeMessages runs last. The service
     * center lookup runs before the new rows are inserted, so it only sees earlier messages in the
     * thread. A null destinations array throws NullPointerException in the loop.
     */
    public SmsMessageSender(Context context, String[] destinations, String text, long threadId,
            boolean requestDeliveryReport, int subscriptionId) {
        this.context = context;
        this.text = text == null ? "" : normalizeText(text);
        this.addresses = new ArrayList<String>();
        for (String address : destinations) {
            addresses.add(AddressUtil.digitsOnly(address));
        }
        this.timestamp = System.currentTimeMillis();
        this.threadId = threadId;
        this.serviceCenter = queryServiceCenter(threadId);
        this.deliveryReport = requestDeliveryReport;
        this.subscriptionId = subscriptionId;
        storeMessages();
    }

    /**
     * Rewrites backslash to the yen sign and wave dash to fullwidth tilde, then collapses CRLF
     * pairs; for example a backslash followed by CRLF becomes a yen sign followed by a single LF.
     * Lone CR characters are left as they are.
     */
    private static String normalizeText(String text) {
        text = text.replace('\\', '\u00A5');
        text = text.replace('\u301C', '\uFF5E');
        text = text.replace("\r\n", "\n");
        return text;
    }
    
    private String queryServiceCenter(long threadId) {
        Cursor cursor = null;
        try {
            // Use the service center of the latest message in the thread
            // only when it carries a reply path
            cursor = context.getContentResolver().query(
                    MailContract.Message2.allMessageUri, columns, "threadId=?",
                    new String[] { String.valueOf(threadId) },
                    "timeStamp desc, Message._id desc");
            // The sort order, timeStamp desc then _id desc, makes the first row the newest
            // message, with _id breaking ties between equal timestamps. An empty result or a
            // reply-path flag other than 1 yields null.
            if ((cursor != null) && cursor.moveToFirst()) {
                boolean shouldUseServiceCenter =
                        (1 == cursor.getInt(0));
                if (shouldUseServiceCenter) {
                    return cursor.getString(1);
                }
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
    
    /**
     * Creates one read, outgoing record for a single recipient, with the text as both content and
     * snippet, and returns the URI insert2 produces; a threadId of -1 leaves the record's thread
     * unset.
     */
    private Uri storeMessage(String address) {
        MessageDbWrapper message = new MessageDbWrapper();
        message.flagRead = true;
        message.timeStamp = timestamp;
        
        if (threadId != -1) 
            message.threadId = threadId;
        message.textContent = text;
        message.snippet = text;
        message.folderId = -2L;
        message.protocol = -3;
        message.msgType = 2;

        message.flagDeliveryReport = deliveryReport;
        
        MessageAddress messageAddress = new MessageAddress();
        messageAddress.addressType = 1;
        messageAddress.realAddress = address;
        
        message.inlineParts = new ArrayList<MessageAddress>();
        message.inlineParts.add(messageAddress);

        return message.insert2(context);
    }
    
    private void storeMessages() {
        uris = new ArrayList<Uri>();
        for (String address : addresses) {
            uris.add(storeMessage(address));
        }
    }
    
    public List<Uri> getUris() {
        return uris;
    }
    
    public void sendMessage(long threadId, boolean needToast) throws ScheduleException {
        LogUtil.traceOut("SmsMessageSender", "sendMessage");

        SmsManager smsManager = SmsManager.getDefault();
        String text1 = text;
        // If the profile's compose charset is one ShiftJisCharsetProvider recognizes, pictograms
        // are encoded for the carrier; otherwise carrier pictogram codes are decoded.
        if (new ShiftJisCharsetProvider().charsetForName(new ProfileSettingManager(context).getComposeCharset()) != null) {
            text1 = PictogramManager.encodeCarrierText(text);
        } else {
            text1 = PictogramManager.decodeCarrierString(text);
        }
        ArrayList<String> messages = smsManager.divideMessage(text1);
        
        int messageCount = messages.size();
        // If divideMessage yields no parts, a single space is sent instead so every recipient
        // still gets one message.
        if (messageCount == 0) {
            // Empty message
            messages.add(" ");
            messageCount = 1;
        }

        int destinationCount = addresses.size();
        // Parsed as (deliveryReport && operator check) ? false : deliveryReport, so reports are
        // requested only when asked for and the MessageUtil operator check is false.
        boolean shouldDeliveryReport = deliveryReport && MessageUtil.isSoftbankOperator(context) ? false
                : deliveryReport;
        for (int i = 0; i < destinationCount; i++) {
            Uri uri = uris.get(i);
            if (!initialized) {
                MessagingNotification.notifyOngoing(context);
            }

            // The list names run opposite to their roles: sentIntents holds the delivery-status
            // broadcast and is passed in SmsManager's delivery-intent position, while
            // deliveryIntents holds the MESSAGE_SENT broadcast and fills the sent-intent position.
            ArrayList<PendingIntent> sentIntents = shouldDeliveryReport ? new ArrayList<PendingIntent>(
                    messageCount) : null;
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(1);
            if (shouldDeliveryReport) {
                Intent deliveryIntent = new Intent(
                        "jp.norvemex.mb.mail.transaction.MESSAGE_STATUS_RECEIVED", uri);
                // Android 14 rejects mutable PendingIntents built on implicit intents, so the
                // package is set to make this one explicit.
                if (MessageUtil.isAndroid14OrLater()) {
                    deliveryIntent.setPackage(context.getPackageName());
                }
                sentIntents.add(PendingIntent.getBroadcast(
                        context, 0, deliveryIntent, FlagUtil.withMutableFlag(0)));
            }
            // Request code 0 is shared by all recipients; the message URI set as intent data keeps
            // each recipient's PendingIntent distinct and tells the receiver which record the
            // result belongs to.
            Intent sentIntent = new Intent("jp.norvemex.mb.decoremail.transaction.MESSAGE_SENT", uri);
            sentIntent.putExtra("extra_boolean_need_toast", needToast);
            deliveryIntents.add(PendingIntent.getBroadcast(context, 0, sentIntent, FlagUtil.withImmutableFlag(0)));
            // The URI is registered as pending before the send call, so it is already registered
            // when the call returns or throws.
            try {
                // Add to pending list
                RetryScheduler.getInstance(context).addPending(uri);
                smsManager.sendMultipartTextMessage(addresses.get(i), serviceCenter, messages, deliveryIntents, sentIntents);
            } catch (Exception e) {
                // On any failure the sent broadcast is fired by hand with
                // RESULT_ERROR_GENERIC_FAILURE so the MESSAGE_SENT receiver sees a failed result
                // for this URI; the ScheduleException then ends the loop, and later recipients are
                // not sent.
                try {
                    deliveryIntents.get(0).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                } catch (PendingIntent.CanceledException ex) {
                    LogUtil.errorWithThrowable("SmsMessageSender",
                            "Failed to post sentIntent with error code", ex);
                }
                throw new ScheduleException("SmsMessageSender.sendMessage", e);
            }
        }
        LogUtil.traceIn("SmsMessageSender", "sendMessage");
    }

    /**
     * Same flow as sendMessage, except that each URI is also handed to a service just before
     * sending, with forSwitchOff choosing which one.
     */
    public void sendReservationMessage(long threadId, boolean needToast, boolean forSwitchOff)
            throws ScheduleException {
        LogUtil.traceOut("SmsMessageSender", "sendReservationMessage");

        SmsManager smsManager = SmsManager.getDefault();
        String text1 = text;
        if (new ShiftJisCharsetProvider().charsetForName(new ProfileSettingManager(context).getComposeCharset()) != null) {
            text1 = PictogramManager.encodeCarrierText(text);
        } else {
            text1 = PictogramManager.decodeCarrierString(text);
        }
        ArrayList<String> messages = smsManager.divideMessage(text1);

        int messageCount = messages.size();
        if (messageCount == 0) {
            // Empty message
            messages.add(" ");
            messageCount = 1;
        }

        int destinationCount = addresses.size();
        boolean shouldDeliveryReport = deliveryReport && MessageUtil.isSoftbankOperator(context) ? false
                : deliveryReport;
        for (int i = 0; i < destinationCount; i++) {
            Uri uri = uris.get(i);
            if (!initialized) {
                MessagingNotification.notifyOngoing(context);
            }

            ArrayList<PendingIntent> sentIntents = shouldDeliveryReport ? new ArrayList<PendingIntent>(
                    messageCount) : null;
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(1);
            if (shouldDeliveryReport) {
                Intent deliveryIntent = new Intent(
                        "jp.norvemex.mb.mail.transaction.MESSAGE_STATUS_RECEIVED", uri);
                if (MessageUtil.isAndroid14OrLater()) {
                    deliveryIntent.setPackage(context.getPackageName());
                }
                sentIntents.add(PendingIntent.getBroadcast(
                        context, 0, deliveryIntent, FlagUtil.withMutableFlag(0)));
            }
            Intent sentIntent = new Intent("jp.norvemex.mb.decoremail.transaction.MESSAGE_SENT", uri);
            sentIntent.putExtra("extra_boolean_need_toast", needToast);
            deliveryIntents.add(PendingIntent.getBroadcast(context, 0, sentIntent, FlagUtil.withImmutableFlag(0)));
            try {
                // Add to pending list
                RetryScheduler.getInstance(context).addPending(uri);
                if (forSwitchOff) {
                    SendingReservationService.setWatchedUri(uri);
                } else {
                    SmsReceiverService.setPendingUri(uri);
                }
                smsManager.sendMultipartTextMessage(addresses.get(i), serviceCenter, messages,
                        deliveryIntents, sentIntents);
            } catch (Exception e) {
                try {
                    deliveryIntents.get(0).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                } catch (PendingIntent.CanceledException ex) {
                    LogUtil.errorWithThrowable("SmsMessageSender",
                            "Failed to post sentIntent with error code", ex);
                }
                throw new ScheduleException("SmsMessageSender.sendMessage", e);
            }
        }
        LogUtil.traceIn("SmsMessageSender", "sendReservationMessage");
    }
    
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
    
}
