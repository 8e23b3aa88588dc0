/*
 * Lets the user edit mail server settings in two modes that share one layout. The Wi-Fi mode has
 * host, port, timeout, certificate and test-account fields, and the 3G mode hides all but the host
 * and port rows. onCreate inflates the views, loads the TestConfig instance and shows the Wi-Fi
 * mode. The options menu flips between modes, and each show method refills the shared fields from
 * ProfileSettingManager. Every edit and checkbox change reruns updateApplyButton, and the apply
 * handlers write the fields back through TestConfig and close the screen; preset handlers only
 * fill fields.
 */
package jp.norvemex.mb.mail.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import jp.norvemex.mb.mail.R;
import app.prefs.ProfileSettingManager;
import app.prefs.TestConfig;

public class ServerSettingActivity extends CustomStyleActivity {
    private Button applyButton;
    private EditText smtpHost, smtpPort, imapHost, imapPort;
    private EditText proxyAddress, proxyPort;
    private CheckBox useDummyCheckBox, trustAllCheckBox, displayLogAllCheckBox;
    private EditText dummyUserName, dummyPassword;
    private EditText dnsTimeout, sslTimeout;
    /**
     * Shared TestConfig instance. It must be assigned before any path that touches it, including
     * the display-log checkbox listener and showWifiLayout.
     */
    private TestConfig settings;
    /**
     * False while the Wi-Fi layout is shown and true while the 3G layout is shown;
     * onPrepareOptionsMenu reads it to label the toggle item.
     */
    private boolean wifiMode;
    private View dummyNameLayout, dummyPasswordLayout;
    private View dnsTimeoutLayout, sslTimeoutLayout;
    private View useDummyLayout, trustAllLayout, displayLogAllLayout;
    private View wifiSettingActionBar, mobileSettingActionBar;
    private final TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        // Any text change in a watched field rechecks whether the apply button may be enabled.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateApplyButton();
        }
    };

    /**
     * Hides every Wi-Fi-only row and swaps to the mobile action bar, then fills the four host and
     * port fields from the 3G values in ProfileSettingManager. The hidden fields keep whatever
     * text they had.
     */
    private void show3GLayout() {
        dnsTimeoutLayout.setVisibility(View.GONE);
        useDummyLayout.setVisibility(View.GONE);
        dummyNameLayout.setVisibility(View.GONE);
        dummyPasswordLayout.setVisibility(View.GONE);
        sslTimeoutLayout.setVisibility(View.GONE);
        trustAllLayout.setVisibility(View.GONE);
        displayLogAllLayout.setVisibility(View.GONE);
        wifiSettingActionBar.setVisibility(View.GONE);
        mobileSettingActionBar.setVisibility(View.VISIBLE);

        final ProfileSettingManager serverPreferences = new ProfileSettingManager(this);
        String softbankSmtpHost = serverPreferences.getSmtpHost();
        String softbankSmtpPort = serverPreferences.getSmtpPort();
        String softbankImapHost = serverPreferences.getImapHost();
        String softbankImapPort = serverPreferences.getImapPort();

        smtpHost.setText(softbankSmtpHost);
        // Each setText comes before its watcher is attached, so on the first fill that field's
        // watcher does not run for the initial value.
        smtpHost.addTextChangedListener(textWatcher);
        smtpPort.setText(softbankSmtpPort);
        smtpPort.addTextChangedListener(textWatcher);
        imapHost.setText(softbankImapHost);
        imapHost.addTextChangedListener(textWatcher);
        imapPort.setText(softbankImapPort);
        imapPort.addTextChangedListener(textWatcher);

        setTitle("3G SMTP/IMAP");
    }

    /**
     * Shows every Wi-Fi row and action bar and fills all fields from the Wi-Fi values; the numeric
     * timeouts are turned into text with String.valueOf.
     */
    private void showWifiLayout() {
        dnsTimeoutLayout.setVisibility(View.VISIBLE);
        useDummyLayout.setVisibility(View.VISIBLE);
        dummyNameLayout.setVisibility(View.VISIBLE);
        dummyPasswordLayout.setVisibility(View.VISIBLE);
        sslTimeoutLayout.setVisibility(View.VISIBLE);
        trustAllLayout.setVisibility(View.VISIBLE);
        displayLogAllLayout.setVisibility(View.VISIBLE);
        wifiSettingActionBar.setVisibility(View.VISIBLE);
        mobileSettingActionBar.setVisibility(View.GONE);

        final ProfileSettingManager serverPreferences = new ProfileSettingManager(this);
        String softbankSmtpHost = serverPreferences.getWifiSmtpHost();
        String softbankSmtpPort = serverPreferences.getWifiSmtpPort();
        String softbankImapHost = serverPreferences.getWifiImapHost();
        String softbankImapPort = serverPreferences.getWifiImapPort();
        String wifiDnsTimeout = String.valueOf(serverPreferences.getWifiDnsTimeout());
        String wifiSslTimeout = String.valueOf(serverPreferences.getWifiSslHandshakeTimeout());
        boolean isTrustAll = settings.isTrustAllCertificates();
        boolean isUseWifiAccount = settings.isWifiTestAccountActive();
        // When the test account is inactive the placeholder text is passed in, and an empty string
        // when it is active; the credential fields are disabled in the inactive case.
        String wifiUserName = settings.getWifiTestUserName(isUseWifiAccount ? "" : "Set with Wi-Fi Connection");
        String wifiPassword = settings.getWifiTestPassword(isUseWifiAccount ? "" : "Set with Wi-Fi Connection");

        smtpHost.setText(softbankSmtpHost);
        smtpHost.addTextChangedListener(textWatcher);
        smtpPort.setText(softbankSmtpPort);
        smtpPort.addTextChangedListener(textWatcher);
        imapHost.setText(softbankImapHost);
        imapHost.addTextChangedListener(textWatcher);
        imapPort.setText(softbankImapPort);
        imapPort.addTextChangedListener(textWatcher);
        trustAllCheckBox.setChecked(isTrustAll);
        // The checkbox is set before the credential text. If this change fires the use-dummy
        // listener and it resets the fields, the stored values written next still win.
        useDummyCheckBox.setChecked(isUseWifiAccount);
        dummyUserName.setText(wifiUserName);
        dummyUserName.addTextChangedListener(textWatcher);
        dummyUserName.setEnabled(isUseWifiAccount);
        dummyPassword.setText(wifiPassword);
        dummyPassword.addTextChangedListener(textWatcher);
        dummyPassword.setEnabled(isUseWifiAccount);
        dnsTimeout.setText(wifiDnsTimeout);
        dnsTimeout.addTextChangedListener(textWatcher);
        sslTimeout.setText(wifiSslTimeout);
        sslTimeout.addTextChangedListener(textWatcher);

        setTitle("WiFi SMTP/IMAP");
    }

    /**
     * Must run after setContentView, since every lookup is by id in the inflated layout. The apply
     * button starts disabled and only updateApplyButton enables it.
     */
    private void initViews() {
        proxyAddress = (EditText) findViewById(R.id.proxy_address);
        proxyPort = (EditText) findViewById(R.id.proxy_port);
        smtpHost = (EditText) findViewById(R.id.smtp_host);
        smtpPort = (EditText) findViewById(R.id.smtp_port);
        imapHost = (EditText) findViewById(R.id.imap_host);
        imapPort = (EditText) findViewById(R.id.imap_port);
        trustAllCheckBox = (CheckBox) findViewById(R.id.trust_all);
        useDummyCheckBox = (CheckBox) findViewById(R.id.use_dummy);
        displayLogAllCheckBox = (CheckBox) findViewById(R.id.display_log_all);
        dummyUserName = (EditText) findViewById(R.id.dummy_user_name);
        dummyPassword = (EditText) findViewById(R.id.dummy_password);
        dnsTimeout = (EditText)findViewById(R.id.dns_timeout);
        sslTimeout = (EditText)findViewById(R.id.ssl_timeout);

        applyButton = (Button) findViewById(R.id.apply_btn);
        applyButton.setEnabled(false);

        useDummyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                boolean useDummy = useDummyCheckBox.isChecked();
                // Acts only when the checkbox disagrees with the password field's enabled state,
                // so a setChecked that repeats the current mode leaves typed credentials alone.
                // Example: checking the box while the fields are disabled enables and clears both;
                // unchecking while they are enabled disables them and writes the placeholder.
                if (useDummy && !dummyPassword.isEnabled()
                        || !useDummy && dummyPassword.isEnabled()) {
                    dummyUserName.setEnabled(useDummy);
                    dummyPassword.setEnabled(useDummy);
                    dummyUserName.setText(useDummy ? "" : "Set with Wi-Fi Connection");
                    dummyPassword.setText(useDummy ? "" : "Set with Wi-Fi Connection");
                }
                updateApplyButton();
            }
        });
        trustAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateApplyButton();
            }
        });
        displayLogAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unlike the other fields, this choice is written to TestConfig at once rather
                // than on apply.
                settings.setDisplayLogConfig(b);
            }
        });
        dummyNameLayout = findViewById(R.id.dummy_name_layout);
        dummyPasswordLayout = findViewById(R.id.dummy_password_layout);
        dnsTimeoutLayout = findViewById(R.id.dns_timeout_layout);
        sslTimeoutLayout = findViewById(R.id.ssl_timeout_layout);
        useDummyLayout = findViewById(R.id.use_dummy_layout);
        trustAllLayout = findViewById(R.id.trust_all_layout);
        displayLogAllLayout = findViewById(R.id.display_log_all_layout);
        wifiSettingActionBar = findViewById(R.id.wifi_setting_actionbar);
        mobileSettingActionBar = findViewById(R.id.mobile_setting_actionbar);
    }

    /**
     * Flips the flag first, so the new value names the mode being shown. From the start state
     * false, one toggle makes it true and shows the 3G layout.
     */
    private void toggleSettingMode() {
        wifiMode = !wifiMode;
        if (wifiMode) {
            show3GLayout();
        } else {
            showWifiLayout();
        }
    }

    /**
     * True only when all of these hold: a proxy address has a port (an empty address needs none),
     * both hosts are non-empty, and, if the test account is used, both name and password are
     * non-empty. Example: hosts filled, box checked and an empty password give false. Ports and
     * timeouts are not checked here.
     */
    private void updateApplyButton() {
        applyButton.setEnabled(
                        (proxyAddress.getText().length() == 0 || proxyPort.getText().length() > 0)
                        && smtpHost.getText().length() > 0
                        && imapHost.getText().length() > 0
                        && (!useDummyCheckBox.isChecked() || (dummyUserName.getText().length() > 0 && dummyPassword.getText().length() > 0))
        );
    }

    /**
     * Disables the button first so a second tap cannot save again before finish takes effect. The
     * port text is passed unparsed.
     */
    public void apply3GSetting(View view) {
        applyButton.setEnabled(false);
        settings.setSmtpServer(smtpHost.getText().toString(), smtpPort.getText().toString());
        settings.setImapServer(imapHost.getText().toString(), imapPort.getText().toString());
        finish();
    }

    public void applyWifiSetting(View view) {
        Integer dnsValue;
        Integer sslValue;
        // Both timeouts are parsed before anything is saved. Text such as an empty string or "12a"
        // throws NumberFormatException, and the method returns with no setting written and the
        // button still enabled.
        try {
            dnsValue = Integer.valueOf(dnsTimeout.getText().toString());
            sslValue = Integer.valueOf(sslTimeout.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        applyButton.setEnabled(false);
        settings.setWifiSmtpServer(smtpHost.getText().toString(), smtpPort.getText().toString());
        settings.setWifiImapServer(imapHost.getText().toString(), imapPort.getText().toString());
        settings.setTrustAllCertificates(trustAllCheckBox.isChecked());
        // With the box unchecked, the stored test account is cleared rather than left as it was.
        if (useDummyCheckBox.isChecked()) {
            settings.setWifiTestAccount(dummyUserName.getText().toString(), dummyPassword.getText().toString());
        } else {
            settings.clearWifiTestAccount();
        }
        settings.setWifiTimeouts(dnsValue, sslValue);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setting);
        initViews();
        settings = TestConfig.getInstance(this);
        // settings must be assigned before this setChecked, because the change can fire the
        // display-log listener, which writes to settings.
        displayLogAllCheckBox.setChecked(settings.isDisplayLogConfig());
        showWifiLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the single toggle item with id 1 and an empty title; onPrepareOptionsMenu gives it
        // its label each time the menu is shown.
        menu.add(0, 1, 1, "");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            // Fetches the TestConfig instance again before the layout switch, which reads from it.
            settings = TestConfig.getInstance(this);
            toggleSettingMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Example: while wifiMode is false (the Wi-Fi layout is shown), the item reads "Switch to
        // 3G setting".
        menu.findItem(1).setTitle(wifiMode ? "Switch to Wifi setting" : "Switch to 3G setting");
        return true;
    }

    /**
     * Preset handlers take a View so they fit the click-handler signature. Each only rewrites
     * fields, whose watchers then update the apply button; nothing is stored until an apply
     * handler runs.
     */
    public void set3GDefaultServer(View view) {
        smtpHost.setText("andsmtp.carrier.example");
        smtpPort.setText("587");
        imapHost.setText("andimap.carrier.example");
        imapPort.setText("143");
    }

    public void setGmailServer(View view) {
        // Clears every server field and checks the test-account box before clearing the
        // credentials, so apply stays disabled until the hosts are typed.
        smtpHost.setText("");
        smtpPort.setText("");
        imapHost.setText("");
        imapPort.setText("");
        useDummyCheckBox.setChecked(true);
        dummyUserName.setText("");
        dummyPassword.setText("");
    }

    public void setIotServer(View view) {
        smtpHost.setText("andsmtp.carrier.example");
        smtpPort.setText("587");
        imapHost.setText("andimap.carrier.example");
        imapPort.setText("143");
    }

    public void setLabServer(View view) {
        smtpHost.setText("andsmtp.carrier.example");
        smtpPort.setText("587");
        imapHost.setText("andimap.carrier.example");
        imapPort.setText("143");
    }

    public void setSimulatorServer(View view) {
        smtpHost.setText("192.168.1.10");
        smtpPort.setText("587");
        imapHost.setText("192.168.1.10");
        imapPort.setText("143");
    }

    public void setTestWifiServer(View view) {
        smtpHost.setText("wandsmtp.b-mta.test.carrier.example");
        smtpPort.setText("465");
        imapHost.setText("wandimap.b-mta.test.carrier.example");
        imapPort.setText("993");
        // The box is checked before the credentials are written. If the listener clears the fields
        // on that change, the preset values still end up in them.
        useDummyCheckBox.setChecked(true);
        dummyUserName.setText("TEST_USER_ID");
        dummyPassword.setText("TEST_PASSWORD");
    }

    public void setWifiServer(View view) {
        smtpHost.setText("wandsmtp.carrier.example");
        smtpPort.setText("465");
        imapHost.setText("wandimap.carrier.example");
        imapPort.setText("993");
        // Unchecking can fire the use-dummy listener, which disables the credential fields and
        // fills them with the placeholder if they were enabled.
        useDummyCheckBox.setChecked(false);
    }
}
