/*
 * UI tests that build ComposeActivity through Robolectric with a message_type extra, fill its
 * fields, press send or finish, and check the rows written to the MailContract provider. setUp
 * gives each test a fresh work set-up, and settleWork lets queued work end before the next test.
 * The start, type, findGrid and count helpers are shared by the tests. For mail, the test also
 * reads the intent queued for the mail worker and matches its mail_id extra to the saved
 * attachment. The draft and SMS tests then open a second screen, the draft list or the thread
 * list, from what the first one saved.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;

/**
 * The composer as the app starts it: recipients typed into its fields, sent or kept as a draft
 * through WorkingMessage; the thread screen lists a thread's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

    @org.junit.Before
    public void setUp() throws InterruptedException {
        jp.norvemex.mb.mail.TestWork.fresh(RuntimeEnvironment.getApplication());
    }

    @org.junit.After
    public void settleWork() throws InterruptedException {
        jp.norvemex.mb.mail.TestWork.settle();
    }

    /**
     * setup() runs the activity through create, start and resume. Tests pass 1 for a mail and 2
     * for an SMS, as their names show.
     */
    private ActivityController<ComposeActivity> start(int messageType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)
                .putExtra("message_type", messageType);
        return Robolectric.buildActivity(ComposeActivity.class, intent).setup();
    }

    /**
     * Sets the text and then fires IME_ACTION_DONE, the editor action the tests use to turn typed
     * text into a recipient. Calling it twice on the same editor adds a second recipient.
     */
    private void type(ComposeActivity activity, int editorId, String address) {
        EditRecipientsEditor editor = (EditRecipientsEditor) activity.findViewById(editorId);
        editor.setText(" " + address);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Depth-first search of the view tree that returns the first GridView found, or null when none
     * exists. The dialogs used here have no id to look the grid up by.
     */
    private GridView findGrid(android.view.View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView grid = findGrid(group.getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /**
     * Counts message rows matching the selection; a null selection counts every message.
     */
    private int count(String selection, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MailContract.Message2.allMessageUri, new String[] {"_id"}, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void mailWithTwoRecipientsIsQueuedForTheMailService() throws Exception {
        // Called before sending, with bringUpMailNetwork at the end of the test, in the same order
        // as DecorationTest uses them.
        jp.norvemex.mb.mail.TestWork.pointMailServersNowhere(RuntimeEnvironment.getApplication());
        ComposeActivity activity = start(1).get();
        type(activity, R.id.recipients_to_editor, "alice@example.com");
        type(activity, R.id.recipients_to_editor, "bob@example.com");
        ((EditText) activity.findViewById(R.id.subject)).setText("Hello");
        EditText body = (EditText) activity.findViewById(R.id.body);
        body.setText("Body text");
        // A file picked through the toolbar's image button is attached.
        activity.findViewById(R.id.decoration_button).performClick();
        activity.findViewById(R.id.deco_menu_image).performClick();
        File file = new File(activity.getCacheDir(), "photo.gif");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(DecorationTest.GIF);
        }
        // Answers the picker started by the image button with RESULT_OK, the file's URI and a GIF
        // mime type, as a real picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)).putExtra("mime_type", "image/gif"));
        AttachmentEditor attachments = (AttachmentEditor) activity.findViewById(R.id.attachment_editor);
        // The attachment is added asynchronously, so the test polls until the editor shows exactly
        // one child.
        DecorationTest.waitFor(() -> attachments.getChildCount() == 1);
        // Colour the body through the decoration toolbar's font-colour dialog.
        body.setSelection(0, body.length());
        activity.findViewById(R.id.deco_menu_font_color).performClick();
        GridView colours = findGrid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Picks the item at position 1 of the colour grid, with the whole body selected just
        // before, so the body carries a colour style.
        colours.performItemClick(null, 1, 1);
        activity.findViewById(R.id.send_button).performClick();

        // Exactly one mail-type row holds the subject, so sending stored the message once.
        assertEquals(1, count("subject=? AND msg_type=1", "Hello"));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MailContract.Body.bodyAllUri,
                new String[] {"htmlContent"}, "htmlContent IS NOT NULL", null, null)) {
            assertEquals(1, c.getCount());
        }
        // On S and later ServiceStarter hands the mail service's intent to a MailWorker.
        Intent service = jp.norvemex.mb.mail.TestWork.queuedIntent(activity, "jp.norvemex.mb.decoremail.SEND_MAIL");
        assertEquals("jp.norvemex.mb.decoremail.SEND_MAIL", service.getAction());
        // The queued intent's mail_id extra must point at the saved message, which owns exactly
        // one attachment row.
        try (Cursor c = DecorationTest.query(MailContract.Attachment.attachmentAllUri, "attchment_messageKey=?",
                String.valueOf(service.getLongExtra("mail_id", -1)))) {
            assertEquals(1, c.getCount());
        }
        jp.norvemex.mb.mail.TestWork.bringUpMailNetwork(activity);
    }

    @Test
    public void sendingWithoutRecipientIsRefused() {
        ComposeActivity activity = start(1).get();
        ((EditText) activity.findViewById(R.id.body)).setText("Nobody to send to");
        // Sending with only a body and no recipient must show the invalid-recipients toast, write
        // no row and leave the composer open.
        activity.findViewById(R.id.send_button).performClick();

        assertEquals(activity.getString(R.string.toast_for_invalid_recipients), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(null));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void fileThatCannotBeReadIsNotAttached() throws Exception {
        ComposeActivity activity = start(1).get();
        activity.findViewById(R.id.decoration_button).performClick();
        activity.findViewById(R.id.deco_menu_image).performClick();
        // The picker returns a file that was never written, so reading it fails and the attach is
        // refused.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.gif"))).putExtra("mime_type", "image/gif"));
        String refused = activity.getString(R.string.can_not_attach_file);
        DecorationTest.waitFor(() -> ShadowToast.showedToast(refused));
        assertEquals(0, ((AttachmentEditor) activity.findViewById(R.id.attachment_editor)).getChildCount());
    }

    @Test
    public void leftDraftReopensFromTheDraftList() throws Exception {
        ComposeActivity activity = start(1).get();
        type(activity, R.id.recipients_to_editor, "alice@example.com");
        ((EditText) activity.findViewById(R.id.subject)).setText("Later");
        // Finishing with a recipient and subject typed leaves one row in folder -3; the draft list
        // below is opened on that same folder.
        activity.finish();
        assertEquals(1, count("subject=? AND folderId=-3", "Later"));

        Intent list = new Intent(RuntimeEnvironment.getApplication(), DraftMessageListActivity.class).putExtra("folderId", -3L);
        DraftMessageListActivity drafts = Robolectric.buildActivity(DraftMessageListActivity.class, list).setup().get();
        DecorationTest.waitFor(() -> drafts.getListView().getCount() == 1);
        // Clicking the only row makes the draft list start ComposeActivity. That started intent is
        // fed to buildActivity to reopen the draft.
        drafts.getListView().performItemClick(null, 0, drafts.getListView().getItemIdAtPosition(0));
        ComposeActivity reopened = Robolectric.buildActivity(ComposeActivity.class,
                shadowOf(drafts).getNextStartedActivity()).setup().get();
        assertEquals("Later", ((EditText) reopened.findViewById(R.id.subject)).getText().toString());
        // The reopened composer must restore both the subject and the single recipient from the
        // draft.
        assertEquals(java.util.Arrays.asList("alice@example.com"), reopened.workingMessage.getRecipients());
    }

    @Test
    public void smsOpensAsAThreadThatTakesTheReply() throws Exception {
        ComposeActivity first = start(2).get();
        type(first, R.id.recipients_to_editor, "09012345678");
        ((EditText) first.findViewById(R.id.body)).setText("First");
        first.findViewById(R.id.send_button).performClick();
        // Idling the main looper lets the work posted by the send run before the rows are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("msg_type=2"));
        long thread;
        String recipients;
        // The thread row created by the first send supplies the _id and recipient_ids that the
        // thread screen is opened with.
        try (Cursor c = DecorationTest.query(MailContract.Thread.threadUri, null)) {
            assertTrue(c.moveToFirst());
            thread = c.getLong(c.getColumnIndexOrThrow("_id"));
            recipients = c.getString(c.getColumnIndexOrThrow("recipient_ids"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadMessageListActivity.class)
                .putExtra("_id", thread).putExtra("recipient_ids", recipients);
        ThreadMessageListActivity activity =
                Robolectric.buildActivity(ThreadMessageListActivity.class, intent).setup().get();
        // The thread list loads asynchronously and must first show the one message already sent.
        DecorationTest.waitFor(() -> activity.listAdapter.getCount() == 1);
        ((EditText) activity.findViewById(R.id.body)).setText("Reply");
        activity.findViewById(R.id.send_button).performClick();
        // Under Robolectric the SMS itself is refused ("Sms is not supported"); the reply still joins the thread.
        DecorationTest.waitFor(() -> activity.listAdapter.getCount() == 2);
        // After the reply, the provider holds two rows with the thread's id, not just two items in
        // the adapter.
        assertEquals(2, count("threadId=?", String.valueOf(thread)));
    }
}
