package backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.prefs.ProfileSettingManager;
import app.prefs.TestConfig;

import java.util.ArrayList;

/**
 * The carrier mail account: the server settings that TestConfig writes and ProfileSettingManager
 * reads; plain IMAP/SMTP on the mobile network, TLS on Wi-Fi. The account is the one that
 * subscriber authentication saved, unless a test account is set.
 */
public class DefaultMailBackend implements AttachmentSizeLimit {
    protected final Context context;
    protected final SharedPreferences prefs;
    protected final ProfileSettingManager settings;

    public DefaultMailBackend(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.settings = new ProfileSettingManager(context);
    }

    protected static String buildUri(String scheme, String host, String port, String user, String password) {
        StringBuilder uri = new StringBuilder(scheme).append("://");
        if (!TextUtils.isEmpty(user)) {
            uri.append(Uri.encode(user));
            if (password != null) {
                uri.append(':').append(Uri.encode(password));
            }
            uri.append('@');
        }
        return uri.append(host).append(':').append(port).toString();
    }

    protected String getMobileUser() {
        return TestConfig.getInstance(context).get3gTestUserName(prefs.getString("wifi_user_mail_address", null));
    }

    protected String getMobilePassword() {
        return TestConfig.getInstance(context).get3gTestPassword(settings.getWifiUserPassword());
    }

    protected String getWifiUser() {
        TestConfig config = TestConfig.getInstance(context);
        String user = prefs.getString("wifi_user_mail_address", null);
        return config.isWifiTestAccountActive() ? config.getWifiTestUserName(user) : user;
    }

    protected String getWifiPassword() {
        TestConfig config = TestConfig.getInstance(context);
        String password = settings.getWifiUserPassword();
        return config.isWifiTestAccountActive() ? config.getWifiTestPassword(password) : password;
    }

    @Override
    public String getImapUri() {
        return buildUri("imap", settings.getImapHost(), settings.getImapPort(), getMobileUser(), getMobilePassword());
    }

    @Override
    public String getWifiImapUri() {
        return buildUri("imaps", settings.getWifiImapHost(), settings.getWifiImapPort(), getWifiUser(), getWifiPassword());
    }

    @Override
    public String getSmtpUri() {
        return buildUri("smtp", settings.getSmtpHost(), settings.getSmtpPort(), getMobileUser(), getMobilePassword());
    }

    @Override
    public String getWifiSmtpUri() {
        return buildUri("smtps", settings.getWifiSmtpHost(), settings.getWifiSmtpPort(), getWifiUser(), getWifiPassword());
    }

    @Override
    public String getAccountAddress() {
        String user = getWifiUser();
        return TextUtils.isEmpty(user) ? getMobileUser() : user;
    }

    @Override
    public String getSubscriberAuthUrl() {
        return "http://" + settings.getAuthServerHost() + ":" + settings.getAuthServerPort() + "/";
    }

    @Override
    public String[] getProxyHosts() {
        if (!settings.isAuthProxyEnabled()) {
            return null;
        }
        String[] hosts = settings.getAuthProxyHosts();
        String[] ports = settings.getAuthProxyPorts();
        ArrayList<String> proxies = new ArrayList<>();
        for (int i = 0; i < hosts.length; i++) {
            if (!TextUtils.isEmpty(hosts[i])) {
                proxies.add("http://" + hosts[i] + ":" + ports[i]);
            }
        }
        return proxies.isEmpty() ? null : proxies.toArray(new String[0]);
    }
}
