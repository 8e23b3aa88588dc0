/*
 * Drives the backup, restore, .vmsg import, cancel and mail-status services as another app would,
 * and checks the replies they broadcast to that app. Most requests make a service wait for pause
 * replies from the mail and SMS services; start() supplies those two replies, and reply() polls
 * the sent broadcasts for the answer's action. Messages are written and read straight through the
 * mail provider. Two tests run on the real DecoreMailApp and drive the settings screen, where
 * toasts take the place of reply broadcasts. Each test starts a new WorkManager, and settles it at
 * the end so that no work runs on into the next test.
 */
package jp.norvemex.mb.mail.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.database.ContentHelper;
import app.migration.MigrationFileConfig;
import app.rule.RuleManager;
import errors.FileAccessError;
import errors.MissingFileError;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.PreferenceMailSaveLoadActivity;

/**
 * Another app's requests (backup, .mbk restore, .vmsg import, mail status) through the services
 * that BackupRestoreReceiver starts, answered to the requester's MailBroadCastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackupRestoreTest {
    /**
     * The requesting package. Replies go to its receiver class, REQUESTER +
     * ".receiver.MailBroadCastReceiver", as the first test asserts.
     */
    private static final String REQUESTER = "jp.example.copier";
    private final Application app = RuntimeEnvironment.getApplication();

    /** What DecoreMailApp.onCreate sets up for the primary user. */
    @Before public void setUp() throws InterruptedException {
        // A static flag, so it stays set for later tests in the same JVM.
        DecoreMailApp.useBackgroundTasks = true;
        jp.norvemex.mb.mail.TestWork.fresh(app);
    }

    @org.junit.After
    public void settleWork() throws InterruptedException {
        // Waits until no worker has been busy for 75 polls of 20 ms, so this test's work ends
        // before the next test's manager starts.
        jp.norvemex.mb.mail.TestWork.settle();
    }

    /** Starts a service with a request, then answers its pause requests as the mail and SMS services do. */
    private <T extends android.app.Service> void start(Class<T> service, Intent request) throws InterruptedException {
        // The first start has startId 1; the pause answers below use startId 2.
        ServiceController<T> controller =
                Robolectric.buildService(service, request).create().startCommand(0, 1);
        // Waits at most 2 s for the service to begin waiting for pause replies, then answers even
        // if that was not seen.
        for (int i = 0; i < 100 && !MailPauseController.isWaitRequests(); i++) {
            Thread.sleep(20);
        }
        // One answer per service the request pauses, each sent back to the same service instance
        // through its controller.
        for (String paused : new String[] {"MailService", "SmsReceiverService"}) {
            controller.withIntent(new Intent("jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE")
                    .putExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE", paused)).startCommand(0, 2);
        }
    }

    /** Waits for the reply the services send to the requesting app. */
    private Intent reply(String action) throws InterruptedException {
        // At most 400 rounds of about 50 ms each. Every round runs the main looper first, so that
        // broadcasts queued there are sent.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            // A copy: the workers go on sending from their own threads.
            for (Intent sent : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (action.equals(sent.getAction())) {
                    return sent;
                }
            }
            Thread.sleep(50);
        }
        // On timeout, the failure message lists each broadcast sent, with its action and extras,
        // to show what came instead.
        StringBuilder sent = new StringBuilder();
        for (Intent other : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            sent.append(other.getAction()).append(other.getExtras()).append('\n');
        }
        fail("no " + action + " in " + sent);
        // Not reached, since fail throws; the return only satisfies the compiler.
        return null;
    }

    /** A restore request without a file answers at once with the missing-file error, and leaves the next restore free. */
    @Test public void restoreOfMissingFileAnswersWithItsError() throws Exception {
        Intent request = new Intent("jp.norvemex.mb.mail.action.REQUEST_RESTORE")
                .putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER);
        // Neither a file extra nor pause answers are given: the error reply comes without them.
        Robolectric.buildService(RestoreService.class, request).create().startCommand(0, 1);
        Intent finish = reply("jp.norvemex.mb.mail.action.FINISH_RESTORE");
        assertEquals(REQUESTER + ".receiver.MailBroadCastReceiver", finish.getComponent().getClassName());
        assertFalse(finish.getBooleanExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", true));
        assertEquals(new MissingFileError().getErrorCode(),
                finish.getIntExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_CODE", -1));
        assertEquals(app.getString(jp.norvemex.mb.mail.R.string.backup_error_missing_file),
                finish.getStringExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_MSG"));
        // Cleared so that the next reply() finds the second FINISH_RESTORE, not the first.
        shadowOf(app).clearBroadcastIntents();
        // This time a file URI is given, but it points to a file that does not exist. The answer
        // is then FileAccessError rather than MissingFileError, and it arrives through the normal
        // pause handshake.
        start(RestoreService.class, request.putExtra("jp.norvemex.mb.mail.extra.URI_FILE",
                Uri.fromFile(new File(app.getFilesDir(), "absent.mbk")).toString()));
        assertEquals(new FileAccessError().getErrorCode(), reply("jp.norvemex.mb.mail.action.FINISH_RESTORE")
                .getIntExtra("jp.norvemex.mb.mail.extra.RESPONSE_ERROR_CODE", -1));
    }

    /**
     * Inserts a read message of type 2 in the given folder, with the thread id looked up for the
     * address. It then inserts a body row keyed by the new message id.
     */
    private void insertMessage(long folderId, String address, String subject, String text) {
        ContentValues values = new ContentValues();
        values.put("folderId", folderId);
        values.put("threadId", EmailProvider.getThreadIdForRecipient(app, address));
        values.put("subject", subject);
        values.put("timeStamp", 1700000000000L);
        values.put("flagRead", 1);
        values.put("msg_type", 2);
        Uri uri = app.getContentResolver().insert(MailContract.Message2.allMessageUri, values);
        ContentValues body = new ContentValues();
        body.put("body_messageKey", ContentUris.parseId(uri));
        body.put("textContent", text);
        app.getContentResolver().insert(MailContract.Body.bodyAllUri, body);
    }

    /**
     * Returns each body's text, sorted and joined with ';', for example "first body;second body;".
     * With no bodies it returns "".
     */
    private String bodies() {
        StringBuilder found = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(MailContract.Body.bodyAllUri,
                new String[] {"textContent"}, null, null, "textContent")) {
            while (c.moveToNext()) {
                found.append(c.getString(0)).append(';');
            }
        }
        return found.toString();
    }

    /** A backup writes the messages to an .mbk; restoring it into an emptied database brings them back. */
    @Test public void backupWritesMbkAndRestoreBringsMessagesBack() throws Exception {
        insertMessage(-1, "09012345678", "hello", "first body");
        // Two messages in two folders, one for a phone number and one for an email address, so the
        // backup covers both.
        insertMessage(-2, "user@example.com", "sent", "second body");
        File mbk = new File(app.getFilesDir(), "test.mbk");
        Intent backup = new Intent("jp.norvemex.mb.mail.action.REQUEST_BACKUP")
                .putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER)
                .putExtra("jp.norvemex.mb.mail.extra.URI_FILE", Uri.fromFile(mbk).toString());
        start(BackupService.class, backup);
        assertTrue(reply("jp.norvemex.mb.mail.action.FINISH_BACKUP")
                .getBooleanExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", false));
        String text = new String(Files.readAllBytes(mbk.toPath()), StandardCharsets.UTF_8);
        // The file's text is given as the assertion message, so a failure shows what was written.
        assertTrue(text, text.contains("BEGIN:VMSG"));

        app.getContentResolver().delete(MailContract.Message2.allMessageUri, null, null);
        // Deleting the messages also removes their bodies, so the restore below starts from an
        // empty body table.
        assertEquals("", bodies());
        Intent restore = new Intent("jp.norvemex.mb.mail.action.REQUEST_RESTORE")
                .putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER)
                .putExtra("jp.norvemex.mb.mail.extra.URI_FILE", Uri.fromFile(mbk).toString());
        start(RestoreService.class, restore);
        assertTrue(reply("jp.norvemex.mb.mail.action.FINISH_RESTORE")
                .getBooleanExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", false));
        // Sorted by text, so the check does not depend on the order in which the restore inserts.
        assertEquals("first body;second body;", bodies());
    }

    /**
     * Waits for the toast that the answer to the screen shows. Robolectric hands an ordered broadcast its result on the
     * sender's thread, so the answer sent right after the last progress report finds its result already finished
     * by that report: it is received, then Robolectric throws "Broadcast already finished".
     */
    private static void toast(String text) throws InterruptedException {
        // At most 500 × 20 ms (about 10 s). A thrown IllegalStateException is swallowed and
        // polling goes on.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            try {
                ShadowLooper.idleMainLooper();
            } catch (IllegalStateException alreadyFinished) {
                // received all the same
            }
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts the rows that match; a null projection is enough for a count.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** Loads the groups as the app does at its start, on the serial AsyncTask queue. */
    private static void reloadGroups() throws Exception {
        // The cache is a singleton. Clearing it makes getInstance build it again from the current
        // database.
        org.robolectric.util.ReflectionHelpers.setStaticField(mail.util.GroupAddressCache.class, "instance", null);
        mail.util.GroupAddressCache.getInstance(RuntimeEnvironment.getApplication());
        // execute() queues on the serial AsyncTask executor, so get() returns only after the load
        // queued before it has finished.
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get();
        // Runs the main-thread half of any task that completed.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Settings → Backup/restore, with a user folder, its sender rule, a message sorted into it, its recent-recipient
     * row and a mail group: the screen's backup, then its restore into an emptied app, each tell the user they
     * finished, and the restore brings each back, the message in its folder; a restore
     * straight after adds none of them a second time.
     */
    @Config(application = DecoreMailApp.class)
    @Test public void screenRestoreBringsBackFolderRuleAndGroupOnce() throws Exception {
        ContentValues folder = new ContentValues();
        folder.put("folderName", "Work");
        folder.put("sortOrder", 1);
        folder.put("folderType", 1);
        long work = ContentUris.parseId(app.getContentResolver().insert(MailContract.Folder.contentUri, folder));
        // Cleared so RuleManager is built against this test's application and database before the
        // rule is added.
        org.robolectric.util.ReflectionHelpers.setStaticField(RuleManager.class, "instance", null);
        RuleManager.getInstance(app).addRule(new jp.norvemex.mb.mail.rule.SenderRule(-1, 0, work, "09011112222"));
        insertMessage(work, "09011112222", "From the boss", "boss body");
        ContentValues recent = new ContentValues();
        recent.put("phone_number", "09011112222");
        recent.put("last_used_time", 1700000000000L);
        recent.put("type", 1);
        // Writes the recent-recipient row for this phone number through ContentHelper.
        ContentHelper.update(app, app.getContentResolver(), MailContract.RecentRecipients.contentUri, recent, "09011112222", null);
        ContentValues group = new ContentValues();
        group.put("name", "Family");
        // The group is inserted through the security URI, and its members go into the address map.
        long family = ContentUris.parseId(app.getContentResolver().insert(MailContract.Group.securityContentUri, group));
        for (String address : new String[] {"mum@example.com", "dad@example.com"}) {
            ContentValues member = new ContentValues();
            member.put("group_id", family);
            member.put("address", address);
            app.getContentResolver().insert(MailContract.GroupAddressMap.contentUri, member);
        }
        reloadGroups();
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // In this list, item 0 starts a backup and item 1 starts a restore.
        android.widget.ListView list = Robolectric.buildActivity(PreferenceMailSaveLoadActivity.class).setup().get().getListView();
        list.performItemClick(null, 0, 0);
        // The ongoing flag is set while the backup runs and removed when it ends, as checked after
        // the toast.
        assertTrue(prefs.getBoolean("temp_pref_for_resume_state_backup_ongoing", false));
        toast(app.getString(R.string.copy_to_sdcard_success));
        assertFalse(prefs.contains("temp_pref_for_resume_state_backup_ongoing"));

        // Empties what the backup holds: the messages, the Work folder, all rules and the group.
        // RuleManager is cleared so the restored rules are read again.
        app.getContentResolver().delete(MailContract.Message2.allMessageUri, null, null);
        app.getContentResolver().delete(MailContract.Folder.contentUri, "_id = ?", new String[] {String.valueOf(work)});
        app.getContentResolver().delete(MailContract.Rules.contentUri, null, null);
        app.getContentResolver().delete(ContentUris.withAppendedId(MailContract.Group.securityContentUri, family), null, null);
        org.robolectric.util.ReflectionHelpers.setStaticField(RuleManager.class, "instance", null);
        // The second restore into the now-restored app checks that it adds no duplicates: every
        // count must still be 1.
        for (int restore = 0; restore < 2; restore++) {
            // Toasts are reset so the previous success toast cannot satisfy the wait.
            ShadowToast.reset();
            list.performItemClick(null, 1, 1);
            assertTrue(prefs.getBoolean("temp_pref_for_resume_state_restore_ongoing", false));
            toast(app.getString(R.string.import_messages_success));
            assertTrue(PreferenceMailSaveLoadActivity.migrationFinished);
            assertFalse(prefs.contains("temp_pref_for_resume_state_restore_ongoing"));
            assertEquals(1, count(MailContract.Folder.contentUri, "folderName = ?", "Work"));
            assertEquals(1, count(MailContract.Rules.contentUri, null));
            assertEquals(1, count(MailContract.Group.contentUri, "name = ?", "Family"));
            // The restored folder may get a new id, so it is looked up by name before its message
            // is counted.
            try (Cursor c = app.getContentResolver().query(MailContract.Folder.contentUri, new String[] {"_id"}, "folderName = ?", new String[] {"Work"}, null)) {
                c.moveToFirst();
                assertEquals(1, count(MailContract.Message2.allMessageUri, "folderId = ?", c.getString(0)));
            }
        }
        // Only the one message in the Work folder was backed up, so only its body comes back.
        assertEquals("boss body;", bodies());
    }

    /** A restore from the screen with no backup file tells the error that the answer carries. */
    @Config(application = DecoreMailApp.class)
    @Test public void screenRestoreWithoutBackupFileTellsTheError() throws Exception {
        // Removes the screen's default backup file so the restore finds none.
        new File(MigrationFileConfig.backupDir, "DecoreMail.mbk").delete();
        Robolectric.buildActivity(PreferenceMailSaveLoadActivity.class).setup().get().getListView().performItemClick(null, 1, 1);
        // The expected toast is the error text followed by its code in parentheses.
        toast(app.getString(R.string.backup_error_file_access) + " (" + new FileAccessError().getErrorCode() + ")");
    }

    /** A .vmsg written by another app is imported message by message, with no settings header. */
    @Test public void vmsgImportInsertsItsMessages() throws Exception {
        File vmsg = new File(app.getFilesDir(), "test.vmsg");
        String message = "BEGIN:VMSG\r\nVERSION:1.1\r\nX-IRMC-STATUS:READ\r\nX-IRMC-TYPE:SMS\r\n"
                + "X-IRMC-BOX:INBOX\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nTEL:09012345678\r\nEND:VCARD\r\n"
                + "BEGIN:VENV\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nTEL:09087654321\r\nEND:VCARD\r\n"
                + "BEGIN:VENV\r\nBEGIN:VBODY\r\nDate: Tue, 14 Nov 2023 22:13:20 +0000\r\n\r\n%s\r\n"
                + "END:VBODY\r\nEND:VENV\r\nEND:VENV\r\nEND:VMSG\r\n";
        // Two records that differ only in body text, written one after the other into a single
        // file.
        Files.write(vmsg.toPath(), (String.format(message, "imported one") + String.format(message, "imported two"))
                .getBytes(StandardCharsets.UTF_8));
        Intent request = new Intent("jp.norvemex.mb.mail.action.REQUEST_RESTORE_VMSG")
                .putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER)
                .putExtra("jp.norvemex.mb.mail.extra.URI_FILE", Uri.fromFile(vmsg).toString());
        start(RestoreService.class, request);
        assertTrue(reply("jp.norvemex.mb.mail.action.FINISH_RESTORE_VMSG")
                .getBooleanExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", false));
        // Both records became messages, found by their bodies.
        assertEquals("imported one;imported two;", bodies());
    }

    /** A backup keeps the device awake from its pause until it ends. */
    @Test public void backupHoldsWakeLockUntilItEnds() throws Exception {
        Intent backup = new Intent("jp.norvemex.mb.mail.action.REQUEST_BACKUP")
                .putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER)
                .putExtra("jp.norvemex.mb.mail.extra.URI_FILE", Uri.fromFile(new File(app.getFilesDir(), "awake.mbk")).toString());
        // Built directly instead of through start(), so the wake lock can be checked before the
        // pause answers.
        ServiceController<BackupService> controller =
                Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 1);
        // Waits at most 2 s for the service to be waiting for pause replies while holding a wake
        // lock.
        for (int i = 0; i < 100 && !(MailPauseController.isWaitRequests()
                && ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld()); i++) {
            Thread.sleep(20);
        }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        for (String paused : new String[] {"MailService", "SmsReceiverService"}) {
            controller.withIntent(new Intent("jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE")
                    .putExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE", paused)).startCommand(0, 2);
        }
        reply("jp.norvemex.mb.mail.action.FINISH_BACKUP");
        // Released once the backup has answered.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A request broadcast that carries no extras still reaches the backup service's work. */
    @Test public void requestWithoutExtrasIsHandedOn() throws Exception {
        // onReceive is called directly with an intent that carries no extras at all.
        new jp.norvemex.mb.mail.backup.api.receiver.BackupRestoreReceiver()
                .onReceive(app, new Intent("jp.norvemex.mb.mail.action.CANCEL_BACKUP"));
        // The request becomes unique work named by its action, so a non-empty list shows it was
        // handed on.
        assertFalse(androidx.work.WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("jp.norvemex.mb.mail.action.CANCEL_BACKUP").get().isEmpty());
    }

    /** The mail-status reply carries the message count and an estimate that covers each message. */
    @Test public void mailStatusReplyCarriesCountAndSize() throws Exception {
        insertMessage(-1, "09012345678", "hello", "first body");
        insertMessage(-1, "09012345678", "again", "second body");
        Intent request = new Intent("jp.norvemex.mb.mail.action.GET_MAIL_STATUS")
                .putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", REQUESTER);
        // A status request needs no pause answers.
        Robolectric.buildService(MailStatusService.class, request).create().startCommand(0, 1);
        Intent status = reply("jp.norvemex.mb.mail.action.RESPONSE_MAIL_STATUS");
        assertEquals(2, status.getIntExtra("jp.norvemex.mb.mail.extra.ESTIMATED_MBK_MAIL_COUNT", -1));
        // Two messages, so the estimate must be at least 2 × 300 = 600.
        assertTrue(status.getLongExtra("jp.norvemex.mb.mail.extra.ESTIMATED_MBK_SIZE", -1) >= 2 * 300);
    }
}
