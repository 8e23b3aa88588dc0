/*
 * Lets the user restore default settings, clear the recent-recipients list and reset preinstalled
 * contents, each behind a confirmation dialog opened from onPreferenceTreeClick. Restoring
 * defaults goes through resetPreferences, which snapshots a fixed set of keys, clears the default
 * preferences, writes the snapshot back and then reapplies presets and notification channels. The
 * preinstall reset needs the write-storage permission first, then runs on a background task owned
 * by a retained fragment whose flags outlive configuration changes. The static progress dialog and
 * the fragment's resetRunning and resetDone flags tie that task to whichever activity instance is
 * current, so Back is blocked while it runs and the spinner is removed when it ends.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import mail.util.MessageUtil;
import mail.util.OperatorManager;
import mail.util.PermissionUtil;
import mail.util.PreinstallUtil;
import mail.util.PresetPrefs;
import mail.util.StorageUtil;

import java.util.HashMap;
import java.util.Map;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preference.LampColorListPreference;
import jp.norvemex.mb.mail.preference.VibrateListPreference;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MessagingNotification;

/**
 * Preference screen for restoring the default settings and resetting
 * recently used lists and preinstalled contents.
 */
public class PreferenceInitializationActivity extends PreferenceBaseActivity {
    /**
     * Found or created under the tag "state" in onCreate, so it is null before that and every
     * later use assumes onCreate has already run.
     */
    private RetainedFragment retainedFragment;
    /**
     * Static so the fragment's onPreExecute can style it; it is set only when the framework builds
     * DIALOG_RESETTING, which showDialog does before styleDialogPanels is called.
     */
    private static Dialog progressDialog = null;
    /**
     * Managed-dialog ids for showDialog and onCreateDialog; removeDialog on DIALOG_RESETTING
     * discards the cached instance, so the next showDialog builds a fresh one.
     */
    private static final int DIALOG_RESTORE_DEFAULTS = 1;
    private static final int DIALOG_RESET_RECENTLY_USE = 2;
    private static final int DIALOG_RESET_PREINSTALL = 3;
    private static final int DIALOG_RESETTING = 4;
    /**
     * Request code for the storage permission; it belongs to a separate id space from the dialog
     * ids, so sharing the value 1 with DIALOG_RESTORE_DEFAULTS does not clash.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 1;

    /**
     * Create a dialog box for confirming the reset of the preinstalled contents.
     *
     * @return {@code AlertDialog}
     */
    private AlertDialog createRestoreDefaultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()));
        builder.setTitle(R.string.confirm_restore_default_setting_title);
        builder.setMessage(R.string.confirm_to_reset_preinstall);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The reset starts here only if the permission is already held; otherwise the
                // answer arrives in onRequestPermissionsResult, which starts the same reset when
                // it is granted.
                if (PermissionUtil.hasPermission(PreferenceInitializationActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    retainedFragment.startReset();
                } else {
                    PermissionUtil.requestPermission(PreferenceInitializationActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_STORAGE);
                }
            }
        });
        // A null listener just dismisses the dialog with no further action.
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    /**
     * Dialog box for resetting recently used lists is created.
     *
     * @return {@code AlertDialog}
     */
    private AlertDialog createResetRecentlyUsedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()));
        builder.setTitle(R.string.confirm_restore_default_setting_title);
        builder.setMessage(R.string.confirm_to_reset_recently_used_lists);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Deletes on the UI thread through the content resolver, with no progress dialog.
                deleteRecentlyUsedLists();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    /**
     * Created to display a progress dialog when resetting the contents of the preinstall
     *
     * @return {@code ProgressDialog}
     */
    private ProgressDialog createResettingProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIcon(ResourceManager.getDrawableId("ic_dialog_processing", isSimpleMode()));
        dialog.setTitle(R.string.resetting);
        dialog.setMessage(getString(R.string.resetting_preinstall));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays up until onPostExecute or onPostCreate removes it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Resets the default SharedPreferences while keeping the keys read below; setZeroVersion true
     * also drops the Wi-Fi user setup values, and keepLocalNumber true keeps the local phone
     * number and mail address. Everything runs on the calling thread, including the synchronous
     * commit.
     */
    static void resetPreferences(Context context, boolean setZeroVersion,
                                 boolean keepLocalNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each kept value is read with a default before the clear, so a missing key is written
        // back as that default rather than left absent; for example a never-stored
        // application_version_code comes back as 0, and next_update_thread_rule_message_id as -1.
        int appVersion = prefs.getInt("application_version_code", 0);
        int externalApkVersion = prefs.getInt("pref_key_external_apk_version", 0);

        String localNumber = null;
        String localMail = null;
        // Read only when it will be restored; if the key is absent, the default string from
        // resources is what gets written back.
        if (keepLocalNumber) {
            localNumber = prefs.getString("pref_key_local_phone_number",
                    context.getString(R.string.pref_mail_address_phone_number_default_value));
            localMail = prefs.getString("pref_key_local_mail_address",
                    context.getString(R.string.pref_mail_address_phone_number_default_value));
        }
        boolean agreed = prefs.getBoolean("pref_key_terms_of_service_agreed_flag", false);
        SharedPreferences.Editor editor = prefs.edit();

        boolean finishThreadAndGroup = prefs.getBoolean("finish_regroup_thread", false);
        boolean needUpdateThreadAndGroup = prefs.getBoolean("need_update_thread_and_group", false);
        boolean isRegroupInterrupt = prefs.getBoolean("is_regroup_interrupt", false);
        long nextMessageId = prefs.getLong("next_update_thread_rule_message_id", -1);

        // Keep the preinstall completion flags
        Map<String, Boolean> prefsFinishPreinstall = new HashMap<String, Boolean>();
        // Matching is by prefix, so every flag starting with finish_preinstall or
        // finish_reset_preinstall survives, however many exist; the cast requires each such value
        // to be a Boolean.
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()) {
            if (key.startsWith("finish_preinstall")
                    || key.startsWith("finish_reset_preinstall")) {
                prefsFinishPreinstall.put(key, (Boolean) all.get(key));
            }
        }
        boolean isPrefForResumeStateRestoreOngoing = prefs.getBoolean(
                "temp_pref_for_resume_state_restore_ongoing",
                false);
        boolean isBackupRestoreOngoing =
                prefs.getBoolean("is_backup_restore_ongoing", false);
        // Unlike the other flags this defaults to true, so a store that never held it reads as
        // finished after the reset.
        boolean isFinishedRestore =
                prefs.getBoolean("is_finished_restore", true);
        boolean isImportFromStdMsgAppOngoing =
                prefs.getBoolean("is_import_from_stdmsgapp_ongoing", false);

        boolean adsDisplayNotificationFlag =
                prefs.getBoolean("pref_key_ads_display_notification_flag",
                        false);
        long lastSentTime = prefs.getLong("ga_last_sent_time",
                -2592000000L);

        boolean isWifiUserSetupCompleted = prefs.getBoolean("pref_key_wifi_user_set_up",
                false);
        String wifiUserImsi = prefs.getString("wifi_user_imsi", null);
        String wifiUserMailAddress = prefs.getString("wifi_user_mail_address", null);
        String wifiUserPassword = prefs.getString("wifi_user_password", null);

        // Operator state comes from OperatorManager rather than from these preferences, and it is
        // written back under the pref_key_* operator keys after the clear.
        OperatorManager opeMgr = OperatorManager.getInstance(context);
        String currentOperator = opeMgr.getSavedOperator();
        String newOperator = opeMgr.getCurrentOperator();
        boolean needReinstallMsg = opeMgr.needsReinstallMessages();
        boolean needReinstallRes = opeMgr.needsReinstallResources();

        int resetPreinstallVersion = prefs.getInt("pref_key_installed_preset_message_version_code", 0);
        int installedMsgIndex = prefs.getInt("pref_key_installed_external_msg_index", -1);

        boolean isInboxSubfolderFoldStatus = prefs.getBoolean("pref_inbox_subfolder_fold_status", true);
        boolean isSentboxSubfolderFoldStatus = prefs.getBoolean("pref_sentbox_subfolder_fold_status", true);
        boolean isDeliverReportWarning = prefs.getBoolean("pref_key_disable_delivery_report_warning", false);
        boolean isNoSdcardAlertShow = prefs.getBoolean("pref_key_nosdcard_notified", false);
        boolean isGuideScroll = prefs.getBoolean("pref_key_scroll_guide_confirm_dialog", true);

        // SharedPreferences applies clear() before the puts of the same editor at commit time, so
        // the snapshot written below survives whatever the call order.
        editor.clear();
        editor.putBoolean("temp_pref_for_resume_state_restore_ongoing",
                isPrefForResumeStateRestoreOngoing);
        editor.putBoolean("is_backup_restore_ongoing", isBackupRestoreOngoing);
        editor.putBoolean("is_finished_restore", isFinishedRestore);
        editor.putInt("application_version_code", appVersion);
        editor.putBoolean("is_import_from_stdmsgapp_ongoing", isImportFromStdMsgAppOngoing);
        editor.putInt("pref_key_external_apk_version", externalApkVersion);

        if (keepLocalNumber) {
            editor.putString("pref_key_local_phone_number", localNumber);
            editor.putString("pref_key_local_mail_address", localMail);
        }

        editor.putBoolean("finish_regroup_thread", finishThreadAndGroup);
        editor.putBoolean("need_update_thread_and_group", needUpdateThreadAndGroup);
        editor.putBoolean("is_regroup_interrupt", isRegroupInterrupt);
        editor.putLong("next_update_thread_rule_message_id", nextMessageId);

        for (String key : prefsFinishPreinstall.keySet()) {
            editor.putBoolean(key, prefsFinishPreinstall.get(key));
        }

        // With setZeroVersion true, the Wi-Fi user keys are left out and are absent after the
        // commit.
        if (!setZeroVersion) {
            editor.putBoolean("pref_key_wifi_user_set_up", isWifiUserSetupCompleted);
            editor.putString("wifi_user_imsi", wifiUserImsi);
            editor.putString("wifi_user_mail_address", wifiUserMailAddress);
            editor.putString("wifi_user_password", wifiUserPassword);
        }

        editor.putLong("ga_last_sent_time", lastSentTime);
        editor.putBoolean("pref_key_ads_display_notification_flag", adsDisplayNotificationFlag);
        editor.putString("pref_key_current_operator", currentOperator);
        editor.putString("pref_key_new_operator", newOperator);
        editor.putBoolean("pref_key_need_reinstall_messages", needReinstallMsg);
        editor.putBoolean("pref_key_need_reinstall_resources", needReinstallRes);
        editor.putInt("pref_key_installed_preset_message_version_code", resetPreinstallVersion);
        editor.putInt("pref_key_installed_external_msg_index", installedMsgIndex);
        editor.putBoolean("pref_inbox_subfolder_fold_status", isInboxSubfolderFoldStatus);
        editor.putBoolean("pref_sentbox_subfolder_fold_status", isSentboxSubfolderFoldStatus);
        editor.putBoolean("pref_key_scroll_guide_confirm_dialog", isGuideScroll);
        editor.putBoolean("pref_key_disable_delivery_report_warning", isDeliverReportWarning);
        editor.putBoolean("pref_key_nosdcard_notified", isNoSdcardAlertShow);
        editor.putBoolean("pref_key_terms_of_service_agreed_flag", agreed);
        // commit() writes synchronously, so the preset and channel steps below run against the
        // already reset store.
        editor.commit();

        // Called only after the cleared and restored values are committed.
        PresetPrefs.applyPresets(null);

        // Both indices parse to 2 and select the lamp color and vibration pattern; they are paired
        // with the system default notification sound for both channels below.
        int vibrationPattern = Integer.parseInt("2");
        int lampColor = Integer.parseInt("2");
        MessagingNotification.ensureRingtoneChannel(context, -1L, LampColorListPreference.colorOf(lampColor), Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString()), VibrateListPreference.getPattern(vibrationPattern));
        MessagingNotification.ensureGeneralChannel(context, LampColorListPreference.colorOf(lampColor), Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString()), VibrateListPreference.getPattern(vibrationPattern));
    }

    /**
     * Left empty; nothing is read into this screen's entries.
     */
    @Override
    protected void loadPreferenceValues() {
    }

    public void deleteRecentlyUsedLists() {
        // No selection is passed, so the provider is asked to delete all recent recipients.
        getContentResolver().delete(MailContract.RecentRecipients.contentUri, null, null);
    }

    @Override
    protected boolean isBackBlocked() {
        // Back stays blocked while the preinstall reset runs; the flag lives in the retained
        // fragment, so it still holds after a rotation.
        return retainedFragment.resetRunning;
    }

    @Override
    protected void setupPreferences() {
        // Clearing the screen first makes the XML inflate into a new screen instead of adding its
        // entries to an earlier one.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preference_initialization);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Save data by using Fragment.
        FragmentManager fm = getFragmentManager();
        // Finding a fragment under "state" means the activity is being rebuilt, so the running
        // task and its flags carry on; a new fragment is added only on first creation.
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("state");
        // create the fragment and data the first time
        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            // The transaction commits asynchronously, but the field is assigned directly, so its
            // flag fields can be read at once.
            fm.beginTransaction().add(retainedFragment, "state").commit();
        }
        // On Android R or later the preinstall reset entry is removed, so DIALOG_RESET_PREINSTALL
        // cannot be opened from this screen.
        if (MessageUtil.isAndroidROrLater()) {
            Preference mPreference = findPreference("pref_key_reset_preinstall");
            getPreferenceScreen().removePreference(mPreference);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_RESTORE_DEFAULTS:
                return new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()))
                        .setTitle(R.string.confirm_restore_default_setting_title)
                        .setMessage(R.string.confirm_to_restore_default)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // true drops the Wi-Fi user values, and false discards the local
                                // number and mail address as well.
                                resetPreferences(PreferenceInitializationActivity.this, true, false);
                                // Recreate when the color style was changed by the reset
                                ProfileSettingManager psm = new ProfileSettingManager(PreferenceInitializationActivity.this);
                                String savedTheme = psm.getColorStyleName();
                                // Recreates when the color style after the reset differs from the
                                // theme this activity was built with, for example themeName null
                                // with a non-null saved style, or two unequal names; both null
                                // means no recreate.
                                if (themeName == null && savedTheme != null || (themeName != null && !themeName.equals(savedTheme))) {
                                    recreate();
                                    MessageUtil.updateWidgetMode(PreferenceInitializationActivity.this, true);
                                }
                                // These banner values are written after resetPreferences has
                                // committed, so they stay rather than being cleared; apply() saves
                                // asynchronously.
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("is_checked_hide_banner_dialog", false);
                                editor.putBoolean("is_checked_hide_sup_end_banner_dialog", false);
                                editor.putLong("banner_start_hide_time", 0);
                                editor.putLong("sup_end_banner_start_hide_time", 0);
                                editor.apply();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create();
            case DIALOG_RESET_RECENTLY_USE:
                return createResetRecentlyUsedDialog();
            case DIALOG_RESET_PREINSTALL:
                return createRestoreDefaultDialog();
            case DIALOG_RESETTING:
                // Kept in the static field so the fragment can style this same instance right
                // after showDialog returns.
                progressDialog = createResettingProgressDialog();
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Removes the spinner if the task finished while no activity was attached, or if state is
        // restored without the marker from onRetainNonConfigurationInstance, meaning a restart
        // that was not a configuration change; otherwise the non-cancelable restored dialog would
        // stay up.
        if (retainedFragment.resetDone ||
                (getLastNonConfigurationInstance() == null && savedInstanceState != null)) {
            removeDialog(DIALOG_RESETTING);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if ("pref_key_restore_default_setting".equals(key)) {
            showDialog(DIALOG_RESTORE_DEFAULTS);
        } else if ("pref_key_reset_recently_used_lists".equals(key)) {
            showDialog(DIALOG_RESET_RECENTLY_USE);
        } else if ("pref_key_reset_preinstall".equals(key)) {
            showDialog(DIALOG_RESET_PREINSTALL);
        }
        // Delegates to the base class for every key, including the ones that just opened a dialog.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Holds the reset task's state; setRetainInstance keeps this instance through configuration
     * changes, so its flags and the running task survive activity recreation.
     */
    public static class RetainedFragment extends Fragment {
        /**
         * resetRunning is true only between onPreExecute and onPostExecute; resetDone stays true
         * after a finished reset until another one starts.
         */
        public boolean resetRunning = false;
        public boolean resetDone = false;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        public void startReset() {
            // With storage not mounted, no task starts and only a toast is shown.
            if (!StorageUtil.isStorageMounted()) {
                MessageUtil.makeToast(getActivity(), R.string.reset_preinstall_failed, Toast.LENGTH_LONG).show();
            }
            else {
                // The background work gets the application context, so it does not hold an
                // activity that may be destroyed meanwhile.
                final Context appContext = getActivity().getApplicationContext();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        PreinstallUtil.createPictureDirs(appContext);
                        PreinstallUtil.resetPreinstall(appContext);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        // The activity can be null if the task ends while detached during
                        // recreation; the flags are still set, and the next activity's
                        // onPostCreate removes the dialog.
                        if (getActivity() != null) {
                            getActivity().removeDialog(DIALOG_RESETTING);
                        }
                        resetRunning = false;
                        resetDone = true;
                    }

                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread before doInBackground; the flags are set before
                        // the spinner appears, so Back is blocked from the start.
                        resetRunning = true;
                        resetDone = false;
                        getActivity().showDialog(DIALOG_RESETTING);
                        // Relies on showDialog having just stored the built dialog in the static
                        // progressDialog.
                        MessageUtil.styleDialogPanels(getActivity(), progressDialog);
                    }
                }.execute();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled here; on denial a toast is shown and no reset
        // starts.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                retainedFragment.startReset();
            } else {
                PermissionUtil.makePermissionToast(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtil.PermissionKey.RESETTING_CONTENTS).show();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Any non-null return lets onPostCreate tell a configuration change apart from other restores
     * through getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only marks a configuration change; the content is not used.
        return new Object();
    }

    @Override
    protected void setActionBarTitle() {
        actionBar.setTitle(getString(R.string.preference_category_initialization));
    }
}
