package backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.prefs.TestConfig;

import java.util.ArrayList;

/**
 * The carrier mail account: the server settings written by TestConfig, with the carrier's hosts
 * as defaults; plain IMAP/SMTP on the mobile network, TLS on Wi-Fi. The account is the one that
 * subscriber authentication saved, unless a test account is set.
 */
public class DefaultMailBackend implements AttachmentSizeLimit {
    protected final Context context;
    protected final SharedPreferences prefs;

    public DefaultMailBackend(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected String buildUri(String scheme, String key, String defaultHost, String defaultPort, String user, String password) {
        String host = prefs.getString(key + "_host", defaultHost);
        String port = prefs.getString(key + "_port", defaultPort);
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
        return TestConfig.getInstance(context).get3gTestPassword(prefs.getString("wifi_user_password", null));
    }

    protected String getWifiUser() {
        TestConfig config = TestConfig.getInstance(context);
        String user = prefs.getString("wifi_user_mail_address", null);
        return config.isWifiTestAccountActive() ? config.getWifiTestUserName(user) : user;
    }

    protected String getWifiPassword() {
        TestConfig config = TestConfig.getInstance(context);
        String password = prefs.getString("wifi_user_password", null);
        return config.isWifiTestAccountActive() ? config.getWifiTestPassword(password) : password;
    }

    @Override
    public String getImapUri() {
        return buildUri("imap", "imap", "andimap.carrier.example", "143", getMobileUser(), getMobilePassword());
    }

    @Override
    public String getWifiImapUri() {
        return buildUri("imaps", "wifi_imap", "wandimap.carrier.example", "993", getWifiUser(), getWifiPassword());
    }

    @Override
    public String getSmtpUri() {
        return buildUri("smtp", "smtp", "andsmtp.carrier.example", "587", getMobileUser(), getMobilePassword());
    }

    @Override
    public String getWifiSmtpUri() {
        return buildUri("smtps", "wifi_smtp", "wandsmtp.carrier.example", "465", getWifiUser(), getWifiPassword());
    }

    @Override
    public String getAccountAddress() {
        String user = getWifiUser();
        return TextUtils.isEmpty(user) ? getMobileUser() : user;
    }

    @Override
    public String getSubscriberAuthUrl() {
        return "http://" + prefs.getString("auth_server_host", "auth.carrier.example") + ":"
                + prefs.getString("auth_server_port", "80") + "/";
    }

    @Override
    public String[] getProxyHosts() {
        if (!prefs.getBoolean("auth_proxy_enable", false)) {
            return null;
        }
        ArrayList<String> proxies = new ArrayList<>();
        for (String suffix : new String[] { "", "_2" }) {
            String host = prefs.getString("auth_proxy_host" + suffix, null);
            if (!TextUtils.isEmpty(host)) {
                proxies.add("http://" + host + ":" + prefs.getString("auth_proxy_port" + suffix, "8080"));
            }
        }
        return proxies.isEmpty() ? null : proxies.toArray(new String[0]);
    }
}
