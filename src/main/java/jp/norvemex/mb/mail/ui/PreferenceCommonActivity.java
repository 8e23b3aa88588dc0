/*
 * Builds the common mail settings screen from an XML preference resource. It drops entries that
 * the saved operator, platform support or profile state rule out, and fills checkbox and list
 * values from the default shared preferences and the profile manager. Tapping a navigation entry
 * opens a sub-settings activity; below Android 13 the sound entry first requests storage write
 * permission and continues in the permission callback. While resumed, the activity listens for
 * preference changes so it can recreate itself on a colour style change, refresh the notice mode
 * summary and clear the preset thread-mode flag. Intent extras can open the ads or spam folder
 * dialog on first creation only.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.OperatorManager;
import mail.util.PermissionUtil;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preference.AdsDisplayListPreference;
import jp.norvemex.mb.mail.preference.ColorStyleListPreference;
import jp.norvemex.mb.mail.preference.CustomCheckBoxPreference;
import jp.norvemex.mb.mail.preference.CustomListPreference;
import jp.norvemex.mb.mail.preference.SpamPreference;

/**
 * メール全般設定画面。
 */
public class PreferenceCommonActivity extends PreferenceBaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "==PreferenceCommonActivity==";

    /**
     * Passed to the permission request from the sound and vibration entry and matched again in
     * onRequestPermissionsResult to continue that navigation.
     */
    private static final int REQUEST_CODE_RINGTONE = 10;

    private CustomCheckBoxPreference newComposerUiPreference;

    private CustomCheckBoxPreference concatenatedSmsPreference;

    private CustomCheckBoxPreference autoSaveDraftPreference;

    /**
     * Holds a CustomListPreference cast in setupPreferences; its summary is kept equal to the
     * selected entry label.
     */
    private ListPreference messageNoticeModePreference;

    /**
     * setupPreferences removes this entry from the screen and sets the field to null, so its
     * null-guarded branch in loadPreferenceValues is skipped once setup has run.
     */
    private CheckBoxPreference newMessageDialogPreference;

    /**
     * Null when the saved operator is not a carrier sender, because the entry is then removed in
     * setupPreferences.
     */
    private ColorStyleListPreference colorStylePreference;

    /**
     * Kept so that onResume can remove this entry, together with decorePicturePreference, after
     * setup.
     */
    private Preference pictogramSettingPreference;

    private Preference decorePicturePreference;

    /**
     * Read from an intent extra in onCreate; when true, onPostCreate opens the ads display dialog.
     */
    private boolean displayAdsSetting = false;

    private boolean spamMailSetting = false;

    /**
     * Non-null only when the activity was recreated from saved state; onResume then checks for
     * interrupted operations.
     */
    private Bundle savedState = null;

    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_BACKUP_FINISH_FAILED = 0;

    private static final int DIALOG_RESTORE_FINISH_FAILED = 1;

    private static final int DIALOG_IMPORT_FINISH_FAILED = 2;

    /**
     * Markers still set in shared preferences mean a backup, restore or import did not finish. At
     * most one dialog is shown, with backup first, then restore, then import. For example, if both
     * backup and import are true, only the backup dialog appears and the import branch does not
     * run.
     */
    private void showOngoingOperationDialogs() {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        boolean backupFailed = sharedPrefs.getBoolean(
                "temp_pref_for_resume_state_backup_ongoing", false);
        boolean restoreFailed = sharedPrefs.getBoolean(
                "temp_pref_for_resume_state_restore_ongoing", false);
        boolean importFailed = sharedPrefs.getBoolean(
                "temp_pref_for_resume_state_import_ongoing", false);
        if (backupFailed || restoreFailed || importFailed) {
            if (backupFailed) {
                showDialog(DIALOG_BACKUP_FINISH_FAILED);
            } else if (restoreFailed) {
                showDialog(DIALOG_RESTORE_FINISH_FAILED);
            } else if (importFailed) {
                // Only on the import path is the profile marked as having completed the import
                // from the standard message app.
                ProfileSettingManager profile = new ProfileSettingManager(this);
                profile.setHadCompleteImportFromStdMsgApp(true);
                showDialog(DIALOG_IMPORT_FINISH_FAILED);
            }
            // Runs once whenever any marker was found, whichever dialog was chosen, so all
            // resume-state keys are cleared together.
            PreferenceMailSaveLoadActivity.removeResumeStateKeys(sharedPrefs);
        }
    }

    /**
     * Builds a confirmation dialog with the shared alert icon and a single OK button; its null
     * listener means the button does nothing beyond closing the dialog.
     */
    private Dialog buildResultDialog(int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon"));
        builder.setTitle(R.string.confirm);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.alert_dialog_ok, null);
        return builder.create();
    }

    /**
     * Maps a stored style value to its display name by index in two parallel arrays. If the value
     * matches the third entry of color_style_values, the third entry of color_style_names is
     * returned. A value with no match returns null.
     */
    private String getColorStyleName (String colorStyleValue) {

        String[] colorStyleValues = getResources().getStringArray(R.array.color_style_values);
        String[] colorStyleNames = getResources().getStringArray(R.array.color_style_names);

        for (int i = 0; i < colorStyleValues.length; i++) {
            if (colorStyleValues[i].equals(colorStyleValue)) {
                return colorStyleNames[i];
            }
        }
        return null;
    }

    /**
     * 広告表示設定ダイアログを表示するメソッド。
     */
    private void showAdsDisplayDialog() {
        // Looked up by key on each call rather than kept in a field, so it uses the entry
        // currently attached to the screen.
        AdsDisplayListPreference adsDisplayListPreference = (AdsDisplayListPreference)
                findPreference("pref_key_is_ads_display");
        adsDisplayListPreference.showDialog(null);
    }

    /**
     * スパムメールフォルダ設定ダイアログを表示するメソッド。
     */
    private void showSpamFolderDialog() {
        SpamPreference spamPreference = (SpamPreference)
                findPreference("pref_key_spam_mail_folder");
        spamPreference.showDialog(null);
    }

    @Override
    protected void loadPreferenceValues() {
        // Each checkbox below is looked up by key and skipped when absent. An entry removed from
        // the screen, such as concatenated SMS on unsupported devices, is not found by
        // findPreference.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Preference newComposerUiUpPreference =
                (Preference)findPreference("pref_key_new_composer_ui");
        // Per-key defaults when no value is stored: new composer UI, auto save draft and double
        // enlarge default to checked, while concatenated SMS, thread subject, thread mode and spam
        // folder default to unchecked.
        if (newComposerUiUpPreference != null) {
            ((CheckBoxPreference)newComposerUiUpPreference).setChecked(sharedPreferences.getBoolean(
                    newComposerUiUpPreference.getKey(), true));

        }

        Preference concatenatedSmsUpPreference =
                (Preference)findPreference("pref_key_concatenated_sms");
        if (concatenatedSmsUpPreference != null) {
            ((CheckBoxPreference)concatenatedSmsUpPreference).setChecked(sharedPreferences.getBoolean(
                    concatenatedSmsUpPreference.getKey(), false));
        }

        Preference autoSaveDraftUpPreference =
                (Preference)findPreference("pref_key_auto_save_draft");
        if (autoSaveDraftUpPreference != null) {
            ((CheckBoxPreference)autoSaveDraftUpPreference).setChecked(sharedPreferences.getBoolean(
                    autoSaveDraftUpPreference.getKey(), true));
        }

        Preference threadMessageListSubjectUpPreference =
                (Preference)findPreference("pref_key_thread_message_list_subject");
        if (threadMessageListSubjectUpPreference != null) {
            ((CheckBoxPreference)threadMessageListSubjectUpPreference).setChecked(sharedPreferences.getBoolean(
                    threadMessageListSubjectUpPreference.getKey(), false));
        }

        Preference enlargeUpPreference =
                (Preference)findPreference("pref_key_double_enlarge_image");
        if (enlargeUpPreference != null) {
            ((CheckBoxPreference)enlargeUpPreference).setChecked(sharedPreferences.getBoolean(
                    enlargeUpPreference.getKey(), true));
        }

        Preference threadModeUpPreference = (Preference)findPreference("message_thread_mode");
        if (threadModeUpPreference != null) {
            ((CheckBoxPreference)threadModeUpPreference).setChecked(sharedPreferences.getBoolean(
                    threadModeUpPreference.getKey(), false));
        }

        Preference spamModeUpPreference = (Preference)findPreference("pref_key_spam_mail_folder");
        if (spamModeUpPreference != null) {
            ((SpamPreference)spamModeUpPreference).setChecked(sharedPreferences.getBoolean(
                    spamModeUpPreference.getKey(), false));
        }

        // The profile manager, not shared preferences, supplies the notice mode and the colour
        // style.
        ProfileSettingManager profile = new ProfileSettingManager(this);
        if (newMessageDialogPreference != null) {
            String newMessageDialogKey = "pref_key_enable_new_message_dialog";
            boolean newMessageDialogValue = sharedPreferences.getBoolean(newMessageDialogKey, true);
            newMessageDialogPreference.setChecked(newMessageDialogValue);
        }

        if (messageNoticeModePreference != null) {
            // The profile stores the notice mode as a number, so it is converted to a string to
            // match the list values before the summary is set to the selected label.
            messageNoticeModePreference.setValue(
                    String.valueOf(profile.getMessageNoticeMode()));
            messageNoticeModePreference.setSummary(messageNoticeModePreference.getEntry());
        }

        if (colorStylePreference != null) {
            // Skipped for non-carrier operators because the field is null in that case.
            colorStylePreference.setValue(profile.getColorStyleName());
        }
    }

    public boolean getDisplayAdsSetting() {
        return displayAdsSetting;
    }

    public boolean getSpamMailSetting() {
        return spamMailSetting;
    }

    @Override
    protected void setupPreferences() {
        // Dropping the current screen makes the next call inflate a fresh root instead of
        // appending to an existing one, so a repeated setup does not duplicate entries.
        setPreferenceScreen(null);

        // 設定値の読み込み
        addPreferencesFromResource(R.xml.preference_common_setting);
        MessageUtil.applyToPreferences(getPreferenceScreen(), isSimpleMode());

        PreferenceScreen root = getPreferenceScreen();
        newMessageDialogPreference =
                (CustomCheckBoxPreference) findPreference("pref_key_enable_new_message_dialog");
        messageNoticeModePreference =
                (CustomListPreference) findPreference("pref_key_message_notice_mode");

        // Removed unconditionally, which is why the field is cleared right after.
        root.removePreference(newMessageDialogPreference);
        newMessageDialogPreference = null;

        String saved = OperatorManager.getInstance(this).getSavedOperator();
        String colorStylePrefKey = "pref_key_color_style_name";
        colorStylePreference = (ColorStyleListPreference) findPreference(colorStylePrefKey);

        // The colour style entry stays only when the saved operator is a carrier sender.
        if (!MessageUtil.isCarrierSender(saved)) {
            root.removePreference(colorStylePreference);
            colorStylePreference = null;
        }

        //New Compose UI
        newComposerUiPreference =
                (CustomCheckBoxPreference)findPreference("pref_key_new_composer_ui");
        // Titles and summaries come from ResourceManager by resource name, not from generated R
        // ids.
        newComposerUiPreference.setTitle(
                ResourceManager.getString("new_composer_setting_title"));
        newComposerUiPreference.setSummary(
                ResourceManager.getString("new_composer_setting_description"));

        //Concatenated SMS
        concatenatedSmsPreference =
            (CustomCheckBoxPreference)findPreference("pref_key_concatenated_sms");
        // When supported, the summary is the description followed by the warning text. The warning
        // is shrunk to 80 percent size across its full length, while the description keeps its
        // normal size.
        if (MessageUtil.isSupported()) {
            concatenatedSmsPreference.setTitle(
                    ResourceManager.getString("concatenated_sms_setting_title"));
            String descriptionString =
                    ResourceManager.getString("concatenated_sms_setting_description");
            String warningString =
                    ResourceManager.getString("concatenated_sms_setting_description_warning");
            SpannableString spannable = new SpannableString(warningString);
            spannable.setSpan(new RelativeSizeSpan((float)0.8), 0, spannable.length(), 0);
            SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
            spannableBuilder.append(descriptionString);
            spannableBuilder.append(spannable);
            concatenatedSmsPreference.setSummary(spannableBuilder);
        } else {
            // The field still references the detached entry, but it is no longer shown or found by
            // key.
            root.removePreference(concatenatedSmsPreference);
        }

        //AutoSaveDraft
        autoSaveDraftPreference =
                (CustomCheckBoxPreference)findPreference("pref_key_auto_save_draft");
        autoSaveDraftPreference.setTitle(
                ResourceManager.getString("auto_save_draft_title"));
        autoSaveDraftPreference.setSummary(
                ResourceManager.getString("auto_save_draft_description"));
        // Stored here and removed in onResume when the platform or profile state excludes them.
        pictogramSettingPreference = findPreference("pref_key_my_pictogram_setting");
        decorePicturePreference = findPreference("pref_key_decore_picture_setting");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onResume, which only receives no bundle.
        savedState = savedInstanceState;
        // Both extras default to false, so a plain launch opens neither dialog.
        displayAdsSetting = getIntent().getBooleanExtra("extra_display_ads_setting", false);
        spamMailSetting = getIntent().getBooleanExtra("extra_spam_mail_setting", false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_BACKUP_FINISH_FAILED:
                return buildResultDialog(R.string.internal_backup_finish_failed);
            case DIALOG_RESTORE_FINISH_FAILED:
                return buildResultDialog(R.string.restore_import_finish_failed);
            case DIALOG_IMPORT_FINISH_FAILED:
                return buildResultDialog(R.string.import_messages_failed);
            default:
                // Unknown ids are left to the superclass.
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so change callbacks only arrive while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 広告表示設定が指定されているときはダイアログを表示、もう一度回転した場合再度呼び出さない
        if (displayAdsSetting && savedInstanceState == null) {
            showAdsDisplayDialog();
        }
        // 迷惑メール設定が指定されているときはダイアログを表示、もう一度回転した場合再度呼び出さない
        if (spamMailSetting && savedInstanceState == null) {
            showSpamFolderDialog();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Each known key selects one sub-settings activity. Any other key leaves the intent null,
        // so only the superclass handling runs.
        final String key = preference.getKey();
        Intent intent = null;

        if ("pref_key_sound_vibration".equals(key)) {
            // Below Android 13 the sound screen needs storage write permission. Without it the
            // request is made and nothing opens here; the activity is started from
            // onRequestPermissionsResult once the permission is granted.
            if (!MessageUtil.isAndroid13OrLater() &&
                    !PermissionUtil.hasPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        REQUEST_CODE_RINGTONE);
                return false;
            }
            intent = new Intent(getApplicationContext(), PreferenceSoundVibrationSetting.class);
        } else if ("pref_key_font_scale".equals(key)) {
            intent = new Intent(getApplicationContext(), FontSizeSettingActivity.class);
        } else if ("pref_key_my_pictogram_setting".equals(key)) {
            intent = new Intent(getApplicationContext(), MyPictogramSettingActivity.class);
        } else if ("pref_key_decore_picture_setting".equals(key)) {
            intent = new Intent(getApplicationContext(), DecorePictureSettingActivity.class);
        } else if ("pref_key_backup_restore".equals(key)) {
            intent = new Intent(getApplicationContext(), PreferenceMailSaveLoadActivity.class);
        } else if ("pref_key_initialition".equals(key))     {
            intent = new Intent(getApplicationContext(), PreferenceInitializationActivity.class);
        } else if ("pref_key_advanced_setting".equals(key)) {
            intent = new Intent(getApplicationContext(), PreferenceAdvancedSettingActivity.class);
        }

        if (intent != null) {
            // Reordering brings an existing instance of the target activity forward instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        // The superclass is consulted even after an activity was started, and its result is
        // returned.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // Any denial produces a permission toast instead of opening the screen, and the
                // user must tap the entry again.
                if (PermissionUtil.isAllGranted(grantResults)) {
                    Intent intent = new Intent(getApplicationContext(),
                            PreferenceSoundVibrationSetting.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    PermissionUtil.makePermissionToast(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            PermissionUtil.PermissionKey.SETTING_RINGTONE).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProfileSettingManager profile = new ProfileSettingManager(this);
        // The pictogram and decoration entries are hidden on Android R or later, or when the
        // profile reports an external APK version of zero. Because this runs on every resume, a
        // later resume may try to remove entries that are already gone.
        if (MessageUtil.isAndroidROrLater() || profile.getExternalApkVersion() == 0) {
            getPreferenceScreen().removePreference(pictogramSettingPreference);
            getPreferenceScreen().removePreference(decorePicturePreference);
        }

        // Registration happens on every resume and is undone in onPause.
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Interrupted-operation dialogs are checked only after a recreation, not on a fresh
        // launch.
        if (savedState != null) {
            showOngoingOperationDialogs();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogUtil.traceOut(TAG, "onSharedPreferenceChanged");

        // A null or empty key is only logged.
        if (TextUtils.isEmpty(key)) {
            LogUtil.debug(TAG, "key is empty.");
        } else if (findPreference(key) != null) {
            if ("pref_key_color_style_name".equals(key)) {
                ProfileSettingManager profile = new ProfileSettingManager(this);
                String colorStyle = profile.getColorStyleName();
                // The theme in use, themeName, is compared with the stored style. If themeName is
                // "a" and the style is "b", or themeName is "a" and the style is null, they
                // differ. If both are null, or both are "a", nothing happens.
                boolean isDiffer = (themeName == null && colorStyle != null);
                isDiffer |= (themeName != null && !themeName.equals(colorStyle));

                if (isDiffer) {
                    // The name can be null when the style value is not in the resource arrays; it
                    // is then passed to the toast format as is.
                    String colorStyleName = getColorStyleName(colorStyle);
                    MessageUtil.makeToast(this,
                            getString(R.string.toast_color_style_changed, colorStyleName),
                            Toast.LENGTH_LONG).show();

                    // The toast is shown before recreating, so the screen is rebuilt under the new
                    // style.
                    recreate();
                }
            }

            if ("pref_key_message_notice_mode".equals(key)) {
                if (messageNoticeModePreference != null) {
                    messageNoticeModePreference.setSummary(messageNoticeModePreference.getEntry());
                }
            }
            if ("message_thread_mode".equals(key)) {
                //ユーザーが操作されたらチェックを外す
                SharedPreferences shared = PreferenceManager
                        .getDefaultSharedPreferences(this);
                // The flag is written only when the key already exists, so a missing key is not
                // created. commit writes synchronously before the callback returns.
                if (shared.contains("pref_key_thread_mode_set_by_preset")){
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putBoolean("pref_key_thread_mode_set_by_preset", false);
                    editor.commit();
                }
            }
        }
        LogUtil.traceIn(TAG, "onSharedPreferenceChanged");
    }

    @Override
    protected void setActionBarTitle() {
        // actionBar is the base activity's field; the title comes from the common settings string.
        actionBar.setTitle(getString(R.string.pref_common_setting));
    }
}
