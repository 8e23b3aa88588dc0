/*
 * Starts one of the app's background services from an intent. On Android S and later, the intent
 * goes to a worker starter when one is registered for the target service class. The static table
 * maps each service's canonical class name to the object that starts its worker counterpart with
 * the same intent. Services without an entry, and all services on older releases, are started
 * directly: as a foreground service from Oreo on, otherwise as a plain service.
 */
package mail.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import app.debug.DebugFlags;
import jp.norvemex.mb.mail.appwidget.AppWidgetUpdateService;
import jp.norvemex.mb.mail.appwidget.AppWidgetUpdateWorker;
import jp.norvemex.mb.mail.backup.BackupService;
import jp.norvemex.mb.mail.backup.BackupWorker;
import jp.norvemex.mb.mail.backup.MailStatusService;
import jp.norvemex.mb.mail.backup.MailStatusWorker;
import jp.norvemex.mb.mail.backup.RestoreService;
import jp.norvemex.mb.mail.backup.RestoreWorker;
import jp.norvemex.mb.mail.infosign.InfoSignService;
import jp.norvemex.mb.mail.infosign.InfoSignWorker;
import jp.norvemex.mb.mail.preinstall.PreinstallService;
import jp.norvemex.mb.mail.preinstall.PreinstallWorker;
import jp.norvemex.mb.mail.secret.SecretService;
import jp.norvemex.mb.mail.secret.SecretWorker;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MailWorker;
import jp.norvemex.mb.mail.transaction.SendingReservationService;
import jp.norvemex.mb.mail.transaction.SendingReservationWorker;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;
import jp.norvemex.mb.mail.transaction.SmsReceiverWorker;
import jp.norvemex.mb.mail.transaction.StateReceiverService;
import jp.norvemex.mb.mail.transaction.StateReceiverWorker;

public class ServiceStarter
{

    private static final String tag = "q0";
    // service class name -> worker starter used instead of the service
    private static final HashMap<String, IntentParcels.IntentReceiver> starters = new HashMap<String, IntentParcels.IntentReceiver>();

    static
    {
        starters.put(BackupService.class.getCanonicalName(), new BackupWorker.BackupStarter());
        starters.put(RestoreService.class.getCanonicalName(), new RestoreWorker.RestoreWorkerLauncher());
        starters.put(AppWidgetUpdateService.class.getCanonicalName(), new AppWidgetUpdateWorker.WorkerStarter());
        starters.put(InfoSignService.class.getCanonicalName(), new InfoSignWorker.WorkStarter());
        starters.put(MailService.class.getCanonicalName(), new MailWorker.WorkerStarter());
        starters.put(MailStatusService.class.getCanonicalName(), new MailStatusWorker.MailStatusStarter());
        starters.put(PreinstallService.class.getCanonicalName(), new PreinstallWorker.WorkerLauncher());
        starters.put(SecretService.class.getCanonicalName(), new SecretWorker.WorkIntentHandler());
        starters.put(SendingReservationService.class.getCanonicalName(), new SendingReservationWorker.WorkerStarter());
        starters.put(SmsReceiverService.class.getCanonicalName(), new SmsReceiverWorker.WorkerStarter());
        starters.put(StateReceiverService.class.getCanonicalName(), new StateReceiverWorker.WorkerIntentLauncher());
    }

    /**
     * On S or later the intent must name its target component explicitly, since its class name is
     * read without a null check.
     */
    public static void startService2(Context pContext, Intent pIntent)
    {
        LogUtil.traceOut(tag, "startService() - intent: " + pIntent);
        // When bit 0x10 of the debug flags is set, logs the caller: element 0 of the stack trace
        // is this method and element 1 is the method that called it.
        if ((DebugFlags.flags & 0x10) != 0)
        {
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            if (stackTrace.length >= 2)
            {
                LogUtil.debug(tag, "called from " + stackTrace[1]);
            }
        }
        if (MessageUtil.isAndroidSOrLater()) {
            String componentName = pIntent.getComponent().getClassName();
            LogUtil.debug(tag, "target service: " + componentName);
            // No entry means there is no worker replacement, so control falls through to starting
            // the service itself.
            IntentParcels.IntentReceiver starter = starters.get(componentName);
            if (starter != null) {
                LogUtil.debug(tag, "starter: " + starter.getClass().getCanonicalName());
                starter.onReceive(pContext, pIntent);
                LogUtil.traceIn(tag, "startService() - Worker started.");
                return;
            }
        }
        // From Oreo on, a service started this way must call startForeground soon after launch, or
        // the system stops it.
        if (MessageUtil.isOreoOrLater()) {
            pContext.startForegroundService(pIntent);
        }
        else {
            pContext.startService(pIntent);
        }
        LogUtil.traceIn(tag, "startService()");
    }
}
