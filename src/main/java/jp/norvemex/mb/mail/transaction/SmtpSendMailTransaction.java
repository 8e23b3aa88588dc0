/*
 * Sends one stored mail message over SMTP as a transaction. The constructor loads the message with
 * its parts and body, records its URI in the shared transaction info, creates a record unless a
 * queue row is found, and moves status 4 or 7 to 6. execute2 stops during backup or restore, arms
 * a 20-minute timeout, starts connectivity, resolves the SMTP URI and calls startSending, which
 * writes status 2, sends, then writes status 1. onFailure receives both success and failure, picks
 * the final status, retry or notification, and posts toast codes to a main-looper handler; cleanup
 * closes the folder and connectivity.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import auth.AuthException;

import v4.MessageUris;

import app.database.ContentHelper;

import app.mail.mime.FolderHandle;

import java.util.Timer;
import java.util.TimerTask;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;

import app.prefs.ProfileSettingManager;

import app.reservation.RetryScheduler;

import mail.util.MailLog;
import mail.util.MessageUtil;

/**
 * Transaction which sends a mail.
 */
public class SmtpSendMailTransaction extends MailTransaction {

    /* ----- data ----- */
    private MessageDbWrapper  message;
    private FolderHandle      sender;
    private ResultHandler     resultHandler;
    /**
     * Set only when execute2 finds a backup or restore running; onFailure then reschedules or
     * drops the send instead of treating it as an ordinary failure.
     */
    private boolean           backupOngoing;
    /**
     * When true, a send blocked by backup or restore is passed to RetryScheduler.checkRetry; when
     * false it is only logged.
     */
    private boolean           rescheduleOnBusy;

    /* ----- constructor ----- */
    public SmtpSendMailTransaction(Context context, int accountId, long messageId, boolean rescheduleOnBusy, int requestType) {
        super(context, accountId);
        this.rescheduleOnBusy = rescheduleOnBusy;
        this.transactionType = 5;
        // requestType is kept in status2; execute2 cancels notification 220 before sending only
        // when it is not 4.
        this.status2 = requestType;

        resultHandler = new ResultHandler(context.getMainLooper());

        // A null result means no stored row; the URI is then built from the ID alone so info still
        // names the message, while execute2 and startSending return early.
        message = MessageDbWrapper.loadById(context, messageId);
        Uri messageUri;
        if(message == null) {
            messageUri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
            info.setUri(messageUri);
        } else {
            message.loadParts(context);
            message.loadBodyText(context);
            messageUri = message.getUri();
            info.setUri(messageUri);
        }

        // createRecord(3) runs only when isQueued finds no matching queue row for this ID.
        if (!isQueued(messageId)) {
            createRecord(3);
        }

        if (message != null) {
            int currentStatus = message.status;
            // Only a loaded message in status 4 or 7 is moved to 6; other statuses are left as
            // stored.
            if (4 == currentStatus || 7 == currentStatus) {
                Uri composingUri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
                MessageDbWrapper.setStatus(context, composingUri, 6);
            }
        }
    }

    private boolean isQueued(long messageId) {
        boolean isQueued = false;
        ContentResolver resolver = context.getContentResolver();
        // Matches queue rows for this content_id whose status is none of 2, 3, 4, 5 or 6; one such
        // row is enough to count as queued.
        Cursor queuedMessages = resolver.query(MessageUris.CONTENT_URI,
                new String[] { "content_id" },
                "content_id=" + messageId
                + " AND (status != 3 AND status != 2 AND status != 4 AND status != 6 AND status != 5)",
                null, null);

        if (queuedMessages != null) {
            try {
                if (queuedMessages.getCount() > 0) {
                    isQueued = true;
                }
            } finally {
                queuedMessages.close();
            }
        }
        return isQueued;
    }

