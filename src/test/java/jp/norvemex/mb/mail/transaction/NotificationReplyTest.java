/*
 * Received SMS are driven through SmsTransactionHandler the way a system SMS_DELIVER intent would
 * arrive, then the tests check what the user meets. They follow the notification's content intent
 * through InBoxEntryActivity to the stored message, and its direct-reply action to
 * SmsDirectReplyService and SmsManager. They also cover a class-0 message's dialog and how it is
 * saved, a reply without SEND_SMS kept as a draft, and ResponseViaMessageService sending a quick
 * response. Each test builds its Robolectric components and idles the main looper by hand, so
 * queued work runs only where a test idles or starts it.
 */
package jp.norvemex.mb.mail.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSmsManager;

import jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity;
import jp.norvemex.mb.mail.ui.ClassZeroActivity;
import jp.norvemex.mb.mail.ui.SystemEntryTest;
import jp.norvemex.mb.mail.ui.ThreadMessageListActivity;

/** A received SMS as the user meets it: the new-message notification, its reply action, a class-0 dialog. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReplyTest {
    /**
     * Application shared by the helper and all tests; its shadow records the permission grants and
     * the activity and service starts that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent the platform would deliver, with one 3GPP PDU in the pdus array, and calls
     * the handler directly rather than broadcasting it. dcs is the GSM data coding scheme: 8 is
     * plain UCS-2 text, and 0x18 is UCS-2 with message class 0.
     */
    private void receive(String from, String text, int dcs) {
        Intent sms = new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", new Object[] {SystemEntryTest.deliverPdu(from, text, dcs)})
                .putExtra("format", "3gpp");
        SmsTransactionHandler.handleSmsReceived(app, sms);
    }

    @Test
    public void newMessageNotificationOpensTheMessageAndRepliesFromIt() throws Exception {
        // Grants SEND_SMS so the reply goes down the sending path; the draft test below denies it
        // instead.
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        // A phone with an SMS service behind SmsManager.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        // The default SmsManager and its shadow keep the last-sent record between tests, so it is
        // cleared first; the polling loop below waits for it to become non-null again.
        sms.clearLastSentMultipartTextMessageParams();
        receive("09012345678", "Are you coming?", 8);
        // Reads the notification posted under id 230; if none was posted under that id, the next
        // statement throws a NullPointerException.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(230);

        // A tap goes through the inbox entry to the received message.
        Intent entry = shadowOf(notification.contentIntent).getSavedIntent();
        // The PendingIntent shadow only saves the content intent without running it, so the test
        // starts the activity itself with that intent.
        assertEquals(InBoxEntryActivity.class.getName(), entry.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and the inbox entry starts
        // the message view during that cycle, so getNextStartedActivity can return its intent.
        InBoxEntryActivity inbox = Robolectric.buildActivity(InBoxEntryActivity.class, entry).setup().get();
        Intent view = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ThreadMessageListActivity.class.getName(), view.getComponent().getClassName());
        // The view's data URI points at the stored message row, so reading its textContent shows
        // that the received text was saved.
        Uri message = view.getData();
        try (Cursor c = app.getContentResolver().query(message, new String[] {"textContent"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Are you coming?", c.getString(0));
        }

        // The reply typed into the notification is handed to the reply service, which sends it.
        Notification.Action reply = notification.actions[0];
        // Does what the system does when the user types into the notification: the text goes into
        // a bundle under the RemoteInput key key_text_reply, and addResultsToIntent merges it into
        // a fill-in intent.
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", "Yes, at six");
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        // Sending the PendingIntent with the fill-in adds the typed text to its intent; the main
        // looper must then be idled before the resulting service start is recorded.
        reply.actionIntent.send(app, 0, fillIn);
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SmsDirectReplyService.class.getName(), service.getComponent().getClassName());
        // The intent service handles it on its own worker thread.
        Robolectric.buildService(SmsDirectReplyService.class, service).create().startCommand(0, 1);
        // Polls up to 200 times at 20 ms, about 4 s in all, because the send happens off the main
        // thread; the loop stops as soon as the shadow records a multipart send.
        for (int i = 0; i < 200 && sms.getLastSentMultipartTextMessageParams() == null; i++) {
            Thread.sleep(20);
        }
        // Nothing reports the send's result here: the service gives up waiting after 20 s.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Both assertions read the same record; joining the parts compares the whole text, however
        // SmsManager split it.
        assertEquals("09012345678", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Yes, at six", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }

    @Test
    public void classZeroSmsShowsItsDialogAndSaveKeepsIt() {
        // Since 0x18 marks class 0, the handler starts ClassZeroActivity, and the application
        // shadow records the intent that started it.
        receive("09087654321", "Flash!", 0x18);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ClassZeroActivity.class.getName(), shown.getComponent().getClassName());
        // setup() brings the activity to resumed, where it shows its AlertDialog; ShadowDialog
        // then returns the latest dialog shown.
        Robolectric.buildActivity(ClassZeroActivity.class, shown).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text is compared after trim(), so whitespace around the body does not fail the test.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals("Flash!", text.trim());
        // Save keeps it as a received message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted to the main looper by the click runs only when the looper idles, so the idle
        // must come before the query.
        ShadowLooper.idleMainLooper();
        // Counts rows in folder -1 that hold this text; exactly one row means Save stored the
        // message once, with no duplicate.
        try (Cursor c = app.getContentResolver().query(jp.norvemex.mb.mail.provider.MailContract.Message2.allMessageUri,
                new String[] {"_id"}, "folderId=-1 AND textContent=?", new String[] {"Flash!"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void classZeroSmsLeftAloneForFiveMinutesIsSavedAndClosed() {
        receive("09087654321", "Flash!", 0x18);
        ClassZeroActivity activity = Robolectric.buildActivity(ClassZeroActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Advances the main looper's clock by five minutes, which runs the activity's delayed
        // timeout without a real wait; after it the activity is finishing and the message is
        // stored, as if Save had been pressed.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertTrue(activity.isFinishing());
        try (Cursor c = app.getContentResolver().query(jp.norvemex.mb.mail.provider.MailContract.Message2.allMessageUri,
                new String[] {"_id"}, "folderId=-1 AND textContent=?", new String[] {"Flash!"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void replyWithoutSmsPermissionIsKeptAsDraft() {
        // Denying SEND_SMS makes the receiver keep the reply instead of sending it.
        shadowOf(app).denyPermissions("android.permission.SEND_SMS");
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", "Later");
        // The receiver is addressed explicitly and reads the recipients from key_to_reciptions;
        // the RemoteInput built below carries only its key, which is all addResultsToIntent needs
        // to attach the typed text.
        Intent reply = new Intent(app, NotificationDirectReplyIntentReceiver.class)
                .putStringArrayListExtra("key_to_reciptions", new java.util.ArrayList<>(java.util.Collections.singletonList("09012345678")));
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("key_text_reply").build()}, reply, typed);
        app.sendBroadcast(reply);
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(jp.norvemex.mb.mail.R.string.message_saved_as_draft),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No service start is recorded, so the reply never reached a sending service.
        assertEquals(null, shadowOf(app).peekNextStartedService());
        // The kept reply is looked up in folder -3 by its text, and exactly one row must match.
        try (Cursor c = app.getContentResolver().query(jp.norvemex.mb.mail.provider.MailContract.Message2.allMessageUri,
                new String[] {"_id"}, "folderId=-3 AND textContent=?", new String[] {"Later"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void respondViaMessageSendsTheQuickResponse() {
        // No polling follows startCommand here, so the test needs the send to be recorded by the
        // time the command returns.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        sms.clearLastSentMultipartTextMessageParams();
        // The smsto: URI carries the destination and EXTRA_TEXT carries the quick response, as a
        // dialer hands them over with the RESPOND_VIA_MESSAGE action.
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:09012345678"))
                .putExtra(Intent.EXTRA_TEXT, "Can't talk now");

        Robolectric.buildService(ResponseViaMessageService.class, respond).create().startCommand(0, 1);

        assertEquals("09012345678", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Can't talk now", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }
}
