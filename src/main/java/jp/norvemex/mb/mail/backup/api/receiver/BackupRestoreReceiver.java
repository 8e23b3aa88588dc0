/*
 * Routes incoming backup, restore, cancel and mail-status broadcasts to BackupService,
 * RestoreService or MailStatusService. Backup and restore requests take a different path when the
 * caller says it can start activities on Android S or later: the receiver answers with an ordered
 * broadcast asking the caller to start an activity instead. onReceive turns the action into a
 * small code, picks a service from it, and copies the data URI, action and extras onto the service
 * intent. Null or unknown actions are only logged.
 */
package jp.norvemex.mb.mail.backup.api.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

import jp.norvemex.mb.mail.backup.BackupService;
import jp.norvemex.mb.mail.backup.MailStatusService;
import jp.norvemex.mb.mail.backup.RestoreService;

public class BackupRestoreReceiver extends BroadcastReceiver {
    /**
     * True only when the platform check passes, extras exist, and the caller set the flag; a
     * missing flag reads as false.
     */
    private boolean supportsStartActivity(Bundle bundle) {
        return MessageUtil.isAndroidSOrLater() && bundle != null && bundle.getBoolean("jp.norvemex.mb.mail.EXTRA_SUPPORTS_START_ACTIVITY", false);
    }

    /**
     * Addresses the reply to a MailBroadCastReceiver class inside the package named in the extras.
     * The request action is written into the caller's own bundle, which is then nested whole in
     * the reply, so that bundle is modified. Only receivers holding the backup_data permission get
     * the ordered broadcast.
     */
    private void sendStartActivityAction(String action, Bundle bundle, Context context) {
        LogUtil.traceOut("==BackupRestoreReceiver==", "sendStartActivityAction");
        Intent sender = new Intent("jp.norvemex.mb.mail.action.RESPONSE_START_ACTIVITY");
        String packageName = bundle.getString("jp.norvemex.mb.mail.extra.PACKAGE_NAME", "");
        sender.setComponent(new ComponentName(packageName, packageName + ".receiver.MailBroadCastReceiver"));
        sender.putExtra("jp.norvemex.mb.mail.EXTRA_START_ACTIVITY_ACTION", "jp.norvemex.mb.mail.action.START_BACKUP_SERVICE");
        bundle.putString("jp.norvemex.mb.mail.intent.extra.EXTRA_BACKUP_SERVICE_ACTION", action);
        sender.putExtra("jp.norvemex.mb.mail.EXTRA_START_ACTIVITY_EXTRAS", bundle);
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        sender.putExtra("jp.norvemex.mb.mail.EXTRA_START_ACTIVITY_FLAGS", 268468224);
        context.sendOrderedBroadcast(sender, "jp.norvemex.mb.mail.permission.backup_data");
        LogUtil.traceIn("==BackupRestoreReceiver==", "sendStartActivityAction");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.traceOut("==BackupRestoreReceiver==", "onReceive : " + action);
        Intent serviceIntent = null;
        Bundle extras = intent.getExtras();
        // No case label below uses this start value, so an unmatched action skips the second
        // switch and leaves serviceIntent null.
        char c = 65535;
        // Switching on a null String throws, so null becomes the empty string, which matches no
        // case.
        switch (action == null ? "" : action) {
            case "jp.norvemex.mb.mail.action.REQUEST_BACKUP":
                c = 0;
                break;
            case "jp.norvemex.mb.mail.action.CANCEL_RESTORE":
                c = 1;
                break;
            case "jp.norvemex.mb.mail.action.CANCEL_BACKUP":
                c = 2;
                break;
            case "jp.norvemex.mb.mail.action.CANCEL_RESTORE_VMSG":
                c = 3;
                break;
            case "jp.norvemex.mb.mail.action.REQUEST_RESTORE":
                c = 4;
                break;
            case "jp.norvemex.mb.mail.action.REQUEST_RESTORE_VMSG":
                c = 5;
                break;
            case "jp.norvemex.mb.mail.action.GET_MAIL_STATUS":
                c = 6;
                break;
        }
        switch (c) {
            case 0:
                // With the activity route, the reply broadcast replaces the service start and the
                // method returns before the shared start code below.
                if (!supportsStartActivity(extras)) {
                    serviceIntent = new Intent(context, BackupService.class);
                    break;
                } else {
                    sendStartActivityAction(action, extras, context);
                    LogUtil.traceIn("==BackupRestoreReceiver==", "onReceive");
                    return;
                }
            case 1:
            case 3:
                serviceIntent = new Intent(context, RestoreService.class);
                break;
            case 2:
                serviceIntent = new Intent(context, BackupService.class);
                break;
            case 4:
            case 5:
                if (!supportsStartActivity(extras)) {
                    serviceIntent = new Intent(context, RestoreService.class);
                    break;
                } else {
                    sendStartActivityAction(action, extras, context);
                    LogUtil.traceIn("==BackupRestoreReceiver==", "onReceive");
                    return;
                }
            case 6:
                serviceIntent = new Intent(context, MailStatusService.class);
                break;
        }
        // The service gets the broadcast's action and data URI plus all its extras, so both cancel
        // variants sharing RestoreService stay distinguishable.
        if (serviceIntent != null) {
            serviceIntent.setData(intent.getData());
            serviceIntent.setAction(action);
            if (extras != null) {
                serviceIntent.putExtras(extras);
            }
            ServiceStarter.startService2(context, serviceIntent);
            LogUtil.traceIn("==BackupRestoreReceiver==", "onReceive");
            return;
        }
        LogUtil.traceIn("==BackupRestoreReceiver==", "onReceive");
    }
}
