/*
 * Pauses and resumes the mail and SMS services around backup and restore by starting them with
 * pause, cancel-pause and delay-check intents through ServiceStarter.startService2. Each service's
 * pause state sits in the shared PauseStatusRegistry map, keyed by the service's simple class
 * name. The request methods store REQUESTED after sending, and the cancel methods store CANCELED
 * but send nothing if the state is already CANCELED. isWaitRequests reports whether any service is
 * still REQUESTED. A single lazily created partial wake lock is held between acquireWakeLock and
 * releaseWakeLock.
 */
package jp.norvemex.mb.mail.backup;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;

public class MailPauseController {

    private static final String TAG = "c";

    /**
     * Shared by all callers. It is created on the first acquire and set back to null on release,
     * so the next acquire builds a fresh lock.
     */
    private static PowerManager.WakeLock wakeLock = null;

    static void acquireWakeLock(Context ctx) {
        LogUtil.traceOut(TAG, "requestPauseMailTransaction()");
        if (wakeLock == null) {
            PowerManager pm = (PowerManager)(ctx.getSystemService(Context.POWER_SERVICE));
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BackupService.class.getSimpleName());
            // With reference counting off, any number of acquire calls is undone by a single
            // release.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();

        LogUtil.traceIn(TAG, "requestPauseMailTransaction()");
    }

    static void cancelPauseMailTransaction(Context context) {
        LogUtil.traceOut(TAG, "cancelPauseMailTransaction()");

        // 既にキャンセル済みなら何もしない
        BackupRestoreServiceBase.PauseState state = MailPauseController.getPauseRequestStatus(MailService.class.getSimpleName());
        // A null state, meaning nothing was ever recorded for MailService, also differs from
        // CANCELED, so the cancel intent is sent then too. Only a second cancel in a row is
        // suppressed.
        if (state != BackupRestoreServiceBase.PauseState.CANCELED) {
            Intent intent = new Intent(context.getApplicationContext(), MailService.class);
            intent.setAction("jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_MAIL_TRANSACTION");
            ServiceStarter.startService2(context, intent);
            MailPauseController.updatePauseRequestStatus(MailService.class.getSimpleName(), BackupRestoreServiceBase.PauseState.CANCELED);
        }

        LogUtil.traceIn(TAG, "cancelPauseMailTransaction()");
    }

    static void cancelPauseSMSTransaction(Context context) {
        LogUtil.traceOut(TAG, "cancelPauseSMSTransaction()");

        // 既にキャンセル済みなら何もしない
        BackupRestoreServiceBase.PauseState state = MailPauseController.getPauseRequestStatus(SmsReceiverService.class.getSimpleName());
        // Same rule as for mail, checked against the SmsReceiverService entry.
        if (state != BackupRestoreServiceBase.PauseState.CANCELED) {
            Intent intent = new Intent(context.getApplicationContext(), SmsReceiverService.class);
            intent.setAction("jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_SMS_TRANSACTION");
            ServiceStarter.startService2(context, intent);
            MailPauseController.updatePauseRequestStatus(SmsReceiverService.class.getSimpleName(), BackupRestoreServiceBase.PauseState.CANCELED);
        }

        LogUtil.traceIn(TAG, "cancelPauseSMSTransaction()");
    }

