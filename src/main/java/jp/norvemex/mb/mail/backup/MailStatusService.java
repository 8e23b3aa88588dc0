/*
 * Foreground service that passes GET_MAIL_STATUS intents, with their start id, to
 * MailStatusHandler on the thread that delivers onStartCommand; other actions and null intents are
 * only logged.
 */
package jp.norvemex.mb.mail.backup;

import android.app.Service;
import android.content.Intent;

import jp.norvemex.mb.mail.transaction.MessagingNotification;

import mail.util.LogUtil;
import mail.util.MessageUtil;

public class MailStatusService extends BackupRestoreServiceBase {

    /**
     * Uses BackupService's name, so its log lines share that tag.
     */
    private static final String TAG = BackupService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.traceOut(TAG, "onStartCommand() - intent: " + intent);

        if (MessageUtil.isOreoOrLater()) {
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this));
        }

        if (intent == null) {
            LogUtil.traceIn(TAG, "onStartCommand() - intent is null.");
        } else {
            String action = intent.getAction();

            // A null action becomes the empty string, so the switch falls to default instead of
            // throwing.
            switch (action == null ? "" : action) {
                case "jp.norvemex.mb.mail.action.GET_MAIL_STATUS":
                    // No break: after the handler call the switch falls through to default and
                    // logs the exit.
                    MailStatusHandler.actionGetMailStatus(MailStatusService.this, intent, startId);
                default:
                    LogUtil.traceIn(TAG, "onStartCommand()");
            }
        }

        return Service.START_NOT_STICKY;
    }
}
