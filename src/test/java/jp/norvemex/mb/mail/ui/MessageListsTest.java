/*
 * Runs the app's message lists, the message viewer and the screens they open under Robolectric.
 * The data is rows written straight into the app's content provider: messages with bodies, sender
 * rows, user folders and attachments. setUp gives each test a fresh work state and clears the
 * singletons that keep an application. List and page queries finish on worker threads and arrive
 * only when the main looper is idled, so tests poll with waitUntil before asserting. The tests
 * open each screen with the folder id it lists: -1 inbox, -2 sent, -3 drafts, -4 all, -5 spam, and
 * positive ids for folders made by userFolder.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.ListView;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import java.util.function.BooleanSupplier;

/** The home lists as the app starts them, over messages inserted through the provider. */
@RunWith(RobolectricTestRunner.class)
public class MessageListsTest {
    private Context context;
    private ContentResolver resolver;

    @Before public void setUp() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        jp.norvemex.mb.mail.TestWork.fresh(context);
        resolver = context.getContentResolver();
        // The folder manager keeps the first application it sees.
        ReflectionHelpers.setStaticField(FolderManager.class, "instance", null);
        // The message-intent database and AdFolderUtil's cached prefs are static as well. They are
        // cleared for the same reason, so they are rebuilt on this test's application.
        ReflectionHelpers.setStaticField(jp.norvemex.mb.mail.util.room.MessageIntentDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(mail.util.AdFolderUtil.class, "prefs", null);
    }

    /**
     * Runs after every test, once its screens may have queued work, and before the next test's
     * setup.
     */
    @org.junit.After public void settleWork() throws InterruptedException {
        jp.norvemex.mb.mail.TestWork.settle();
    }

    /**
     * Inserts an unread message of msg_type 1 with a fixed timestamp, plus a body whose text is
     * the subject followed by " body". Returns the new message id. The thread id comes from
     * getThreadIdForRecipient for the address, so two messages to one address share a thread:
     * three inserts from two addresses give two thread rows.
     */
    private long insert(long folderId, String address, String subject) {
        ContentValues values = new ContentValues();
        values.put("folderId", folderId);
        values.put("threadId", EmailProvider.getThreadIdForRecipient(context, address));
        values.put("displayName", address);
        values.put("subject", subject);
        values.put("timeStamp", 1700000000000L);
        values.put("flagRead", 0);
        values.put("msg_type", 1);
        long id = ContentUris.parseId(resolver.insert(MailContract.Message2.allMessageUri, values));
        ContentValues body = new ContentValues();
        // The body row is keyed by the message id just parsed from the insert's returned URI.
        body.put("body_messageKey", id);
        body.put("textContent", subject + " body");
        resolver.insert(MailContract.Body.bodyAllUri, body);
        return id;
    }

    /** The message's sender row, as the receive path stores it. */
    private void from(long id, String address) {
        ContentValues values = new ContentValues();
        values.put("msg_id", id);
        values.put("address_type", 0);
        values.put("real_address", address);
        resolver.insert(MailContract.Address.allAddressUri, values);
    }

    /**
     * Adds a user folder of folderType 1 and returns its id. The folder list shows such a folder
     * as unread / total.
     */
    private long userFolder(String name) {
        ContentValues values = new ContentValues();
        values.put("folderName", name);
        values.put("sortOrder", 1);
        values.put("folderType", 1);
        return ContentUris.parseId(resolver.insert(MailContract.Folder.contentUri, values));
    }

