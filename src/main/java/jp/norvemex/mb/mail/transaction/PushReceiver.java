/*
 * Forwards MMS WAP push broadcasts to MailService as HANDLE_PUSH_MESSAGE. Nothing is forwarded
 * unless background tasks are enabled, the device passes the Sharp check and the app is the
 * default SMS app; otherwise the receiver only logs. Of the two push actions that carry the MMS
 * MIME type, only WAP_PUSH_DELIVER is forwarded.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import limits.AttachmentSizeLimit;

import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

import jp.norvemex.mb.mail.DecoreMailApp;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.traceOut("PushReceiver", "onReceive");
        String action = intent.getAction();
        LogUtil.debug("PushReceiver", "action : " + action);
        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.debug("PushReceiver", "Not owner, abort: " + intent);
        } else if (!AttachmentSizeLimit.isSharpSupported() && MessageUtil.isShModel()) {
            LogUtil.debug("PushReceiver", "Not allow sharp device");
        } else if (MessageUtil.isDefaultSmsApp(context)) {
            // if set as default message app, ignore WAP_PUSH_RECEIVED_ACTION
            String mimeType = intent.getType();
            if (("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action) ||
                 "android.provider.Telephony.WAP_PUSH_DELIVER".equals(action)) &&
                "application/vnd.wap.mms-message".equals(mimeType)) {
                // This check repeats the outer default-app test, so in effect it drops
                // WAP_PUSH_RECEIVED.
                if (MessageUtil.isDefaultSmsApp(context) && "android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) {
                    LogUtil.debug("PushReceiver", "if set as default message app, ignore WAP_PUSH_RECEIVED_ACTION");
                } else {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Decoremail PushReceiver");
                    // The timeout makes the lock release itself after 5 seconds. There is no
                    // explicit release, so it only covers the hand-off to the service.
                    wakelock.acquire(5000);

                    Intent intents = new Intent(context, MailService.class);
                    intents.setAction("jp.norvemex.mb.decoremail.HANDLE_PUSH_MESSAGE");
                    // Every extra of the push broadcast is copied into the service intent.
                    intents.putExtras(intent);
                    ServiceStarter.startService2(context, intents);
                    LogUtil.traceIn("PushReceiver", "onReceive");
                    // The early return skips the trailing traceIn, which is logged just above
                    // instead.
                    return;
                }
            }
        } else {
            LogUtil.debug("PushReceiver", "S!Mail is not set as default message app, abort: " + intent);
        }
        LogUtil.traceIn("PushReceiver", "onReceive");
    }
}
