/*
 * Runs the mail service's transactions end to end against a local GreenMail server with SMTP and
 * IMAP. Setup clears static singletons, resets WorkManager, creates a mail user and saves its
 * credentials. It also points the app's server settings at GreenMail's ports and fakes a connected
 * MMS network and a ready SIM. Each test starts work the way the UI or the system does, through
 * the composer, an alarm, a WAP push broadcast, the inbox dialog or the storage screen. awaitWork
 * then polls WorkManager by tag until that work finishes, and the results are checked both on the
 * server and in the provider rows.
 */
package jp.norvemex.mb.mail.transaction;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.prefs.ProfileSettingManager;
import app.prefs.TestConfig;
import app.reservation.SendingReservationScheduler;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.sun.mail.imap.IMAPStore;
import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import javax.mail.Quota;
import javax.mail.Session;
import jp.norvemex.mb.mail.TestWork;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.CheckStorageActivity;
import jp.norvemex.mb.mail.ui.ComposeActivity;
import jp.norvemex.mb.mail.ui.EditRecipientsEditor;
import jp.norvemex.mb.mail.ui.InboxMessageListActivity;
import mail.TestMailServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mail service's transactions, started as the program starts them and run by MailWorker,
 * against GreenMail on 127.0.0.1, where the app's server settings point.
 */
@RunWith(RobolectricTestRunner.class)
public class MailServerTest {
    private GreenMail greenMail;
    private GreenMailUser user;
    private Context context;

