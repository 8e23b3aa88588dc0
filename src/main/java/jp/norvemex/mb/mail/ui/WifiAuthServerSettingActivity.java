/*
 * Lets the user edit the auth server host and port plus two auth proxy host and port pairs.
 * onCreate binds the fields, ties the proxy checkbox to the enabled state of the proxy fields, and
 * then loadSettings fills every field from ProfileSettingManager. apply validates and writes
 * through TestConfig, finishing on success and showing a toast otherwise. reset clears the
 * TestConfig values and reloads the fields.
 */
package jp.norvemex.mb.mail.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import jp.norvemex.mb.mail.R;
import app.prefs.ProfileSettingManager;
import app.prefs.TestConfig;
import mail.util.MessageUtil;

public class WifiAuthServerSettingActivity extends CustomStyleActivity {
    private EditText serverHost;
    private EditText serverPort;
    private EditText proxyHost;
    private EditText proxyPort;
    private EditText proxyHost2;
    private EditText proxyPort2;
    private CheckBox proxyEnableCheckBox;
    private SharedPreferences prefs;

    /**
     * This expects the proxy host and port arrays to hold at least two entries. setChecked fires
     * the change listener only when the state actually changes, so the fields are also enabled
     * here explicitly to match the stored flag.
     */
    private void loadSettings() {

        ProfileSettingManager settings = new ProfileSettingManager(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String host = settings.getAuthServerHost();
        String port = settings.getAuthServerPort();
        serverHost.setText(host);
        serverPort.setText(port);
        String host1 = settings.getAuthProxyHosts()[0];
        String port1 = settings.getAuthProxyPorts()[0];
        proxyHost.setText(host1);
        proxyPort.setText(port1);
        boolean isEnable = settings.isAuthProxyEnabled();
        proxyEnableCheckBox.setChecked(isEnable);
        proxyHost.setEnabled(isEnable);
        proxyPort.setEnabled(isEnable);

        host1 = settings.getAuthProxyHosts()[1];
        port1 = settings.getAuthProxyPorts()[1];
        proxyHost2.setText(host1);
        proxyPort2.setText(port1);
        proxyHost2.setEnabled(isEnable);
        proxyPort2.setEnabled(isEnable);
    }

    /**
     * Each failed check falls through to the single toast at the end, and each success path
     * returns right after finish. The server is saved before the proxy fields are checked, so with
     * the proxy enabled and a proxy field empty, the server is already stored but the activity
     * stays open with the toast.
     */
    public void apply(View v) {
        if (serverHost.getText() == null || serverPort.getText() == null) {
            // Must not be null.
        } else {
            String host = serverHost.getText().toString();
            String port = serverPort.getText().toString();
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
                // Must not be empty.
            } else {
                TestConfig conf = TestConfig.getInstance(getApplicationContext());
                conf.setAuthServer(host, port);
                // With the proxy off, the proxy fields are not checked at all and the proxy is
                // disabled.
                if (proxyEnableCheckBox.isChecked() == false) {
                    conf.disableAuthProxy();
                    finish();
                    return;
                }

                if (proxyHost.getText() == null || proxyPort.getText() == null) {
                    // Must not be null.
                } else {
                    String proxyHostText = proxyHost.getText().toString();
                    String proxyPortText = proxyPort.getText().toString();
                    String proxyHostText2 = proxyHost2.getText().toString();
                    String proxyPortText2 = proxyPort2.getText().toString();
                    // All four proxy fields must be filled, so a single proxy pair cannot be
                    // saved.
                    if (TextUtils.isEmpty(proxyHostText) || TextUtils.isEmpty(proxyPortText)
                            || TextUtils.isEmpty(proxyHostText2)
                            || TextUtils.isEmpty(proxyPortText2)) {
                        // Must not be empty.
                    } else {
                        conf.setAuthProxy(proxyHostText, proxyPortText, proxyHostText2, proxyPortText2);
                        finish();
                        return;
                    }
                }
            }
        }
        // This is reached only when some check above failed.
        MessageUtil.makeToast(this, "Host or Port is empty, can not apply.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_auth_server_setting);
        serverHost = (EditText) findViewById(R.id.server_host);
        serverPort = (EditText) findViewById(R.id.server_port);
        proxyHost = (EditText) findViewById(R.id.proxy_host);
        proxyPort = (EditText) findViewById(R.id.proxy_port);
        proxyHost2 = (EditText) findViewById(R.id.proxy_host_2);
        proxyPort2 = (EditText) findViewById(R.id.proxy_port_2);

        proxyEnableCheckBox = (CheckBox) findViewById(R.id.proxy_enable);
        // Keeps the four proxy fields enabled exactly when the box is checked whenever the user
        // toggles it.
        proxyEnableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                proxyHost.setEnabled(isChecked);
                proxyPort.setEnabled(isChecked);
                proxyHost2.setEnabled(isChecked);
                proxyPort2.setEnabled(isChecked);
            }
        });

        loadSettings();
    }

    /**
     * Clears the stored overrides and then reloads, so the fields show whatever
     * ProfileSettingManager now returns.
     */
    public void reset(View v) {
        TestConfig conf = TestConfig.getInstance(getApplicationContext());
        conf.clearAuthServer();
        conf.clearAuthProxy();

        loadSettings();
    }

}
