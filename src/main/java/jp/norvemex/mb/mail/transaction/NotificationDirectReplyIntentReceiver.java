/*
 * Turns a notification's inline reply into an outgoing message. The reply text is put into a
 * WorkingMessage addressed to the intent's recipient list and cut to the text-length limit, then
 * canSend checks permissions and storage state. If the message needs no MMS and
 * MessageUtil.isAndroid14OrLater() is true, the whole intent goes to SmsDirectReplyService as a
 * foreground service. Otherwise a new thread sends it and then clears the matching unread
 * notification. key_post_time links the reply to that notification.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import app.mail.compose.WorkingMessage;
import app.prefs.ProfileSettingManager;

import limits.AttachmentSizeLimit;

import mail.util.MessageUtil;
import mail.util.PermissionUtil;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.RichTextEditor;

/**
 * This class get the reply text from the local notification's action via {@link RemoteInput} API.
 * It then calls to message sending method in {@link WorkingMessage} class.
 */
public class NotificationDirectReplyIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        // -1 when absent. The cancel loop then clears only a notification whose stored
        // key_post_time is also -1.
        final long postTime = intent.getLongExtra("key_post_time", -1L);
        ProfileSettingManager settingManager = ProfileSettingManager.getInstance(context);
        Bundle resultBundle = RemoteInput.getResultsFromIntent(intent);
        // A null bundle means the intent carries no RemoteInput results, so nothing is sent or
        // saved.
        if (resultBundle != null) {
            CharSequence reply = resultBundle.getCharSequence("key_text_reply");

            RichTextEditor editor = new RichTextEditor(context, null);
            final WorkingMessage message = new WorkingMessage(context, null, editor, false);
            message.setRecipients(intent.getStringArrayListExtra("key_to_reciptions"));
            message.loadDeliveryReportPref();
            // The older composer marks the message for a delivery report, while the new composer
            // forces draft handling instead.
            if (!settingManager.isNewComposerUi()) {
                message.addDeliveryReportFlag();
            } else {
                message.setForceDraft(true);
            }

            int maxLen = AttachmentSizeLimit.getMaxTextLength();
            // For example, with a limit of 1000 and a 1200-character reply, the first 1000
            // characters are kept and a size-warning toast is shown.
            if (reply.length() > maxLen) {
                reply = reply.subSequence(0, maxLen);
                MessageUtil.makeToast(context, R.string.exceed_mail_size_limitation, Toast.LENGTH_LONG).show();
            }

            message.setBody(reply);
            if (canSend(context, message, postTime)) {
                if (MessageUtil.isAndroid14OrLater() && !message.requiresMms()) {
                    intent.setClass(context, SmsDirectReplyService.class);
                    // The original intent is forwarded whole, so the service receives the same
                    // RemoteInput results and extras to build its own reply.
                    context.startForegroundService(intent);
                } else {
                    // Sends and then cancels the notification on a new thread instead of
                    // onReceive's thread. The notification is cleared only after send returns.
                    new Thread() {
                        @Override
                        public void run() {
                            message.send(true);
                            cancelUnreadNotification(postTime, context);
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * MMS needs the settings permission and SMS needs SEND_SMS. Either permission failure saves
     * the message as a draft and clears the notification. Update state 2 refuses with a toast and
     * saves no draft.
     */
    private boolean canSend(Context context, WorkingMessage message, long postTime) {

        if (message.requiresMms()) {
            if (PermissionUtil.needsSettingsPermission(context)) {
                MessageUtil.makeToast(context, context.getString(R.string.no_modify_system_settings_permission,
                        context.getString(R.string.send_mail)), Toast.LENGTH_LONG).show();
                saveAsDraft(context, message, postTime);
                return false;
            }
        } else if (!PermissionUtil.hasPermission(context, android.Manifest.permission.SEND_SMS)) {
            MessageUtil.makeToast(context, context.getString(R.string.no_sms_permission_for_send_sms), Toast.LENGTH_LONG).show();
            saveAsDraft(context, message, postTime);
            return false;
        }
        if (MessageUtil.getUpdateState(context) == 2) {
            MessageUtil.makeToast(context, R.string.storage_full_warning, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void saveAsDraft(Context context, WorkingMessage message, long postTime) {
        message.saveDraft(false);
        cancelUnreadNotification(postTime, context);
        MessageUtil.makeToast(context, context.getString(R.string.message_saved_as_draft), Toast.LENGTH_LONG)
                   .show();
    }

    private void cancelUnreadNotification(long postTime, Context context) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] actives = mgr.getActiveNotifications();

        for (StatusBarNotification sbn : actives) {
            Notification notification = sbn.getNotification();

            // A match needs an active notification whose package name ends with this app's
            // package, whose id is 230 and whose key_post_time equals postTime. cancel(230) then
            // removes the untagged notification with that id.
            if (sbn.getPackageName().endsWith(context.getPackageName())
                    && sbn.getId() == 230
                    && notification.extras.getLong("key_post_time") == postTime) {
                //cancel the local unread notification by id
                mgr.cancel(230);
            }
        }
    }
}
