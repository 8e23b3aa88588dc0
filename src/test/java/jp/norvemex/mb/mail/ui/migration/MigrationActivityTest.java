package jp.norvemex.mb.mail.ui.migration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.migration.MigrationFileConfig;
import app.migration.fragment.MigrationCompleteFragment;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.TestWork;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.backup.RestoreService;
import jp.norvemex.mb.mail.backup.api.receiver.PlusMessageMigrationReceiver;
import jp.norvemex.mb.mail.ui.DataCopySupportActivity;
import mail.util.MigrationManager;

/** The move to the other messaging app, with the test answering as that app does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MigrationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Fragment shown(MigrationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(jp.norvemex.mb.mail.R.id.container);
    }

    /** Delivers the other app's reply through the app's migration receiver. */
    private void answer(String action, String extra, Object value) {
        Intent reply = new Intent("jp.norvemex.mb.plusmessage.action." + action);
        if (value instanceof Integer) {
            reply.putExtra("jp.norvemex.mb.plusmessage." + extra, (Integer) value);
        } else {
            reply.putExtra("jp.norvemex.mb.plusmessage." + extra, (Boolean) value);
        }
        new PlusMessageMigrationReceiver().onReceive(app, reply);
        ShadowLooper.idleMainLooper();
    }

    private Intent sent(String action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        fail("not sent: " + action);
        return null;
    }

    @Before public void freshProcess() throws Exception {
        // What DecoreMailApp.onCreate sets up.
        DecoreMailApp.useBackgroundTasks = true;
        ResourceManager.init(app);
        // A WorkManager left by an earlier test runs its workers (the pause requests) for that test's application.
        TestWork.fresh(app);
        // Process-wide state outlives what Robolectric resets between tests; start as a fresh process
        // does: the backup folder fixed when its class first loaded, the FileProvider's cached roots, and an
        // empty queued-SMS database.
        MigrationFileConfig.backupDir = android.os.Environment.getExternalStorageDirectory().getPath()
                + File.separator + "DecoreMail" + File.separator;
        java.lang.reflect.Field fileProviderRoots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderRoots.get(null)).clear();
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                jp.norvemex.mb.mail.util.room.MessageIntentDatabase.getInstance(app).clearAllTables()).get();
    }

    @org.junit.After
    public void settleWork() throws InterruptedException {
        TestWork.settle();
    }

    /** From the first page: status, backup to the shared file, restore request, progress, complete page. */
    @Test public void walksFromFirstPageToCompletePage() throws Exception {
        MigrationActivity activity = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        assertTrue(shown(activity) instanceof InstallationInductionFragment);

        // The start button has asked for the status; the other app answers that it can take the data.
        MigrationManager.setLockMode(app, MigrationManager.LockMode.SEND_GET_RCS_STATUS_BEFORE_BACKUP);
        answer("RESPONSE_RCS_STATUS", "EXTRA_RCS_STATUS", 2000);
        assertTrue(shown(activity) instanceof MigratingFragment);
        sent("jp.norvemex.mb.plusmessage.action.GET_RCS_STATUS");
        File backup = new File(MigrationFileConfig.backupDir, "MsgAppTempFile.mbk");
        assertTrue(backup.exists());
        assertEquals(MigrationManager.LockMode.SEND_GET_RCS_STATUS_AFTER_BACKUP, MigrationManager.getLockMode(app));

        answer("RESPONSE_RCS_STATUS", "EXTRA_RCS_STATUS", 2000);
        Intent restore = sent("jp.norvemex.mb.plusmessage.action.REQUEST_RESTORE");
        Uri handedOver = restore.getData();
        // The backup is handed over as a FileProvider URI.
        assertEquals("jp.norvemex.mb.decoremail.fileprovider", handedOver.getAuthority());
        assertEquals(backup.getName(), handedOver.getLastPathSegment());
        answer("RESPONSE_RESTORE", "EXTRA_RESPONSE_STATUS", true);
        answer("NOTIFY_PROGRESS", "EXTRA_TOTAL_COUNT", 1);
        answer("FINISH_RESTORE", "EXTRA_RESPONSE_STATUS", true);
        for (int i = 0; i < 20 && !(shown(activity) instanceof MigrationCompleteFragment); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof MigrationCompleteFragment);
    }

    /** The other app starts the copy screen, which hands its request on to the service and closes; the receiver opens the screen the other app names. */
    @Test public void dataCopyScreenStartsTheServiceAndReceiverOpensTheOtherAppsScreen() {
        Intent request = new Intent("jp.norvemex.mb.mail.action.START_BACKUP_SERVICE")
                .putExtra(app.getPackageName() + ".intent.extra.EXTRA_BACKUP_SERVICE_ACTION", "jp.norvemex.mb.mail.action.REQUEST_RESTORE")
                .putExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME", "jp.example.copier");
        assertTrue(Robolectric.buildActivity(DataCopySupportActivity.class, request).setup().get().isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RestoreService.class.getName(), started.getComponent().getClassName());
        assertEquals("jp.example.copier", started.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME"));

        Intent open = new Intent("jp.norvemex.mb.plusmessage.action.RESPONSE_START_ACTIVITY")
                .putExtra("jp.norvemex.mb.plusmessage.EXTRA_START_ACTIVITY_ACTION", "jp.example.OPEN")
                .putExtra("jp.norvemex.mb.plusmessage.EXTRA_START_ACTIVITY_FLAGS",
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        new PlusMessageMigrationReceiver().onReceive(app, open);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("jp.example.OPEN", opened.getAction());
        assertEquals("jp.norvemex.mb.plusmessage", opened.getPackage());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
    }
}
