package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.prefs.ProfileSettingManager;
import app.prefs.TestConfig;
import app.reservation.StorageStatusMonitor;
import app.resources2.ResourceManager;
import backend.DefaultMailBackend;
import java.io.File;
import java.util.List;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.TestWork;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.hwentryui.InBoxEntryActivity;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.simpleui.SimpleSettingTabsActivity;
import jp.norvemex.mb.mail.transaction.NotificationClickIntentReceiver;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;
import mail.util.OperatorManager;
import mail.util.SubscriberHelper;
import subscriberauth.SubscriberAuthServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screens as the app opens them: the root from the hardware entry, the others from
 * the entries of their parent screens; each kind of setting stored and read by its user.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before public void setUp() {
        // singletons that keep the preferences of an earlier test's application
        ReflectionHelpers.setStaticField(OperatorManager.class, "instance", null);
        resetAutoDelete();
        ReflectionHelpers.setStaticField(TestConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(SubscriberHelper.class, "prefs", null);
        // the number screens of an earlier test, which it never closed
        ReflectionHelpers.setStaticField(mail.util.AddressUtil.class, "listeners", new java.util.ArrayList<>());
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The deleter keeps the application it first saw, with the limit set here: none left for later tests. */
    @After public void resetAutoDelete() {
        ReflectionHelpers.setStaticField(MailAutoDelete.class, "instance", null);
        ReflectionHelpers.setStaticField(MailAutoDelete.class, "queryHandler", null);
    }

    /** Clicks a row of a preference screen as the list does. */
    private static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        fail("no row " + key);
    }

    /** Starts what a click on the row starts. */
    private static <T extends Activity> T open(Activity from, String key, Class<T> screen) {
        click((PreferenceActivity) from, key);
        return start(shadowOf(from).getNextStartedActivity(), screen);
    }

    private static <T extends Activity> T start(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void everyScreenOpensFromItsEntry() {
        Intent hardwareKey = new Intent(app, InBoxEntryActivity.class)
                .putExtra("jp.norvemex.mb.mail.launch_to_set", "SETTING");
        Activity entry = Robolectric.buildActivity(InBoxEntryActivity.class, hardwareKey).setup().get();
        SettingActivity root = start(shadowOf(entry).getNextStartedActivity(), SettingActivity.class);
        assertEquals(4, root.getPreferenceScreen().getPreferenceCount());

        PreferenceCommonActivity common = open(root, "pref_key_common_setting", PreferenceCommonActivity.class);
        PreferenceSendRecvActivity sendRecv = open(root, "pref_key_send_receive", PreferenceSendRecvActivity.class);
        PreferenceMailAddrActivity addr = open(root, "pref_key_number_address", PreferenceMailAddrActivity.class);
        assertNull("test entries are removed", addr.findPreference("pref_key_test_server_setting"));
        open(sendRecv, "pref_key_receive_setting", PreferenceReceiveSettingActivity.class);
        open(sendRecv, "pref_key_send_setting", PreferenceSendSettingActivity.class);
        open(common, "pref_key_font_scale", FontSizeSettingActivity.class);
        open(common, "pref_key_initialition", PreferenceInitializationActivity.class);
        PreferenceSoundVibrationSetting sound =
                open(common, "pref_key_sound_vibration", PreferenceSoundVibrationSetting.class);
        assertNotNull(sound.findPreference("pref_key_lamp_color").getSummary());
        PreferenceAdvancedSettingActivity advanced =
                open(common, "pref_key_advanced_setting", PreferenceAdvancedSettingActivity.class);

        // the phone's storage in the advanced screen's storage dialog
        click(advanced, "pref_key_check_storeage_info");
        TextView phone = latestDialog().findViewById(R.id.phone_available_space);
        assertTrue(phone.getText().length() > 0);

        // a notification of the data saver opens its warning
        Intent click = new Intent().putExtra("extra_target_intent_type", 6);
        assertEquals(DataSaverOnWarningDialogActivity.class.getName(),
                MessageUtil.getExpectedIntentForNotification(app, click, false).getComponent().getClassName());
        Robolectric.buildActivity(DataSaverOnWarningDialogActivity.class).setup();
        assertEquals(app.getString(R.string.data_saver_on_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        // the about screen, reached from the manifest only
        ViewAboutActivity about = Robolectric.buildActivity(ViewAboutActivity.class).setup().get();
        assertEquals(ResourceManager.getString("about_information_part_1"),
                about.<TextView>findViewById(R.id.view_about_content_1).getText().toString());
        assertTrue(about.<TextView>findViewById(R.id.about_version).getText().toString().endsWith(")"));

        // the prompt the subscriber check raises: OK leads to the main screen
        SubscriberHelper.showSetWifiDialog(app);
        SetWifiDialogActivity wifi = start(shadowOf(app).getNextStartedActivity(), SetWifiDialogActivity.class);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(wifi.isFinishing());
        // screens started by the manifest's name alone
        for (Class<? extends Activity> screen : List.of(SimpleSettingTabsActivity.class, ChooseOperatorActivity.class,
                WifiAuthServerSettingActivity.class)) {
            assertFalse(screen.getName(), Robolectric.buildActivity(screen).setup().get().isFinishing());
        }
        // a contact's own ringtone screen, which needs the contacts permission and closes on a missing contact
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        PreferenceIndividualRingtoneSetting contact = Robolectric.buildActivity(PreferenceIndividualRingtoneSetting.class,
                new Intent(app, PreferenceIndividualRingtoneSetting.class).putExtra("contact_id", 5L)).setup().get();
        assertNotNull(contact.findPreference("pref_individual_lamp_color"));
        assertTrue(contact.isFinishing());
        assertEquals(app.getString(R.string.cantact_no_existed), ShadowToast.getTextOfLatestToast());
    }

    @Test public void switchListAndNumberAreStoredAndRead() throws Exception {
        PreferenceCommonActivity common = Robolectric.buildActivity(PreferenceCommonActivity.class).setup().get();
        // a switch: thread mode sends the list entry to the thread list
        boolean threads = prefs.getBoolean("message_thread_mode", false);
        click(common, "message_thread_mode");
        assertEquals(!threads, prefs.getBoolean("message_thread_mode", threads));
        assertEquals((threads ? MessageFolderListActivity.class : ThreadListActivity.class).getName(),
                MessageUtil.getMessageListIntent(app, false).getComponent().getClassName());

        // a list: the colour style gives the colours of the white style
        assertEquals(0xFF1A1A1A, (int) ResourceManager.getColor("preference_setting_background"));
        click(common, "pref_key_color_style_name");
        AlertDialog styles = latestDialog();
        styles.getListView().performItemClick(null, 1, 1);
        press(styles, DialogInterface.BUTTON_POSITIVE);
        assertEquals("white", new ProfileSettingManager(app).getColorStyleName());
        assertEquals(0xFFFFFFFF, (int) ResourceManager.getColor("preference_setting_background"));
        // a name without a white variant falls back to the bare name
        assertEquals(app.getColor(R.color.accent), (int) ResourceManager.getColor("accent"));

        // a list stored under its screen's key and read through ProfileSettingManager
        PreferenceSendSettingActivity send = Robolectric.buildActivity(PreferenceSendSettingActivity.class).setup().get();
        click(send, "pref_key_compose_charset");
        AlertDialog charsets = latestDialog();
        charsets.getListView().performItemClick(null, 0, 0);
        // the list closes its dialog by a post on the dialog's window, which is not attached here
        charsets.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("Shift_JIS", new ProfileSettingManager(app).getComposeCharset());

        // a number: the auto-delete limit picked in the number dialog
        PreferenceAdvancedSettingActivity advanced =
                Robolectric.buildActivity(PreferenceAdvancedSettingActivity.class).setup().get();
        click(advanced, "pref_key_auto_delete");
        Intent pick = shadowOf(advanced).getNextStartedActivityForResult().intent;
        NumberPickerDialogActivity picker = start(pick, NumberPickerDialogActivity.class);
        AlertDialog dialog = latestDialog();
        EditText number = dialog.findViewById(R.id.edit_number);
        assertEquals("1000", number.getText().toString());
        number.setText("99");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse("below the range", picker.isFinishing());
        number.setText("101");
        dialog.findViewById(R.id.btn_decrease).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        shadowOf(advanced).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(100, MailAutoDelete.getInstance(app).getMessageLimit());
        assertTrue(prefs.getBoolean("pref_key_auto_delete", false));
    }

    /** With no number known, OK in the number dialog without typing stores no number, not the "Not set" summary. */
    @Test public void unsetPhoneNumberIsNotStoredAsItsSummary() {
        // no number known, whatever an earlier test of this class left in the process
        ReflectionHelpers.setStaticField(mail.util.AddressUtil.class, "localNumberCache", null);
        prefs.edit().remove("pref_key_local_phone_number").commit();
        PreferenceMailAddrActivity addr = Robolectric.buildActivity(PreferenceMailAddrActivity.class).setup().get();
        click(addr, "pref_key_local_phone_number");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("pref_key_local_phone_number", null));
    }

    @Test public void fontSizeScalesTheThreadText() throws InterruptedException {
        FontSizeSettingActivity font = Robolectric.buildActivity(FontSizeSettingActivity.class).setup().get();
        ListView sizes = font.findViewById(android.R.id.list);
        sizes.performItemClick(sizes.getAdapter().getView(4, null, sizes), 4, 4);
        font.findViewById(R.id.btn_ok).performClick();
        assertEquals(1.6f, new ProfileSettingManager(app).getFontScaleSetting(), 0f);

        ContentValues values = new ContentValues();
        values.put("folderId", -1L);
        values.put("threadId", 7L);
        values.put("msg_type", 2);
        values.put("subject", "big");
        app.getContentResolver().insert(MailContract.Message2.allMessageUri, values);
        ThreadMessageListActivity thread = Robolectric.buildActivity(ThreadMessageListActivity.class,
                new Intent(app, ThreadMessageListActivity.class).putExtra("_id", 7L)).setup().get();
        for (int i = 0; i < 100 && thread.listAdapter.getCount() < 1; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        TextView body = thread.listAdapter.getView(0, null, new FrameLayout(thread)).findViewById(R.id.content_snippet);
        assertEquals(1.6f * MessageUtil.getEditTextSize(thread), body.getTextSize(), 0.01f);
    }

    @Test public void ringtoneTextAndResetAreStoredAndRead() {
        // a ringtone: the picked sound goes to the notification channels
        PreferenceSoundVibrationSetting sound =
                Robolectric.buildActivity(PreferenceSoundVibrationSetting.class).setup().get();
        click(sound, "pref_key_ringtone");
        Intent picker = shadowOf(sound).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(sound).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), new ProfileSettingManager(app).getRingtone());
        assertTrue(hasChannelSounding(tone));

        // a text: the Wi-Fi IMAP server typed in the server screen is where the mail backend connects
        ServerSettingActivity server = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
        server.<EditText>findViewById(R.id.imap_host).setText("127.0.0.1");
        server.<EditText>findViewById(R.id.imap_port).setText("3993");
        // an emptied timeout keeps the screen open and saves nothing
        EditText dns = server.findViewById(R.id.dns_timeout);
        String timeout = dns.getText().toString();
        dns.setText("");
        server.findViewById(R.id.apply_btn).performClick();
        assertFalse(server.isFinishing());
        assertFalse(new DefaultMailBackend(app).getWifiImapUri().contains("127.0.0.1:3993"));
        dns.setText(timeout);
        server.findViewById(R.id.apply_btn).performClick();
        assertTrue(new DefaultMailBackend(app).getWifiImapUri().contains("127.0.0.1:3993"));

        // the initialization screen restores the defaults but keeps the agreement to the terms
        prefs.edit().putString("pref_key_color_style_name", "white")
                .putBoolean("pref_key_terms_of_service_agreed_flag", true).commit();
        PreferenceInitializationActivity init =
                Robolectric.buildActivity(PreferenceInitializationActivity.class).setup().get();
        click(init, "pref_key_restore_default_setting");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(new ProfileSettingManager(app).getRingtone());
        assertEquals("black", new ProfileSettingManager(app).getColorStyleName());
        assertTrue(prefs.getBoolean("pref_key_terms_of_service_agreed_flag", false));
        assertTrue(hasChannelSounding(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI));
    }

    private boolean hasChannelSounding(Uri sound) {
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            if (sound.equals(channel.getSound())) {
                return true;
            }
        }
        return false;
    }

    /** A context whose files directory has the given usable space. */
    private Context withUsableSpace(long bytes) {
        return new ContextWrapper(app) {
            @Override public File getFilesDir() {
                return new File(super.getFilesDir().getPath()) {
                    @Override public long getUsableSpace() {
                        return bytes;
                    }
                };
            }
        };
    }

    @Test public void lowStorageIsReportedWhenTheMonitorSaysSo() throws InterruptedException {
        DecoreMailApp.useBackgroundTasks = true;
        Context low = withUsableSpace(100000000);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        StorageStatusMonitor.notifyStorageLowStatus(low);
        assertEquals(app.getString(R.string.storage_low), notifications.getNotification(302).extras.getString(Notification.EXTRA_TITLE));
        StorageStatusMonitor.notifyStorageLowStatus(withUsableSpace(100000001));
        assertNull(notifications.getNotification(302));

        // a message download from a notification is refused when not even one attachment fits
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        assertEquals(2, MessageUtil.getUpdateState(low));
        new NotificationClickIntentReceiver().onReceive(low, new Intent().putExtra("extra_target_intent_type", 5));
        assertEquals(app.getString(R.string.storage_full_warning), ShadowToast.getTextOfLatestToast());
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue("no download screen", started.getComponent().getClassName().endsWith("TrickActivity2"));
        }
        // the server storage check shows the figures the mail service stored, in MB
        ContentValues usage = new ContentValues();
        usage.put("used_storage", 2560);
        usage.put("total_storage", 10240);
        usage.put("actual_mails", 5);
        usage.put("max_mails", 100);
        app.getContentResolver().insert(MailContract.ServerStorage.contentUri, usage);
        Robolectric.buildActivity(CheckStorageActivity.class).setup();
        Dialog check = ShadowDialog.getLatestDialog();
        TextView used = check.findViewById(R.id.storage_used_and_total);
        for (int i = 0; i < 100 && !used.getText().toString().startsWith("2.5"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("2.5 MB / 10.0 MB", used.getText().toString());
        assertEquals("5 / 100 messages", check.<TextView>findViewById(R.id.server_mails_and_max).getText().toString());
    }

    /**
     * The Wi-Fi row signs in against the subscriber authentication server and then reads connected;
     * once set up (as after "Later" at the first run), a number the server refuses shows its code and stores nothing.
     */
    @Test public void wifiRowSignsInAndShowsARefusal() throws Exception {
        TestWork.fresh(app);
        SubscriberAuthServer known = new SubscriberAuthServer();
        SubscriberAuthServer refusing = new SubscriberAuthServer();
        known.addSubscriber("09012345678", "me@wifi.example,secret,440201234567890");
        known.start();
        refusing.start();
        prefs.edit().putString("auth_server_host", "127.0.0.1")
                .putString("auth_server_port", String.valueOf(known.getPort())).commit();
        org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager.class));
        phone.setLine1Number("09012345678");
        phone.setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(
                android.net.ConnectivityManager.TYPE_MOBILE_MMS, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE_MMS,
                        0, true, android.net.NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_NUMBERS);
        PreferenceSendRecvActivity screen = Robolectric.buildActivity(PreferenceSendRecvActivity.class).setup().get();
        try {
            click(screen, "pref_key_wifi_user_set_up");
            TestWork.bringUpMailNetwork(app);
            TestWork.until(() -> screen.findPreference("pref_key_wifi_user_set_up").getSummary().toString()
                    .startsWith(app.getString(R.string.wifi_connected)));
            assertEquals("me@wifi.example", prefs.getString("wifi_user_mail_address", null));
            assertEquals("440201234567890", SubscriberHelper.getStoredAddress(app));
            // The first sign-in's work ends before the next starts: its last change would otherwise
            // reach the next setup's observer before any status, which reads as a failure.
            TestWork.settle();

            prefs.edit().putString("auth_server_port", String.valueOf(refusing.getPort())).commit();
            click(screen, "pref_key_wifi_user_set_up");
            TestWork.bringUpMailNetwork(app);
            TestWork.until(() -> app.getString(R.string.wifi_setup_failure_dlg_title)
                    .equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
            assertEquals(app.getString(R.string.wifi_setup_failed_for_error_ack, 403),
                    shadowOf(latestDialog()).getMessage().toString());
            assertFalse(SubscriberHelper.isSubscribed(app));
        } finally {
            TestWork.settle();
            known.stop();
            refusing.stop();
        }
    }
}