    @Before public void setUp() throws InterruptedException {
        // Nulls the static instances so settings and reservations from an earlier test do not
        // carry over. getInstance then builds fresh ones from the current context.
        ReflectionHelpers.setStaticField(TestConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(SendingReservationScheduler.class, "instance", null);
        TestWork.fresh(RuntimeEnvironment.getApplication());
        TransactionRegistry.getInstance().setActive(false);
        DecoreMailApp.useBackgroundTasks = true;
        greenMail = TestMailServer.start("smtp", "imap");
        // The login and password match the account saved two lines below. refusedLoginFailsTheSend
        // overwrites only the password to make the login fail.
        user = greenMail.setUser("me@localhost", "me@localhost", "secret");
        context = RuntimeEnvironment.getApplication();
        new ProfileSettingManager(context).saveWifiAccount("me@localhost", "secret", null);
        TestConfig config = TestConfig.getInstance(context);
        // GreenMail chooses its ports at start, so they are read here and passed to the settings
        // as strings.
        config.setSmtpServer("127.0.0.1", String.valueOf(greenMail.getSmtp().getPort()));
        config.setImapServer("127.0.0.1", String.valueOf(greenMail.getImap().getPort()));
        // On the carrier's MMS network, with a SIM
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_MOBILE_MMS, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
    }

    @After public void tearDown() throws InterruptedException {
        // TestWork.settle runs before the server is stopped, because work still in progress may be
        // using it.
        TestWork.settle();
        greenMail.stop();
    }

    /** Waits until the mail service's work for the action has run, bringing up the network it asks for. */
    private void awaitWork(String action) throws Exception {
        // The set holds network callbacks already told about the network, so each one gets
        // onAvailable only once across passes.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        HashSet<ConnectivityManager.NetworkCallback> up = new HashSet<>();
        // Allows up to 9000 passes of 20 ms, about three minutes, before failing. Only the first
        // WorkInfo under the action's tag is checked for a finished state.
        for (int i = 0; i < 9000; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag("jp.norvemex.mb.decoremail." + action).get();
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) {
                ShadowLooper.idleMainLooper();
                return;
            }
            // The shadow ConnectivityManager never brings networks up by itself. Each newly
            // registered callback is therefore handed the active network here, so work waiting on
            // a network request can go ahead.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                if (up.add(callback)) {
                    callback.onAvailable(cm.getActiveNetwork());
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        fail(action + " did not run");
    }

    private void deliver(String subject, String text) throws Exception {
        // A null session is enough to build the message in memory. Subject and text are both
        // encoded in Shift_JIS.
        MimeMessage mail = new MimeMessage((jakarta.mail.Session) null);
        mail.setFrom("bob@mail.example");
        mail.setSubject(subject, "Shift_JIS");
        mail.setText(text, "Shift_JIS");
        user.deliver(mail);
    }

    /**
     * Returns a cursor already on its first row, and the caller must close it. The assertion fails
     * the test when nothing matches.
     */
    private Cursor query(Uri uri, String column, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection, args, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /** Writes a mail in the composer. */
    private ComposeActivity compose(String subject, String body) {
        // Opens the composer with message_type 1. The recipient is committed with the Done editor
        // action, as a keyboard would do, before subject and body are filled in.
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(context, ComposeActivity.class).putExtra("message_type", 1)).setup().get();
        EditRecipientsEditor to = (EditRecipientsEditor) activity.findViewById(R.id.recipients_to_editor);
        to.setText(" you@mail.example");
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) activity.findViewById(R.id.subject)).setText(subject);
        ((EditText) activity.findViewById(R.id.body)).setText(body);
        return activity;
    }

    /** Writes a mail in the composer, sends it, and returns its row once the mail service has run. */
    private Uri send(String subject, String body) throws Exception {
        compose(subject, body).findViewById(R.id.send_button).performClick();
        return sent(subject);
    }

    private Uri sent(String subject) throws Exception {
        // Waits for the SEND_MAIL work, then finds the row by subject. Each test sends one
        // subject, so the first match is the mail just sent.
        awaitWork("SEND_MAIL");
        try (Cursor c = query(MailContract.Message2.allMessageUri, "_id", "subject=?", subject)) {
            return ContentUris.withAppendedId(MailContract.Message2.allMessageUri, c.getLong(0));
        }
    }

    /**
     * Reads the message's status column. The tests expect 1 after a successful send and 3 after a
     * refused login.
     */
    private int status(Uri message) {
        try (Cursor c = query(message, "status", null)) {
            return c.getInt(0);
        }
    }

    @Test public void composedMailIsSentOverSmtpInShiftJis() throws Exception {
        // the send settings' charset
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_compose_charset", "0").commit();
        Uri message = send("件名テスト", "本文です。");

        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("件名テスト", received.getSubject());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        received.writeTo(raw);
        // The raw bytes are decoded as Shift_JIS. The body must follow the charset parameter and
        // an 8bit transfer encoding unchanged.
        assertTrue(raw.toString("Shift_JIS").contains("charset=Shift_JIS\r\nContent-Transfer-Encoding: 8bit\r\n\r\n本文です。"));
        assertEquals(1, status(message));
    }

    /** A send whose message row was deleted is not the same task as a send of a saved mail, either way round. */
    @Test public void sendOfDeletedMessageDoesNotMatchANewSend() {
        // The draft in folder -3 gives a row that exists, while 999999 matches no row in the
        // table.
        ContentValues draft = new ContentValues();
        draft.put("folderId", -3);
        draft.put("subject", "Draft");
        long id = ContentUris.parseId(context.getContentResolver().insert(MailContract.Message2.allMessageUri, draft));
        SmtpSendMailTransaction gone = new SmtpSendMailTransaction(context, 0, 999999L, false, 0);
        SmtpSendMailTransaction real = new SmtpSendMailTransaction(context, 0, id, false, 0);

        // The match must fail in both directions when one side's row is gone, and succeed for two
        // transactions on the same existing row.
        assertFalse(gone.isSameTask(real));
        assertFalse(real.isSameTask(gone));
        assertTrue(real.isSameTask(new SmtpSendMailTransaction(context, 0, id, false, 0)));
    }

    @Test public void refusedLoginFailsTheSend() throws Exception {
        // Overwrites the saved account with a password that GreenMail refuses.
        new ProfileSettingManager(context).saveWifiAccount("me@localhost", "wrong", null);
        Uri message = send("Hello", "Body");

        assertEquals(0, greenMail.getReceivedMessages().length);
        // Nothing reaches the server, the row ends with status 3, and the failure toast is shown.
        assertEquals(3, status(message));
        assertEquals(context.getString(R.string.send_mail_failed_toast_message), ShadowToast.getTextOfLatestToast());
    }

    @Test public void mailScheduledInTheComposerIsSentWhenItsAlarmFires() throws Exception {
        // The reserve button opens a TimePickerDialog, where the test picks the current time plus
        // one minute.
        compose("Later", "At the time").findViewById(R.id.reserve_button).performClick();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One reservation is registered, its alarm falls within a minute, and nothing has been
        // sent yet.
        assertEquals(1, SendingReservationScheduler.getInstance(context).countReserved());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000L);
        assertEquals(0, greenMail.getReceivedMessages().length);

        // The alarm fires: its operation starts the reservation service, which hands the mail on.
        Robolectric.buildService(SendingReservationService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 1);
        Uri message = sent("Later");
        assertEquals("Later", greenMail.getReceivedMessages()[0].getSubject());
        assertEquals(1, status(message));
        // Once the mail has been sent, the reservation is cleared.
        assertEquals(0, SendingReservationScheduler.getInstance(context).countReserved());
    }

    /** The radio's WAP push of an M-Notification.ind, with retrieval at once (mode 1 leaves attachments). */
    private void push(int retrievalMode) throws Exception {
        // Makes the app the default SMS package, which on Android is the app that receives
        // WAP_PUSH_DELIVER.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_mail_auto_retrieval", true)
                .putInt("pref_key_auto_retrieval_mode", retrievalMode).commit();
        // The mail found afterwards is matched on mmsTransId tx1.
        byte[] pdu = {(byte) 0x8C, (byte) 0x82, (byte) 0x98, 't', 'x', '1', 0};
        context.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setType("application/vnd.wap.mms-message").putExtra("data", pdu).setClass(context, PushReceiver.class));
        // The push should start AUTO_RETRIEVE_NEW_MAILS, which fetches the delivered mail over
        // IMAP.
        awaitWork("AUTO_RETRIEVE_NEW_MAILS");
    }

    @Test public void pushedNotificationFetchesNewMailIntoInbox() throws Exception {
        deliver("お知らせ", "受信した本文");
        push(0);

        // The fetched mail lands in folder -1 with its body text as the snippet.
        try (Cursor c = query(MailContract.Message2.allMessageUri, "snippet", "subject=? AND folderId=-1 AND mmsTransId=?", "お知らせ", "tx1")) {
            assertEquals("受信した本文", c.getString(0));
        }
        assertFalse(shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // read on the server once stored
        assertTrue(greenMail.getManagers().getImapHostManager().getInbox(user).getMessages().get(0).isSet(Flags.Flag.SEEN));
    }

    @Test public void deleteAllOnTheInboxListEmptiesTheServer() throws Exception {
        deliver("one", "1");
        deliver("two", "2");
        InboxMessageListActivity activity = Robolectric.buildActivity(InboxMessageListActivity.class,
                new Intent(context, InboxMessageListActivity.class)).setup().get();
        // Opens the list's dialog 2 and confirms it, which starts the DELETE_SERVER_MAILS work.
        activity.showDialog(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitWork("DELETE_SERVER_MAILS");

        // Both the IMAP inbox and the stored actual_mails count must be empty afterwards.
        assertEquals(0, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
        try (Cursor c = query(MailContract.ServerStorage.contentUri, "actual_mails", null)) {
            assertEquals(0, c.getInt(0));
        }
    }

    @Test public void storageCheckSavesTheServerQuota() throws Exception {
        deliver("one", "1");
        // Sets a STORAGE limit of 2048 on INBOX over a separate IMAP connection, which the app
        // then has to read back.
        greenMail.setQuotaSupported(true);
        IMAPStore admin = (IMAPStore) Session.getInstance(new Properties()).getStore("imap");
        admin.connect("127.0.0.1", greenMail.getImap().getPort(), "me@localhost", "secret");
        Quota quota = new Quota("INBOX");
        quota.setResourceLimit("STORAGE", 2048);
        admin.setQuota(quota);
        admin.close();
        // refreshStorage starts the ACQUIRE_SERVER_MAIL_CAPACITY work.
        Robolectric.buildActivity(CheckStorageActivity.class).setup().get().refreshStorage();
        awaitWork("ACQUIRE_SERVER_MAIL_CAPACITY");

        try (Cursor c = query(MailContract.ServerStorage.contentUri, "total_storage", null)) {
            // total_storage must equal the 2048 limit set above exactly.
            assertEquals(2048f, c.getFloat(0), 0f);
        }
    }
}
