/*
 * Scheduled sending and resend retries are exercised here. Drafts are saved through WorkingMessage
 * and reserved with SendingReservationScheduler. A test sends them by starting the service named
 * in the alarm's saved PendingIntent, or by calling sendReserved directly. A failed send goes
 * through ConfirmResendDialogActivity and RetryScheduler. Statuses are read straight from the
 * provider row, and alarms and sends from the AlarmManager and SmsManager shadows. The schedulers
 * and other state are process-wide singletons, so freshProcess resets them before each test and
 * settleWork runs after it, keeping one test's leftover work out of the next.
 */
package jp.norvemex.mb.mail.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import app.mail.compose.WorkingMessage;
import app.reservation.RetryScheduler;
import app.reservation.SendingReservationScheduler;
import jp.norvemex.mb.mail.html.RichTextEditor;

/** A message reserved for a time is sent by the alarm at that time, not before. */
@RunWith(RobolectricTestRunner.class)
public class SendingReservationTest {
    /**
     * Application shared by all helpers; its shadow holds the permission grants and the started
     * activities that the tests change and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        // The schedulers, the workers' manager, the SMS pause and the queued SMS intents of an earlier test outlive it.
        jp.norvemex.mb.mail.TestWork.fresh(app);
        // The flag is a singleton that keeps its value across tests, so each test starts with it
        // disabled.
        TransactionFlag.getInstance().setEnabled(false);
        // Room does not allow clearAllTables on the main thread, which a Robolectric test runs on,
        // so the clear runs on a separate executor; get() blocks until it finishes and rethrows
        // any failure.
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                jp.norvemex.mb.mail.util.room.MessageIntentDatabase.getInstance(app).clearAllTables()).get();
        // Nulling the static instance fields makes the next getInstance build new schedulers for
        // this test rather than reuse the previous test's.
        ReflectionHelpers.setStaticField(SendingReservationScheduler.class, "instance", null);
        ReflectionHelpers.setStaticField(app.reservation.RetryScheduler.class, "instance", null);
        // The SmsManager (and its shadow) outlive a test.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    /**
     * Runs after every test, so work the test started but did not wait for is settled before the
     * next test's freshProcess.
     */
    @org.junit.After
    public void settleWork() throws InterruptedException {
        jp.norvemex.mb.mail.TestWork.settle();
    }

    /**
     * Builds a WorkingMessage with a new RichTextEditor, gives it the one fixed recipient and the
     * body, and saves it as a draft; the returned URI is the row the schedulers and status() act
     * on.
     */
    private Uri draft(String body) {
        WorkingMessage draft = new WorkingMessage(app, null, new RichTextEditor(app, null), false);
        draft.setRecipients(new ArrayList<>(Collections.singletonList("09012345678")));
        draft.setBody(body);
        draft.saveDraft(false);
        return draft.getDraftUri();
    }

