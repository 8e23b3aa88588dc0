/*
 * Shows the advanced mail settings screen and runs the auto-delete limit workflow on top of
 * PreferenceBaseActivity. Ticking the auto-delete box or tapping the limit entry starts
 * NumberPickerDialogActivity for a result. onActivityResult compares the chosen limit with the
 * current message count and either applies it at once or shows a confirmation dialog, whose OK
 * button starts deletion behind a non-cancelable progress dialog. The deleting flag blocks back
 * navigation while deletion runs, survives configuration changes through
 * onRetainNonConfigurationInstance, and is cleared by deleteFinishedListener or by onResume once
 * MailAutoDelete is no longer dirty. Other entries open the SIM message screen, the block list or
 * a storage space dialog.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;
import mail.util.StorageUtil;

public class PreferenceAdvancedSettingActivity extends PreferenceBaseActivity {

    /**
     * Request code for the limit picker. The base class records it as the pending request, so
     * finishPendingActivity can close the picker.
     */
    private static final int NUMBER_PICKER_REQUEST = 1;
    /**
     * Managed dialog ids dispatched in onCreateDialog and onPrepareDialog. They share that
     * dispatch with the base class's blocking dialog id and must stay distinct from it.
     */
    private static final int DIALOG_CONFIRM_DELETING = 1;
    private static final int DIALOG_DELETE_PROGRESS = 2;
    private static final int DIALOG_CHECK_STORAGE = 3;

    private MailAutoDelete deleteLimitSettings;
    private Preference deleteLimitPreference;
    private CheckBoxPreference autoDeletePreference;
    private Preference blockMemberInfoPreference;
    /**
     * Last committed auto-delete state, as distinct from the checkbox, which toggles before any
     * limit is confirmed. restoreAutoDeleteCheck copies it back to the checkbox when the user
     * backs out.
     */
    private boolean autoDeleteEnabled;
    /**
     * True from the confirm click until deletion completes. isBackBlocked returns it, so back
     * navigation is refused meanwhile.
     */
    private boolean deleting = false;
    /**
     * Set by createStorageInfoDialog and read by updateStorageInfo. The storage dialog must
     * therefore be created before it is prepared.
     */
    private View storageInfoView;

    /**
     * Kept so onResume can tell whether the progress dialog is still on screen after deletion
     * finished while the screen was away.
     */
    private ProgressDialog deleteProgressDialog;

    /**
     * Fills the storage dialog with the total and free space of the StorageUtil path when external
     * storage is mounted. Free space of the internal data directory is reported in every case.
     */
    private void updateStorageInfo() {
        // Get references to interesting views
        storageInfoView.findViewById(R.id.sdcard_info);
        final TextView totalSpace = (TextView) storageInfoView.findViewById(R.id.total_space);
        final TextView apdvailSpace = (TextView) storageInfoView.findViewById(R.id.sdcard_available_space);
        final TextView pdvailSpace = (TextView) storageInfoView.findViewById(R.id.phone_available_space);

        final String storagePath = StorageUtil.getStoragePath(PreferenceAdvancedSettingActivity.this);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && storagePath != null) {
            final StatFs externalFs = new StatFs(storagePath);
            // Sizes are block counts times block size in long arithmetic. For example, 1,000,000
            // blocks of 4096 bytes gives 4,096,000,000 bytes before formatting.
            final long blocksize = externalFs.getBlockSize();
            final long totalBlocks = externalFs.getBlockCount();
            final long avaliableBlocks = externalFs.getAvailableBlocks();
            // A zero block count is treated like missing storage: the error text replaces the
            // total and the available line is hidden.
            if (totalBlocks > 0) {
                totalSpace.setText(getResources().getString(R.string.total_space) + " "
                        + Formatter.formatFileSize(this, totalBlocks * blocksize));
                apdvailSpace.setText(getResources().getString(R.string.available_space) + " "
                        + Formatter.formatFileSize(this, avaliableBlocks * blocksize));
                apdvailSpace.setVisibility(View.VISIBLE);
            } else {
                totalSpace.setText(getResources().getString(
                        R.string.err_sdcard_not_found));
                apdvailSpace.setVisibility(View.INVISIBLE);
            }
        } else {
            totalSpace.setText(getResources().getString(
                    R.string.err_sdcard_not_found));
            apdvailSpace.setVisibility(View.INVISIBLE);
        }

        // Internal storage is reported regardless of the external storage state.
        final File dataFile = Environment.getDataDirectory();
        final StatFs dataFs = new StatFs(dataFile.getPath());
        final long dataBlockSize = dataFs.getBlockSize();
        final long dataAvailBlocks = dataFs.getAvailableBlocks();
        pdvailSpace.setText(getResources().getString(R.string.phone_storage_title) + " "
                + Formatter.formatFileSize(this, dataAvailBlocks * dataBlockSize));
    }

    /**
     * The message and the positive button's behavior are filled in by onPrepareDialog each time
     * the dialog is shown.
     */
    private AlertDialog createLimitConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId(
                "alert_dialog_icon", isSimpleMode()));
        builder.setTitle(R.string.alert_dialog_title);
        // An empty message is set here so the text with the delete count can be supplied later in
        // onPrepareDialog.
        builder.setMessage("");

        // No listener is set here. bindConfirmButton puts a click listener straight on the button,
        // which is why that listener dismisses the dialog itself.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreAutoDeleteCheck();
                    }
                });

        return builder.create();
    }

    private AlertDialog createStorageInfoDialog() {
        storageInfoView = LayoutInflater
                .from(this)
                .inflate(R.layout.storage_info_layout, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId(
                "ic_dialog_info", isSimpleMode()));
        builder.setTitle(R.string.storage_title);
        builder.setView(storageInfoView);
        builder.setNeutralButton(android.R.string.ok, null);

        return builder.create();
    }

    /**
     * Number of messages above the proposed limit. For example, 1200 stored with a limit of 1000
     * gives 200; zero or a negative result means nothing is over the limit.
     */
    private int excessCount(int toLimit) {
        final int messageCount = deleteLimitSettings.getMessageCount();
        return messageCount - toLimit;
    }

    /**
     * Resolves the preferences this screen uses and gets the MailAutoDelete settings. The block
     * list entry is removed below Nougat, and on Nougat or later it is disabled when
     * MessageUtil.canBlockNumbers returns false.
     */
    private void initPreferences() {
        autoDeletePreference = (CheckBoxPreference) findPreference("pref_key_auto_delete");
        deleteLimitPreference = findPreference("pref_key_mail_delete_limit");
        blockMemberInfoPreference = findPreference("pref_key_check_block_member_info");
        if (MessageUtil.isNougatOrLater()) {
            if (blockMemberInfoPreference != null) {
                if (!MessageUtil.canBlockNumbers(this)) {
                    blockMemberInfoPreference.setEnabled(false);
                }
            }
        } else {
            getPreferenceScreen().removePreference(blockMemberInfoPreference);
        }
        deleteLimitSettings = MailAutoDelete.getInstance(this);
    }

    /**
     * Shows the stored limit, so it runs after each setMessageLimit in this class.
     */
    private void updateLimitSummary() {
        deleteLimitPreference.setSummary(getString(R.string.pref_summary_delete_limit,
                deleteLimitSettings.getMessageLimit()));
    }

    /**
     * Opens the number picker for a result, with its bounds and initial value taken from the
     * MailAutoDelete settings. The answer arrives in onActivityResult under NUMBER_PICKER_REQUEST.
     */
    private void showLimitPicker() {
        final Intent intent = new Intent(this, NumberPickerDialogActivity.class);
        intent.putExtra("max_number", deleteLimitSettings.getDefaultLimit());
        intent.putExtra("min_number", deleteLimitSettings.getMaxLimit());
        intent.putExtra("init_number", deleteLimitSettings.getMessageLimit());
        startActivityForResult(intent, NUMBER_PICKER_REQUEST);
    }

    @Override
    protected void loadPreferenceValues() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final Preference disablePreinst = findPreference("pref_key_disable_preinstalled_message");
        // Guarded because setupPreferences removes this preference from the screen.
        if (disablePreinst != null) {
            final CheckBoxPreference checkPreinst = (CheckBoxPreference) disablePreinst;
            checkPreinst.setChecked(prefs.getBoolean(disablePreinst.getKey(), true));
        }

        autoDeletePreference.setChecked(prefs.getBoolean(autoDeletePreference.getKey(), false));
        autoDeleteEnabled = autoDeletePreference.isChecked();
        updateLimitSummary();

        // With auto-delete off, a limit picker still open from an earlier request is closed.
        if (!autoDeleteEnabled) {
            finishPendingActivity();
        }
    }

    public void restoreAutoDeleteCheck() {
        autoDeletePreference.setChecked(autoDeleteEnabled);
    }

    /**
     * Takes over the positive button's click handling. It marks deletion as running, swaps the
     * confirmation for the progress dialog and registers the completion listener before
     * setMessageLimit is called. It then commits the limit and the enabled state.
     */
    public void bindConfirmButton(final AlertDialog dialog, final Button confirmButton, final int lastLimit) {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleting = true;
                dialog.dismiss();
                showDialog(DIALOG_DELETE_PROGRESS);
                deleteLimitSettings.addListener(deleteFinishedListener);
                deleteLimitSettings.setMessageLimit(lastLimit);
                updateLimitSummary();
                autoDeleteEnabled = true;
            }
        });
    }

    @Override
    protected boolean isBackBlocked() {
        return deleting;
    }

    @Override
    protected void setupPreferences() {
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preference_advanced_setting);
        MessageUtil.applyToPreferences(getPreferenceScreen(), isSimpleMode());
        final Preference disablePreinst = findPreference("pref_key_disable_preinstalled_message");
        disablePreinst.setSummary(ResourceManager.getString("pref_summary_disable_preinstalled_message"));
        getPreferenceScreen().removePreference(disablePreinst);
        initPreferences();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (NUMBER_PICKER_REQUEST == requestCode) {
            // result from NumberPickerDialog
            if (Activity.RESULT_OK == resultCode) {
                // If the picker returned no value, the current limit is used.
                final int lastLimit = data.getIntExtra("result_number_value", deleteLimitSettings.getMessageLimit());
                final int toDelete = excessCount(lastLimit);
                // A limit below the current message count needs confirmation. For example, 1200
                // messages with a limit of 1000 shows the dialog with 200; with 800 messages the
                // limit is applied at once.
                if (toDelete > 0) {
                    final Bundle dialogBundle = new Bundle();
                    dialogBundle.putInt("to_delete", toDelete);
                    dialogBundle.putInt("limit", lastLimit);
                    showDialogSafely(DIALOG_CONFIRM_DELETING, dialogBundle);
                } else {
                    deleteLimitSettings.setMessageLimit(lastLimit);
                    updateLimitSummary();
                    autoDeleteEnabled = true;
                }
            } else {
                // A cancelled picker reverts the checkbox.
                restoreAutoDeleteCheck();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained deleting flag is restored only on recreation, so a deletion in progress
        // stays back-blocked after a configuration change.
        if (savedInstanceState != null && getLastNonConfigurationInstance() != null) {
            deleting = (Boolean) getLastNonConfigurationInstance();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_CONFIRM_DELETING: {
                return createLimitConfirmDialog();
            }
            case DIALOG_DELETE_PROGRESS: {
                // Non-cancelable, so only deleteFinishedListener or onResume closes it.
                deleteProgressDialog = new ProgressDialog(this);
                deleteProgressDialog.setIcon(ResourceManager.getDrawableId(
                        "ic_dialog_processing", isSimpleMode()));
                deleteProgressDialog.setTitle(R.string.delete);
                deleteProgressDialog.setMessage(getString(R.string.delete_progressbar_info));
                deleteProgressDialog.setCancelable(false);
                return deleteProgressDialog;
            }
            case DIALOG_CHECK_STORAGE: {
                return createStorageInfoDialog();
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the completion listener so MailAutoDelete stops calling back into this
        // activity.
        deleteLimitSettings.removeListener(deleteFinishedListener);
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
        final String key = preference.getKey();
        if ("pref_key_auto_delete".equals(key)) {
            if (!autoDeletePreference.isChecked()) {
                autoDeleteEnabled = false;
            } else {
                showLimitPicker();
            }
        } else if ("pref_key_mail_delete_limit".equals(key)) {
            // The limit can only be changed while auto-delete is ticked.
            if (autoDeletePreference.isChecked()) {
                showLimitPicker();
            }
        } else if ("pref_key_manage_sim_messages".equals(key)) {
            final Intent intent = new Intent(this, ManageSimMessages.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if ("pref_key_check_storeage_info".equals(key)) {
            // A fresh storage dialog is built and then filled in by onPrepareDialog.
            showDialogSafely(DIALOG_CHECK_STORAGE);
        } else if ("pref_key_check_block_member_info".equals(key)) {
            // The block list opens only when MessageUtil.canBlockNumbers allows it.
            if (MessageUtil.canBlockNumbers(this)) {
                final Intent intent = new Intent(this, MailBlockMemberListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
        switch (id) {
            case DIALOG_CONFIRM_DELETING: {
                final int toDelete = args.getInt("to_delete");
                final int lastLimit = args.getInt("limit");
                final AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setIcon(ResourceManager.getDrawableId(
                        "ic_dialog_question", isSimpleMode()));
                alertDialog.setMessage(getString(
                        R.string.change_mail_limit_alert, toDelete));
                bindConfirmButton(alertDialog, alertDialog.getButton(AlertDialog.BUTTON_POSITIVE), lastLimit);
                break;
            }
            case DIALOG_CHECK_STORAGE: {
                updateStorageInfo();
                break;
            }
            default:
                break;
        }
        // The base class styles the dialog panels after the content is set.
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If deletion was running and MailAutoDelete is still dirty, the listener is added again
        // to hear completion. Otherwise any leftover progress dialog is removed and deleting is
        // cleared, which also lifts the back block.
        if (deleting && deleteLimitSettings.isDirty()) {
            deleteLimitSettings.addListener(deleteFinishedListener);
        } else {
            if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                deleteProgressDialog = null;
                removeDialog(DIALOG_DELETE_PROGRESS);
            }
            deleting = false;
        }

        // Checked on each resume so the entry follows changes in blocking availability.
        if(MessageUtil.isNougatOrLater())
            blockMemberInfoPreference.setEnabled(MessageUtil.canBlockNumbers(this));
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return deleting;
    }

    /**
     * Completion callback registered by the confirm click and by onResume. It closes the progress
     * dialog and lifts the back block.
     */
    MailAutoDelete.DeleteCallback deleteFinishedListener = new MailAutoDelete.DeleteCallback() {

        @Override
        public void onComplete() {
            removeDialog(DIALOG_DELETE_PROGRESS);
            deleteProgressDialog = null;
            deleting = false;
        }
    };

    @Override
    protected void setActionBarTitle() {
        actionBar.setTitle(getString(R.string.preference_category_advanced));
    }
}