    /**
     * Counts message rows matching the selection. A null selection counts every message in every
     * folder.
     */
    private int count(String selection, String... args) {
        try (Cursor c = resolver.query(MailContract.Message2.allMessageUri, new String[] {"_id"},
                selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * setup() runs the activity through create, start and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private <T extends Activity> T startFolder(Class<T> type, long folderId) {
        return start(type, new Intent(context, type).putExtra("folderId", folderId));
    }

    /** Queries run on worker threads; their results arrive through the main looper. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds 20 ms apart, about 10 s. The loop gives up without failing, so callers
        // assert the condition afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Waits for the adapter to reach the count, then asserts it so that a timeout fails here.
     */
    private static void waitFor(ListView list, int count) throws InterruptedException {
        waitUntil(() -> list.getAdapter().getCount() == count);
        assertEquals(count, list.getAdapter().getCount());
    }

    private Intent view(long id) {
        return new Intent(context, ViewMessageActivity.class).setData(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id));
    }

    /**
     * The page is the viewer's currentFragment, reached by reflection. It is ready once the
     * fragment exists and its message has loaded.
     */
    private static MessageFragment page(ViewMessageActivity viewer) throws InterruptedException {
        waitUntil(() -> ReflectionHelpers.getField(viewer, "currentFragment") != null
                && ((MessageFragment) ReflectionHelpers.getField(viewer, "currentFragment")).getMessage() != null);
        return ReflectionHelpers.getField(viewer, "currentFragment");
    }

    /**
     * Takes the next started intent off the activity's record. It returns null when none is left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void threadListOpensConversationAndSwitchesToFolderMode() throws Exception {
        insert(-1, "alice@example.com", "hello");
        insert(-1, "alice@example.com", "again");
        insert(-1, "bob@example.com", "other");
        ThreadListActivity activity = start(ThreadListActivity.class,
                new Intent(context, ThreadListActivity.class).putExtra("need_request_permission", false));
        ListView list = activity.getListView();
        // Three messages from two addresses show as two threads.
        waitFor(list, 2);

        // The started conversation carries row 0's id as its _id extra.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent open = next(activity);
        assertEquals(list.getItemIdAtPosition(0), open.getLongExtra("_id", -1));

        // A checked conversation is deleted with its messages through the selection's only item.
        list.setItemChecked(0, true);
        ((android.view.ActionMode.Callback) ReflectionHelpers.getField(activity.adapter, "selectionModel"))
                .onActionItemClicked(ReflectionHelpers.getField(list, "mChoiceActionMode"), new RoboMenuItem(0));
        // One thread row and one message remain. The deleted row held alice's two messages: 3
        // minus 2 leaves 1.
        waitFor(list, 1);
        assertEquals(1, count(null));

        // The action bar's mode spinner: the second entry is the folder list.
        activity.getActionBar().setSelectedNavigationItem(1);
        // Choosing the folder entry starts the folder list and stores message_thread_mode as
        // false.
        assertEquals(MessageFolderListActivity.class.getName(), next(activity).getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", true));
    }

    /** With every permission granted the list shows the whole migration banner; a tap on it opens the migration screen. */
    @Test public void migrationBannerShowsAndATapOpensTheMigrationScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS,
                android.Manifest.permission.READ_PHONE_NUMBERS, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.POST_NOTIFICATIONS);
        MessageFolderListActivity activity = start(MessageFolderListActivity.class,
                new Intent(context, MessageFolderListActivity.class));
        android.view.View logo = activity.findViewById(R.id.banner_pm_logo);
        android.view.View wording = activity.findViewById(R.id.banner_pm_wording);
        // Both views must be shown and have a non-zero height, so a banner that is hidden or
        // collapsed fails.
        assertTrue(logo.isShown() && logo.getHeight() > 0 && wording.isShown() && wording.getHeight() > 0);
        // A DOWN then an UP at the wording's centre, in window coordinates, go through the decor
        // view so the touch is routed by the view tree like a real tap.
        int[] at = new int[2];
        wording.getLocationInWindow(at);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action,
                    at[0] + wording.getWidth() / 2f, at[1] + wording.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        assertEquals(jp.norvemex.mb.mail.ui.migration.MigrationActivity.class.getName(),
                next(activity).getComponent().getClassName());
    }

