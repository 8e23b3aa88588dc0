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

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.internal.telephony.ISms;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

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

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.ClassZeroActivity;
import jp.norvemex.mb.mail.ui.ComposeActivity;
import jp.norvemex.mb.mail.ui.EditRecipientsEditor;
import jp.norvemex.mb.mail.util.room.MessageIntentDatabase;

/**
 * SMS as the device hands it to the default SMS app: sent through SmsManager with its sent and delivery
 * reports, received as SMS_DELIVER, rejected, and MMS notifications pushed over WAP; on S and later each
 * reaches SmsTransactionHandler through SmsReceiverWorker.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTransactionTest {
    private static final String SENDER = "09012345678";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        // The device's SMS service, and this app as the default SMS app.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // A fresh WorkManager and SMS intent queue, as in a new process.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        ReflectionHelpers.setStaticField(MessageIntentDatabase.class, "instance", null);
    }

    /** Runs the main looper (broadcasts, work starts) until done holds. */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250; i++) {
            if (done.call()) {
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        fail();
    }

    private int count(String selection) {
        try (Cursor c = app.getContentResolver().query(MailContract.Message2.allMessageUri,
                new String[] {"_id"}, selection, null, null)) {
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

    /** An SMS-DELIVER PDU from SENDER with a UCS-2 text; dcs 0x18 makes it class 0. */
    private static byte[] smsPdu(int dcs, String text) {
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0, 4, 11, (byte) 0x81, (byte) 0x90, 0x10, 0x32, 0x54, 0x76, (byte) 0xF8, 0, (byte) dcs,
                0x42, 0x10, 0x10, 0x21, 0, 0, 0, (byte) ud.length};
        byte[] pdu = new byte[head.length + ud.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(ud, 0, pdu, head.length, ud.length);
        return pdu;
    }

    private void receive(byte[] pdu) {
        app.sendBroadcast(new Intent(Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName())
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
    }

    @Test public void sentSmsGetsItsSentAndDeliveredStatus() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_smail_delivery_report", true).commit();
        compose(SENDER, "Short note");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals(SENDER, sent.getDestinationAddress());
        assertEquals("Short note", sent.getParts().get(0));
        assertEquals("0", status());

        deliver(sent.getSentIntents().get(0), Activity.RESULT_OK, new Intent());
        until(() -> "1".equals(status()));
        // SMS-STATUS-REPORT: recipient SENDER, received (status 0).
        byte[] report = {0, 6, 1, 11, (byte) 0x81, (byte) 0x90, 0x10, 0x32, 0x54, 0x76, (byte) 0xF8,
                0x42, 0x10, 0x10, 0x21, 0, 0, 0, 0x42, 0x10, 0x10, 0x21, 0, 0, 0, 0};
        deliver(sent.getDeliveryIntents().get(0), Activity.RESULT_OK,
                new Intent().putExtra("pdu", report).putExtra("format", "3gpp"));
        until(() -> {
            try (Cursor c = app.getContentResolver().query(MailContract.DeliveryReport.contentUri,
                    new String[] {"deliveryReportStatus"}, null, null, null)) {
                return c.moveToFirst() && c.getInt(0) == 0;
            }
        });
    }

    /** An SMS is refused for a recipient that is no phone number; an empty one goes out as one blank part. */
    @Test public void smsRecipientMustBeANumberAndEmptyTextSendsABlank() throws Exception {
        compose("alice@example.com", "Hello");
        assertEquals(app.getString(R.string.toast_for_invalid_recipients), ShadowToast.getTextOfLatestToast());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        compose(SENDER, "");
        until(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals(" ", sms.getLastSentMultipartTextMessageParams().getParts().get(0));
    }

    @Test public void deliveredSmsIsStoredAndNotified() throws Exception {
        int before = shadowOf(app.getSystemService(NotificationManager.class)).size();
        receive(smsPdu(0x08, "こんにちは"));
        until(() -> count("msg_type=2 AND folderId=-1") == 1);
        try (Cursor c = app.getContentResolver().query(MailContract.Body.bodyAllUri,
                new String[] {"textContent"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("こんにちは", c.getString(0));
        }
        until(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() > before);
    }

    /** Class 0 is shown, not stored; a full SIM is notified, other rejections are not. */
    @Test public void classZeroIsShownAndFullStorageNotified() throws Exception {
        receive(smsPdu(0x18, "Flash"));
        until(() -> {
            Intent shown = shadowOf(app).getNextStartedActivity();
            return shown != null && ClassZeroActivity.class.getName().equals(shown.getComponent().getClassName());
        });
        assertEquals(0, count("msg_type=2"));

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
