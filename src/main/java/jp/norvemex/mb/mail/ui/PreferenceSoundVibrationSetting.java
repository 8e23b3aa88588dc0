/*
 * Settings screen for notification sound, vibration pattern and lamp color. It reads the three
 * values from the default SharedPreferences, refreshes their summaries, and passes the same color,
 * sound and pattern to MessagingNotification's ringtone and general channels. This happens both in
 * loadPreferenceValues and on every preference change while the activity is resumed. Before
 * Android 13, the activity shows a toast and finishes if write-external-storage permission is
 * missing. A successful activity result sets a flag that skips the channel sync on the next
 * onResume.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.Toast;

import app.prefs.ProfileSettingManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preference.LampColorListPreference;
import jp.norvemex.mb.mail.preference.VibrateListPreference;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

/**
 * For sound vibration setting.
 */
public class PreferenceSoundVibrationSetting extends PreferenceBaseActivity implements OnSharedPreferenceChangeListener {

    private ListPreference vibratePatternPref;
    private RingtonePreference ringtonePref;
    private ListPreference lampColorPref;
    /**
     * Created in onCreate after super.onCreate; the ringtone summary is read from it rather than
     * from SharedPreferences.
     */
    private ProfileSettingManager settings;
    /**
     * Cleared by a successful activity result and restored by the next onResume, so that resume
     * skips syncChannelSettings exactly once.
     */
    private boolean reloadOnResume = true;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadPreferenceValues() {
        ringtonePref.setSummary(MessageUtil.getRingtoneName(getApplicationContext(),
                settings.getRingtone()));

        // This summary uses the list's current value; it is set again below after the stored value
        // is applied.
        lampColorPref.setSummary(lampColorPref.getEntry());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibrate pattern and lamp color both default to "2" when unset, which parses to index 2
        // below.
        String vibratePattern = sp.getString("pref_key_vibrate_patterns",
                "2");
        vibratePatternPref.setValue(vibratePattern);
        vibratePatternPref.setSummary(vibratePatternPref.getEntry());

        String lampColor = sp.getString("pref_key_lamp_color",
                "2");
        lampColorPref.setValue(lampColor);
        lampColorPref.setSummary(lampColorPref.getEntry());

        // An empty stored ringtone string becomes a null Uri for both channels, while a missing
        // key falls back to the default notification sound URI.
        String ringtone = sp.getString("pref_key_ringtone", "content://settings/system/notification_sound");
        // The same keys are read again and parsed to indexes; a non-numeric stored value makes
        // parseInt throw.
        int vibrateIndex = Integer.parseInt(sp.getString("pref_key_vibrate_patterns", "2"));
        int lampColorIndex = Integer.parseInt(sp.getString("pref_key_lamp_color", "2"));
        // The ringtone channel receives -1L as its second argument; the general channel gets the
        // same color, sound and pattern without it.
        MessagingNotification.ensureRingtoneChannel(getApplicationContext(),
                -1L,
                LampColorListPreference.colorOf(lampColorIndex),
                TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone),
                VibrateListPreference.getPattern(vibrateIndex));
        MessagingNotification.ensureGeneralChannel(getApplicationContext(),
                LampColorListPreference.colorOf(lampColorIndex),
                !TextUtils.isEmpty(ringtone) ? Uri.parse(ringtone) : null,
                VibrateListPreference.getPattern(vibrateIndex));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupPreferences() {
        // Clearing the screen first lets setup run again without duplicating preferences.
        setPreferenceScreen(null);

        addPreferencesFromResource(R.xml.preference_sound_vibration);

        vibratePatternPref = (ListPreference) findPreference("pref_key_vibrate_patterns");
        ringtonePref = (RingtonePreference) findPreference("pref_key_ringtone");
        lampColorPref = (ListPreference) findPreference("pref_key_lamp_color");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request returning RESULT_OK clears the flag, and onActivityResult runs before
        // onResume, so the following resume skips syncChannelSettings; other result codes leave
        // the flag unchanged.
        if (resultCode == RESULT_OK) {
            reloadOnResume = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only in landscape, and only when the lamp color dialog is showing, the list is scrolled
        // back to the selected index. The 400 ms delay lets the view lay out again before
        // setSelection runs.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final Dialog lampColorDialog = lampColorPref.getDialog();
            boolean isDialogActive = null != lampColorDialog && lampColorDialog.isShowing();
            if (isDialogActive) {
                final ListView listView = (ListView) lampColorDialog.findViewById(R.id.lamp_color_list);
                if (listView != null) {
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(((LampColorListPreference) lampColorPref).selectedIndex());
                        }
                    }, 400);
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() does not stop this method, so super.onCreate and the settings setup still run
        // after the toast.
        if (!MessageUtil.isAndroid13OrLater()
                && !PermissionUtil.hasPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MessageUtil.makeToast(getApplicationContext(), R.string.toast_no_storage_permission, Toast.LENGTH_LONG).show();
            finish();
        }

        super.onCreate(savedInstanceState);
        // settings is assigned only after super.onCreate returns.
        settings = new ProfileSettingManager(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {
        String key = preference.getKey();
        // The individual ringtone item opens the recipient picker with the set_individual_ringtone
        // flag; the click still passes to super afterwards.
        if ("pref_key_individual_ringtone".equals(key)) {
            Intent intent = new Intent(PreferenceSoundVibrationSetting.this, SelectRecipientTabsActivity.class);
            intent.putExtra("set_individual_ringtone", true);
            startActivity(intent);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        // The sync runs on every resume unless a successful result just cleared the flag, which is
        // restored here for the next time.
        if (reloadOnResume) {
            MessagingNotification.syncChannelSettings(getApplicationContext(),
                    -1L);
        } else {
            reloadOnResume = true;
        }

        // The permission is checked again on each resume, so a grant revoked while paused also
        // finishes the activity.
        if (!MessageUtil.isAndroid13OrLater()
                && !PermissionUtil.hasPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MessageUtil.makeToast(getApplicationContext(), R.string.toast_no_storage_permission, Toast.LENGTH_LONG).show();
            finish();
        }
        super.onResume();

        // Registered after super.onResume; onPause unregisters it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogUtil.traceOut("==PreferenceSoundVibrationSetting==",
                "onSharedPreferenceChanged");
        // An empty key only skips the summary refresh, and the channel update below still runs. It
        // runs for every changed key, including ones not handled here.
        if (TextUtils.isEmpty(key)) {
            // key is invalid.
            LogUtil.debug("==PreferenceSoundVibrationSetting==", "key is empty.");

        } else if (key.equals("pref_key_vibrate_patterns")) {
            vibratePatternPref.setSummary(vibratePatternPref.getEntry());

        } else if ("pref_key_ringtone".equals(key)) {
            ringtonePref.setSummary(MessageUtil.getRingtoneName(getApplicationContext(),
                    settings.getRingtone()));

        } else if ("pref_key_lamp_color".equals(key)) {
            lampColorPref.setSummary(lampColorPref.getEntry());
        }

        // The values are re-read from the changed SharedPreferences so that both channels reflect
        // the latest choice, with the same defaults as loadPreferenceValues.
        String ringtone = sharedPreferences.getString("pref_key_ringtone", "content://settings/system/notification_sound");
        int vibrateIndex = Integer.parseInt(sharedPreferences.getString("pref_key_vibrate_patterns", "2"));
        int lampColorIndex = Integer.parseInt(sharedPreferences.getString("pref_key_lamp_color", "2"));
        MessagingNotification.ensureRingtoneChannel(getApplicationContext(),
                -1L,
                LampColorListPreference.colorOf(lampColorIndex),
                TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone),
                VibrateListPreference.getPattern(vibrateIndex));
        MessagingNotification.ensureGeneralChannel(getApplicationContext(),
                LampColorListPreference.colorOf(lampColorIndex),
                !TextUtils.isEmpty(ringtone) ? Uri.parse(ringtone) : null,
                VibrateListPreference.getPattern(vibrateIndex));

        // Paired with traceOut at the top of the method.
        LogUtil.traceIn("==PreferenceSoundVibrationSetting==",
                "onSharedPreferenceChanged");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setActionBarTitle() {
        actionBar.setTitle(getString(R.string.preference_category_sound_vibration_illumination));
    }

}
