/*
 * Reads and writes test settings kept in the app's default SharedPreferences. These cover test
 * account credentials, mail server hosts and ports for normal and Wi-Fi use, auth proxy and auth
 * server addresses, a log display flag, a certificate flag and Wi-Fi timeouts. Every setter opens
 * its own editor and commits synchronously, so each call is one write. Getters return the caller's
 * default when a key is absent. getInstance builds the shared instance on the first call and keeps
 * the context from that call.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import mail.util.MailLog;

public class TestConfig {

    private static TestConfig instance;

    private SharedPreferences prefs;

    private TestConfig(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Lazy creation without synchronization; the context passed on later calls is ignored.
     */
    public static TestConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TestConfig(context);
        }
        return instance;
    }

    /**
     * Turns the Wi-Fi test account off and deletes both stored credentials, so their getters fall
     * back to the caller's default.
     */
    public void clearWifiTestAccount() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("use_wifi_test_account", false);
        editor.remove("wifi_test_user_name");
        editor.remove("wifi_test_password");
        editor.commit();
    }

    /**
     * Only clears the enable flag; unlike clearAuthProxy, it keeps the stored proxy hosts and
     * ports.
     */
    public void disableAuthProxy() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auth_proxy_enable", false);
        editor.commit();
    }

    /**
     * Like the other string getters, returns defValue when no value is stored.
     */
    public String get3gTestPassword(String defValue) {
        return prefs.getString("3g_test_password", defValue);
    }

    public String get3gTestUserName(String defValue) {
        return prefs.getString("3g_test_user_name", defValue);
    }

    public String getWifiTestPassword(String defValue) {
        return prefs.getString("wifi_test_password", defValue);
    }

    public String getWifiTestUserName(String defValue) {
        return prefs.getString("wifi_test_user_name", defValue);
    }

    public boolean isDisplayLogConfig() {
        return prefs.getBoolean("display_log_config", false);
    }

    public boolean isUseGmailServerConfig() {
        return prefs.getBoolean("use_gmail_server_config", false);
    }

    public boolean isTrustAllCertificates() {
        return prefs.getBoolean("trust_all_certificates", false);
    }

    /**
     * Also removes the enable flag, so afterwards that key is absent rather than false.
     */
    public void clearAuthProxy() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("auth_proxy_host");
        editor.remove("auth_proxy_port");
        editor.remove("auth_proxy_host_2");
        editor.remove("auth_proxy_port_2");
        editor.remove("auth_proxy_enable");
        editor.commit();
    }

    public void clearAuthServer() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("auth_server_host");
        editor.remove("auth_server_port");
        editor.commit();
    }

    /**
     * MailLog is switched at once, before the commit, so logging follows the new value whatever
     * the commit returns.
     */
    public void setDisplayLogConfig(boolean displayLogConfig) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("display_log_config", displayLogConfig);
        MailLog.setEnabled(displayLogConfig);
        editor.commit();
    }

    /**
     * An empty or null port removes the stored port instead of storing it, so setImapServer(host,
     * "") leaves only imap_host; the host is written as given. The three other server setters
     * follow the same rule for their own keys.
     */
    public void setImapServer(String host, String port) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("imap_host", host);
        if (TextUtils.isEmpty(port)) {
            editor.remove("imap_port");
        } else {
            editor.putString("imap_port", port);
        }
        editor.commit();
    }

    public void setWifiImapServer(String host, String port) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("wifi_imap_host", host);
        if (TextUtils.isEmpty(port)) {
            editor.remove("wifi_imap_port");
        } else {
            editor.putString("wifi_imap_port", port);
        }
        editor.commit();
    }

    public void setSmtpServer(String host, String port) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("smtp_host", host);
        if (TextUtils.isEmpty(port)) {
            editor.remove("smtp_port");
        } else {
            editor.putString("smtp_port", port);
        }
        editor.commit();
    }

    public void setWifiSmtpServer(String host, String port) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("wifi_smtp_host", host);
        if (TextUtils.isEmpty(port)) {
            editor.remove("wifi_smtp_port");
        } else {
            editor.putString("wifi_smtp_port", port);
        }
        editor.commit();
    }

    /**
     * Unlike the server setters, both ports are stored as given, empty or not, and the enable flag
     * is set to true.
     */
    public void setAuthProxy(String host1, String port1, String host2, String port2) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("auth_proxy_host", host1);
        editor.putString("auth_proxy_port", port1);
        editor.putString("auth_proxy_host_2", host2);
        editor.putString("auth_proxy_port_2", port2);
        editor.putBoolean("auth_proxy_enable", true);
        editor.commit();
    }

    /**
     * Host and port are stored as given, with no empty-port check.
     */
    public void setAuthServer(String host, String port) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("auth_server_host", host);
        editor.putString("auth_server_port", port);
        editor.commit();
    }

    public void setTrustAllCertificates(boolean trustAllCertificates) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("trust_all_certificates", trustAllCertificates);
        editor.commit();
    }

    /**
     * Sets the flag and both credentials in one commit; clearWifiTestAccount undoes all three.
     */
    public void setWifiTestAccount(String userName, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("use_wifi_test_account", true);
        editor.putString("wifi_test_user_name", userName);
        editor.putString("wifi_test_password", password);
        editor.commit();
    }

    /**
     * Both values are stored as ints under their own keys, with no range check.
     */
    public void setWifiTimeouts(int dnsTimeout, int sslTimeout) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("wifi_dns_timeout", dnsTimeout);
        editor.putInt("wifi_ssl_handshake_timeout", sslTimeout);
        editor.commit();
    }

    public boolean isUseWifiTestAccount() {
        return prefs.getBoolean("use_wifi_test_account", false);
    }

    /**
     * Reads the same key as isUseWifiTestAccount, so the two always return the same value.
     */
    public boolean isWifiTestAccountActive() {
        return prefs.getBoolean("use_wifi_test_account", false);
    }
}