    /**
     * Reads the status column of one message row; the result of moveToFirst is ignored, so a
     * missing row fails in getInt instead of giving a default.
     */
    private int status(Uri message) {
        try (android.database.Cursor c = app.getContentResolver().query(message, new String[] {"status"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void reservedSmsIsSentWhenTheAlarmFires() throws Exception {
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        Uri message = draft("See you at noon");
        // One hour ahead, so the alarm lies in the future and nothing may be sent until it fires.
        long sendAt = System.currentTimeMillis() + 3600_000L;

        SendingReservationScheduler.getInstance(app).reserve(message, sendAt);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm must trigger at the reserved time itself, to the millisecond.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(sendAt, alarm.getTriggerAtMs());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The main looper is idled before the null check so that any early send would already have
        // been recorded, which is what makes the check mean something.
        ShadowLooper.idleMainLooper();
        assertNull(sms.getLastSentMultipartTextMessageParams());
        // One reservation is still counted, so scheduling the alarm did not use it up.
        assertEquals(1, SendingReservationScheduler.getInstance(app).countReserved());

        // The alarm fires: its operation starts the reservation service.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The test takes the alarm's place by starting SendingReservationService with the intent
        // saved in the alarm's PendingIntent.
        Robolectric.buildService(SendingReservationService.class, fired).create().startCommand(0, 1);
        // Up to 250 tries at 20 ms, about 5 s, and the main looper is idled on each try so that
        // callbacks posted back from the send can run.
        for (int i = 0; i < 250 && sms.getLastSentMultipartTextMessageParams() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("09012345678", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("See you at noon", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }

    @Test
    public void cancelDropsTheAlarmAndASendRefusedAtTheTimeIsMarkedUnsent() {
        SendingReservationScheduler scheduler = SendingReservationScheduler.getInstance(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Uri cancelled = draft("Never mind");
        scheduler.reserve(cancelled, System.currentTimeMillis() + 60_000L);
        // Cancelling straight after reserving must remove the alarm and leave the row at status 0.
        scheduler.cancelReservation(cancelled);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, status(cancelled));

        // Without the SMS permission the reserved message is not sent but marked unsent, with a notice.
        shadowOf(app).denyPermissions("android.permission.SEND_SMS");
        Uri refused = draft("No permission");
        scheduler.reserve(refused, System.currentTimeMillis() + 60_000L);
        // Calling sendReserved directly stands in for the alarm firing; without SEND_SMS it
        // returns false and does not send.
        assertEquals(false, scheduler.sendReserved(refused));
        assertEquals(8, status(refused));
        // The refused message is also dropped from the reservations, so none are counted.
        assertEquals(0, scheduler.countReserved());
        org.junit.Assert.assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(223));
    }

    @Test
    public void whileRoamingOnlyTheUnsetRoamingCheckLetsTheReservationSend() {
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        // The TelephonyManager shadow reports roaming, and with the setting untouched sendReserved
        // refuses, giving the same status 8 as the missing permission.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setIsNetworkRoaming(true);
        SendingReservationScheduler scheduler = SendingReservationScheduler.getInstance(app);
        Uri roaming = draft("From abroad");
        scheduler.reserve(roaming, System.currentTimeMillis() + 60_000L);
        assertEquals(false, scheduler.sendReserved(roaming));
        assertEquals(8, status(roaming));

        // The setting screen keeps its check box only when applied.
        android.app.Activity screen = Robolectric.setupActivity(jp.norvemex.mb.mail.ui.SendingReservationSettingActivity.class);
        ((android.widget.CheckBox) screen.findViewById(jp.norvemex.mb.mail.R.id.cb_check_roaming)).setChecked(false);
        ((jp.norvemex.mb.mail.ui.SendingReservationSettingActivity) screen).apply(null);
        // The unticked box takes effect only through apply(null); after it, the same scheduler
        // lets a reserved message send while still roaming.
        Uri allowed = draft("Anyway");
        scheduler.reserve(allowed, System.currentTimeMillis() + 60_000L);
        assertEquals(true, scheduler.sendReserved(allowed));
    }
    @Test
    public void failedSmsIsResentAfterConfirmWhenItsRetryAlarmFires() throws Exception {
        shadowOf(app).grantPermissions("android.permission.SEND_SMS", "android.permission.READ_SMS");
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        // Exact alarms are allowed, so a failed send can be retried by alarm; the boot test at the
        // end turns this off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The resend-confirm preference is what makes the failure below open
        // ConfirmResendDialogActivity.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_smail_send_confirm", true).commit();
        // Airplane mode on makes the device look offline, so the confirmed retry is put on an
        // alarm instead of being sent at once.
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 1);
        // The SEND_SMS action with the draft URI sends it once through SmsManager; the saved
        // intent of the first sent PendingIntent is kept so the test can report the result by
        // hand.
        SmsTransactionHandler.sendSms(app, new Intent("jp.norvemex.mb.decoremail.transaction.SEND_SMS", draft("Try again")));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Intent sent = shadowOf(sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0)).getSavedIntent();
        // Clearing the send record and the started activities leaves the later checks seeing only
        // what the failure and the retry cause.
        sms.clearLastSentMultipartTextMessageParams();
        shadowOf(app).clearNextStartedActivities();

        // The send fails: the user is asked to confirm the resend.
        SmsTransactionHandler.handleSmsSent(app, new Intent(sent).putExtra("result", SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        // handleSmsSent got the sent intent with result set to a generic failure, as the system
        // would report it, and must answer by starting the confirm dialog.
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(jp.norvemex.mb.mail.ui.ConfirmResendDialogActivity.class.getName(), confirm.getComponent().getClassName());
        // setup() shows the dialog, and the positive button confirms the resend.
        Robolectric.buildActivity(jp.norvemex.mb.mail.ui.ConfirmResendDialogActivity.class, confirm).setup();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Offline, the retry waits for its alarm ten minutes on, then sends again.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 590 000 ms is ten seconds short of ten minutes, which leaves room for the time passed
        // between scheduling and this check.
        org.junit.Assert.assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 590_000L);
        // The row, reached through the sent intent's data URI, holds status 4 while the retry
        // waits, and nothing has been sent again yet.
        assertEquals(4, status(sent.getData()));
        assertNull(sms.getLastSentMultipartTextMessageParams());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Starting SmsReceiverService with the alarm's saved intent stands in for the alarm
        // firing; the loop then waits for the send, as in the reservation test.
        Robolectric.buildService(SmsReceiverService.class, fired).create().startCommand(0, 1);
        for (int i = 0; i < 250 && sms.getLastSentMultipartTextMessageParams() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Try again", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }
    @Test
    public void resendCancelledOrPastItsLastRetryMarksTheMessageFailed() {
        // Exact alarms are allowed here, so the failures below come from the cancel and from the
        // retry limit, not from being unable to schedule.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions("android.permission.READ_SMS");
        Uri cancelled = draft("Cancelled");
        // The dialog activity needs only the message URI as its data, and no real failed send is
        // needed before it.
        Robolectric.buildActivity(jp.norvemex.mb.mail.ui.ConfirmResendDialogActivity.class,
                new Intent().setData(cancelled)).setup();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, status(cancelled));
        org.junit.Assert.assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(222));

        // The second retry is the last: another failure gives up without an alarm.
        Uri exhausted = draft("Exhausted");
        // Writing retry_count 1 into the row puts the message at the limit, so resendMessage sets
        // status 3 and schedules no alarm instead of another retry.
        android.content.ContentValues retried = new android.content.ContentValues();
        retried.put("retry_count", 1);
        app.getContentResolver().update(exhausted, retried, null, null);
        RetryScheduler.getInstance(app).resendMessage(exhausted);
        assertEquals(3, status(exhausted));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void onBootWithoutExactAlarmsEveryPendingRetryIsMarkedFailed() {
        // With exact alarms refused, pending retries cannot be put back on alarms after boot.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Uri first = draft("First");
        Uri second = draft("Second");
        // Both rows get status 4 and a retry_at an hour ahead, the same status that a retry
        // waiting for its alarm has in the resend test above.
        android.content.ContentValues pending = new android.content.ContentValues();
        pending.put("status", 4);
        pending.put("retry_at", System.currentTimeMillis() + 3600_000L);
        for (Uri message : new Uri[] {first, second}) {
            app.getContentResolver().update(message, pending, null, null);
        }
        // rescheduleOnBoot must go through all the pending retries: both rows have to end at
        // status 3, not just the first.
        RetryScheduler.getInstance(app).rescheduleOnBoot();
        assertEquals(3, status(first));
        assertEquals(3, status(second));
    }
}