    /**
     * 遅延Intentチェック。Delayed intent ( MailService ) の確認をMailServiceに要求する。
     * @param ctx Context
     */
    static void checkMailDelayIntent(Context ctx) {
        LogUtil.traceOut(TAG, "checkMailDelayIntent()");

        Intent intent = new Intent(ctx.getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.CHECK_MAIL_SERVICE_DELAY_INTENT");
        ServiceStarter.startService2(ctx, intent);

        LogUtil.traceIn(TAG, "checkMailDelayIntent()");
    }

    /**
     * 遅延Intentチェック。Delayed intent ( SmsReceiverService ) の確認をSmsReceiverServiceに要求する。
     * @param ctx Context
     */
    static void checkSMSDelayIntent(Context ctx) {
        LogUtil.traceOut(TAG, "checkSMSDelayIntent()");

        Intent intent = new Intent(ctx.getApplicationContext(), SmsReceiverService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.CHECK_SMS_DELAY_INTENT");
        ServiceStarter.startService2(ctx, intent);

        LogUtil.traceIn(TAG, "checkSMSDelayIntent()");
    }

    static BackupRestoreServiceBase.PauseState getPauseRequestStatus(String className) {
        LogUtil.traceOut(TAG, "getPauseRequestStatus() - className: " + className);
        // Returns null for a class name that has never been recorded.
        BackupRestoreServiceBase.PauseState ret = PauseStatusRegistry.getInstance().getStatusMap().get(className);
        LogUtil.traceIn(TAG, "getPauseRequestStatus() - ret: " + ret);
        return ret;
    }

    static boolean isWaitRequests() {
        LogUtil.traceOut(TAG, "isWaitRequests()");
        // Before any pause has been requested the map is empty, and the result is false.
        boolean isRequested = PauseStatusRegistry.getInstance().getStatusMap().containsValue(BackupRestoreServiceBase.PauseState.REQUESTED);
        LogUtil.traceIn(TAG, "isWaitRequests() - ret: " + isRequested);
        return isRequested;
    }

    static void releaseWakeLock() {
        LogUtil.traceOut(TAG, "requestPauseMailTransaction()");
        // Releases only when a lock exists, so a call without an earlier acquire does nothing.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        LogUtil.traceIn(TAG, "requestPauseMailTransaction()");
    }

    /**
     * 一時停止要求。MailServiceに対して、結果返却用のIntentをセットした「一時停止要求」の Intent を送信する。
     * @param context Context
     */
    static void requestPauseMailTransaction(Context context) {
        LogUtil.traceOut(TAG, "requestPauseMailTransaction()");

        // With a null input intent, the reply goes to RestoreService on Android S or later, and
        // before that to the caller context's class.
        requestPauseMailTransactionFromIntent(context, null);

        LogUtil.traceIn(TAG, "requestPauseMailTransaction()");
    }

    /**
     * Starts MailService with PAUSE_MAIL_TRANSACTION and RETURN_TYPE 1. It attaches a
     * RESULT_REQUSET_PAUSE return intent whose PAUSE_REQEST_TYPE extra is MailService's simple
     * name, so the reply intent names the map entry it concerns.
     */
    static void requestPauseMailTransactionFromIntent(Context context, Intent inputIntent) {
        LogUtil.traceOut(TAG, "requestPauseMailTransaction() - inputIntent: " + inputIntent);

        Intent intent = new Intent(context.getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.PAUSE_MAIL_TRANSACTION");
        intent.putExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 1);

        Class cls = null;
        // Chooses the reply target. Without an input intent it is RestoreService on S or later,
        // else the context's class. With one it is BackupService on S or later, else the class
        // obtained from the input intent's component.
        if (inputIntent == null) {
            if (MessageUtil.isAndroidSOrLater()) {
                cls = RestoreService.class;
            }
            else {
                cls = context.getClass();
            }
        }
        else {
            if (MessageUtil.isAndroidSOrLater()) {
                cls = BackupService.class;
            }
            else {
                cls = inputIntent.getComponent().getClass();
            }
        }

        Intent rtnIntent = new Intent(context.getApplicationContext(), cls);
        // Before S, the input intent's component replaces the class chosen above as the target of
        // the reply.
        if (inputIntent != null && !MessageUtil.isAndroidSOrLater()) {
            rtnIntent.setComponent(inputIntent.getComponent());
        }
        rtnIntent.setAction("jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE");
        rtnIntent.putExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE", MailService.class.getSimpleName());
        intent.putExtra("jp.norvemex.mb.decoremail.extra.RETURN_INTENT", rtnIntent);

        // SERVICE用Intentを送信する。
        ServiceStarter.startService2(context, intent);

        // The status is marked REQUESTED before the service has answered. isWaitRequests reports
        // true until this entry is overwritten.
        MailPauseController.updatePauseRequestStatus(MailService.class.getSimpleName(), BackupRestoreServiceBase.PauseState.REQUESTED);

        LogUtil.traceIn(TAG, "requestPauseMailTransaction()");
    }

    static void requestPauseSMSTransaction(Context context) {
        LogUtil.traceOut(TAG, "requestPauseSMSTransaction()");

        requestPauseSMSTransactionFromIntent(context, null);

        LogUtil.traceIn(TAG, "requestPauseSMSTransaction()");
    }

    /**
     * Works like the mail variant, but targets SmsReceiverService with PAUSE_SMS_TRANSACTION and
     * puts SmsReceiverService's simple name in the reply intent.
     */
    static void requestPauseSMSTransactionFromIntent(Context context, Intent inputIntent) {
        LogUtil.traceOut(TAG, "requestPauseSMSTransaction() - inputIntent: " + inputIntent);

        Intent intent = new Intent(context.getApplicationContext(), SmsReceiverService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.PAUSE_SMS_TRANSACTION");
        intent.putExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 1);

        Class cls = null;
        if (inputIntent == null) {
            if (MessageUtil.isAndroidSOrLater()) {
                cls = RestoreService.class;
            }
            else {
                cls = context.getClass();
            }
        }
        else {
            if (MessageUtil.isAndroidSOrLater()) {
                cls = BackupService.class;
            }
            else {
                cls = inputIntent.getComponent().getClass();
            }
        }

        Intent rtnIntent = new Intent(context.getApplicationContext(), cls);
        if (inputIntent != null && !MessageUtil.isAndroidSOrLater()) {
            rtnIntent.setComponent(inputIntent.getComponent());
        }
        rtnIntent.setAction("jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE");
        rtnIntent.putExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE", SmsReceiverService.class.getSimpleName());
        intent.putExtra("jp.norvemex.mb.decoremail.extra.RETURN_INTENT", rtnIntent);

        // SERVICE用Intentを送信する。
        ServiceStarter.startService2(context, intent);

        // Overwrites any CANCELED entry, so a later cancelPauseSMSTransaction sends its cancel
        // intent again.
        MailPauseController.updatePauseRequestStatus(SmsReceiverService.class.getSimpleName(), BackupRestoreServiceBase.PauseState.REQUESTED);

        LogUtil.traceIn(TAG, "requestPauseSMSTransaction()");
    }

    /**
     * A plain put into the shared map; the latest call for a class name replaces any earlier
     * state.
     */
    static void updatePauseRequestStatus(String className, BackupRestoreServiceBase.PauseState status) {
        LogUtil.traceOut(TAG, "updatePauseRequestStatus() - className: " + className + ", status: " + status);
        PauseStatusRegistry.getInstance().getStatusMap().put(className, status);
        LogUtil.traceIn(TAG, "updatePauseRequestStatus()");
    }
}
