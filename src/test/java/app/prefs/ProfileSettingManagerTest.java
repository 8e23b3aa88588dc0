package app.prefs;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sbm.charset.ShiftJisCharsetProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileSettingManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** List preferences store their choice as a string under the screen's key. */
    @Test public void readsValuesSavedUnderScreenKeys() {
        ProfileSettingManager settings = new ProfileSettingManager(context);
        assertEquals("UTF-8", settings.getComposeCharset());
        assertNull(new ShiftJisCharsetProvider().charsetForName(settings.getComposeCharset()));
        assertEquals(3, settings.getReceiveScope());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_compose_charset", "0")
                .putString("receive_scope", "0")
                .putString("pref_key_message_notice_mode", "3")
                .putString("pref_key_font_scale", "1.2")
                .commit();
        assertEquals("Shift_JIS", settings.getComposeCharset());
        assertNotNull(new ShiftJisCharsetProvider().charsetForName(settings.getComposeCharset()));
        assertEquals(0, settings.getReceiveScope());
        assertEquals(3, settings.getMessageNoticeMode());
        assertEquals(1.2f, settings.getFontScaleSetting(), 0f);
    }

    /** The Wi-Fi auth server screen writes through TestConfig and reads back here. */
    @Test public void readsServerSettingsTestConfigWrites() {
        TestConfig config = TestConfig.getInstance(context);
        ProfileSettingManager settings = new ProfileSettingManager(context);
        config.setAuthServer("127.0.0.1", "18080");
        config.setAuthProxy("p1", "81", "p2", "82");
        config.setWifiTimeouts(1500, 2500);
        assertEquals("127.0.0.1", settings.getAuthServerHost());
        assertEquals("18080", settings.getAuthServerPort());
        assertArrayEquals(new String[] {"p1", "p2"}, settings.getAuthProxyHosts());
        assertArrayEquals(new String[] {"81", "82"}, settings.getAuthProxyPorts());
        assertTrue(settings.isAuthProxyEnabled());
        assertEquals(1500, settings.getWifiDnsTimeout());
        assertEquals(2500, settings.getWifiSslHandshakeTimeout());
        config.clearAuthServer();
        config.clearAuthProxy();
        assertEquals("localhost", settings.getAuthServerHost());
        assertFalse(settings.isAuthProxyEnabled());
    }

    /** Ongoing flags go under the keys BlockTaskOngoingHelper listens to. */
    @Test public void ongoingFlagsUseListenedKeys() {
        ProfileSettingManager settings = new ProfileSettingManager(context);
        settings.setExportOngoing(true);
        settings.setWifiUserSetUpOngoing(true);
        assertTrue(settings.isBackupOrExportOngoing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_wifi_user_set_up_ongoing", false));
        settings.setExportOngoing(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_export_ongoing", true));
        assertFalse(settings.isBackupOrExportOngoing());
    }

    @Test public void flashMessageUrisAreKeptUntilRemoved() {
        ProfileSettingManager.init(context);
        ProfileSettingManager.addFlashMessageUri("content://sms/1");
        ProfileSettingManager.addFlashMessageUri("content://sms/2");
        ProfileSettingManager.addFlashMessageUri("content://sms/1");
        ProfileSettingManager.removeFlashMessageUri("content://sms/1");
        assertFalse(ProfileSettingManager.isFlashMessageUri(Uri.parse("content://sms/1")));
        assertTrue(ProfileSettingManager.isFlashMessageUri(Uri.parse("content://sms/2")));
    }

    /** An account saved without its password is dropped at start. */
    @Test public void brokenWifiAccountIsCleared() {
        ProfileSettingManager settings = new ProfileSettingManager(context);
        settings.saveWifiAccount("user@example.com", "secret", "440201234567890");
        settings.checkWifiPasswordOrClear();
        assertTrue(settings.hasWifiUserAccount());
        settings.saveWifiAccount("user@example.com", null, "440201234567890");
        settings.checkWifiPasswordOrClear();
        assertNull(settings.getWifiUserImsi());
        assertFalse(settings.hasWifiUserAccount());
    }
}
