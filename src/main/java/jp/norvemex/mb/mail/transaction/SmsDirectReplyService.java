/*
 * Sends the text a user types into the inline reply field of an SMS notification. onHandleIntent
 * reads the reply from RemoteInput and builds a WorkingMessage for the recipients carried in the
 * intent. canSend then decides between sending, saving a draft when a permission is missing, or
 * giving up when storage is full. After a send, the worker thread waits on LOCK until SmsReceiver
 * reports a result for the message's URI, the 20-second timeout runnable fires, or the system
 * calls onTimeout; only a matching result also removes the notification. The post time passed in
 * the intent identifies which notification removeNotification may cancel.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import app.mail.compose.WorkingMessage;
import app.prefs.ProfileSettingManager;

import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.RichTextEditor;

/**
 * Class SmsDirectReplyService is a IntentService,
 * it will be notified when user reply messages directly in notification
 */
public class SmsDirectReplyService extends IntentService {

    /**
     * A static lock shared by the waiting worker thread, the reply callback, the timeout runnable
     * and onTimeout. replyDone is the condition they signal.
     */
    private static final Object LOCK = new Object();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * URI of the message just sent; a result reported for any other URI is ignored.
     */
    private Uri replyUri = null;
    private boolean replyDone;
    final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            LogUtil.traceOut("SmsDirectReplyService", "mTimeOutRunnable()");
            // The listener is cleared before the thread is woken, so a result that arrives after
            // the timeout no longer removes the notification.
            SmsReceiver.getInstance().setReplyListener(null);
            synchronized (LOCK) {
                replyDone = true;
                LOCK.notify();
            }
        }
    };

    /**
     * Instantiates a new SmsDirectReplyService
     */
    public SmsDirectReplyService() {
        super("SmsDirectReplyService");
    }

    /**
     * Remove notification when reply successfully or failed.
     */
    private void removeNotification(long postTime, Context context) {
        // Scans the active notifications for one from this package with id 230 whose key_post_time
        // extra equals postTime, and cancels id 230 only then. A notification for another message
        // carries a different post time and is left in place.
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            final Notification notification = statusBarNotification.getNotification();
            if (statusBarNotification.getPackageName().endsWith(context.getPackageName())
                    && statusBarNotification.getId() == 230
                    && notification.extras.getLong("key_post_time") == postTime) {
                nm.cancel(230);
            }
        }
    }

    /**
     * Checks the send permission and the storage state.
     * Without permission, the message is saved as draft.
     */
    private boolean canSend(Context context, WorkingMessage message, long postTime) {
        // Do we have permission to send?
        if (message.requiresMms()) {
            // An MMS reply needs the settings permission and a plain SMS needs SEND_SMS. If either
            // is missing, the text is kept as a draft and the notification is removed.
            if (PermissionUtil.needsSettingsPermission(context)) {
                MessageUtil.makeToast(
                        context,
                        context.getString(R.string.no_modify_system_settings_permission,
                                context.getString(R.string.send_mail))
                        , Toast.LENGTH_LONG).show();
                saveAsDraft(context, message, postTime);
                return false;
            }
        } else {
            if (!PermissionUtil.hasPermission(context, android.Manifest.permission.SEND_SMS)) {
                MessageUtil.makeToast(
                        context,
                        context.getString(R.string.no_sms_permission_for_send_sms)
                        , Toast.LENGTH_LONG).show();
                saveAsDraft(context, message, postTime);
                return false;
            }
        }
        // Is the storage full?
        if (MessageUtil.getUpdateState(context) == 2) {
            MessageUtil.makeToast(context, R.string.storage_full_warning, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void saveAsDraft(Context context, WorkingMessage message, long postTime) {
        // The text is saved as a draft first, and only then is the notification removed.
        message.saveDraft(false);
        removeNotification(postTime, context);
        MessageUtil.makeToast(context, context.getString(R.string.message_saved_as_draft), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.traceOut("SmsDirectReplyService", "onHandleIntent() - intent: " + intent);
        final Context context = getApplicationContext();
        if (MessageUtil.isAndroid14OrLater()) {
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else if (MessageUtil.isOreoOrLater()) {
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this));
        }
        // -1 when the extra is missing; removeNotification then matches only a notification whose
        // own key_post_time extra is -1.
        final long postTime = intent.getLongExtra("key_post_time", -1);
        ProfileSettingManager prefsMgr = ProfileSettingManager.getInstance(context);

        // get input message data.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        // No RemoteInput results means there is no reply text, and nothing is sent.
        if (remoteInput != null) {
            CharSequence reply = remoteInput.getCharSequence("key_text_reply");
            RichTextEditor mTextEditor = new RichTextEditor(context, null);
            WorkingMessage message = new WorkingMessage(context, null, mTextEditor, false);
            // get receiver's number.
            ArrayList<String> recipients = intent.getStringArrayListExtra("key_to_reciptions");
            message.setRecipients(recipients);
            message.loadDeliveryReportPref();
            // Old composer UI adds the delivery report flag, the new one forces a draft.
            if (!prefsMgr.isNewComposerUi()) {
                message.addDeliveryReportFlag();
            } else {
                message.setForceDraft(true);
            }
            // set message body.
            message.setBody(reply);
            if (canSend(context, message, postTime)) {
                // send(true) starts the send. The message URI is then read from getDraftUri and
                // used to match the result that SmsReceiver reports.
                message.send(true);

                replyUri = message.getDraftUri();
                replyDone = false;
                // replyDone is reset and the 20-second timeout is armed before the listener is
                // set, so the wait below ends after 20 seconds at the latest.
                handler.postDelayed(timeoutRunnable, 20000L);
                SmsReceiver.getInstance().setReplyListener(new SmsReceiver.ReplyListener() {
                    @Override
                    public void onCompleted(Uri uri) {
                        LogUtil.debug("SmsDirectReplyService", "onCompleted uri : " + uri + "," + replyUri);
                        synchronized (LOCK) {
                            // Only a matching URI removes the notification and wakes the thread.
                            // Because SmsReceiver clears the listener after one call, any other
                            // URI leaves the wait to end through the timeout.
                            if (uri.equals(replyUri)) {
                                removeNotification(postTime, context);
                                SmsReceiver.getInstance().setReplyListener(null);
                                handler.removeCallbacks(timeoutRunnable);
                                replyDone = true;
                                LOCK.notify();
                            }
                        }
                    }
                });
                // Wait a result of sending SMS message.
                synchronized (LOCK) {
                    try {
                        // Looping on replyDone keeps a wake-up without a result from ending the
                        // wait. An interrupt is rethrown as a RuntimeException.
                        while (!replyDone) {
                            LOCK.wait();
                        }
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);
                    }
                }
            }
        }

        LogUtil.traceIn("SmsDirectReplyService", "onHandleIntent()");
    }

    @Override
    public void onTimeout(int startId) {
        LogUtil.traceOut("SmsDirectReplyService", "onTimeout()");
        // The system calls this when the short foreground service runs out of time. It does what
        // the timeout runnable does, also removes that runnable and stops this start id, but
        // leaves the notification in place.
        SmsReceiver.getInstance().setReplyListener(null);
        handler.removeCallbacks(timeoutRunnable);
        synchronized (LOCK) {
            replyDone = true;
            LOCK.notify();
        }
        stopSelf(startId);
        super.onTimeout(startId);
        LogUtil.traceIn("SmsDirectReplyService", "onTimeout()");
    }
}