    /**
     * A RetryScheduler count of zero for this message's URI marks the first attempt; onFailure
     * posts a failure toast only then. Needs a non-null message.
     */
    private boolean isFirstSend() {
        RetryScheduler scheduler = RetryScheduler.getInstance(context);
        int retryCount = scheduler.getRetryCount(message.getUri());
        return retryCount == 0;
    }

    /**
     * Created on the main looper in the constructor, so toasts requested from the transaction's
     * thread are shown on the UI thread. Code 0 is success, 1 queued, 2 and 3 are failures, with 3
     * shown longer.
     */
    private final class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Toast toast;
            switch (message.what) {
                case 0:
                    toast = MessageUtil.makeToast(context.getApplicationContext(), R.string.send_mail_success_toast_message, Toast.LENGTH_SHORT);
                    break;
                case 1:
                    toast = MessageUtil.makeToast(context.getApplicationContext(), R.string.message_queued, Toast.LENGTH_SHORT);
                    break;
                case 2:
                    toast = MessageUtil.makeToast(context.getApplicationContext(), R.string.send_mail_failed_toast_message, Toast.LENGTH_SHORT);
                    break;
                case 3:
                    toast = MessageUtil.makeToast(context.getApplicationContext(), R.string.send_mail_failed_toast_message_13431, Toast.LENGTH_LONG);
                    break;
                // Unknown codes are logged and no toast is shown.
                default:
                    Log.w("SmtpSendMailTransaction", "message.what = " + message.what);
                    return;
            }
            toast.show();
        }
    }

    /**
     * Returns false without any network work when no message was loaded. It relies on execute2
     * having set uriString first, since the folder is opened from it, and checks runnability
     * before and after opening so a state change stops the send early.
     */
    private boolean startSending() throws AuthException {

        if(message == null) {
            return false;
        }
        Uri messageUri = message.getUri();
        checkRunnable();
        sender = FolderHandle.forUri(context, uriString);
        sender.open();
        checkRunnable();
        // Log the attempt to send the mail
        if (Log.isLoggable("Mail.transaction", Log.VERBOSE)) {
            if (RetryScheduler.getInstance(context).getRetryCount(message.getUri()) == 0) {
                Log.v("Mail.transaction", "start sending message " + message.getUri());
            } else {
                // send retry
                Log.v("Mail.transaction", "start RESENDING message " + message.getUri());
            }
        }
        // Indicate the status is being sent
        message.status = 2;
        // Status 2 and a fresh timestamp go out in one update before the network send; if send
        // throws, the status 1 writes below are skipped and onFailure decides the stored status.
        ContentValues values = new ContentValues(2);
        values.put("timeStamp", System.currentTimeMillis());
        values.put("status", message.status);
        ContentHelper.update(context, context.getContentResolver(), messageUri, values, null, null);
        // send mail.
        sender.send(message);
        // Set message state to sent.
        message.status = 1;
        // Status 1 is persisted only after send returns normally.
        MessageDbWrapper.setStatus(context, messageUri, 1);
        MessageUtil.updateMessageFromUri(context, messageUri);
        return true;
    }

    /**
     * Updates only the timeStamp column; used on failure paths once the transaction is no longer
     * running.
     */
    private void touchTimeStamp(Uri uri) {
        ContentValues values = new ContentValues(1);
        values.put("timeStamp", System.currentTimeMillis());
        ContentHelper.update(context, context.getContentResolver(), uri, values, null, null);
    }

    /**
     * Returns without setting resultState when no message was loaded. backupOngoing is set before
     * the exception so onFailure can tell this case apart.
     */
    @Override
    protected void execute2() throws AuthException {
        if (message == null) {
            return;
        }

        ProfileSettingManager manager = new ProfileSettingManager(context);
        if (manager.isBackupRestoreOngoing()) {
            backupOngoing = true;
            throw new AuthException("Try to send mail when backup or restore is ongoing.");
        }

        if(status2 != 4) {
            MessagingNotification.cancelNotification(context, 220);
        }
        // Report a timeout if sending takes too long.
        timer = new Timer();
        // Schedules a single call to onTimeout(3).
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout(3);
            }
        }, 1200000L); // 20min

        startMailConnectivity();

        // Connectivity must be started first, and uriString resolved and routed here, before
        // startSending opens the folder from it.
        uriString = getSmtpUri();

        ensureRouteToHost(uriString);

        /* Send the mail */
        if (startSending()) {
            // resultState becomes 2 only when startSending returns true.
            resultState = 2;
        }
    }

    /**
     * Handles both outcomes: serviceState 2 is success. With no message loaded, only a failure
     * toast is posted, code 3 when the reason contains a marked character and 2 otherwise.
     */
    @Override
    protected void onFailure(int serviceState, String reason) {
        if (message == null) {
            if (MessageUtil.containsMarkedChar(reason)) {
                resultHandler.sendEmptyMessage(3);
            } else {
                resultHandler.sendEmptyMessage(2);
            }
        } else {
            if (2 == serviceState) {
                MailLog.logVerbose("Mail.transaction", "Mail send success");
                resultHandler.sendEmptyMessage(0);
                message.status = 1;
            } else {
                MailLog.logVerbose("Mail.transaction", "Mail send failed");
                // A still-running transaction goes back to status 0; otherwise the timestamp is
                // refreshed and the reason picks the path.
                if(isRunning()) {
                    message.status = 0;
                } else {
                    touchTimeStamp(message.getUri());

                    // With no reason, serviceState 6 gives status 3 and a Wi-Fi account notice, a
                    // backup-blocked send is rescheduled or dropped, and anything else goes to
                    // resendMessage. The last two return early, so neither updateStatus nor the
                    // cancellation of notification 220 runs.
                    if (null == reason) {
                        if (6 == serviceState) {
                            message.status = 3;
                            MessagingNotification.notifyWifiAccountNotAcquire(context);
                        } else if (backupOngoing) {
                            if (rescheduleOnBusy) {
                                Log.v("SmtpSendMailTransaction", "Resend happens when backup or restore is ongoing. Reschedule it. messageId=" + message.recordId);
                                RetryScheduler.getInstance(context).checkRetry(message.getUri());
                            } else {
                                Log.w("SmtpSendMailTransaction", "Try to send mail when backup or restore is ongoing. Abort it. messageId=" + message.recordId);
                            }
                            return;
                        } else {
                            RetryScheduler.getInstance(context).resendMessage(message.getUri());
                            return;
                        }
                    } else {
                        // With a reason the status always becomes 3; a toast is posted only on the
                        // first attempt and not for serviceState 6, and the notification uses
                        // 13431 when the reason has a marked character.
                        if (6 == serviceState) {
                            MessagingNotification.notifyWifiAccountNotAcquire(context);
                        } else if (isFirstSend()) {
                            if (MessageUtil.containsMarkedChar(reason)) {
                                resultHandler.sendEmptyMessage(3);
                            } else {
                                resultHandler.sendEmptyMessage(2);
                            }
                        }
                        message.status = 3;
                        if (MessageUtil.containsMarkedChar(reason)) {
                            MessagingNotification.notifySendFailed(context, false,
                                    13431, reason);
                        } else {
                            MessagingNotification.notifySendFailedDefault(context, false, reason);
                        }
                    }
                }
            }
            // Persists whichever status the branches above chose.
            MessageDbWrapper.updateStatus(context, message.getUri(), message.status, false);
        }

        MessagingNotification.cancelNotification(context, 220);
    }

    @Override
    public boolean isSameTask(Transaction t) {
        return (t instanceof SmtpSendMailTransaction)
                && message != null && ((SmtpSendMailTransaction) t).message != null
                && (((SmtpSendMailTransaction) t).message.recordId == message.recordId);
    }

    @Override
    protected void cleanup() {
        // sender is still null when startSending returned before opening it.
        finishWithFolder(sender);
        stopMailConnectivity();
    }
}
