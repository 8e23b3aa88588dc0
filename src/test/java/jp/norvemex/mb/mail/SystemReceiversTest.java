/*
 * Sends the app three system broadcasts under Robolectric and checks what its receivers leave
 * behind. An operator parameter update kills the process and schedules an alarm that relaunches
 * the top task's activity. A replacement of the package clears one hidden-banner flag in the
 * default preferences and keeps another. A SIM state change sets a message's status from 4 to 0,
 * once the stored local number no longer matches the line's. Each test sends a real broadcast,
 * then runs the main looper, which is where the receivers run.
 */
package jp.norvemex.mb.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import jp.norvemex.mb.mail.ui.MessageMainActivity;

/** Broadcasts the system sends the app: an operator parameter change and a package update. */
@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void operatorChangeRestartsTheAppFromItsLauncher() {
        // A plain activity is created and resumed before the broadcast, so the app has a running
        // activity when the receiver runs.
        Robolectric.buildActivity(android.app.Activity.class).setup();
        // The shadowed ActivityManager reports exactly one task, whose top activity is
        // MessageMainActivity; the relaunch asserted below names that same class.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MessageMainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // ShadowProcess keeps its kill record in static state across tests, so it is cleared here;
        // otherwise an earlier kill could make the check below pass.
        ShadowProcess.clearKilledProcesses();

        app.sendBroadcast(new Intent("chameleon.intent.action.PARAM_UPDATEED"));
        // Broadcasts reach their receivers through the main looper, so nothing has run until it is
        // idled.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The relaunch is read back from the next scheduled alarm: its PendingIntent's shadow
        // keeps the intent it was made from.
        Intent relaunch = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent();
        assertEquals(MessageMainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void appUpdateShowsTheMigrationBannerAgain() {
        // Preconditions: the banner is hidden, the support-end banner is shown, and a stored
        // version code of 5.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("is_checked_hide_banner_dialog", true)
                .putBoolean("is_checked_hide_sup_end_banner_dialog", false)
                .putInt("application_version_code", 5).commit();

        // ACTION_MY_PACKAGE_REPLACED is aimed at this app's own package, as the system sends it
        // only to the package that was replaced.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        // The default of true means a missing key fails here too; the receiver must write false.
        assertFalse(prefs.getBoolean("is_checked_hide_banner_dialog", true));
        // No support-end version was crossed, so that banner stays hidden.
        assertTrue(prefs.getBoolean("is_checked_hide_sup_end_banner_dialog", false));
    }

    @Test
    public void simChangeReturnsMessagesBeingSentToDrafts() throws InterruptedException {
        // Starts a WorkManager bound to this application before the broadcast. The status change
        // is then polled for below instead of being checked once.
        TestWork.fresh(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_local_phone_number", "09000000000").commit();
        // The stored local number differs from the number the TelephonyManager now reports, which
        // is the change the receiver is to notice.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("09011111111");
        // Without this permission the line number could not be read in the receiver.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_NUMBERS");
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("msg_type", 2);
        values.put("status", 4);
        values.put("timeStamp", 1700000000000L);
        // The message row has msg_type 2 and status 4. Its URI is kept so that the same row can be
        // read back.
        android.net.Uri sending = app.getContentResolver().insert(jp.norvemex.mb.mail.provider.MailContract.Message2.allMessageUri, values);

        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        int status = 4;
        // Polls at most 250 times, sleeping 20 ms each time (about 5 s), and stops as soon as the
        // status reads 0.
        for (int i = 0; i < 250 && status != 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            try (android.database.Cursor c = app.getContentResolver().query(sending, new String[] {"status"}, null, null, null)) {
                c.moveToFirst();
                status = c.getInt(0);
            }
        }
        assertEquals(0, status);
    }
}
