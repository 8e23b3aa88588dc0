/*
 * Drives screens reached from outside the normal flow under Robolectric: a delivery report opened
 * through MessageUtil, the hardware-key entry chain, a screen brought to front, the SIM message
 * list, and intents that a mini app or another app sends to an open composer. Tests seed the
 * content provider through insert, then take each started intent from a shadow and build the
 * target activity from it, so each hop of a chain is checked by class name before the next
 * activity runs. The SIM test swaps the telephony service for a proxy fed with PDUs from
 * deliverPdu, and the composer tests share openComposer and forward, which fake the running task
 * that the forwarding activity inspects.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Collections;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.MessageUtil;

/** Screens other parts of the app and the system open: delivery report, mini-app intents. */
@RunWith(RobolectricTestRunner.class)
public class SystemEntryTest {
    /**
     * Shared application context whose content resolver backs the provider inserts and whose
     * activity manager holds the faked task lists.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds ContentValues from alternating key and value arguments, inserts them at uri and
     * returns the new row's URI; every value is stored as its String.valueOf text, so
     * 1700000000000L goes in as "1700000000000" and the provider's columns decide how it is read
     * back. An odd number of arguments throws on the last key.
     */
    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return app.getContentResolver().insert(uri, values);
    }

    @Test
    public void deliveryReportListsEachRecipientsState() {
        // Message to report on; its id, parsed from the last segment of the returned URI, links
        // the address rows below.
        long id = ContentUris.parseId(insert(MailContract.Message2.allMessageUri,
                "folderId", -2, "msg_type", 2, "timeStamp", 1700000000000L));
        String[] to = {"09011112222", "09033334444", "09055556666"};
        // Raw report statuses paired by index with the recipients; the assertions expect 0, 32 and
        // 64 to read as Delivered, Pending and Failed.
        int[] status = {0, 32, 64};
        for (int i = 0; i < to.length; i++) {
            // Each recipient gets an address row of type 1 under the message, and its report row
            // points at that address id, not at the message.
            long address = ContentUris.parseId(insert(MailContract.Address.allAddressUri,
                    "msg_id", id, "address_type", 1, "real_address", to[i]));
            insert(MailContract.DeliveryReport.contentUri, "address_id", address, "deliveryReportStatus", status[i]);
        }
        // A bare activity serves only as the caller, so the intent that openDeliveryReport starts
        // can be taken from its shadow and replayed into DeliveryReportActivity.
        android.app.Activity thread = Robolectric.setupActivity(android.app.Activity.class);
        MessageUtil.openDeliveryReport(thread, id, 2);
        Intent intent = shadowOf(thread).getNextStartedActivity();
        Robolectric.buildActivity(DeliveryReportActivity.class, intent).setup();

        // The report appears as an AlertDialog list with one row per address in insertion order,
        // so row i is checked against to[i] and expected[i].
        ListAdapter list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(3, list.getCount());
        String[] expected = {"Delivered", "Pending", "Failed"};
        for (int i = 0; i < 3; i++) {
            android.view.View row = list.getView(i, null, null);
            assertEquals(to[i], ((TextView) row.findViewById(R.id.recipient)).getText().toString());
            assertEquals("Status: " + expected[i], ((TextView) row.findViewById(R.id.status)).getText().toString());
        }
    }

    @Test
    public void hardwareKeyOpensTheInbox() {
        // With no app task faked yet, the receiver sends control to InBoxEntryActivity.
        android.app.Activity hw = Robolectric.setupActivity(jp.norvemex.mb.mail.hwentry.HWIntentReceiver.class);
        Intent entry = shadowOf(hw).getNextStartedActivity();
        assertEquals(jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity.class.getName(), entry.getComponent().getClassName());
        android.app.Activity inbox = Robolectric.buildActivity(
                jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity.class, entry).setup().get();
        // The main screen runs its first-start checks, then hands back to the entry.
        Intent main = shadowOf(inbox).getNextStartedActivityForResult().intent;
        assertEquals(MessageMainActivity.class.getName(), main.getComponent().getClassName());
        // Returning RESULT_OK for the main screen's request is what lets the entry go on to the
        // thread list and finish itself.
        shadowOf(inbox).receiveResult(main, android.app.Activity.RESULT_OK, null);

        Intent list = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ThreadListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(inbox.isFinishing());

        // With the app's task open, the key skips the main screen: the second entry opens the list.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The fake task carries the entry activity's own task id and base class; the receiver
        // reads these to treat the app as already open.
        task.id = inbox.getTaskId();
        task.baseActivity = new ComponentName(app, jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        hw = Robolectric.setupActivity(jp.norvemex.mb.mail.hwentry.HWIntentReceiver.class);
        entry = shadowOf(hw).getNextStartedActivity();
        assertEquals(jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity2.class.getName(), entry.getComponent().getClassName());
        android.app.Activity entry2 = Robolectric.buildActivity(
                jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity2.class, entry).setup().get();
        list = shadowOf(entry2).getNextStartedActivity();
        assertEquals(ThreadListActivity.class.getName(), list.getComponent().getClassName());
        // On this shortcut path, which skips MessageMainActivity, the list is started with
        // need_request_permission set to true.
        assertTrue(list.getBooleanExtra("need_request_permission", false));
        assertTrue(entry2.isFinishing());
    }

    @Test
    public void screenBroughtToFrontStartsTheTrickScreenWhichClosesAtOnce() {
        ActivityController<ViewAboutActivity> about = Robolectric.buildActivity(ViewAboutActivity.class).setup();
        // Delivering a REORDER_TO_FRONT intent to the already created screen through newIntent is
        // what makes it start TrickActivity2.
        about.newIntent(new Intent(app, ViewAboutActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        Intent trick = shadowOf(about.get()).getNextStartedActivity();
        assertEquals(jp.norvemex.mb.mail.hwentryui.TrickActivity2.class.getName(), trick.getComponent().getClassName());
        // TrickActivity2 has already finished by the end of setup, so it never stays on screen.
        assertTrue(Robolectric.buildActivity(jp.norvemex.mb.mail.hwentryui.TrickActivity2.class, trick).setup().get().isFinishing());
    }

    /** An SMS-DELIVER PDU (no SMSC) from a national number, its text in UCS-2 with the given coding scheme. */
    public static byte[] deliverPdu(String from, String text, int dcs) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A leading zero byte, so the PDU carries no SMSC address, as the method's doc states.
        out.write(0);
        out.write(4);
        // The address length counts digits, not bytes, so an 11-digit number writes 11 here
        // although its digits take six bytes.
        out.write(from.length());
        out.write(0x81);
        // Odd-length numbers are padded with F so the digits fill whole bytes: "09011110000"
        // becomes "09011110000F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written second digit first: "09" becomes hex "90", the byte 0x90, and
            // the closing "0F" becomes 0xF0; a character that is not a hex digit throws
            // NumberFormatException.
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        // The coding scheme is written as given, while the body below is always UTF-16BE whatever
        // value is passed.
        out.write(dcs);
        // Fixed seven-byte timestamp, the same for every PDU built here.
        out.writeBytes(new byte[] {0x32, 0x21, 0x51, 0x21, 0x43, 0x00, 0x63});
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        // User-data length is the byte count of the UTF-16BE body, two per character here, so
        // "First on SIM" gives 24; write keeps only the low eight bits, so the text must stay
        // within 127 characters for this byte to be right.
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }

    @Test
    public void simListShowsTheSimsMessages() throws InterruptedException {
        // The SIM card behind the telephony service: two stored, read messages.
        java.util.List<com.android.internal.telephony.SmsRawData> records = new java.util.ArrayList<>();
        String[][] stored = {{"09011110000", "First on SIM"}, {"09022220000", "Second on SIM"}};
        for (String[] m : stored) {
            byte[] pdu = deliverPdu(m[0], m[1], 8);
            // Each SIM record is the PDU behind one extra leading byte, so the record is one byte
            // longer and the PDU is copied in from index 1.
            byte[] record = new byte[pdu.length + 1];
            record[0] = 1;
            System.arraycopy(pdu, 0, record, 1, pdu.length);
            records.add(new com.android.internal.telephony.SmsRawData(record));
        }
        // Fallback for every ISms method except the one intercepted below.
        ISms phone = org.robolectric.util.ReflectionHelpers.createDeepProxy(ISms.class);
        // Registered under "isms", the wrapper returns the two records for
        // getAllMessagesFromIccEfForSubscriber and passes each other call to the fallback proxy.
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", ISms.class,
                (ISms) java.lang.reflect.Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                        (proxy, method, args) -> method.getName().equals("getAllMessagesFromIccEfForSubscriber")
                                ? records : method.invoke(phone, args)));
        ManageSimMessages activity = Robolectric.setupActivity(ManageSimMessages.class);
        android.widget.ListView list = activity.findViewById(R.id.messages);
        // The loop sleeps and drains the main looper until two rows appear or 100 rounds, about
        // two seconds, pass; a timeout shows up as a failed count below.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 must hold the second stored record, so the test expects the list to keep SIM order
        // and to show each record's decoded text and sender.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("Second on SIM", ((TextView) row.findViewById(R.id.subject)).getText().toString());
        assertEquals("09022220000", ((TextView) row.findViewById(R.id.sender)).getText().toString());
    }

    /** A composer open at the top of the app's task, where HandleMiniAppIntentActivity looks for it. */
    private ActivityController<ComposeActivity> openComposer(int messageType) {
        // The message type comes from the caller: 2 for the address test, 1 for the attachment
        // test.
        ActivityController<ComposeActivity> compose = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(app, ComposeActivity.class).putExtra("message_type", messageType)).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = compose.get().getTaskId();
        // The faked task has MessageMainActivity at its base and ComposeActivity on top, with the
        // composer's real task id.
        task.baseActivity = new ComponentName(app, MessageMainActivity.class);
        task.topActivity = new ComponentName(app, ComposeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // Clearing the record of started activities leaves the forwarded intent as the next one
        // forward reads.
        shadowOf(app).clearNextStartedActivities();
        return compose;
    }

    /** The mini-app intent through HandleMiniAppIntentActivity, which forwards it to the composer. */
    private void forward(ActivityController<ComposeActivity> compose, Intent send) {
        // Setup alone runs the forwarding, and the intent it starts is recorded on the
        // application, where the next line reads it.
        Robolectric.buildActivity(HandleMiniAppIntentActivity.class, send).setup();
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded intent reaches the existing composer through newIntent rather than a new
        // instance, which is how it lands in the open draft.
        compose.newIntent(forwarded);
    }

    @Test
    public void miniAppIntentFillsTheOpenComposersAddress() {
        ActivityController<ComposeActivity> compose = openComposer(2);
        // Action type 4 with a toRecipient extra should leave that number as the draft's address.
        forward(compose, new Intent("jp.norvemex.mb.mail.ACTION_SEND_ADD")
                .putExtra("action_type", 4).putExtra("toRecipient", "09012345678"));

        // The draft ends with exactly that one recipient.
        assertEquals(Collections.singletonList("09012345678"), compose.get().workingMessage.getRecipients());
    }

    @Test
    public void sharedFileWithATypeIsAttachedToTheOpenComposer() throws Exception {
        ActivityController<ComposeActivity> compose = openComposer(1);
        // Cache file holding the GIF bytes from DecorationTest, offered to the composer as a file
        // URI.
        java.io.File file = new java.io.File(app.getCacheDir(), "shared.gif");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(DecorationTest.GIF);
        }
        // The intent is typed image/gif, and the resolve check below proves the manifest routes it
        // to HandleMiniAppIntentActivity by that type.
        Intent send = new Intent("jp.co.sharp.android.ACTION_SEND_ADD").setType("image/gif")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The system hands another app's intent to the activity whose filter takes its type.
        assertEquals(HandleMiniAppIntentActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        forward(compose, send);

        AttachmentEditor attachments = (AttachmentEditor) compose.get().findViewById(R.id.attachment_editor);
        // The attachment does not appear at once, so waitFor polls until the editor holds one
        // child.
        DecorationTest.waitFor(() -> attachments.getChildCount() == 1);
    }
}