    /** A fresh start of a list, after no restore was stopped, shows no "Restoring was stopped." (dialog 17). */
    @Test public void freshStartShowsNoRestoreStoppedDialog() {
        start(ThreadListActivity.class, new Intent(context, ThreadListActivity.class).putExtra("need_request_permission", false));
        // getLatestDialog is null only if starting the list showed no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void spamThreadListShowsOnlySpamThreads() throws Exception {
        insert(-1, "alice@example.com", "hello");
        long spam = insert(-5, "spam@example.com", "buy");
        ContentValues type = new ContentValues();
        // thread_type 3 is written to the spam message's thread through a subquery on the message.
        // The list then shows that thread and not alice's.
        type.put("thread_type", 3);
        resolver.update(MailContract.Thread.threadUri, type, "_id=(SELECT threadId FROM Message WHERE _id=?)",
                new String[] {String.valueOf(spam)});
        SpamThreadListActivity activity = start(SpamThreadListActivity.class,
                new Intent(context, SpamThreadListActivity.class).putExtra("need_request_permission", false));
        waitFor(activity.getListView(), 1);
    }

    @Test public void folderListCountsMessagesOpensInboxAndSwitchesToThreadMode() throws Exception {
        insert(-1, "alice@example.com", "hello");
        insert(-1, "bob@example.com", "other");
        long work = userFolder("Work");
        insert(work, "carol@example.com", "new");
        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        // The second Work message is marked read, so Work holds 1 unread of 2.
        resolver.update(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, insert(work, "dan@example.com", "seen")), read, null, null);
        ContentValues sent = new ContentValues();
        sent.put("folderName", "Trips");
        sent.put("sortOrder", 2);
        sent.put("folderType", 2);
        // A folderType 2 folder, "Trips", gets two read messages. Its row shows only the count, 2.
        long trips = ContentUris.parseId(resolver.insert(MailContract.Folder.contentUri, sent));
        resolver.update(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, insert(trips, "erin@example.com", "sent")), read, null, null);
        resolver.update(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, insert(trips, "fay@example.com", "sent")), read, null, null);
        MessageFolderListActivity activity = start(MessageFolderListActivity.class,
                new Intent(context, MessageFolderListActivity.class));
        ListView list = activity.getListView();
        // Waits until row 0 has loaded with count 2, the inbox's two messages, before the rows are
        // read.
        waitUntil(() -> list.getCount() > 0 && ((FolderManager.FolderInfo) list.getItemAtPosition(0)).count == 2);
        // A received-type user folder's row reads unread / total, a sent-type one's its count.
        java.util.Map<String, String> rows = new java.util.HashMap<>();
        // Each row's toString is the folder name. It keys the text2 line that the adapter builds
        // for that row.
        for (int row = 0; row < list.getCount(); row++) {
            rows.put(list.getItemAtPosition(row).toString(), ((android.widget.TextView) list.getAdapter()
                    .getView(row, null, list).findViewById(android.R.id.text2)).getText().toString());
        }
        assertEquals("1 / 2", rows.get("Work"));
        assertEquals("2", rows.get("Trips"));

        // Row 0 opens the inbox list with folderId -1.
        list.performItemClick(null, 0, 0);
        Intent open = next(activity);
        assertEquals(InboxMessageListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(-1L, open.getLongExtra("folderId", 0));

        // Menu item 13 is the reverse of the thread list's spinner. It starts the thread list and
        // stores message_thread_mode as true.
        shadowOf(activity).clickMenuItem(13);
        assertEquals(ThreadListActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("message_thread_mode", false));
    }

    @Test public void inboxOpensMovesAndDeletesMessages() throws Exception {
        long first = insert(-1, "alice@example.com", "hello");
        long second = insert(-1, "bob@example.com", "other");
        long work = userFolder("Work");
        InboxMessageListActivity activity = startFolder(InboxMessageListActivity.class, -1L);
        ListView list = activity.getListView();
        waitFor(list, 2);

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Intent view = next(activity);
        assertEquals(ViewMessageActivity.class.getName(), view.getComponent().getClassName());
        // The viewer's data URI ends in the clicked row's id.
        assertEquals(list.getItemIdAtPosition(0), ContentUris.parseId(view.getData()));
        // The message view's page shows the message; its ad slot runs with the ad stand-in and stays empty.
        ViewMessageActivity viewer = start(ViewMessageActivity.class, view);
        waitUntil(() -> ReflectionHelpers.getField(viewer, "currentFragment") != null
                && ((MessageFragment) ReflectionHelpers.getField(viewer, "currentFragment")).getMessage() != null);
        MessageFragment page = ReflectionHelpers.getField(viewer, "currentFragment");
        // The body shows the subject plus " body", as insert wrote it.
        assertEquals(page.getMessage().subject + " body", page.scrollView.bodyView.getText().toString());
        // The ad view stays attached under adParent, holds no children, and its container is
        // invisible.
        assertSame(page.adParent, page.adView.getParent());
        assertEquals(0, page.adView.getChildCount());
        assertEquals(android.view.View.INVISIBLE, page.adContainer.getVisibility());
        // Opening the message marks it read: one row with its id now has flagRead=1.
        assertEquals(1, count("Message._id=? AND flagRead=1", String.valueOf(page.getMessageId())));

        // Move: the action mode's item 5 asks for the folder, whose dialog moves the message.
        int pos = activity.getAdapter().findPositionForId(first);
        // The row is found by the first message's id, since the list order is not assumed.
        list.setItemChecked(pos, true);
        activity.selectionCallback.onActionItemClicked(null, new RoboMenuItem(5));
        Intent pick = next(activity);
        // The folder picker receives only the checked id as message_id_array.
        assertArrayEquals(new long[] {first}, pick.getLongArrayExtra("message_id_array"));
        ListUserFolderDialogActivity dialog = start(ListUserFolderDialogActivity.class, pick);
        ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        waitUntil(() -> folders.getCount() > 0);
        // The Work row is found by its id, since other folders may be listed before it.
        int row = 0;
        while (folders.getItemIdAtPosition(row) != work) {
            row++;
        }
        folders.performItemClick(null, row, work);
        // The move lands on a worker thread, so the test waits for one message in Work.
        waitUntil(() -> count("folderId=?", String.valueOf(work)) == 1);
        assertEquals(1, count("folderId=?", String.valueOf(work)));
        // The inbox then lists only the unmoved second message.
        waitFor(list, 1);

        // Delete through the action mode's item 8.
        list.clearChoices();
        // After the move, row 0 is the second message, the only one left.
        list.setItemChecked(0, true);
        activity.selectionCallback.onActionItemClicked(null, new RoboMenuItem(8));
        // The message is gone as soon as the action returns, before the list itself updates.
        assertEquals(0, count("Message._id=?", String.valueOf(second)));
        waitFor(list, 0);
    }

    @Test public void sentDraftAndAllListsShowTheirFolders() throws Exception {
        insert(-1, "alice@example.com", "in");
        insert(-2, "bob@example.com", "sent");
        insert(-3, "carol@example.com", "draft");
        // Each list shows exactly one of the three messages. The all list with -4 therefore leaves
        // out the sent and the draft.
        waitFor(startFolder(SentMessageListActivity.class, -2L).getListView(), 1);
        waitFor(startFolder(DraftMessageListActivity.class, -3L).getListView(), 1);
        waitFor(startFolder(InboxAllMessageListActivity.class, -4L).getListView(), 1);
        waitFor(startFolder(jp.norvemex.mb.mail.simpleui.SimpleSentMessageListActivity.class, -2L).getListView(), 1);
        waitFor(startFolder(jp.norvemex.mb.mail.simpleui.SimpleDraftMessageListActivity.class, -3L).getListView(), 1);
        waitFor(startFolder(jp.norvemex.mb.mail.simpleui.SimpleInboxAllMessageListActivity.class, -4L).getListView(), 1);
    }

    /**
     * Sort in the inbox, and in the Spam list (a main folder's list too), applies every folder's rules; the toast
     * counts the moved messages without naming a folder.
     */
    @Test public void mainFolderSortFilesMessagesByTheRules() throws Exception {
        long work = userFolder("Work");
        // The rule manager keeps an application too, so it is rebuilt for this test before the
        // rule is added.
        ReflectionHelpers.setStaticField(app.rule.RuleManager.class, "instance", null);
        app.rule.RuleManager.getInstance(context).addRule(new jp.norvemex.mb.mail.rule.SenderRule(0, 0, work, "alice@example.com"));
        long id = insert(-1, "alice@example.com", "hello");
        // The sender row gives the message a sender address like received mail has.
        from(id, "alice@example.com");
        for (Class<? extends MessageListActivity> list : java.util.Arrays.asList(InboxMessageListActivity.class, SpamMessageListActivity.class)) {
            // Resetting the toasts makes the wait below see only this pass's toast.
            org.robolectric.shadows.ShadowToast.reset();
            // Menu item 5 sorts. The inbox list opens with -1 and the spam list with -5.
            shadowOf(startFolder(list, list == InboxMessageListActivity.class ? -1L : -5L)).clickMenuItem(5);
            waitUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
            assertEquals(list.getSimpleName(), 1, count("folderId=?", String.valueOf(work)));
            assertEquals("1 messages moved to their folders.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // The message goes back to the inbox so the pass from the spam list has it to move
            // again.
            ContentValues back = new ContentValues();
            back.put("folderId", -1);
            resolver.update(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id), back, null, null);
        }
    }

    @Test public void spamListShowsSpamFolderAndOpensSpamSetting() throws Exception {
        insert(-1, "alice@example.com", "hello");
        insert(-5, "spam@example.com", "buy");
        SpamMessageListActivity activity = startFolder(SpamMessageListActivity.class, -5L);
        // Only the -5 message is listed.
        waitFor(activity.getListView(), 1);

        // The first visit asks to confirm (shown as Android's showDialog does: Robolectric's calls
        // only onCreateDialog(int)); its positive button opens the spam setting.
        android.app.AlertDialog confirm = (android.app.AlertDialog) activity.onCreateDialog(12289, null);
        // getButton returns a button only once the AlertDialog has been shown.
        confirm.show();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The intent started by the confirmation opens the settings screen, which shows its choice
        // dialog at once.
        PreferenceCommonActivity settings = start(PreferenceCommonActivity.class, next(activity));
        android.app.AlertDialog choice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 then OK stores pref_key_spam_mail_folder as true, turns the confirm dialog off,
        // and finishes the settings screen.
        choice.getListView().performItemClick(null, 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_spam_mail_folder", false));
        assertFalse(new app.prefs.ProfileSettingManager(context).isSpamConfirmDialog());
        assertTrue(settings.isFinishing());
    }

    @Test public void inboxSearchFindsMessageBySubjectOrText() throws Exception {
        insert(-1, "alice@example.com", "lunch plans");
        insert(-1, "bob@example.com", "report");
        // Folder mode, as the folder list's switch stores it, before the inbox starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("message_thread_mode", false).commit();
        InboxMessageListActivity inbox = startFolder(InboxMessageListActivity.class, -1L);
        // Menu item 4 asks how to search (dialog 30, shown as Android's showDialog does);
        // the second row searches subjects and texts in a search box.
        shadowOf(inbox).clickMenuItem(4);
        // Row 1 of dialog 30 starts SearchDialogActivity with key_search_mode 1 in its app_data
        // bundle.
        android.app.AlertDialog how = (android.app.AlertDialog) inbox.onCreateDialog(30, null);
        how.show();
        how.getListView().performItemClick(null, 1, 1);
        Intent box = next(inbox);
        assertEquals(SearchDialogActivity.class.getName(), box.getComponent().getClassName());
        assertEquals(1, box.getBundleExtra("app_data").getInt("key_search_mode"));
        // The search box answers with its extras and the typed query.
        shadowOf(inbox).receiveResult(box, Activity.RESULT_OK, new Intent().putExtras(box).putExtra("query", "lunch"));
        // The inbox answers the result by starting SearchActivity. Of the two messages, only
        // "lunch plans" matches "lunch".
        SearchActivity activity = start(SearchActivity.class, next(inbox));
        waitFor(activity.getListView(), 1);
    }

    @Test public void markAllReadThenDeleteSkipsLockedMessage() throws Exception {
        long locked = insert(-1, "alice@example.com", "keep");
        insert(-1, "bob@example.com", "drop");
        ContentValues lock = new ContentValues();
        lock.put("locked", 1);
        // The first message is locked before the list starts.
        resolver.update(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, locked), lock, null, null);
        InboxMessageListActivity activity = startFolder(InboxMessageListActivity.class, -1L);
        ListView list = activity.getListView();
        waitFor(list, 2);
        // Menu item 6 marks all read.
        shadowOf(activity).clickMenuItem(6);
        // Menu item 6 leaves no message with flagRead=0.
        assertEquals(0, count("flagRead=0"));
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Both rows are deleted with item 8, but one message is left and it is the locked one: of
        // 2, only bob's goes.
        activity.selectionCallback.onActionItemClicked(null, new RoboMenuItem(8));
        assertEquals(1, count(null));
        assertEquals(1, count("Message._id=?", String.valueOf(locked)));
    }

    /** A message whose only sender row is blank lists "no recipient" as its sender. */
    @Test public void inboxRowOfMessageWithBlankSenderShowsNoRecipient() throws Exception {
        // message ids start again in each test's database, so an earlier test's cached senders go
        mail.util.ListCache.clearAll();
        // The address insert sets as displayName is ignored for the row. The blank sender row
        // decides what shows.
        long id = insert(-1, "blank@example.com", "blank");
        from(id, " ");
        ListView list = startFolder(InboxMessageListActivity.class, -1L).getListView();
        waitFor(list, 1);
        ShadowLooper.idleMainLooper();
        android.widget.TextView sender = list.getChildAt(0).findViewById(R.id.sender);
        assertEquals(context.getString(R.string.no_recipient), sender.getText().toString());
    }

    @Test public void draftOrMissingMessageIsNotOpened() {
        long draft = insert(-3, "alice@example.com", "unsent");
        // draft + 1 is past the last inserted id, so no message has it. Both the draft and the
        // missing id must be refused.
        for (long id : new long[] {draft, draft + 1}) {
            Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id),
                    context, ViewMessageActivity.class);
            // create() alone is enough, since the viewer is already finishing when onCreate
            // returns.
            assertTrue(Robolectric.buildActivity(ViewMessageActivity.class, view).create().get().isFinishing());
        }
        // Only the latest toast is checked. It is the no-such-message text from ResourceManager.
        assertEquals(app.resources2.ResourceManager.getString("cannot_view_no_existed_message"),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void searchMatchesWildcardsLiterally() throws Exception {
        insert(-1, "alice@example.com", "50% off");
        insert(-1, "bob@example.com", "500 points");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("message_thread_mode", false).commit();
        android.os.Bundle appData = new android.os.Bundle();
        appData.putLong("key_search_folder_id", -1L);
        // Folder -1 and mode 1 are passed in app_data as the inbox's search box passes them. "50%"
        // must match "50% off" only; read as a wildcard, % would also match "500 points".
        appData.putInt("key_search_mode", 1);
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(context, SearchActivity.class)
                .putExtra("query", "50%").putExtra("app_data", appData);
        waitFor(start(SearchActivity.class, search).getListView(), 1);
    }

    /** Search by name finds the mail of a contact's e-mail address (the contact's display name; data4 is empty). */
    @Test public void searchByNameFindsMailOfTheContact() throws Exception {
        // Both messages get sender rows, whose addresses the name search matches against.
        from(insert(-1, "ann@example.com", "hi"), "ann@example.com");
        from(insert(-1, "bob@example.com", "other"), "bob@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        // Contacts are served on the com.android.contacts authority by
        // RecipientPickerTest.Contacts. Only Ann's address is expected to match "Ann".
        Robolectric.setupContentProvider(RecipientPickerTest.Contacts.class, "com.android.contacts");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("message_thread_mode", false).commit();
        android.os.Bundle appData = new android.os.Bundle();
        appData.putLong("key_search_folder_id", -1L);
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(context, SearchActivity.class)
                .putExtra("query", "Ann").putExtra("app_data", appData);
        waitFor(start(SearchActivity.class, search).getListView(), 1);
    }

    /** A tap on a link of the message's body offers it (dialog 11). */
    @Test public void tapOnLinkInMessageOffersTheLink() throws Exception {
        // The body text starts with the link, so a tap at (1, 1), the body's top-left, lands on
        // it.
        android.view.View body = page(start(ViewMessageActivity.class, view(insert(-1, "alice@example.com", "https://example.com/plan")))).scrollView.bodyView;
        body.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        body.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        // The offer dialog's title is the tapped link.
        assertEquals("https://example.com/plan", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** A change that reaches the page as it leaves its activity loads nothing. */
    @Test public void pageLeavingItsActivityIgnoresALateChange() throws Exception {
        org.robolectric.android.controller.ActivityController<ViewMessageActivity> viewer =
                Robolectric.buildActivity(ViewMessageActivity.class, view(insert(-1, "alice@example.com", "hello"))).setup();
        MessageFragment page = page(viewer.get());
        // The change is notified while the page is live, and the activity is destroyed before the
        // looper runs. Idling then delivers the change to a page already leaving, which must start
        // no task.
        resolver.notifyChange(page.getMailUri(), null);
        viewer.destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(page.isTaskRunning());
    }

    @Test public void viewShowsAttachmentsAndOffersToSaveThem() throws Exception {
        long id = insert(-1, "alice@example.com", "photo");
        ContentValues part = new ContentValues();
        part.put("attchment_messageKey", id);
        part.put("_display_name", "photo.jpg");
        part.put("mime_type", "image/jpeg");
        part.put("_size", 3);
        // The attachment row is keyed to the message by attchment_messageKey.
        resolver.insert(MailContract.Attachment.attachmentAllUri, part);
        ViewMessageActivity viewer = start(ViewMessageActivity.class, new Intent(context, ViewMessageActivity.class)
                .setData(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id)));
        waitUntil(() -> ReflectionHelpers.getField(viewer, "currentFragment") != null
                && ((MessageFragment) ReflectionHelpers.getField(viewer, "currentFragment")).getMessage() != null);
        MessageFragment page = ReflectionHelpers.getField(viewer, "currentFragment");
        // The attachment line shows the file's display name.
        assertEquals("photo.jpg", page.scrollView.attachmentInfo.getText().toString());
        // The attachment row's save list (dialog 4) lists it.
        android.app.AlertDialog save = (android.app.AlertDialog) viewer.onCreateDialog(4, null);
        save.show();
        assertEquals("photo.jpg", ((AttachmentSaveAdapter) save.getListView().getAdapter()).getItem(0).displayName);
    }
    /** A mail received in part lists the attachments left on the server: those unchecked are given up, the rest fetched. */
    @Test public void partlyReceivedMailFetchesTheCheckedAttachments() throws Exception {
        long id = insert(-1, "alice@example.com", "big");
        // Both attachment rows carry a location, and the unload panel lists them as parts still on
        // the server.
        for (String location : new String[] {"2", "3"}) {
            ContentValues part = new ContentValues();
            part.put("attchment_messageKey", id);
            part.put("_display_name", "part" + location + ".jpg");
            part.put("mime_type", "image/jpeg");
            part.put("location", location);
            resolver.insert(MailContract.Attachment.attachmentAllUri, part);
        }
        jp.norvemex.mb.mail.TestWork.pointMailServersNowhere(context);
        // With a SIM, on the carrier's MMS network, over which the rest is fetched.
        shadowOf(context.getSystemService(android.telephony.TelephonyManager.class))
                .setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(
                android.net.ConnectivityManager.TYPE_MOBILE_MMS, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE_MMS, 0,
                        true, android.net.NetworkInfo.State.CONNECTED));
        ViewMessageActivity viewer = start(ViewMessageActivity.class, new Intent(context, ViewMessageActivity.class)
                .setData(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id)));
        waitUntil(() -> ReflectionHelpers.getField(viewer, "currentFragment") != null
                && ((MessageFragment) ReflectionHelpers.getField(viewer, "currentFragment")).getMessage() != null);
        UnloadMessageView panel = ((MessageFragment) ReflectionHelpers.getField(viewer, "currentFragment")).scrollView.unloadView;
        assertEquals(android.view.View.VISIBLE, panel.getVisibility());
        // Both locations start checked, in the order inserted.
        assertEquals(java.util.Arrays.asList("2", "3"), panel.getCheckedAttachments());
        ((AttachmentFileItem) panel.getChildAt(panel.getChildCount() - 1)).setChecked(false);

        // Continue asks to confirm. OK removes the unchecked "3" and queues the fetch of "2".
        panel.findViewById(R.id.continue_download_button).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        try (Cursor c = resolver.query(MailContract.Attachment.attachmentAllUri, new String[] {"location"},
                "attchment_messageKey=?", new String[] {String.valueOf(id)}, null)) {
            // One attachment row is left for the message.
            assertEquals(1, c.getCount());
        }
        // The queued intent carries the mail id and only the checked location.
        Intent fetch = jp.norvemex.mb.mail.TestWork.queuedIntent(context, "jp.norvemex.mb.decoremail.CONTINUE_RETRIEVE_MAIL");
        assertEquals(id, fetch.getLongExtra("mail_id", -1));
        assertArrayEquals(new String[] {"2"}, fetch.getStringArrayExtra("attachment_locations"));
        jp.norvemex.mb.mail.TestWork.bringUpMailNetwork(viewer);
    }

    @Test public void simpleModeEntryOpensTheOnlyUnreadMessageInTheSimpleView() throws Exception {
        long id = insert(-1, "alice@example.com", "just one");
        // Simple mode is switched on before the entry screen starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_simple_mode", true).commit();
        jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity entry = start(jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity.class,
                new Intent(context, jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity.class));
        // The entry first starts a screen for a result. An OK answer lets it go on to the only
        // unread message.
        Intent main = shadowOf(entry).getNextStartedActivityForResult().intent;
        shadowOf(entry).receiveResult(main, Activity.RESULT_OK, null);
        Intent view = next(entry);
        assertEquals(jp.norvemex.mb.mail.simpleui.SimpleViewMessageActivity.class.getName(), view.getComponent().getClassName());
        // The simple viewer opens on that message's id.
        assertEquals(id, ContentUris.parseId(view.getData()));
        ViewMessageActivity viewer = start(jp.norvemex.mb.mail.simpleui.SimpleViewMessageActivity.class, view);
        waitUntil(() -> ReflectionHelpers.getField(viewer, "currentFragment") != null
                && ((MessageFragment) ReflectionHelpers.getField(viewer, "currentFragment")).getMessage() != null);
        MessageFragment page = ReflectionHelpers.getField(viewer, "currentFragment");
        // The simple viewer's page shows the body as insert wrote it.
        assertEquals("just one body", page.scrollView.bodyView.getText().toString());
    }
}
