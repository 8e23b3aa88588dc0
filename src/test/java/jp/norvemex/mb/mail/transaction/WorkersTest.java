/*
 * Robolectric tests that drive each background path of the mail app from its trigger to a visible
 * result. Work is started through SendingReservationScheduler, a connectivity broadcast or
 * ServiceStarter.startService2. Each test then polls with TestWork.until until a side effect
 * appears: a send recorded by the shadow SmsManager, a WorkManager state under a tag or unique
 * work name, or a reply broadcast. setUp clears the singletons so each test builds its own
 * WorkManager, intent database and schedulers for the current application. tearDown waits for work
 * still running before dropping the intent database again. reply and resend are the probes that
 * the polling conditions read.
 */
package jp.norvemex.mb.mail.transaction;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.SmsManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import app.reservation.RetryScheduler;
import app.reservation.SendingReservationScheduler;
import app.reservation.SmsMessageSender;
import jp.norvemex.mb.mail.TestWork;
import jp.norvemex.mb.mail.backup.BackupService;
import jp.norvemex.mb.mail.backup.MailStatusService;
import jp.norvemex.mb.mail.backup.RestoreService;
import jp.norvemex.mb.mail.infosign.InfoSignService;
import jp.norvemex.mb.mail.preinstall.PreinstallService;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.util.room.MessageIntentDatabase;
import mail.util.ServiceStarter;
import mail.util.ServiceStateManager;

