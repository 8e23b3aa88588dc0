/*
 * Shows the receive settings screen, which pairs a receive-scope list with an auto-request
 * checkbox. The scope is read from ProfileSettingManager when values load and is written into the
 * list and its summary. Every scope change, whether from loading, the list's change listener or a
 * tree click, goes through updateAutoRetrieval. That method enables or disables the checkbox and
 * stores a separate auto-retrieval flag. A shared-preference listener, registered in onResume and
 * removed in onPause, keeps the list summary in step with the stored value.
 */
package jp.norvemex.mb.mail.ui;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import app.prefs.ProfileSettingManager;

import mail.util.LogUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.R;

/**
 * The receive mail setting UI.
 */
public class PreferenceReceiveSettingActivity extends PreferenceBaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "==PreferenceReceiveSettingActivity==";

    private ListPreference receiveScopePreference;
    private CheckBoxPreference autoRequestPreference;

    /**
     * The checkbox is enabled for any scope other than 0, and its checked state is reloaded from
     * the default preferences, false when unset. The stored flag is true only for scope exactly 3:
     * scope 3 stores true, while 1 or 0 store false. commit writes synchronously before returning.
     */
    private void updateAutoRetrieval(final int scope) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        autoRequestPreference.setEnabled(scope != 0);
        autoRequestPreference.setChecked(prefs.getBoolean(autoRequestPreference.getKey(), false));
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_key_mail_auto_retrieval", scope == 3);
        editor.commit();
    }

    @Override
    protected void loadPreferenceValues() {
        // The scope comes from the profile manager, not from the list's own stored value, so each
        // load overwrites what the list holds.
        final int scope = new ProfileSettingManager(this)
                .getReceiveScope();
        receiveScopePreference.setValue(String.valueOf(scope));
        // getEntry is the label that matches the value just set, so the summary shows the readable
        // choice.
        receiveScopePreference.setSummary(receiveScopePreference.getEntry());
        updateAutoRetrieval(scope);
    }

    @Override
    protected void setupPreferences() {
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preference_receive_setting);

        // Later code uses both fields without null checks, so these keys must exist in the XML
        // resource.
        receiveScopePreference = (ListPreference) findPreference("receive_scope");
        autoRequestPreference = (CheckBoxPreference) findPreference("pref_key_auto_request_new_mail");
        receiveScopePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                int scope;
                try {
                    // The list hands over its new value as a string, and a non-numeric value falls
                    // back to scope 0. Returning true lets the list persist the new value.
                    scope = Integer.parseInt(newValue.toString());
                    updateAutoRetrieval(scope);
                } catch (final NumberFormatException e) {
                    updateAutoRetrieval(0);
                }
                return true;
            }
        });
        // The list is only removed from the screen and the field still holds it, so
        // loadPreferenceValues and the listener keep working on it.
        if (MessageUtil.isPhoneAppAvailable(this)
                || simpleMode) {
            final PreferenceScreen categ = (PreferenceScreen) findPreference("screen_key_receive");
            categ.removePreference(receiveScopePreference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        final PreferenceScreen screen = getPreferenceScreen();
        final SharedPreferences sp = screen.getSharedPreferences();
        // Pairs with the registration in onResume, so summaries are only updated while the screen
        // is in front.
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {
        if ("receive_scope".equals(preference.getKey())) {
            receiveScopePreference.setSummary(receiveScopePreference.getEntry());
            // The position of the current value in the list's value array is passed here, not the
            // parsed value. findIndexOfValue returns -1 when the value is absent, and -1 is
            // nonzero, so the checkbox is enabled in that case.
            updateAutoRetrieval(receiveScopePreference.findIndexOfValue(receiveScopePreference
                    .getValue()));
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Defaults to false when the launching intent has no such extra.
        simpleMode = getIntent().getBooleanExtra(
                "extra_key_is_simple_mode", false);

        final PreferenceScreen screen = getPreferenceScreen();
        final SharedPreferences sp = screen.getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        LogUtil.traceOut(TAG, "onSharedPreferenceChanged");

        if (TextUtils.isEmpty(key)) {
            LogUtil.debug(TAG, "key is empty.");
        } else {
            // Refreshes the summary when the stored scope changes from anywhere while the screen
            // is resumed.
            if (key.equals("receive_scope")) {
                receiveScopePreference.setSummary(receiveScopePreference.getEntry());
            }
        }

        LogUtil.traceIn(TAG, "onSharedPreferenceChanged");
    }

    @Override
    protected void setActionBarTitle() {
        actionBar.setTitle(getString(R.string.pref_receive_setting));
    }

}
