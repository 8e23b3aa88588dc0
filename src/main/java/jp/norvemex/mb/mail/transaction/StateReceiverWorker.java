/*
 * WorkManager counterpart of StateReceiverService, with the same resend rules. startWorker wraps
 * an intent into input Data and enqueues it as unique work named and tagged by its action,
 * appending so intents of one action run in order. doWork unwraps the intent and, for a known
 * action, schedules, merges or cancels delayed resend work. That resend work is this same worker,
 * enqueued by delayToResend with only a send_type in its input; doWork handles it in the
 * null-action branch. Pending state lives in WorkManager's own records, read by isQueuedWorker and
 * cleared by cancelWorker through tags equal to the send type.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.reservation.RetryScheduler;

import mail.util.IntentParcels;
import mail.util.LogUtil;
import mail.util.MessageUtil;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class StateReceiverWorker extends Worker {
    private static final String TAG = "StateReceiverWorker";

    private static final String ACTION_IN_SERVICE_STATE = "jp.norvemex.mb.decoremail.transaction.IN_SERVICE_STATE";
    private static final String ACTION_WIFI_CONNECTED = "jp.norvemex.mb.decoremail.transaction.WIFI_CONNECTED";
    private static final String ACTION_OUT_SERVICE_STATE = "jp.norvemex.mb.decoremail.transaction.OUT_SERVICE_STATE";
    private static final String ACTION_ON_BOOT_COMPLETED = "jp.norvemex.mb.decoremail.transaction.ON_BOOT_COMPLETED";
    private static final String ACTION_MOVE_ONGOING_TO_DRAFT = "jp.norvemex.mb.decoremail.transaction.MOVE_ONGOING_TO_DRAFT";

    private static final String EXTRA_IN_SERVICE = "in_service";
    private static final String EXTRA_WIFI_CONNECTED = "wifi_connected";
    /**
     * Input-data key that carries the send type from delayToResend to the resend branch of doWork.
     */
    private static final String EXTRA_SEND_TYPE = "send_type";

    // Send types, also used as work tags and unique work names.
    private static final String RESEND_QUEUED_MESSAGES = "resend_queued_messages";
    private static final String RESEND_QUEUED_MAIL_MESSAGES = "resend_queued_mail_messages";
    private static final String RESEND_QUEUED_SMS_MESSAGES = "resend_queued_sms_messages";

    public StateReceiverWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * The tag equals the send type, so this cancels every resend request of that type, whether it
     * is still delayed or already enqueued.
     */
    private void cancelWorker(String sendType) {
        LogUtil.flowOut(TAG, "cancelWorker() - sendType: " + sendType);
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(sendType);
        LogUtil.flowIn(TAG, "cancelWorker()");
    }

    /**
     * Unique work named by the send type with REPLACE keeps at most one request per type.
     * Scheduling again restarts the delay, for example a fresh 12000 ms.
     */
    private void delayToResend(long delayTime, String sendType) {
        LogUtil.flowOut(TAG, "delayToResend() - delayTime: " + delayTime + ", sendType" + sendType);
        LogUtil.debug(TAG, "Delay " + (delayTime / 1000L) + " seconds to resend all " + (sendType.equals(RESEND_QUEUED_MESSAGES) ? "messages." : (sendType.equals(RESEND_QUEUED_MAIL_MESSAGES) ? "mails." : "SMS.")));

        Data.Builder builder = new Data.Builder();
        builder.putString(EXTRA_SEND_TYPE, sendType);
        // getClass() is this worker, so the resend runs through doWork with only send_type set.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(getClass()).setInputData(builder.build())
            .setInitialDelay(delayTime, TimeUnit.MILLISECONDS).addTag(sendType).build();
        WorkManager.getInstance(getApplicationContext()).beginUniqueWork(sendType, ExistingWorkPolicy.REPLACE, request).enqueue();
        LogUtil.flowIn(TAG, "delayToResend()");
    }

    /**
     * Blocks on WorkManager's query. It returns true if any work tagged with this send type is not
     * finished yet (enqueued, blocked or running). If the query fails or is interrupted, it
     * returns false.
     */
    private boolean isQueuedWorker(String sendType) {
        LogUtil.flowOut(TAG, "isQueuedWorker() - sendType: " + sendType);
        Future futures = WorkManager.getInstance(getApplicationContext()).getWorkInfosByTag(sendType);
        try {
            for (WorkInfo workInfo : (List<WorkInfo>) futures.get()) {
                if (!workInfo.getState().isFinished()) {
                    LogUtil.flowIn(TAG, "isQueuedWorker() - true");
                    return true;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
        }
        LogUtil.flowIn(TAG, "isQueuedWorker() - false");
        return false;
    }

    /**
     * Same merge as the service version: nothing if a full resend or both mail and SMS are
     * pending, the missing half if one of them is, otherwise a full resend. Each isQueuedWorker
     * call is a separate blocking query.
     */
    private void scheduleToResendIfNeed(long delay) {
        LogUtil.flowOut(TAG, "scheduleToResendIfNeed() - delayTime: " + delay);
        if (isQueuedWorker(RESEND_QUEUED_MESSAGES) || (isQueuedWorker(RESEND_QUEUED_MAIL_MESSAGES) && isQueuedWorker(RESEND_QUEUED_SMS_MESSAGES))) {
            LogUtil.debug(TAG, "All queued messages have been scheduled to resend. Ingore current request.");
        } else {
            if (isQueuedWorker(RESEND_QUEUED_MAIL_MESSAGES)) {
                LogUtil.debug(TAG, "All queued mails have been scheduled to resend. Just schedule to resend all queued SMS.");
                delayToResend(delay, RESEND_QUEUED_SMS_MESSAGES);
            } else if (isQueuedWorker(RESEND_QUEUED_SMS_MESSAGES)) {
                LogUtil.debug(TAG, "All queued SMS have been scheduled to resend. Just schedule to resend all queued mails.");
                delayToResend(delay, RESEND_QUEUED_MAIL_MESSAGES);
            } else {
                LogUtil.debug(TAG, "Schedule to resend all queued messages.");
                delayToResend(delay, RESEND_QUEUED_MESSAGES);
            }
        }
        LogUtil.flowIn(TAG, "scheduleToResendIfNeed()");
    }

    /**
     * Adapts IntentParcels' receiver callback so that a delivered intent becomes queued work.
     */
    public static class WorkerIntentLauncher implements IntentParcels.IntentReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }

    }

    /**
     * APPEND under a unique name equal to the action chains new work after any unfinished work of
     * the same action. Intents of one kind are processed one after another, never in parallel.
     */
    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");

        Data data = IntentParcels.wrapIntent(intent);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(StateReceiverWorker.class)
            .setInputData(data).addTag(intent.getAction()).build();
        WorkManager.getInstance(context).beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND, request).enqueue();
        LogUtil.traceIn(TAG, "startWorker()");
    }

    @Override
    public ListenableWorker.Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");
        final Context context = getApplicationContext();
        // The intent is rebuilt from the input Data written by IntentParcels.wrapIntent in
        // startWorker.
        final Intent intent = IntentParcels.extractIntent(getInputData());
        final String action = intent.getAction();
        LogUtil.debug(TAG, "worker action: " + action);
        final String sendType = getInputData().getString(EXTRA_SEND_TYPE);
        LogUtil.debug(TAG, "worker sendType: " + sendType);
        // A non-null action marks a state-change intent; a null action marks a resend request
        // identified by sendType.
        if (action != null) {
            if (ACTION_IN_SERVICE_STATE.equals(action)) {
                // In service again: merge a full resend, delayed 10 s.
                scheduleToResendIfNeed(10000L);
                LogUtil.traceIn(TAG, "doWork");
            } else if (ACTION_WIFI_CONNECTED.equals(action)) {
                boolean isInservice = intent.getBooleanExtra(EXTRA_IN_SERVICE, false);
                if (isInservice) {
                    scheduleToResendIfNeed(12000L);
                } else {
                    // Without cellular service, only mail is resent. A pending full or mail resend
                    // already covers that, so nothing new is enqueued.
                    if (isQueuedWorker(RESEND_QUEUED_MESSAGES) || isQueuedWorker(RESEND_QUEUED_MAIL_MESSAGES)) {
                        LogUtil.debug(TAG, "All queued mails have been scheduled to resend. Ignore current request.");
                    } else {
                        delayToResend(12000L, RESEND_QUEUED_MAIL_MESSAGES);
                    }
                }
                LogUtil.traceIn(TAG, "doWork");
            } else if (ACTION_OUT_SERVICE_STATE.equals(action)) {
                boolean isWifiConnected = intent.getBooleanExtra(EXTRA_WIFI_CONNECTED, false);
                // No Wi-Fi and no service: every resend type is cancelled and the worker returns
                // at once.
                if (!isWifiConnected) {
                    LogUtil.debug(TAG, "Cancel all pending resend request.");
                    cancelWorker(RESEND_QUEUED_MESSAGES);
                    cancelWorker(RESEND_QUEUED_MAIL_MESSAGES);
                    cancelWorker(RESEND_QUEUED_SMS_MESSAGES);
                    LogUtil.traceIn(TAG, "doWork()");
                    return ListenableWorker.Result.success();
                }

                LogUtil.debug(TAG, "Cancel any pending sms resend request.");
                cancelWorker(RESEND_QUEUED_SMS_MESSAGES);
                // With Wi-Fi, only the SMS resend is cancelled. A pending full resend is replaced
                // below by a mail-only resend with a new 12 s delay.
                if (!isQueuedWorker(RESEND_QUEUED_MESSAGES)) {
                    LogUtil.traceIn(TAG, "doWork()");
                    return ListenableWorker.Result.success();
                }

                LogUtil.debug(TAG, "Change pending resend request to mail resend request.");
                cancelWorker(RESEND_QUEUED_MESSAGES);
                delayToResend(12000L, RESEND_QUEUED_MAIL_MESSAGES);
                LogUtil.traceIn(TAG, "doWork");
            } else if (ACTION_ON_BOOT_COMPLETED.equals(action)) {
                RetryScheduler.getInstance(getApplicationContext()).rescheduleOnBoot();
                LogUtil.traceIn(TAG, "doWork()");
            } else if (ACTION_MOVE_ONGOING_TO_DRAFT.equals(action)) {
                OngoingMessageMover.moveOngoingToDraft(context);
                LogUtil.traceIn(TAG, "doWork()");
            } else {
                // Unknown actions are logged and otherwise ignored.
                LogUtil.traceIn(TAG, "doWork()");
            }
        } else {
            // The send type chooses full, mail-only or SMS-only resend. An unrecognised or missing
            // send type does nothing.
            if (RESEND_QUEUED_MESSAGES.equals(sendType)) {
                MessageUtil.resendAllFailed(getApplicationContext());
            } else if (RESEND_QUEUED_MAIL_MESSAGES.equals(sendType)) {
                MessageUtil.resendFailedMail(getApplicationContext());
            } else if (RESEND_QUEUED_SMS_MESSAGES.equals(sendType)) {
                MessageUtil.resendFailedSms(getApplicationContext());
            }
            LogUtil.traceIn(TAG, "doWork()");
        }

        // Every path reports success, so WorkManager never retries this work.
        return ListenableWorker.Result.success();
    }

}