/** Service intents that ServiceStarter hands to their workers on S and later, and what each worker does. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    /**
     * Package name sent as the PACKAGE_NAME extra on the requests that answer another app, so each
     * reply broadcast has a requester to address.
     */
    private static final String REQUESTER = "jp.example.copier";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        SmsTransactionTest.deviceSms(app);
        // What a new process starts with: no WorkManager, intent queue or schedulers of an earlier app.
        TestWork.fresh(app);
        ReflectionHelpers.setStaticField(MessageIntentDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(SendingReservationScheduler.class, "instance", null);
        ReflectionHelpers.setStaticField(RetryScheduler.class, "instance", null);
        // Every test starts with TransactionFlag disabled, whatever an earlier test left it set
        // to.
        TransactionFlag.getInstance().setEnabled(false);
    }

    /** The next test's app opens its own intent queue rather than the one this test left. */
    @After public void tearDown() throws InterruptedException {
        // Settling comes first so that work still running finishes against the database it opened,
        // before the static instance is cleared.
        TestWork.settle();
        ReflectionHelpers.setStaticField(MessageIntentDatabase.class, "instance", null);
    }

    private Intent reply(String action) {
        // Iterates over a copy of the broadcast list, so a worker broadcasting on another thread
        // cannot change the list mid-loop. The first broadcast with the action wins; null means
        // none has been sent yet, which the polling conditions read as not done.
        for (Intent sent : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    /**
     * Blocks on the WorkManager future and reports the state of the first work carrying the tag.
     * It returns null while nothing is tagged yet, so a poll for ENQUEUED or CANCELLED keeps
     * waiting instead of failing.
     */
    private WorkInfo.State resend(String sendType) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(sendType).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    /** SendingReservationWorker hands a reservation whose time has come to SmsReceiverWorker, which sends it. */
    @Test public void reservedSmsIsSentWhenItsTimeHasCome() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Builds a message to one recipient through SmsMessageSender and keeps the URI of its
        // first row; that row is the one reserved below.
        Uri reserved = new SmsMessageSender(app, new String[] {"09012345678"}, "Later", -1, false, 0).getUris().get(0);
        // The time is set one second in the past, so the reservation is already due when the
        // worker looks at it.
        SendingReservationScheduler.getInstance(app).reserve(reserved, System.currentTimeMillis() - 1000);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Sending happens on a worker thread, so the test polls until the shadow SmsManager has
        // recorded a multipart send.
        TestWork.until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("09012345678", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Later", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
        // The reserved row gives way to the row of the message sent.
        TestWork.until(() -> {
            try (Cursor c = app.getContentResolver().query(reserved, new String[] {"_id"}, null, null, null)) {
                return c.getCount() == 0;
            }
        });
    }

    /** Wi-Fi coming up with a failed message schedules the mail resend; losing it cancels the resend. */
    @Test public void connectivityChangeSchedulesAndCancelsResend() throws Exception {
        // The failed message from the test's description, so that Wi-Fi coming up has something to
        // resend.
        ContentValues failed = new ContentValues();
        failed.put("folderId", -2L);
        failed.put("msg_type", 1);
        failed.put("status", 4);
        app.getContentResolver().insert(MailContract.Message2.allMessageUri, failed);
        // The state manager is rebuilt and initialised for this test's app before any connectivity
        // broadcast is sent.
        ReflectionHelpers.setStaticField(ServiceStateManager.class, "instance", null);
        ServiceStateManager.init(app);
        // CONNECTED comes first: cancelling can only be observed once the resend has been
        // enqueued.
        for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[] {
                NetworkInfo.DetailedState.CONNECTED, NetworkInfo.DetailedState.DISCONNECTED}) {
            boolean up = state == NetworkInfo.DetailedState.CONNECTED;
            // The flags passed after the type and subtype are the shadow's isAvailable and
            // isConnected, both true only for CONNECTED.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, up, up)));
            // The same tagged work must reach ENQUEUED after the connect and CANCELLED after the
            // disconnect.
            WorkInfo.State expected = up ? WorkInfo.State.ENQUEUED : WorkInfo.State.CANCELLED;
            TestWork.until(() -> resend("resend_queued_mail_messages") == expected);
        }
    }

    /** The workers for another app's or the launcher's requests answer with their broadcasts. */
    @Test public void requestWorkersAnswer() throws Exception {
        ContentValues unread = new ContentValues();
        unread.put("folderId", -1L);
        unread.put("msg_type", 2);
        // An unread incoming message, so the info-sign count has at least one to report.
        unread.put("flagRead", 0);
        app.getContentResolver().insert(MailContract.Message2.allMessageUri, unread);
        // The three requests are started back to back. The poll below waits for all three replies
        // together, so the order in which the workers finish does not matter.
        ServiceStarter.startService2(app, new Intent(InfoSignService.updateInfoSignAction).setClass(app, InfoSignService.class));
        ServiceStarter.startService2(app, new Intent("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR")
                .setClass(app, PreinstallService.class));
        ServiceStarter.startService2(app, new Intent("jp.norvemex.mb.mail.action.GET_MAIL_STATUS")
                .setClass(app, MailStatusService.class).putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER));
        TestWork.until(() -> reply("jp.norvemex.mb.mail.infosign.action.INFO_SIGN_CHANGED") != null
                && reply("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR_FINISHED") != null
                && reply("jp.norvemex.mb.mail.action.RESPONSE_MAIL_STATUS") != null);
        // At least the message above (an earlier test's late work may add its own).
        assertTrue(reply("jp.norvemex.mb.mail.infosign.action.INFO_SIGN_CHANGED").getIntExtra("unread_count", -1) >= 1);
        assertTrue(reply("jp.norvemex.mb.mail.action.RESPONSE_MAIL_STATUS")
                .getIntExtra("jp.norvemex.mb.mail.extra.ESTIMATED_MBK_MAIL_COUNT", -1) >= 1);
    }

    /**
     * On S and later a backup runs in BackupWorker and a restore in RestoreWorker; each pauses the mail and SMS
     * workers and waits for their answers.
     */
    @Test public void backupAndRestoreWorkersPauseTheOtherWorkers() throws Exception {
        ContentValues message = new ContentValues();
        message.put("folderId", -1L);
        message.put("msg_type", 2);
        app.getContentResolver().insert(MailContract.Message2.allMessageUri, message);
        // Backup target in the app's files directory; the restore below reads from the same URI.
        java.io.File mbk = new java.io.File(app.getFilesDir(), "workers.mbk");
        ServiceStarter.startService2(app, new Intent("jp.norvemex.mb.mail.action.REQUEST_BACKUP")
                .setClass(app, BackupService.class).putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER)
                .putExtra("jp.norvemex.mb.mail.extra.URI_FILE", Uri.fromFile(mbk).toString()));
        TestWork.until(() -> reply("jp.norvemex.mb.mail.action.FINISH_BACKUP") != null);
        assertTrue(reply("jp.norvemex.mb.mail.action.FINISH_BACKUP").getBooleanExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", false));
        // The backup is accepted only if the written file holds at least one BEGIN:VMSG record.
        assertTrue(new String(java.nio.file.Files.readAllBytes(mbk.toPath()), "UTF-8").contains("BEGIN:VMSG"));

        // Deleting every message first means any row found after the restore came from the backup
        // file.
        app.getContentResolver().delete(MailContract.Message2.allMessageUri, null, null);
        ServiceStarter.startService2(app, new Intent("jp.norvemex.mb.mail.action.REQUEST_RESTORE")
                .setClass(app, RestoreService.class).putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER)
                .putExtra("jp.norvemex.mb.mail.extra.URI_FILE", Uri.fromFile(mbk).toString()));
        TestWork.until(() -> reply("jp.norvemex.mb.mail.action.FINISH_RESTORE") != null);
        assertTrue(reply("jp.norvemex.mb.mail.action.FINISH_RESTORE").getBooleanExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", false));
        try (Cursor c = app.getContentResolver().query(MailContract.Message2.allMessageUri, new String[] {"_id"}, null, null, null)) {
            assertTrue(c.getCount() >= 1);
        }
        // The restore ends by resuming the mail and SMS workers; later tests start after that.
        for (String resume : new String[] {"CANCEL_PAUSE_MAIL_TRANSACTION", "CANCEL_PAUSE_SMS_TRANSACTION",
                "CHECK_MAIL_SERVICE_DELAY_INTENT", "CHECK_SMS_DELAY_INTENT"}) {
            // Each unique work chain must exist and its last entry must have finished. An empty
            // chain means the resume has not been enqueued yet, so the poll keeps waiting.
            TestWork.until(() -> {
                List<WorkInfo> chain = WorkManager.getInstance(app)
                        .getWorkInfosForUniqueWork("jp.norvemex.mb.decoremail.action." + resume).get();
                return !chain.isEmpty() && chain.get(chain.size() - 1).getState().isFinished();
            });
        }
    }
}
