/*
 * Drives manual mail retrieval from a list screen. Menu, button and intent entry points go through
 * retrieveMail and retrieveMailWithChecks, which check settings permission, storage, unsent
 * messages and the profile's receive options before startRetrieveService sends the request to
 * MailService. When the profile uses a status cursor, mStatusCursorObserver feeds onStatusChanged,
 * which shows or removes the downloading dialog, reports the outcome and closes the cursor.
 * Dialogs are built by numeric id in onCreateDialog, and results from the two settings-permission
 * prompts re-enter retrieval through onActivityResult. A preference listener, registered in
 * onCreate and removed in onDestroy, keeps the refresh icon in step with the new-mail flag.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;

/**
 * @see BaseServerMailOperateListActivity
 */
public abstract class BaseMailOperateListActivity extends BaseServerMailOperateListActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Status cursor of the tracked retrieval; observed by mStatusCursorObserver, and closed and
     * set to null by onStatusChanged once an ending status arrives.
     */
    protected Cursor mStatusCursor;
    protected MenuItem mRefreshItem;
    /**
     * Sent to MailService as "retrieve_action_type"; set from the option dialog's item index, from
     * the profile option, or to 0.
     */
    protected int mRetrieveType;
    protected boolean mIsSimpleMode;
    /**
     * Taken from the launching intent; sent with the next retrieve request and then cleared, so it
     * goes out once.
     */
    protected String mMMSTransactionId;

    /**
     * onStatusChanged uses this only to check whether the downloading dialog is already showing;
     * holding it weakly does not keep the dialog alive.
     */
    private WeakReference<Dialog> mDownloadingDialog;

    /**
     * For any value other than 1 or 2, mRetrieveType keeps its previous value; the service is
     * started either way.
     */
    private void setRetrieveType(int defType) {
        switch (defType) {
            case 1:
                mRetrieveType = 1;
                break;
            case 2:
                mRetrieveType = 2;
                break;
        }
        startRetrieveService();
    }

    /**
     * Continues only when the app may modify system settings; otherwise it shows the permission
     * toast and stops.
     */
    private void retrieveWithPermission(boolean needConfirm) {
        if (PermissionUtil.canModifySystemSettings(BaseMailOperateListActivity.this)) {
            retrieveMailWithChecks(needConfirm);
        } else {
            PermissionUtil.makePermissionToast(BaseMailOperateListActivity.this, "Modify_system_settings",
                    PermissionUtil.PermissionKey.RECEIVE_NEW_MAIL).show();
        }
    }

    /**
     * True only in receive mode 1, outside simple mode, with retrieve options enabled, and with
     * always-ask on or option 0. These are exactly the cases where retrieveMailWithChecks shows
     * the option dialog rather than starting at once.
     */
    private boolean canRetrieveNow() {
        return profileSettings.getReceiveMode() == 1
                && !isSimpleMode()
                && !MessageUtil.isRetrieveOptionDisabled(this)
                && (profileSettings.isAlwaysAskRetrieveOption()
                        || profileSettings.getRetrieveOption() == 0);
    }

    private void startRetrieveService() {
        Intent intent = new Intent(getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.MANAULLY_RETRIEVE_NEW_MAILS");
        // With a status cursor, progress arrives through mStatusCursorObserver. Without one,
        // request_type 2 is added, MailService.active is set so menu item 2 refuses a second
        // request, and a receiving notification is posted.
        if (profileSettings.usesRetrieveStatusCursor()) {
            // The old cursor is passed in together with the observer that onStatusChanged depends
            // on.
            mStatusCursor = obtainStatusCursor(mStatusCursor, 1,
                    mStatusCursorObserver);
        } else {
            intent.putExtra("request_type", 2);
            MailService.active = true;
            MessagingNotification.notifyReceiving(this);
        }
        intent.putExtra("retrieve_action_type", mRetrieveType);
        intent.putExtra("mms_transaction_id", mMMSTransactionId);
        ServiceStarter.startService2(this, intent);
        // Cleared after sending so a later retrieval does not repeat the id from the launching
        // intent.
        mMMSTransactionId = null;
    }

    /**
     * Dialog 15. Its positive button opens this package's exact-alarm permission screen on Android
     * S or later, and its app details screen otherwise, in a new task.
     */
    private Dialog createAlertSettingsRecommendationDialog() {
        LogUtil.flowOut("==BMOListActivity==", "createAlertSettingsRecommendationDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode()));
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.dlg_send_recommend_alarm_setting);

        builder.setPositiveButton(R.string.alert_dialog_set,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (MessageUtil.isAndroidSOrLater()) {
                            intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + BaseMailOperateListActivity.this.getPackageName()));
                        } else {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + BaseMailOperateListActivity.this.getPackageName()));
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseMailOperateListActivity.this.startActivity(intent);
                    }
                });

        builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        LogUtil.flowIn("==BMOListActivity==", "createAlertSettingsRecommendationDialog");
        return builder.create();
    }

    private Dialog createDownloadingDialog() {
        // Dialog 12's cancel action asks MailService to cancel the manual retrieval.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), MailService.class);
                intent.setAction("jp.norvemex.mb.decoremail.CANCEL_MANAULLY_RETRIEVE_NEW_MAILS");
                ServiceStarter.startService2(BaseMailOperateListActivity.this, intent);
            }
        };
        Dialog dialog = MessageUtil.createProgressDialog(this, false, isSimpleMode(),
                ResourceManager.getString("downloading_snippet", isSimpleMode()),
                        getCachedDrawable(), action, null);
        // Kept so onStatusChanged can skip showDialog(12) while this dialog is visible.
        mDownloadingDialog = new WeakReference<Dialog>(dialog);
        return dialog;
    }

    private Dialog createDownloadOptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_menu_generic", isSimpleMode()));
        builder.setTitle(R.string.download_option);

        // The chosen item index becomes mRetrieveType directly, so the order of
        // receive_option_items decides the type that is sent.
        builder.setItems(R.array.receive_option_items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mRetrieveType = which;

                        // Resumes without settings checks so the chosen type is kept. When
                        // permission is needed, dialog 14 asks for it, and its result code 259
                        // resumes the same way.
                        if (!PermissionUtil
                                .needsSettingsPermission(BaseMailOperateListActivity.this)) {
                            retrieveWithPermission(false);
                        } else {
                            showDialog(14);
                        }
                    }
                });
        return builder.create();
    }

    /**
     * インテントの拡張を処理するユーティリティ関数。
     *
     * @param intent
     *            処理するインテント
     */
    protected void handleIntentExtras(Intent intent) {
        // Launches from recents carry the old extras; returning early stops a stale
        // invoke_download from starting another retrieval.
        boolean systemLaunched =
            (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

        // 履歴からの起動時は何もせずに帰る。
        if (systemLaunched) {
            return;
        }

        boolean invokeDownload = intent.getBooleanExtra(
                "invoke_download", false);
        // Stored even when no download starts here; startRetrieveService sends it on the next
        // retrieval and clears it.
        mMMSTransactionId = intent.getStringExtra("mms_transaction_id");
        // Skipped while a status cursor or the base class reports pending work, so a second
        // request is not stacked.
        if (invokeDownload && !hasPendingOperation()) {
            retrieveMail();
        }
    }

    protected boolean isNewComposerUi() {
        return new ProfileSettingManager(this).isNewComposerUi();
    }

    /**
     * The gates run in order: upgrade-notice check, update state 2, unsent messages, then
     * receive-option resolution. Each gate that fails shows a toast or dialog 6 and returns before
     * any request is sent.
     */
    public void retrieveMailWithChecks(boolean checkSettings) {
        if (!MessageUtil.shouldShowUpgradeNotice(getApplicationContext())) {
            MessageUtil.makeToast(this, R.string.download_later,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (MessageUtil.getUpdateState(this) == 2) {
            MessageUtil.makeToast(this, R.string.storage_full_warning,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (MessageUtil.hasUnsentMessages(getApplicationContext())) {
            showDialog(6);
            return;
        }

        // With checkSettings false, as on the option-dialog path, the chosen mRetrieveType is kept
        // and the service starts directly.
        if (checkSettings) {
            int retrieveType;
            switch (profileSettings.getReceiveMode()) {
            case 1:
                // Simple mode or disabled options force type 0 and fall through to
                // startRetrieveService.
                if (isSimpleMode() || MessageUtil.isRetrieveOptionDisabled(this)) {
                    mRetrieveType = 0;
                } else {
                    if (profileSettings.isAlwaysAskRetrieveOption()) {
                        showDialog(11);
                        return;
                    }
                    retrieveType = profileSettings.getRetrieveOption();
                    // 受信オプションが 0 の場合は選択ダイアログを表示する。
                    if (retrieveType == 0) {
                        showDialog(11);
                        return;
                    }
                    // Example: mode 1 with option 2 and always-ask off sets mRetrieveType to 2 and
                    // starts the service inside setRetrieveType, so the return avoids a second
                    // start.
                    setRetrieveType(retrieveType);
                    return;
                }
                break;
            // Other receive modes never show the option dialog. The stored option is applied
            // directly unless simple mode, disabled options or always-ask apply, in which case
            // type 0 is used.
            default:
                if (!isSimpleMode()
                        && !MessageUtil.isRetrieveOptionDisabled(this)
                        && !profileSettings.isAlwaysAskRetrieveOption()) {
                    retrieveType = profileSettings.getRetrieveOption();
                    setRetrieveType(retrieveType);
                    return;
                } else {
                    mRetrieveType = 0;
                }
                break;
            }
        }
        startRetrieveService();
    }

    protected void openSettings(View v) {
        Intent intent = new Intent(this, SettingActivity.class);
        // Recorded before the settings screen opens, so it holds the mode as it was before any
        // change made there.
        mIsSimpleMode = profileSettings.isSimpleMode();
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 257);
    }

    protected void updateNewMailIcon(boolean showNewMailIcon) {
        // The menu item may not be set yet; until then the icon update is skipped.
        if (mRefreshItem != null) {
            mRefreshItem.setIcon(ResourceManager.getDrawable(showNewMailIcon ?
                    "ic_actionbar_check_new_mail_new" : "ic_actionbar_check_new_mail"));
        }
    }
    @Override
    protected boolean hasPendingOperation() {
        // A status cursor in a pending status counts as pending work alongside the base class's
        // checks; shouldPreventBack relies on this.
        return isPendingStatus(mStatusCursor)
                || super.hasPendingOperation();
    }

    /**
     * @see android.app.Activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // clearLastStartIntent runs for every result, even when the activity is finishing.
        clearLastStartIntent();
        if (isFinishing()) {
            return;
        }

        // 258 / 259: 権限要求ダイアログ (13 / 14) からの戻り
        switch (requestCode) {
            case 258:
            case 259:
                // 258 resumes with settings checks, as retrieveMail would. 259 follows an option
                // already chosen in dialog 11, so the checks are skipped and that type is kept.
                retrieveWithPermission(requestCode == 258);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, so changes stop reaching this activity once it
        // is destroyed.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * @see android.app.Activity
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LogUtil.traceOut("==BMOListActivity==", "onCreateDialog id = " + id);

        Dialog dialog = null;
        // Ids here: 11 option list, 12 downloading progress, 13 and 14 settings-permission
        // prompts, 15 alarm recommendation. Other ids, such as 6 and 7 shown elsewhere in this
        // class, go to the base class.
        switch (id) {
            case 11:
                dialog = createDownloadOptionDialog();
                break;
            case 12:
                dialog = createDownloadingDialog();
                break;
            case 13:
                // The runnable shows the permission toast; 258 matches the code onActivityResult
                // treats as a return from this prompt, and 259 below does the same for dialog 14.
                dialog = PermissionUtil.createSettingsDialog(this, null, new Runnable() {
                    @Override
                    public void run() {
                        PermissionUtil.makePermissionToast(BaseMailOperateListActivity.this, "Modify_system_settings",
                                PermissionUtil.PermissionKey.RECEIVE_NEW_MAIL).show();
                    }
                }, 258);
                break;
            case 14:
                dialog = PermissionUtil.createSettingsDialog(this, null, new Runnable() {
                    @Override
                    public void run() {
                        PermissionUtil.makePermissionToast(BaseMailOperateListActivity.this, "Modify_system_settings",
                                PermissionUtil.PermissionKey.RECEIVE_NEW_MAIL).show();
                    }
                }, 259);
                break;
            case 15:
                dialog = createAlertSettingsRecommendationDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        LogUtil.traceIn("==BMOListActivity==", "onCreateDialog");
        return dialog;
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();

        // The preference listener is removed first so no icon update arrives during teardown; the
        // status cursor is closed after the base class's onDestroy.
        closeCursor(mStatusCursor);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 0:
                composeDecoreMail(null);
                break;
            case 1:
                composeSms(null);
                break;
            case 2:
                // Refuses a new request while MailService.active is set, which
                // startRetrieveService does on the path without a status cursor.
                if (MailService.active) {
                    MessageUtil.makeToast(this, ResourceManager.getString("request_ongoing"),
                            Toast.LENGTH_LONG).show();
                } else {
                    MessageUtil.notifyMessageChange(this);
                    retrieveMail();
                }
                break;
            case 3:
                openSettings(null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Handled items return true so the menu event stops here.
        return true;
    }

    /**
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {
        LogUtil.traceOut("==BMOListActivity==", "onSharedPreferenceChanged");

        // If the key equals "has_new_mail", just update the icon from the preference.
        if (key == null) {
            LogUtil.debug("==BMOListActivity==", "key is empty.");
        } else if (key.equals("has_new_mail")) {
            // Posted with runOnUiThread so the menu item is changed on the UI thread, whatever
            // thread delivered the change.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNewMailIcon(prefs.getBoolean("has_new_mail", false));
                }
            });
        }
        LogUtil.traceIn("==BMOListActivity==", "onSharedPreferenceChanged");
    }

    public void retrieveNewMail(View v) {
        retrieveMailWithChecks(true);
    }

    /**
     * The Handler is made during construction on the activity's thread, so onChange runs there.
     */
    protected final ContentObserver mStatusCursorObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Cursor c = mStatusCursor;
            // A closed or cleared cursor means the retrieval already ended, so late notifications
            // are ignored.
            if (c == null || c.isClosed()) {
                return;
            }

            // Requeried before onStatusChanged reads the new status.
            mStatusCursor.requery();
            onStatusChanged();
        }
    };

    /**
     * 受信ステータスが変化した際に呼ばれる。
     */
    protected void onStatusChanged() {
        // -1 only removes the progress dialog. A status that isSendingStatus accepts ends the
        // retrieval, for example 2 announces new mail, 6 shows dialog 7, 4 shows the canceled
        // toast, and any other shows the failed toast. Every remaining status shows dialog 12 when
        // it is not already up.
        int status = getStatus(mStatusCursor);
        if (status == -1) {
            removeDialog(12);
        } else if (MessageUtil.isSendingStatus(status)) {
            removeDialog(12);
            int toastMessage;
            if (status == 2) {
                notifyNewMail(mStatusCursor);
            } else if (status == 6) {
                showDialog(7);
            } else {
                if (status == 4) {
                    toastMessage = R.string.toast_receive_new_mail_canceled;
                } else {
                    toastMessage = R.string.toast_receive_new_mail_failed;
                }
                MessageUtil.makeToast(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT)
                        .show();
            }

            // The observer is unregistered before the cursor closes so no further onChange calls
            // arrive. An IllegalStateException is only logged, so sendEndAction(1) still runs.
            try {
                mStatusCursor.unregisterContentObserver(mStatusCursorObserver);
                closeCursor(mStatusCursor);
                mStatusCursor = null;
            } catch (IllegalStateException e) {
                Log.w("==BMOListActivity==", e.getLocalizedMessage());
            }
            sendEndAction(1);
        } else if (mDownloadingDialog == null
                || mDownloadingDialog.get() == null
                || !mDownloadingDialog.get().isShowing()) {
            showDialog(12);
        }
    }

    protected void retrieveMail() {
        // When canRetrieveNow is true, the option dialog will ask first, so the checks run at once
        // and permission is checked after an option is chosen. Otherwise permission is checked
        // here, and dialog 13's result 258 resumes through retrieveWithPermission(true).
        if (!canRetrieveNow()) {
            if (PermissionUtil.needsSettingsPermission(this)) {
                showDialog(13);
                return;
            } else {
                retrieveWithPermission(true);
            }
        } else {
            retrieveMailWithChecks(true);
        }

    }

    @Override
    protected boolean shouldPreventBack() {
        // Back is blocked while a retrieval or base-class operation is pending.
        return hasPendingOperation();
    }

    protected void initAlarmPermission(Intent intent) {
        LogUtil.traceOut("==BMOListActivity==", "initAlarmPermission");
        // Dialog 15 appears only when the extra is true; a missing extra counts as false.
        if (intent.getBooleanExtra("no_alarm_permission", false)) {
            showDialog(15);
        }
        LogUtil.traceIn("==BMOListActivity==", "initAlarmPermission");
    }
}
