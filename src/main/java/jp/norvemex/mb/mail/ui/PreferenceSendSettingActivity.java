/*
 * Settings screen for outgoing mail. It inflates the send-setting preferences and fills three
 * checkboxes and two list preferences from the default SharedPreferences and a
 * ProfileSettingManager. setupPreferences must run before loadPreferenceValues, because the latter
 * dereferences the two list fields that setupPreferences assigns. While the activity is resumed it
 * listens for preference changes and keeps each list's summary equal to its chosen entry. Picking
 * compose charset value "0" shows the charset warning dialog, id 1.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import app.prefs.ProfileSettingManager;
import jp.norvemex.mb.mail.R;
import mail.util.LogUtil;
import mail.util.MessageUtil;

/**
 * For send setting.
 */
public class PreferenceSendSettingActivity extends PreferenceBaseActivity implements OnSharedPreferenceChangeListener {

    /**
     * Both list fields are assigned in setupPreferences and are null before it runs.
     */
    private ListPreference imageLimitationPref;
    private ListPreference composeCharsetPref;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadPreferenceValues() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // クオート返信設定
        Preference pref = findPreference("quote_reply_type");
        // findPreference returns null when a key is not on the inflated screen, so each checkbox
        // is guarded before the cast.
        if (pref != null) {
            ((CheckBoxPreference) pref).setChecked(sharedPreferences.getBoolean(pref.getKey(), false));
        }
        // 配信結果報告設定
        pref = findPreference("pref_key_smail_delivery_report");
        if (pref != null) {
            ((CheckBoxPreference) pref).setChecked(sharedPreferences.getBoolean(pref.getKey(), false));
        }
        // 送信確認設定
        pref = findPreference("pref_key_smail_send_confirm");
        // Unlike the two checkboxes above, send confirmation defaults to true when nothing is
        // stored.
        if (pref != null) {
            ((CheckBoxPreference) pref).setChecked(sharedPreferences.getBoolean(pref.getKey(), true));
        }

        // Image Limitation
        ProfileSettingManager settings = new ProfileSettingManager(this);
        // ListPreference values are strings, so the stored number is converted; a value matching
        // no entry leaves getEntry null and the summary empty.
        String limitation = String.valueOf(settings.getImageLimitation());
        imageLimitationPref.setValue(limitation);
        imageLimitationPref.setSummary(imageLimitationPref.getEntry());

        // Compose charset
        String oldCharset = composeCharsetPref.getValue();
        String charset = sharedPreferences.getString(composeCharsetPref.getKey(),
                settings.getDefaultComposeCharset());
        composeCharsetPref.setValue(charset);
        composeCharsetPref.setSummary(composeCharsetPref.getEntry());
        // For example, old "0" and new "1" discards dialog 1, while new "0" keeps it. parseInt
        // throws NumberFormatException on a non-numeric stored value.
        if (!charset.equals(oldCharset) && (Integer.parseInt(charset) != 0)) {
            removeDialog(1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupPreferences() {
        // Clearing the screen first lets setup run again without stacking a second copy of the
        // preferences.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preference_send_setting);

        MessageUtil.applyToPreferences(getPreferenceScreen(), simpleMode);

        imageLimitationPref = (ListPreference) findPreference("pref_key_image_limitation");
        composeCharsetPref = (ListPreference) findPreference(
                "pref_key_compose_charset");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 1 is the charset warning requested from onSharedPreferenceChanged; the OK button
        // has no listener, so it only dismisses.
        if (1 == id) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_warning_shift_jis_charset_title)
                    .setMessage(R.string.dialog_warning_shift_jis_charset_message)
                    .setPositiveButton(android.R.string.ok,null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no change callbacks arrive while paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {
        String key = preference.getKey();

        // Image Limitation
        if ("pref_key_image_limitation".equals(key)) {
            imageLimitationPref.setSummary(imageLimitationPref.getEntry());
        }
        // Compose charset
        else if ("pref_key_compose_charset".equals(key)) {
            composeCharsetPref.setSummary(composeCharsetPref.getEntry());
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // simpleMode is refreshed from the intent on each resume and is applied the next time
        // setupPreferences runs.
        simpleMode = getIntent().getBooleanExtra("extra_key_is_simple_mode", false);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogUtil.traceOut("==PreferenceSendSettingActivity==",
                "onSharedPreferenceChanged");
        if (TextUtils.isEmpty(key)) {
            // key is invalid.
            LogUtil.debug("==PreferenceSendSettingActivity==", "key is empty.");

        } else if (key.equals("pref_key_image_limitation")) {
            imageLimitationPref.setSummary(imageLimitationPref.getEntry());

        } else if ("pref_key_compose_charset".equals(key)) {
            composeCharsetPref.setSummary(composeCharsetPref.getEntry());
            // Only value "0" raises the warning; parseInt throws if the stored value is not
            // numeric.
            if (Integer.parseInt(composeCharsetPref.getValue()) == 0) {
                showDialog(1);
            }
        }
        // traceOut opens the method and traceIn closes it, the reverse of what the names suggest.
        LogUtil.traceIn("==PreferenceSendSettingActivity==",
                "onSharedPreferenceChanged");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setActionBarTitle() {
        actionBar.setTitle(getString(R.string.preference_category_mail_send));
    }
}
