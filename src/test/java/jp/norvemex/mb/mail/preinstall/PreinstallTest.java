/*
 * Checks that a media-mounted broadcast to the app's own package ends with a template titled
 * "Thanks" stored in the template provider. Before each test, TestWork.fresh is run on the
 * application. The test grants the write permission, marks external storage as mounted and sends
 * the broadcast. It then polls the template table, because the rows are written after the
 * broadcast has returned.
 */
package jp.norvemex.mb.mail.preinstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.norvemex.mb.mail.provider.MailContract;

/** Mounted storage brings the app's preset templates into the template list. */
@RunWith(RobolectricTestRunner.class)
public class PreinstallTest {

    @org.junit.Before
    public void freshWorkManager() throws InterruptedException {
        // Runs before each test, so each test starts from the WorkManager state that
        // TestWork.fresh sets up.
        jp.norvemex.mb.mail.TestWork.fresh(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storageMountImportsThePresetTemplates() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Robolectric registers manifest receivers by action alone, so the broadcast carries no file: data.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED).setPackage(app.getPackageName()));
        // Runs the main-looper tasks that the broadcast queued, so the receiver has been called
        // before polling starts.
        ShadowLooper.idleMainLooper();

        String title = null;
        // Polls up to 250 times with a 20 ms sleep, about 5 seconds in all, and stops at the first
        // pass that finds a row. Idling the looper on each pass lets callbacks posted to the main
        // thread run. Title stays null while the table is empty, so a missed import fails on the
        // assertion rather than on a cursor error.
        for (int i = 0; i < 250 && title == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            try (Cursor c = app.getContentResolver().query(MailContract.Template.contentUri,
                    new String[] {"title"}, null, null, null)) {
                title = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        assertEquals("Thanks", title);
    }
}
