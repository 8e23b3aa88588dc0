package backend;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;
import app.prefs.TestConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DefaultMailBackendTest {
    @Test public void urisFollowServerSettingsAndAccounts() throws Exception {
        // TestConfig keeps the preferences of the first application it saw
        java.lang.reflect.Field instance = TestConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("wifi_user_mail_address", "me@carrier.example").putString("wifi_user_password", "p:w@").commit();
        TestConfig config = TestConfig.getInstance(context);
        config.setImapServer("127.0.0.1", "3143");
        AttachmentSizeLimit backend = new DefaultMailBackend(context);
        assertEquals("imap://me%40carrier.example:p%3Aw%40@127.0.0.1:3143", backend.getImapUri());
        assertEquals("smtp://me%40carrier.example:p%3Aw%40@andsmtp.carrier.example:587", backend.getSmtpUri());
        config.setWifiTestAccount("tester", "pw");
        assertTrue(backend.getWifiSmtpUri().startsWith("smtps://tester:pw@"));
        assertTrue(backend.getImapUri().startsWith("imap://me%40carrier.example:"));
        assertEquals("tester", backend.getAccountAddress());
        assertNull(backend.getProxyHosts());
        config.setAuthProxy("127.0.0.1", "8081", "", "");
        assertArrayEquals(new String[] { "http://127.0.0.1:8081" }, backend.getProxyHosts());
    }
}
