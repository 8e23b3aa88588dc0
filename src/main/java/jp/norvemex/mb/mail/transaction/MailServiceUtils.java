/*
 * Turns service intents into mail transactions and keeps a database-backed queue of intents held
 * back for later. generateMailTransaction matches the action string, reads that action's extras
 * and builds one transaction carrying the caller's trigger id. If a send request arrives during
 * backup or restore, it is handed to the retry or reservation scheduler and the method returns
 * null. The three delay-queue methods each open the same database file, make one DAO call and
 * close it. Because loading leaves rows in place, a caller drains the queue by loading and then
 * clearing.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.room.Room;

import app.reservation.DeleteTransaction;
import app.reservation.FolderSyncTransaction;
import app.reservation.PushTransaction;
import app.reservation.RetryScheduler;
import app.reservation.SendingReservationScheduler;
import app.reservation.SubscriberAuthTransaction;

import app.prefs.ProfileSettingManager;

import entity.DelayIntentEntry;

import mail.util.IntentCodec;
import mail.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.util.room.DelayIntentDatabase;

class MailServiceUtils {
    /**
     * All three queue methods open this file by name, so renaming it starts an empty queue and
     * leaves rows already stored in the old file unread.
     */
    private static final String DB_NAME = "Mail_service_Delay_QueueIntent.db";

    /**
     * Generate a mail transaction according to specified action in intent.
     * @param context Context to use.
     * @param intent The intent in which specified the action.
     * @param triggerId The trigger id handed to the created transaction.
     * @return A mail transaction object, or null if the action is unknown
     *         or sending is not allowed while backup or restore is ongoing.
     */
    static Transaction generateMailTransaction(Context context, Intent intent, int triggerId) {
        LogUtil.traceOut("MailServiceUtils", "generateMailTransaction() - intent: " + intent);
        String action = intent.getAction();
        Transaction transaction = null;
        // Built for every action, although only the auto-retrieve and send branches read it.
        ProfileSettingManager profileSetting = new ProfileSettingManager(context);
        if ("jp.norvemex.mb.decoremail.MANAULLY_RETRIEVE_NEW_MAILS".equals(action)) {
            String mmsTransactionId = intent.getStringExtra("mms_transaction_id");
            int requestType = intent.getIntExtra("request_type", 0);
            int retrieveActionType = intent.getIntExtra("retrieve_action_type", 0);
            // The manual, auto and server retrieve branches all build a ProviderFactoryBase and
            // differ in the third argument: 2 here, 1 for auto and 3 for server.
            transaction = new ProviderFactoryBase(context, triggerId, 2, retrieveActionType, mmsTransactionId, requestType);
        } else if ("jp.norvemex.mb.decoremail.AUTO_RETRIEVE_NEW_MAILS".equals(action)) {
            String mmsTransactionId = intent.getStringExtra("mms_transaction_id");
            // Auto retrieval takes its retrieve type from the saved profile setting instead of the
            // intent extra.
            int retrieveActionType = (profileSetting.getAutoRetrievalMode());
            int requestType = intent.getIntExtra("request_type", 0);
            transaction = new ProviderFactoryBase(context, triggerId, 1, retrieveActionType, mmsTransactionId, requestType);
        } else if ("jp.norvemex.mb.decoremail.RETRIEVE_SERVER_MAILS".equals(action)) {
            int requestType = intent.getIntExtra("request_type", 0);
            int retrieveActionType = intent.getIntExtra("retrieve_action_type", 0);
            // This overload receives no mms transaction id, because server retrieval reads none
            // from the intent.
            transaction = new ProviderFactoryBase(context, triggerId, 3, retrieveActionType, requestType);
        } else if ("jp.norvemex.mb.decoremail.SEND_MAIL".equals(action)) {
            boolean isRetrying = intent.getBooleanExtra("is_retrying", false);
            boolean autoReserve = intent.getBooleanExtra("is_to_send_reserved_message", false);
            // A missing mail_id extra yields message id 0.
            long messageId = intent.getLongExtra("mail_id", 0L);

            // Checked before any transaction is built. If both flags are set, isRetrying takes
            // precedence, so the reservation is not marked unsent.
            if (profileSetting.isBackupRestoreOngoing()) {
                // Cannot send mail when backup/restore is ongoing. Cancel it.
                if (isRetrying) {
                    // Reschedule it.
                    LogUtil.debug("MailServiceUtils", "Resend happens when backup or restore is ongoing. Reschedule it. messageId=" + messageId);
                    // Builds the message URI by appending the id to allMessageUri, which is the
                    // form the scheduler call receives.
                    Uri messageUri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
                    RetryScheduler.getInstance(context).checkRetry(messageUri);
                } else if (autoReserve) {
                    // Set it unable to send.
                    LogUtil.debug("MailServiceUtils", "Reserved sending happens when backup or restore is ongoing. Set it unable to send. messageId=" + messageId);
                    Uri messageUri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
                    SendingReservationScheduler.getInstance(context).markUnsent(messageUri);
                } else {
                    LogUtil.info("MailServiceUtils", "Try to send mail when backup or restore is ongoing. Abort it. messageId=" + messageId);
                }
                LogUtil.traceOut("MailServiceUtils", "generateMailTransaction()");
                // Returning null gives the caller the same result as an unknown action, so no send
                // is attempted now.
                return null;
            }

            int requestType = intent.getIntExtra("request_type", 0);
            transaction = new SmtpSendMailTransaction(context, triggerId, messageId, isRetrying, requestType);
        } else if ("jp.norvemex.mb.decoremail.CONTINUE_RETRIEVE_MAIL".equals(action)) {
            long messageId = intent.getLongExtra("mail_id", 0L);
            // getStringArrayExtra returns null when the extra is absent, so the transaction may
            // receive null part locations.
            String[] partLocations = intent.getStringArrayExtra("attachment_locations");
            transaction = new ContinuousReceiveTransaction(context, triggerId, messageId, partLocations);
        } else if ("jp.norvemex.mb.decoremail.HANDLE_PUSH_MESSAGE".equals(action)) {
            byte[] data = intent.getByteArrayExtra("data");
            transaction = new PushTransaction(context, triggerId, data);
        } else if ("jp.norvemex.mb.decoremail.DELETE_SERVER_MAILS".equals(action)){
            // getStringArrayListExtra returns null when the extra is absent.
            ArrayList<String> mailIds = intent.getStringArrayListExtra("mail_uid");
            transaction = new DeleteTransaction(context, triggerId, mailIds);
        } else if ("jp.norvemex.mb.decoremail.ACQUIRE_SERVER_MAIL_CAPACITY".equals(action)){
            transaction = new FolderSyncTransaction(context, triggerId);
        } else if ("jp.norvemex.mb.decoremail.SUBSCRIBER_AUTHENTICATION".equals(action)){
            transaction = new SubscriberAuthTransaction(context, triggerId);
        }
        LogUtil.traceOut("MailServiceUtils", "generateMailTransaction()");
        // A null or unrecognized action matches no branch, because equals on a constant with null
        // is false, so null is returned.
        return  transaction;
    }

    /**
     * Appends one intent to the delay queue, building a fresh database instance for the call and
     * closing it after the insert.
     */
    static void addDelayQueueIntent(Context context, Intent intent) {
        LogUtil.traceOut("MailServiceUtils", "addDelayQueueIntent()");
        byte[] intentByte;
        // The intent is stored as bytes and rebuilt in loadDelayQueueIntent with the same codec
        // and Intent.CREATOR, so both sides must change together.
        intentByte = IntentCodec.marshall(intent);
        DelayIntentEntry intentEntry = new DelayIntentEntry();
        intentEntry.intentData = intentByte;
        // The builder does not allow main-thread queries, so Room rejects this insert on the main
        // thread and callers must run it elsewhere.
        DelayIntentDatabase db = Room.databaseBuilder(context.getApplicationContext(),
                DelayIntentDatabase.class, DB_NAME).build();
        db.getDelayIntentDao().insert(intentEntry);
        db.close();
        LogUtil.traceIn("MailServiceUtils", "addDelayQueueIntent()");
    }

    static ArrayList<Intent> loadDelayQueueIntent(Context context) {
        LogUtil.traceOut("MailServiceUtils", "loadDelayQueueIntent()");
        ArrayList<Intent> delayQueueIntent = new ArrayList<>();
        DelayIntentDatabase db = Room.databaseBuilder(context.getApplicationContext(),
                DelayIntentDatabase.class, DB_NAME).build();
        // Loading does not remove rows; without clearDelayQueueIntent the same intents come back
        // on the next load.
        List<DelayIntentEntry> entries = db.getDelayIntentDao().getAll();
        // Closing here is possible because getAll has already returned a full list, and the
        // decoding below needs no database access.
        db.close();
        for (DelayIntentEntry en : entries) {
            // Intents come back in the order getAll returns the rows, and each is rebuilt with the
            // same codec that stored it.
            delayQueueIntent.add(IntentCodec.unmarshall(en.intentData, Intent.CREATOR));
        }
        LogUtil.traceIn("MailServiceUtils", "loadDelayQueueIntent()");
        return delayQueueIntent;
    }

    /**
     * Empties the whole delay queue in one call.
     */
    static void clearDelayQueueIntent(Context context) {
        LogUtil.traceOut("MailServiceUtils", "clearDelayQueueIntent()");
        DelayIntentDatabase db = Room.databaseBuilder(context.getApplicationContext(),
                DelayIntentDatabase.class, DB_NAME).build();
        // deleteAll removes every row, including one added after the last load, so an intent
        // queued between a load and this call is dropped without being loaded.
        db.getDelayIntentDao().deleteAll();
        db.close();
        LogUtil.traceIn("MailServiceUtils", "clearDelayQueueIntent()");
    }
}
