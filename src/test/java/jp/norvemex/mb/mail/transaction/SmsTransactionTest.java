package jp.norvemex.mb.mail.transaction;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony.Sms.Intents;
import android.telephony.SmsManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.internal.telephony.ISms;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.norvemex.mb.mail.TestWork;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.ClassZeroActivity;
import jp.norvemex.mb.mail.ui.ComposeActivity;
import jp.norvemex.mb.mail.ui.EditRecipientsEditor;
import jp.norvemex.mb.mail.util.room.MessageIntentDatabase;
import mail.util.ServiceStarter;

/**
 * SMS as the device hands it to the default SMS app: sent through SmsManager with its sent and delivery
 * reports, received as SMS_DELIVER, rejected, and MMS notifications pushed over WAP; on S and later each
 * reaches SmsTransactionHandler through SmsReceiverWorker.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTransactionTest {
    private static final String SENDER = "09012345678";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's SMS service, and this app as the default SMS app. */
    static void deviceSms(Application app) {
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    @Before public void setUp() throws Exception {
        deviceSms(app);
        // A fresh WorkManager and SMS intent queue, as in a new process.
        TestWork.fresh(app);
        ReflectionHelpers.setStaticField(MessageIntentDatabase.class, "instance", null);
        TransactionFlag.getInstance().setEnabled(false);
        // Folder types decide whether a received SMS counts as new; an earlier test's cache would stand in.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(mail.util.FolderCache.class, "folderTypes").clear();
    }

    /** The next test's app opens its own intent queue rather than the one this test left. */
    @After public void tearDown() throws InterruptedException {
        TestWork.settle();
        ReflectionHelpers.setStaticField(MessageIntentDatabase.class, "instance", null);
    }

    /** Messages stored with this text (an earlier test's late work may still add its own). */
    private int stored(String text) {
        try (Cursor c = app.getContentResolver().query(MailContract.Body.bodyAllUri,
                new String[] {"textContent"}, "textContent=?", new String[] {text}, null)) {
            return c.getCount();
        }
    }

    private String status() {
        try (Cursor c = app.getContentResolver().query(MailContract.Message2.allMessageUri,
                new String[] {"status"}, "msg_type=2", null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Sends a PendingIntent's broadcast as the system does: its type resolved, its result code set. */
    private void deliver(PendingIntent pending, int result, Intent fillIn) {
        Intent intent = new Intent(shadowOf(pending).getSavedIntent());
        intent.fillIn(fillIn, 0);
        intent.setDataAndType(intent.getData(), app.getContentResolver().getType(intent.getData()));
        app.sendOrderedBroadcast(intent, null, null, null, result, null, null);
    }

    private ComposeActivity compose(String recipient, String body) {
        Intent intent = new Intent(app, ComposeActivity.class).putExtra("message_type", 2);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        EditRecipientsEditor editor = (EditRecipientsEditor) activity.findViewById(R.id.recipients_to_editor);
        editor.setText(" " + recipient);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) activity.findViewById(R.id.body)).setText(body);
        activity.findViewById(R.id.send_button).performClick();
        return activity;
    }

    /** An SMS-DELIVER PDU from SENDER with UCS-2 user data; dcs 0x18 makes it class 0, first octet 0x44 adds a header. */
    private static byte[] smsPdu(int firstOctet, int dcs, byte[] ud) {
        byte[] head = {0, (byte) firstOctet, 11, (byte) 0x81, (byte) 0x90, 0x10, 0x32, 0x54, 0x76, (byte) 0xF8, 0,
                (byte) dcs, 0x42, 0x10, 0x10, 0x21, 0, 0, 0, (byte) ud.length};
        byte[] pdu = new byte[head.length + ud.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(ud, 0, pdu, head.length, ud.length);
        return pdu;
    }

    private static byte[] ucs2(String text) {
        return text.getBytes(StandardCharsets.UTF_16BE);
    }

    private void receive(byte[]... pdus) {
        app.sendBroadcast(new Intent(Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName())
                .putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp"));
    }

    private WorkInfo.State work(String action) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(action).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    private void startSmsWork(String action) {
        ServiceStarter.startService2(app, new Intent(app, SmsReceiverService.class).setAction(action)
                .putExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 0));
    }

    @Test public void sentSmsGetsItsSentAndDeliveredStatus() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_smail_delivery_report", true).commit();
        compose(SENDER, "Short note");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestWork.until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals(SENDER, sent.getDestinationAddress());
        assertEquals("Short note", sent.getParts().get(0));
        assertEquals("0", status());

        deliver(sent.getSentIntents().get(0), Activity.RESULT_OK, new Intent());
        TestWork.until(() -> "1".equals(status()));
        // SMS-STATUS-REPORT: recipient SENDER, received (status 0).
        byte[] report = {0, 6, 1, 11, (byte) 0x81, (byte) 0x90, 0x10, 0x32, 0x54, 0x76, (byte) 0xF8,
                0x42, 0x10, 0x10, 0x21, 0, 0, 0, 0x42, 0x10, 0x10, 0x21, 0, 0, 0, 0};
        deliver(sent.getDeliveryIntents().get(0), Activity.RESULT_OK,
                new Intent().putExtra("pdu", report).putExtra("format", "3gpp"));
        TestWork.until(() -> {
            try (Cursor c = app.getContentResolver().query(MailContract.DeliveryReport.contentUri,
                    new String[] {"deliveryReportStatus"}, null, null, null)) {
                return c.moveToFirst() && c.getInt(0) == 0;
            }
        });
    }

    /** A failed send that cannot be retried (no exact alarms) marks the message failed. */
    @Test public void failedSendIsMarkedFailed() throws Exception {
        compose(SENDER, "Short note");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TestWork.until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        deliver(sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0),
                SmsManager.RESULT_ERROR_GENERIC_FAILURE, new Intent());
        TestWork.until(() -> "3".equals(status()));
    }

    /** An SMS is refused for a recipient that is no phone number; an empty one goes out as one blank part. */
    @Test public void smsRecipientMustBeANumberAndEmptyTextSendsABlank() throws Exception {
        compose("alice@example.com", "Hello");
        assertEquals(app.getString(R.string.toast_for_invalid_recipients), ShadowToast.getTextOfLatestToast());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        compose(SENDER, "");
        TestWork.until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals(" ", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
    }

    @Test public void deliveredSmsIsStoredAndNotified() throws Exception {
        int before = shadowOf(app.getSystemService(NotificationManager.class)).size();
        receive(smsPdu(4, 0x08, ucs2("こんにちは")));
        TestWork.until(() -> stored("こんにちは") == 1);
        TestWork.until(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() > before);
    }

    /** Class 0 is shown, not stored; a full SIM is notified, other rejections are not. */
    @Test public void classZeroIsShownAndFullStorageNotified() throws Exception {
        receive(smsPdu(4, 0x18, ucs2("Flash")));
        TestWork.until(() -> {
            Intent shown = shadowOf(app).getNextStartedActivity();
            return shown != null && ClassZeroActivity.class.getName().equals(shown.getComponent().getClassName());
        });
        assertEquals(0, stored("Flash"));

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        int before = shadowOf(notifications).size();
        for (int result : new int[] {Intents.RESULT_SMS_GENERIC_ERROR, Intents.RESULT_SMS_OUT_OF_MEMORY}) {
            app.sendBroadcast(new Intent(Intents.SMS_REJECTED_ACTION).setPackage(app.getPackageName())
                    .putExtra("result", result));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before + 1, shadowOf(notifications).size());
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                app.getString(R.string.sms_full_title).equals(n.extras.getString("android.title"))));
    }

    /** Parts of one UCS-2 text are joined before decoding, so a character split between them survives. */
    @Test public void concatenatedPartsAreJoinedBeforeDecoding() throws Exception {
        byte[] text = ucs2("A\uD83D\uDE00B");
        byte[][] parts = new byte[2][];
        for (int i = 0; i < 2; i++) {
            byte[] ud = {5, 0, 3, 7, 2, (byte) (i + 1), 0, 0, 0, 0};
            System.arraycopy(text, i * 4, ud, 6, 4);
            parts[i] = smsPdu(0x44, 0x08, ud);
        }
        receive(parts);
        TestWork.until(() -> stored("A\uD83D\uDE00B") == 1);
    }

    /** While a backup pauses SMS work, a received SMS waits in the delay queue until the delay check ends the pause and replays it. */
    @Test public void pausedReceiveWaitsForTheDelayCheck() throws Exception {
        String pause = "jp.norvemex.mb.decoremail.action.PAUSE_SMS_TRANSACTION";
        startSmsWork(pause);
        TestWork.until(() -> work(pause) == WorkInfo.State.SUCCEEDED);
        receive(smsPdu(4, 0x08, ucs2("Later")));
        TestWork.until(() -> work(Intents.SMS_DELIVER_ACTION) == WorkInfo.State.SUCCEEDED);
        assertEquals(0, stored("Later"));

        // The check and the cancel that ends the pause are separate works: the check may run first.
        startSmsWork("jp.norvemex.mb.decoremail.action.CHECK_SMS_DELAY_INTENT");
        TestWork.until(() -> stored("Later") == 1);
        String cancel = "jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_SMS_TRANSACTION";
        startSmsWork(cancel);
        TestWork.until(() -> work(cancel) == WorkInfo.State.SUCCEEDED);
    }

    /** A WAP push of an MMS notification goes to the mail worker that fetches the new mail. */
    @Test public void wapPushStartsTheMailReceive() throws Exception {
        byte[] pdu = {(byte) 0x8C, (byte) 0x82, (byte) 0x98, 't', 'x', 0, (byte) 0x8D, (byte) 0x92,
                (byte) 0x83, 'h', 't', 't', 'p', ':', '/', '/', '1', '2', '7', '.', '0', '.', '0', '.', '1', '/', 0};
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setType("application/vnd.wap.mms-message").setPackage(app.getPackageName()).putExtra("data", pdu);
        // Robolectric's broadcasts leave out the manifest filter's MIME type: deliver as the system resolves it.
        List<android.content.pm.ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(PushReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new PushReceiver().onReceive(app, push);
        String action = "jp.norvemex.mb.decoremail.HANDLE_PUSH_MESSAGE";
        androidx.work.impl.WorkDatabase work = WorkManagerImpl.getInstance(app).getWorkDatabase();
        Intent handed = Executors.newSingleThreadExecutor().submit(() -> {
            List<String> ids = work.workTagDao().getWorkSpecIdsWithTag(action);
            for (int i = 0; i < 100 && ids.isEmpty(); i++) {
                Thread.sleep(20);
                ids = work.workTagDao().getWorkSpecIdsWithTag(action);
            }
            return mail.util.IntentParcels.extractIntent(work.workSpecDao().getWorkSpec(ids.get(0)).input);
        }).get();
        assertArrayEquals(pdu, handed.getByteArrayExtra("data"));
    }
}
