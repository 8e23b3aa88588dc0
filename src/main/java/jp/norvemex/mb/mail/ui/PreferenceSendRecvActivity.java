/*
 * Runs the send/receive settings screen, which hosts a Wi-Fi account setup flow, a way to make
 * this app the default SMS app, and links to the receive and send sub-screens. A click on the
 * Wi-Fi item first checks the modify-system-settings permission and a phone permission. It then
 * calls startWifiAccountSetUp, which shows a progress dialog, registers a content observer on
 * MessageUris.CONTENT_URI and begins subscriber authentication. Each observed change runs
 * checkWifiSetUpResult, which reads a status code and ends the flow with a toast or a failure
 * dialog. The wifiSetUpOngoing flag is saved across recreation, blocks back navigation and, while
 * the task is in the foreground, marks the task as blocked. Default-SMS requests use RoleManager
 * on Q and later, or the change-default intent before that, and their results arrive in
 * onActivityResult.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.Toast;

import v4.MessageUris;

import app.resources2.ResourceManager;

import mail.util.BlockTaskOngoingHelper;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.NetworkUtil;
import mail.util.PermissionUtil;
import mail.util.SubscriberHelper;

import jp.norvemex.mb.mail.R;

/**
 * The Send Recv Settings UI.
 */
public class PreferenceSendRecvActivity extends PreferenceBaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Progress dialog shown while setup runs; showWifiSetUpProgress makes it non-cancelable and
     * keeps one instance in progressFragment.
     */
    public static class WifiAccountSetUpProgressFragment extends DialogFragment {
        public static WifiAccountSetUpProgressFragment newInstance() {
            return new WifiAccountSetUpProgressFragment();
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIcon(ResourceManager.getDrawableId("ic_dialog_processing"));
            dialog.setTitle(R.string.setting_wifi_dialog_title);
            dialog.setMessage(getString(R.string.wifi_setup_ongoing));
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            final Dialog d = getDialog();
            if (d != null) {
                MessageUtil.styleDialogPanels(getActivity(), d);
            }
        }
    }

    /**
     * The three failure flags travel in the arguments Bundle, so the fragment manager can rebuild
     * the same message after recreation.
     */
    public static class WifiAccountSetUpFailureFragment extends DialogFragment {
        public static WifiAccountSetUpFailureFragment newInstance(final boolean networkErr,
                final boolean setupAbortedByPhone, final boolean setupRequiresModifySystemSettings) {
            final WifiAccountSetUpFailureFragment f = new WifiAccountSetUpFailureFragment();
            final Bundle args = new Bundle();
            args.putBoolean("WifiAccountSetUpFailureFragment.network_err", networkErr);
            args.putBoolean("WifiAccountSetUpFailureFragment.setup_aborted_by_phone",
                    setupAbortedByPhone);
            args.putBoolean(
                    "WifiAccountSetUpFailureFragment.setup_aborted_by_modify_system_settings",
                    setupRequiresModifySystemSettings);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Activity activity = getActivity();

            final boolean networkErr = getArguments().getBoolean(
                    "WifiAccountSetUpFailureFragment.network_err", false);
            final boolean setupAbortedByPhone = getArguments().getBoolean(
                    "WifiAccountSetUpFailureFragment.setup_aborted_by_phone", false);
            final boolean setupRequiresModifySystemSettings = getArguments().getBoolean(
                    "WifiAccountSetUpFailureFragment.setup_aborted_by_modify_system_settings",
                    false);

            // The message is chosen in this order: network error, a positive stored code, then a
            // permission or generic message. Network wins only when networkErr is set and neither
            // abort flag is set. Either abort flag forces the code to -1, so the stored code is
            // skipped. For example, networkErr=true with setupAbortedByPhone=true gives
            // network=false and a code of -1, and that leads to the phone-permission message.
            final boolean network = (networkErr
                    && !setupAbortedByPhone && !setupRequiresModifySystemSettings);
            final int ack = (setupAbortedByPhone
                    || setupRequiresModifySystemSettings) ? -1 : SubscriberHelper
                    .getStoredInt(getActivity());

            String msg = null;
            if (network) {
                msg = getString(R.string.wifi_setup_failed_for_network_err);
            } else if (ack > 0) {
                msg = getString(R.string.wifi_setup_failed_for_error_ack, new Integer(ack));
            } else {
                // Android R and later use READ_PHONE_NUMBERS; earlier versions use
                // READ_PHONE_STATE, matching the permission the activity requests.
                final String permission = (MessageUtil.isAndroidROrLater()) ?
                        Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
                if (setupRequiresModifySystemSettings) {
                    msg = PermissionUtil.getPermissionMessage(getActivity(),
                            "Modify_system_settings",
                            PermissionUtil.PermissionKey.MSS_WIFI_SETUP);
                } else if (!setupAbortedByPhone) {
                    msg = getString(R.string.wifi_setup_failed);
                } else {
                    msg = PermissionUtil.getPermissionMessage(getActivity(),
                                                              permission,
                                                              PermissionUtil.PermissionKey.PHONE_WIFI_SETUP);
                }
            }

            return new AlertDialog.Builder(activity)
                    .setIcon(ResourceManager.getDrawableId("ic_dialog_info"))
                    .setTitle(R.string.wifi_setup_failure_dlg_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.alert_dialog_ok, null).create();
        }

        @Override
        public void onStart() {
            super.onStart();
            final Dialog d = getDialog();
            if (d != null) {
                MessageUtil.styleDialogPanels(getActivity(), d);
            }
        }
    }

    private static final String TAG = "==PreferenceSendRecvActivity==";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String PREFERENCE_KEY = "IS_WIFI_SETUP_ONGOING";
    private static final String PREFERENCE_KEY_DEFAULT_SMS_APP = "IS_DEFAULT_SMS_APP";

    /**
     * Ids for the showDialog and onCreateDialog dialogs.
     */
    private static final int DIALOG_REQUEST_TO_SET_SYSTEM = 1;
    private static final int DIALOG_CONFIRM_TO_SET_DEFAULT_SMS_APP = 2;
    private static final int DIALOG_VPN_CONNECTED = 3;

    /**
     * Codes 0 to 2 are startActivityForResult codes handled in onActivityResult. The account-setup
     * code is used only with requestPermission and handled in onRequestPermissionsResult, so
     * sharing the value 1 with the settings code does not mix the two callbacks.
     */
    private static final int REQUEST_SET_DEFAULT_APP_FOR_SMS = 0;
    private static final int REQUEST_GET_THE_PERMISSION_FOR_MODIFY_SYSTEM_SETTING = 1;
    private static final int REQUEST_MANAGE_DEFAULT_APPS = 2;
    private static final int REQUEST_GET_THE_PERMISSION_FOR_ACCOUNT_SETUP = 1;

    private Preference wifiSetUpPreference = null;

    private WifiAccountSetUpProgressFragment progressFragment = null;
    private WifiAccountSetUpFailureFragment failureFragment = null;

    /**
     * True from the moment setup starts until checkWifiSetUpResult sees a final status or a VPN
     * check aborts it. It drives back blocking and the restore step in onResume.
     */
    private boolean wifiSetUpOngoing = false;

    @Override
    public boolean isBlockingSuppressed() {
        return wifiSetUpOngoing;
    }

    /**
     * Set when setup is started from a permission result, so the following onResume does not show
     * the progress dialog and register the observer a second time. Each onResume clears it.
     */
    private boolean permissionJustGranted = false;

    /**
     * The Handler is bound to the thread that creates the activity, so onChange and the dialog
     * work it triggers run on that thread.
     */
    private final ContentObserver wifiSetUpObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            checkWifiSetUpResult();
        }
    };

    /**
     * If I am in a task
     */
    private boolean inTask = false;

    /**
     * Is Smail set as the default Messaging App.
     */
    private boolean isDefaultSmsApp = false;

    /**
     * Check the result of WiFi setup to see if it's done; and if so, dismiss the progress
     * dialog and show either a completion toast or a failure dialog.
     */
    private void checkWifiSetUpResult() {
        if (wifiSetUpOngoing) {
            // The code treats status 2 as success, 5 as a network error, and 3 as finished without
            // either. A status of -1 means no status is available, and any other value leaves
            // everything untouched until the next change.
            final int queryResult = SubscriberHelper.queryStatusCode(this);

            // TODO: refer to a defined constant instead of the number literal
            final boolean succeeded = queryResult == 2;
            final boolean networkErr = queryResult == 5;
            final boolean done = (queryResult == 2 || queryResult == 3 || queryResult == 5);
            // On a final status the summary is refreshed, the flag and task block are cleared, and
            // the progress dialog closes. A toast or a failure dialog follows, then the observer
            // is removed and the end of authentication is sent. The failure dialog here is shown
            // without executing pending transactions.
            if (done) {
                updateWifiSetUpSummary();
                wifiSetUpOngoing = false;
                if (inTask) {
                    BlockTaskOngoingHelper.setBlockingState(false, -1);
                }
                if (progressFragment != null) {
                    progressFragment.dismiss();
                }
                if (succeeded) {
                    MessageUtil.makeToast(PreferenceSendRecvActivity.this,
                            R.string.wifi_setup_complete, Toast.LENGTH_LONG).show();
                } else {
                    final boolean setupAbortedByPhone = false;
                    final boolean setupRequiresModifySystemSettings = false;
                    showWifiSetUpFailure(networkErr, false, setupAbortedByPhone, setupRequiresModifySystemSettings);
                }

                getContentResolver().unregisterContentObserver(wifiSetUpObserver);
                SubscriberHelper.sendEndAuthentication(this);
            } else if (queryResult == -1) {
                updateWifiSetUpSummary();
                wifiSetUpOngoing = false;
                if (inTask) {
                    BlockTaskOngoingHelper.setBlockingState(false, -1);
                }
                if (progressFragment != null) {
                    progressFragment.dismiss();
                }
                // No status available: treat an existing subscription as a completed setup
                if (SubscriberHelper.isAuthenticationRequired(this)
                        && SubscriberHelper.isSubscribed(this)) {
                    MessageUtil.makeToast(PreferenceSendRecvActivity.this,
                            R.string.wifi_setup_complete, Toast.LENGTH_LONG).show();
                } else {
                    final boolean networkErrOnQuery = false;
                    final boolean setupAbortedByPhone = false;
                    final boolean setupRequiresModifySystemSettings = false;
                    showWifiSetUpFailure(networkErrOnQuery, false, setupAbortedByPhone, setupRequiresModifySystemSettings);
                }
            }
        }
    }

    /**
     * The status shows connected only when authentication is required and the subscriber is
     * subscribed; a second line from the resource manager is appended after a newline.
     */
    private void updateWifiSetUpSummary() {
        // query subscribe successfully
        final boolean subscribeSuccessfully = (SubscriberHelper.isAuthenticationRequired(this)
                && SubscriberHelper.isSubscribed(this));
        int status = subscribeSuccessfully ?
                R.string.wifi_connected : R.string.wifi_disconnected;
        String summary = getString(status)
                + "\n" + ResourceManager.getString("pref_summary_wifi_connection");
        wifiSetUpPreference.setSummary(summary);
    }

    /**
     * Closes a failure dialog still on screen once the subscription exists, for example after
     * returning to the screen with setup already done elsewhere.
     */
    private void dismissFailureDialogIfConnected() {
        // query subscribe successfully
        final boolean subscribeSuccessfully = (SubscriberHelper.isAuthenticationRequired(this)
                && SubscriberHelper.isSubscribed(this));

        if (subscribeSuccessfully && failureFragment != null && failureFragment.isVisible()) {
            failureFragment.dismiss();
        }
    }

    /**
     * Stores the caller's current default state so onActivityResult can tell whether it changed.
     * On Q and later it shows a toast and stops when the SMS role is unavailable or already held,
     * and otherwise requests the role. Before Q it uses ACTION_CHANGE_DEFAULT and names this
     * package only when the app is not already the default.
     */
    private void requestDefaultSmsApp(final boolean alreadyDefault) {
        Intent intent;
        this.isDefaultSmsApp = alreadyDefault;
        if (MessageUtil.isAndroidQOrLater()) {
            RoleManager mgr = getSystemService(RoleManager.class);
            if (!mgr.isRoleAvailable(RoleManager.ROLE_SMS)) {
                MessageUtil.makeToast(this, getString(R.string.set_smail_as_default_message_app_failed), Toast.LENGTH_SHORT).show();
                return ;
            } else if (mgr.isRoleHeld(RoleManager.ROLE_SMS)) {
                MessageUtil.makeToast(this, getString(R.string.set_smail_as_default_message_app_cancel), Toast.LENGTH_SHORT).show();
                return ;
            }
            intent = mgr.createRequestRoleIntent(RoleManager.ROLE_SMS);
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            if (!alreadyDefault) {
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                        getPackageName());
            }
        }
        startActivityForResult(intent, REQUEST_SET_DEFAULT_APP_FOR_SMS);
    }

    private void startWifiAccountSetUp() {
        LogUtil.flowOut(TAG, "wifiAccountSetup");

        // The VPN check comes first. A running setup is abandoned, meaning its prefs and flag are
        // cleared and the observer is removed, and then the VPN dialog explains why setup cannot
        // run.
        if (NetworkUtil.isVpnConnected(PreferenceSendRecvActivity.this)) {
            if (wifiSetUpOngoing) {
                SubscriberHelper.clearSubscriberPrefs(this);
                wifiSetUpOngoing = false;
                getContentResolver().unregisterContentObserver(wifiSetUpObserver);
            }
            showDialog(DIALOG_VPN_CONNECTED);
        } else if (MessageUtil.isNetworkAvailable(PreferenceSendRecvActivity.this)) {
            // When already subscribed, nothing is started and no dialog appears.
            if (!SubscriberHelper.isSubscribed(this)) {
                showWifiSetUpProgress();

                // The observer is registered and the flag set before authentication begins,
                // because checkWifiSetUpResult ignores every change while the flag is false.
                getContentResolver().registerContentObserver(
                        MessageUris.CONTENT_URI, true, wifiSetUpObserver);
                wifiSetUpOngoing = true;

                if (inTask) {
                    BlockTaskOngoingHelper.setBlockingState(true, getTaskId());
                }
                SubscriberHelper.beginSubscriberAuth(this);
            }
        } else {
            final boolean networkErr = true;
            final boolean setupAbortedByPhone = false;
            final boolean setupRequiresModifySystemSettings = false;
            // With no network the failure dialog is committed at once, so it is attached before
            // this method returns.
            showWifiSetUpFailure(networkErr, true, setupAbortedByPhone, setupRequiresModifySystemSettings);
        }

        LogUtil.flowIn(TAG, "wifiAccountSetup");
    }

    @Override
    protected void loadPreferenceValues() {
        // query subscribe successfully
        updateWifiSetUpSummary();

        // The title and summary come from two checks, whether the app is the default SMS app and
        // whether a notification is pending, which gives four title and summary pairs.
        Preference p = findPreference("pref_key_set_smail_as_default_message_app");
        if (p != null) {
            String summary, title;
            if (MessageUtil.isDefaultSmsApp(this)) {
               if (MessageUtil.hasPendingNotification(getApplicationContext())) {
                   title = getString(R.string.pref_title_set_default_message_app_successfully);
                   summary = getString(R.string.set_smail_as_default_message_app_successfully);
               } else {
                   title = getString(R.string.ymobile_pref_title_set_default_message_app);
                   summary = getString(R.string.ymobile_set_smail_as_default_message_app_successfully);
               }
            } else {
               if (MessageUtil.hasPendingNotification(getApplicationContext())) {
                   title = getString(R.string.pref_title_set_default_message_app);
                   summary = ResourceManager.getString("pref_summary_need_set_default_message_app");
               } else {
                   title = getString(R.string.ymobile_pref_title_set_default_message_app);
                   summary = getString(R.string.ymobile_pref_summary_need_set_default_message_app);
               }
            }
            p.setTitle(title);
            p.setSummary(summary);
        }

        p = findPreference("pref_key_foreground_transmission");
        if (p != null) {
            final CheckBoxPreference cbp = (CheckBoxPreference) p;
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // An unset value counts as checked.
            final boolean isSaved = prefs.getBoolean(p.getKey(), true);
            cbp.setChecked(isSaved);
        }
    }

    void showWifiSetUpFailure(final boolean networkErr, final boolean commitNow,
            final boolean setupAbortedByPhone, final boolean setupAbortedByModifySystemSettings) {
        // Only one failure dialog exists at a time, found by tag. If one is already shown, this
        // call does nothing and its flags are dropped. failureFragment keeps the last dialog
        // created here.
        final Fragment fragment = getFragmentManager().findFragmentByTag("WifiAccountSetUpFailure");
        if (fragment == null) {
            failureFragment = WifiAccountSetUpFailureFragment.newInstance(networkErr,
                    setupAbortedByPhone, setupAbortedByModifySystemSettings);
            failureFragment.show(getFragmentManager(), "WifiAccountSetUpFailure");
            if (commitNow) {
                getFragmentManager().executePendingTransactions();
            }
        }
    }

    /**
     * Reuses one instance; the isAdded check stops the same fragment being shown twice when
     * onResume and startWifiAccountSetUp both call this.
     */
    void showWifiSetUpProgress() {
        if (progressFragment == null) {
            progressFragment = WifiAccountSetUpProgressFragment.newInstance();
            progressFragment.setCancelable(false);
        }
        if (!progressFragment.isAdded()) {
            progressFragment.show(getFragmentManager(), "WifiAccountSetUpProgress");
        }
    }

    @Override
    protected boolean isBackBlocked() {
        // Back navigation is blocked exactly while a Wi-Fi setup is ongoing.
        return isBlockingSuppressed();
    }

    @Override
    protected void setupPreferences() {
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preference_send_recv_setting);

        MessageUtil.applyToPreferences(getPreferenceScreen(), simpleMode);
        // The later summary updates dereference this preference without a null check, so the key
        // must exist in the XML resource.
        wifiSetUpPreference = findPreference("pref_key_wifi_user_set_up");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        resetPendingState();
        String msg;
        switch(requestCode) {
        // request set default sms application
        case REQUEST_SET_DEFAULT_APP_FOR_SMS:
            // This branch runs when the app was already the default before the request, or when it
            // still is not the default afterwards. On Q and later it offers to open the
            // default-apps settings, and before Q it does nothing. Only a change from not-default
            // to default reaches the success toast, whose wording depends on a pending
            // notification.
            if (this.isDefaultSmsApp||!MessageUtil.isDefaultSmsApp(this)) {
                if (MessageUtil.isAndroidQOrLater()) {
                    showDialog(DIALOG_CONFIRM_TO_SET_DEFAULT_SMS_APP);
                    break;
                }
            } else {
                if (!MessageUtil.hasPendingNotification(getApplicationContext())) {
                    msg = getString(R.string.ymobile_set_smail_as_default_message_app_successfully);
                } else {
                    msg = getString(R.string.set_smail_as_default_message_app_successfully);
                }
                MessageUtil.makeToast(this, msg, Toast.LENGTH_SHORT).show();
            }
            break;
            // request to enter Settings
        case REQUEST_GET_THE_PERMISSION_FOR_MODIFY_SYSTEM_SETTING:
            // This handles the return from the system screen for the modify-system-settings
            // permission. If that permission is now granted and the phone permission is held,
            // setup starts and permissionJustGranted makes the next onResume skip restoring. If
            // only the phone permission is missing, it is requested. If the settings permission is
            // still denied, the failure dialog names that permission.
            if (!isFinishing()) {
                if (PermissionUtil.canModifySystemSettings(this)) {
                    final boolean hasPermission = ((MessageUtil.isAndroidROrLater() && PermissionUtil.hasPermission(
                            this, Manifest.permission.READ_PHONE_NUMBERS)) || (!MessageUtil.isAndroidROrLater() && PermissionUtil
                            .hasPermission(this, Manifest.permission.READ_PHONE_STATE)));
                    if (hasPermission) {
                        permissionJustGranted = true;
                        startWifiAccountSetUp();
                    } else {
                        PermissionUtil.requestPermission(this, (MessageUtil.isAndroidROrLater()) ?
                                                                Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE, REQUEST_GET_THE_PERMISSION_FOR_ACCOUNT_SETUP);
                    }
                } else {
                    final boolean networkErr = false;
                    final boolean setupAbortedByPhone = false;
                    final boolean setupRequiresModifySystemSettings = true;
                    showWifiSetUpFailure(networkErr, true, setupAbortedByPhone, setupRequiresModifySystemSettings);
                }
            }
            break;
            // return from the default apps settings
        case REQUEST_MANAGE_DEFAULT_APPS:
            // The toast appears only for a change from not-default, as recorded before the
            // request, to default on return from the settings screen.
            if (!this.isDefaultSmsApp && MessageUtil.isDefaultSmsApp(this)) {
                if (!MessageUtil.hasPendingNotification(getApplicationContext())) {
                    msg = getString(R.string.ymobile_set_smail_as_default_message_app_successfully);
                } else {
                    msg = getString(R.string.set_smail_as_default_message_app_successfully);
                }
                MessageUtil.makeToast(this, msg, Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once at creation and used to decide whether setup start and end toggle the
        // task's blocking state.
        inTask = BlockTaskOngoingHelper.isActivityTaskInForeground(this);
        this.isDefaultSmsApp = MessageUtil.isDefaultSmsApp(this);

        if (savedInstanceState != null) {
            // Only the flag survives recreation; the observer and progress dialog are restored by
            // onResume when the flag is true.
            wifiSetUpOngoing = savedInstanceState.getBoolean(PREFERENCE_KEY, false);
            this.isDefaultSmsApp = savedInstanceState.getBoolean(PREFERENCE_KEY_DEFAULT_SMS_APP, this.isDefaultSmsApp);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch(dialogId) {
        case DIALOG_REQUEST_TO_SET_SYSTEM:
            // Builds the settings-permission dialog. Its Runnable shows the settings-required
            // failure dialog, and the request code sends the return from settings to
            // onActivityResult.
            return PermissionUtil.createSettingsDialog(this, null, new Runnable() {
                @Override
                public void run() {
                    final boolean networkErr = false;
                    final boolean setupAbortedByPhone = false;
                    final boolean setupRequiresModifySystemSettings = true;
                    showWifiSetUpFailure(networkErr, true, setupAbortedByPhone, setupRequiresModifySystemSettings);
                }
            }, REQUEST_GET_THE_PERMISSION_FOR_MODIFY_SYSTEM_SETTING);
        case DIALOG_VPN_CONNECTED:
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode()));
            builder.setTitle(R.string.wifi_cannot_setup_dlg_title);
            builder.setMessage(R.string.wifi_cannot_setup_dlg_info);
            builder.setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }
        case DIALOG_CONFIRM_TO_SET_DEFAULT_SMS_APP:
            // The positive button opens the system default-apps settings with
            // REQUEST_MANAGE_DEFAULT_APPS, so the outcome is checked in onActivityResult.
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setIcon(ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode()));
            dialog.setMessage(getString(R.string.confirm_to_setting));
            dialog.setCancelable(true);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.confirm_to_setting_ok),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface di, final int which) {
                    dismissDialog(DIALOG_CONFIRM_TO_SET_DEFAULT_SMS_APP);
                    final Intent intent = new Intent(
                            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                    startActivityForResult(intent, REQUEST_MANAGE_DEFAULT_APPS);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.confirm_to_setting_cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface di, final int which) {
                    dismissDialog(DIALOG_CONFIRM_TO_SET_DEFAULT_SMS_APP);
                }
            });

            return dialog;
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        final PreferenceScreen screen = getPreferenceScreen();
        final SharedPreferences sp = screen.getSharedPreferences();
        sp.unregisterOnSharedPreferenceChangeListener(this);
        // The observer is removed and the progress dialog closed while paused, but
        // wifiSetUpOngoing stays set, so onResume shows both again and re-checks the status.
        getContentResolver().unregisterContentObserver(wifiSetUpObserver);

        if (progressFragment != null) {
            progressFragment.dismiss();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {
        final String key = preference.getKey();
        if ("pref_key_wifi_user_set_up".equals(key)) {
            // Subscriber prefs are cleared on every click of this item, before any permission
            // check.
            SubscriberHelper.clearSubscriberPrefs(this);
            // There are three paths. Ask to open the settings screen; or, when system settings can
            // already be modified, check the phone permission and either start setup or request
            // it; otherwise show the settings-required failure dialog.
            if (PermissionUtil.needsSettingsPermission(this)) {
                showDialog(DIALOG_REQUEST_TO_SET_SYSTEM);
            } else if (PermissionUtil.canModifySystemSettings(this)) {
                final boolean hasPermission = ((MessageUtil.isAndroidROrLater() && PermissionUtil.hasPermission(
                        this, Manifest.permission.READ_PHONE_NUMBERS)) || (!MessageUtil.isAndroidROrLater() && PermissionUtil
                        .hasPermission(this, Manifest.permission.READ_PHONE_STATE)));
                if (hasPermission) {
                    startWifiAccountSetUp();
                } else {
                    PermissionUtil.requestPermission(this, (MessageUtil.isAndroidROrLater()) ?
                                                            Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE, REQUEST_GET_THE_PERMISSION_FOR_ACCOUNT_SETUP);
                }
            } else {
                final boolean networkErr = false;
                final boolean setupAbortedByPhone = false;
                final boolean setupRequiresModifySystemSettings = true;
                showWifiSetUpFailure(networkErr, true, setupAbortedByPhone, setupRequiresModifySystemSettings);
            }
        } else if ("pref_key_receive_setting".equals(key)) {
            final Intent intent = new Intent(this, PreferenceReceiveSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
        } else if ("pref_key_send_setting".equals(key)) {
            final Intent intent = new Intent(this, PreferenceSendSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
        } else if ("pref_key_set_smail_as_default_message_app".equals(key)) {
            // The current default state is passed so it can be compared after the request returns.
            if (MessageUtil.isDefaultSmsApp(this)) {
                requestDefaultSmsApp(true);
            } else {
                requestDefaultSmsApp(false);
            }
        } else {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        // Every key handled above counts as consumed, and only unknown keys reach the base class.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_GET_THE_PERMISSION_FOR_ACCOUNT_SETUP:
            // A full grant starts setup and sets permissionJustGranted so the resume after the
            // permission dialog skips restoring. A denial shows the phone-permission failure
            // message.
            if (PermissionUtil.isAllGranted(grantResults)){
                permissionJustGranted = true;
                startWifiAccountSetUp();
                PermissionUtil.refreshContactsPermission(this);
            } else {
                final boolean networkErr = false;
                final boolean setupAbortedByPhone = true;
                final boolean setupRequiresModifySystemSettings = false;
                showWifiSetUpFailure(networkErr, true, setupAbortedByPhone, setupRequiresModifySystemSettings);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        simpleMode = getIntent().getBooleanExtra(
                "extra_key_is_simple_mode", false);

        final PreferenceScreen screen = getPreferenceScreen();
        final SharedPreferences sp = screen.getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);

        // Resume watching an ongoing WiFi setup, unless the setup was just started after a
        // permission grant.
        if (wifiSetUpOngoing && !permissionJustGranted) {
            showWifiSetUpProgress();
            getContentResolver().registerContentObserver(MessageUris.CONTENT_URI, true, wifiSetUpObserver);
            // If WiFi setup has already completed, checkWifiSetUpResult() closes the progress dialog.
            checkWifiSetUpResult();
        } else {
            // With no setup running, only a leftover failure dialog is closed, if subscription has
            // since succeeded.
            dismissFailureDialogIfConnected();
        }
        // Cleared on every resume, so the skip applies to one resume only.
        permissionJustGranted = false;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(PREFERENCE_KEY, wifiSetUpOngoing);
        // Keeps the pre-request default state across recreation while the system dialog is open,
        // so onActivityResult still compares against it.
        outState.putBoolean(PREFERENCE_KEY_DEFAULT_SMS_APP, this.isDefaultSmsApp);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        LogUtil.traceOut(TAG, "onSharedPreferenceChanged");

        if (TextUtils.isEmpty(key)) {
            LogUtil.debug(TAG, "key is empty.");
        } else {
            if ("pref_key_wifi_user_set_up".equals(key)) {
                // The summary always refreshes, but the failure dialog is closed only when no
                // setup is running, because a running setup ends through checkWifiSetUpResult.
                updateWifiSetUpSummary();
                if (!wifiSetUpOngoing) {
                    dismissFailureDialogIfConnected();
                }
            }
        }

        LogUtil.traceIn(TAG, "onSharedPreferenceChanged");
    }

    @Override
    protected void setActionBarTitle() {
        actionBar.setTitle(getString(R.string.pref_send_receive));
    }
}
