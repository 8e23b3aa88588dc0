/*
 * Runs the app's start-up sequence as a chain of managed dialogs and system requests, and normally
 * ends by starting the thread or folder list and finishing. onCreate either asks for the default
 * SMS role or goes straight to requestPermissionsFlow. That flow then passes through
 * write-settings access, runtime permissions, exact alarms, terms or the upgrade notice, the ads
 * notice, Wi-Fi account setup and an information dialog before launchMainAndFinish. Each stage
 * resumes from a callback (a dialog button, onActivityResult, onRequestPermissionsResult or
 * onResume after a settings screen), so the order of those callbacks is the control path. A
 * retained headless RetainedFragment keeps import and setup flags, a broadcast receiver and a
 * pending-dialog slot across configuration changes, while the activity's own progress fields
 * travel through the saved-instance Bundle.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.role.RoleManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.mail.compose.ContactCache;
import app.mail.compose.YouTubeHelper;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import limits.AttachmentSizeLimit;
import app.common.RedirectWebViewClient;

import mail.util.ActivityTaskUtil;
import mail.util.AddressUtil;
import mail.util.BlockTaskOngoingHelper;
import mail.util.AdFolderUtil;
import mail.util.FolderCache;
import mail.util.GoogleAnalyticsManager;
import mail.util.LogUtil;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;
import mail.util.NetworkUtil;
import mail.util.PermissionUtil;
import mail.util.PresetMessageManager;
import mail.util.SdcardNotifier;
import mail.util.ServiceStarter;
import mail.util.SubscriberHelper;

import v4.MessageUris;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.TermsConfirmWebView;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.ui.migration.MigrationActivity;

public class MessageMainActivity extends CustomTitleActivity
        implements RedirectWebViewClient.RedirectCallback, YouTubeHelper.Callback {
    private static final String TAG = "==MessageMainActivity==";

    /**
     * Managed-dialog ids for showDialog and onCreateDialog. They are all positive because
     * setDialogCallbacks ignores ids of zero or below, and -1 marks "no dialog" in currentDialogId
     * and in the fragment's pending slot.
     */
    private static final int TERMSCONFIRM_DIALOG = 1;
    private static final int WIFI_SETUP_DIALOG = 2;
    private static final int WIFI_SETUP_PROGRESS_DIALOG = 3;
    private static final int WIFI_SETUP_FAILURE_DIALOG = 4;
    private static final int SHARP_DEVICE_INFO_DIALOG = 5;
    private static final int WIFI_SET_LATER_DIALOG = 6;
    private static final int IMPORT_MESSAGE_INFO_DIALOG = 7;
    private static final int IMPORT_MESSAGE_SUCCESS_DIALOG = 8;
    private static final int IMPORT_MESSAGE_FAILED_DIALOG = 9;
    private static final int IMPORT_MESSAGE_REACH_LIMIT_DIALOG = 10;
    private static final int IMPORT_MESSAGE_LOW_STORAGE_DIALOG = 11;
    private static final int IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_DIALOG = 12;
    private static final int IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_RETURN_DIALOG = 13;
    private static final int IMPORT_MESSAGE_PROGRESS_DIALOG = 14;
    private static final int IMPORT_MESSAGE_LATER_DIALOG = 15;
    private static final int IMPORT_MESSAGE_CANCEL_DIALOG = 16;
    private static final int CONFIRM_DIALOG = 17;
    private static final int ADS_DISPLAY_NOTIFICATION_DIALOG = 18;
    private static final int REQUEST_PERMISSION_DIALOG = 19;
    private static final int WIFI_SETUP_FAILED_BY_VPN_DIALOG = 20;
    private static final int REQUEST_EXACT_ALARM_PERMISSION_DIALOG = 21;

    /**
     * Request codes for startActivityForResult and requestPermissions.
     * REQUEST_CODE_TERMS_OF_SERVICE is the code the default-SMS request uses.
     * REQUEST_CODE_REQUEST_PERMISSION is shared by runtime prompts and the write-settings screen,
     * so both of their callbacks resume requestPermissionsFlow.
     */
    private static final int REQUEST_CODE_TERMS_OF_SERVICE = 0;
    private static final int REQUEST_CODE_REQUEST_PERMISSION = 1;

    /**
     * Bit flags for permission groups, combined with | into totalPermissionFlags and
     * currentPermissionFlags. Example: missing SMS and contacts permissions give 0x1 | 0x4 = 0x5.
     * PERMISSION_SPECIAL stands for write-settings access, which gets its own dialog and settings
     * screen instead of a runtime prompt.
     */
    private static int PERMISSION_SMS = 0x1;
    private static int PERMISSION_PHONE = 0x2;
    private static int PERMISSION_CONTACTS = 0x4;
    private static int PERMISSION_STORAGE = 0x8;
    private static int PERMISSION_NOTIFICATIONS = 0x10;
    private static int PERMISSION_SPECIAL = 0x20;

    /**
     * Milliseconds the WebView in the information dialog gets to finish its redirect before
     * redirectTimeout switches to the fallback path.
     */
    private static final int REDIRECT_TIMEOUT = 15000;

    /**
     * Broadcast actions for the import. Progress and the four outcome actions arrive at the
     * fragment's receiver, while STOP and CANCEL are sent from this class. The CANCEL string also
     * serves as the Bundle key that marks an import as cancelled in the insert cookie.
     */
    private static final String ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_PROCESS =
            "jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_PROCESS";
    private static final String ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_LOW_STORAGE =
            "jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_LOW_STORAGE";
    private static final String ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_SUCCESS =
            "jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_SUCCESS";
    private static final String ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_FAILED =
            "jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_FAILED";
    private static final String ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_REACH_LIMIT =
            "jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_REACH_LIMIT";
    private static final String ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_STOP =
            "jp.norvemex.mb.mail.provider.PREINSTALL_IMPORT_MESSAGES_FROM_STD_MSG_APP_STOP";
    private static final String ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL =
            "jp.norvemex.mb.mail.proficer.PREINSTALL_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL";
    /**
     * Extra that carries the progress text in a PROCESS broadcast. The receiver copies it into the
     * dialog Bundle under EXTRA_DIALOG_MESSAGE, which onPrepareDialog reads.
     */
    private static final String EXTRA_IMPORT_MESSAGE_FROM_STD_MSG_APP = "import_message_from_std_msg_app";
    private static final String EXTRA_DIALOG_MESSAGE = "dialog_message";

    /**
     * Keys for onSaveInstanceState. onCreate reads them back before it may clear the Bundle, so
     * these values survive even a recreation that is not a configuration change.
     */
    private static final String REQUESTING_PERMISSION_TYPE = "total_request_permission_type";
    private static final String REQUEST_PERMISSION_TYPE = "current_request_permission_type";
    private static final String REQUEST_PERMISSION = "is_requesting_permission";
    private static final String CURRENT_DIALOG_ID = "current_showing_dialog_id";
    private static final String PM_DIALOG_SHOWING = "showing_dialog_info_pm";
    private static final String DIALOG_TERMS_CONFIRM_DIALOG = "showing_dialog_terms_confirm";
    /**
     * Extra put on the list-activity intent when lock task mode keeps this activity from
     * finishing. onNewIntent finishes this activity when an intent arrives with this extra set to
     * true.
     */
    private static final String NEED_ORDER_AND_FINISH = "EXTRA_need_reorder_and_finish";

    /**
     * Headless fragment kept across configuration changes by setRetainInstance and found under the
     * tag "state". It holds the flags for the import and Wi-Fi setup flows, the receiver for
     * import broadcasts, the AsyncQueryHandler that starts the import insert, and one
     * pending-dialog slot. Because it outlives each activity instance, a broadcast that arrives
     * while the activity is being recreated is parked in pendingDialog, and onResume replays it.
     */
    public static class RetainedFragment extends Fragment {
        /**
         * Filled in by the activity's onCreate after the fragment is found or added; the fragment
         * never sets them itself.
         */
        public SharedPreferences preferences;
        public Context appContext;
        /**
         * True from startImport until finishImport. onDestroy reads it to decide whether to send
         * STOP, and isBlockingSuppressed reports it.
         */
        public boolean importRunning = false;
        /**
         * Set while Wi-Fi account setup runs, from the setup button until checkWifiSetupResult
         * sees a final status. While set, it hides the setup dialog, brings the progress dialog
         * back in onResume and makes isBlockingSuppressed true.
         */
        public boolean importStarted = false;
        /**
         * Read by startImportFlow, where 0 skips the import, and shown as a number in the first
         * import progress message.
         */
        public int importStage = 0;
        /**
         * Set when the fragment is destroyed during a running import. finishImport then leaves the
         * completion flag, the receiver and the progress dialog untouched.
         */
        public boolean importStopped = false;
        /**
         * Set when the user agrees to turn on airplane mode. onResume consumes it and either
         * starts the import or asks again.
         */
        public boolean pendingAirplaneCheck = false;
        /**
         * Set by the same button. afterImportFlow reads it to offer turning airplane mode back
         * off, then clears it.
         */
        public boolean pendingTermsDialog = false;
        /**
         * Set when the user goes to settings to turn airplane mode off. onResume clears it and
         * calls afterImportFlow.
         */
        public boolean airplaneReturned = false;
        public ImportQueryHandler queryHandler;
        /**
         * Holds the dialog id and args to show once the activity is started, or -1 when none is
         * waiting. setDialogCallbacks also writes the id of the dialog now on screen here, and
         * onResume compares that against currentDialogId.
         */
        public PendingDialog pendingDialog = new PendingDialog();

        /**
         * Current host activity, or null between onDetach and the next onAttach. The safe show and
         * dismiss helpers test it.
         */
        private MessageMainActivity activity;
        /**
         * Registered on the application context, not the activity, so it keeps receiving while
         * activities are recreated. Its dialog updates go through showDialogSafely, so a broadcast
         * that lands during a recreation is parked and shown later.
         */
        private BroadcastReceiver importReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                if (ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_PROCESS.equals(action)) {
                    // A PROCESS broadcast with text shows the progress dialog again with new args.
                    // The dialog already exists, so showDialog only runs onPrepareDialog, which
                    // swaps in the new message. Empty text is ignored.
                    String message = intent.getStringExtra(EXTRA_IMPORT_MESSAGE_FROM_STD_MSG_APP);
                    if (!TextUtils.isEmpty(message)) {
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRA_DIALOG_MESSAGE, message);
                        showDialogSafely(IMPORT_MESSAGE_PROGRESS_DIALOG, bundle);
                    }
                } else if (ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_LOW_STORAGE.equals(action)) {
                    // Each outcome closes the progress dialog first, so only the result dialog
                    // remains.
                    dismissDialogSafely(IMPORT_MESSAGE_PROGRESS_DIALOG);
                    showDialogSafely(IMPORT_MESSAGE_LOW_STORAGE_DIALOG, null);
                } else if (ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_SUCCESS.equals(action)) {
                    dismissDialogSafely(IMPORT_MESSAGE_PROGRESS_DIALOG);
                    showDialogSafely(IMPORT_MESSAGE_SUCCESS_DIALOG, null);
                } else if (ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_FAILED.equals(action)) {
                    dismissDialogSafely(IMPORT_MESSAGE_PROGRESS_DIALOG);
                    showDialogSafely(IMPORT_MESSAGE_FAILED_DIALOG, null);
                } else if (ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_REACH_LIMIT.equals(action)) {
                    dismissDialogSafely(IMPORT_MESSAGE_PROGRESS_DIALOG);
                    showDialogSafely(IMPORT_MESSAGE_REACH_LIMIT_DIALOG, null);
                } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)
                        || "android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                    // startImportFlow and onResume start an import only with airplane mode on or
                    // the SIM absent. This check applies the same rule while the import is
                    // running.
                    if (!MessageUtil.isAirplaneModeOn(context) && !MessageUtil.isSimAbsent(context)) {
                        // airplane mode is off and a SIM is present, stop import
                        appContext.sendBroadcast(new Intent(ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_STOP));
                    }
                }
            }
        };

        /**
         * Runs for each new host after a configuration change. The query handler is rebuilt on the
         * new activity's ContentResolver. An insert still in flight reports to the older handler,
         * which is an inner class and so still calls finishImport on this same fragment.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (MessageMainActivity) activity;
            queryHandler = new ImportQueryHandler(this.activity.getContentResolver());
        }

        /**
         * setRetainInstance keeps this instance and its fields through activity recreation, so
         * onCreate and onDestroy run only once in its life.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LogUtil.traceOut(TAG, "onCreate");
            setRetainInstance(true);
            LogUtil.traceIn(TAG, "onCreate");
        }

        /**
         * Dropping the host reference sends broadcasts that arrive between activity instances into
         * the pending-dialog path.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }

        /**
         * Because the fragment is retained, this runs only when it is finally removed, not on
         * rotation. A running import is marked stopped before STOP is sent, so the finishImport
         * that follows its completion does not record the import as complete.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            unregisterImportReceiver();

            if (importRunning) {
                importStopped = true;
                appContext.sendBroadcast(new Intent(ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_STOP));
            }
        }

        /**
         * Clears the running flag, the task blocking and the ongoing preference in every case.
         * Only an import that was not stopped is recorded as complete and has its receiver and
         * progress dialog removed. Reached from onInsertComplete and from the cancel button of the
         * progress dialog.
         */
        private void finishImport() {
            importRunning = false;
            BlockTaskOngoingHelper.setBlockingState(false, -1);

            ProfileSettingManager manager = new ProfileSettingManager(appContext);
            manager.setImportFromStdMsgAppOngoing(false);
            if (!importStopped) {
                manager.setHadCompleteImportFromStdMsgApp(true);
                unregisterReceiverSafely(importReceiver);
                dismissDialogSafely(IMPORT_MESSAGE_PROGRESS_DIALOG);
            }
        }

        private boolean isImportSuspended() {
            return false;
        }

        /**
         * Unregisters first, so calling this twice does not leave the same receiver registered
         * twice.
         */
        private void registerImportReceiver() {
            unregisterReceiverSafely(importReceiver);

            IntentFilter importFilter = new IntentFilter();
            importFilter.addAction(ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_PROCESS);
            importFilter.addAction(ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_LOW_STORAGE);
            importFilter.addAction(ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_SUCCESS);
            importFilter.addAction(ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_FAILED);
            importFilter.addAction(ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_REACH_LIMIT);
            importFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            importFilter.addAction("android.intent.action.SIM_STATE_CHANGED");

            // From Android 14 a receiver registered at runtime states its export flag. Here it is
            // RECEIVER_NOT_EXPORTED; older versions use the four-argument overload without a flag.
            if (MessageUtil.isAndroid14OrLater()) {
                appContext.registerReceiver(importReceiver, importFilter, null, null,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(importReceiver, importFilter, null, null);
            }
        }

        /**
         * Dismisses on the UI thread when a host is attached. Without a host it clears the pending
         * slot instead. Example: with no host, an outcome broadcast first clears the slot, then
         * showDialogSafely parks the result dialog in it.
         */
        private void dismissDialogSafely(final int dlgId) {
            if (activity != null && !isDetached()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(dlgId);
                    }
                });
            } else {
                setPendingDialog(-1, null);
            }
        }

        /**
         * Needs the host to be started as well as attached; the started flag comes from the
         * superclass. Otherwise the id and args wait in pendingDialog until onResume shows them.
         * Only one dialog can wait, so a later call overwrites an earlier one.
         */
        private void showDialogSafely(final int dlgId, final Bundle args) {
            if (activity != null && activity.started && !isDetached()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showDialog(dlgId, args);
                    }
                });
            } else {
                setPendingDialog(dlgId, args);
            }
        }

        /**
         * unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered. Swallowing it lets callers unregister without tracking registration.
         */
        private void unregisterReceiverSafely(BroadcastReceiver receiver) {
            try {
                if (receiver != null) {
                    appContext.unregisterReceiver(receiver);
                }
            } catch (IllegalArgumentException e) {
            }
        }

        public void unregisterImportReceiver() {
            unregisterReceiverSafely(importReceiver);
        }

        public void setPendingDialog(int id, Bundle args) {
            pendingDialog.dialogId = id;
            pendingDialog.dialogArgs = args;
        }

        /**
         * Receives the completion of the insert that startImport makes, with token 0 and the
         * progress dialog's args Bundle as cookie.
         */
        private class ImportQueryHandler extends AsyncQueryHandler {

            public ImportQueryHandler(ContentResolver cr) {
                super(cr);
            }

            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                // The progress dialog's cancel button writes the CANCEL flag into that same Bundle
                // and calls finishImport itself, so the flag prevents a second finishImport here.
                if (token == 0) {
                    if ((cookie == null) || !((Bundle) cookie).getBoolean(
                            ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL, false)) {
                        // cookie is null or has no cancel flag
                        finishImport();
                    }
                }
            }
        }

        /**
         * A dialogId of -1 means nothing is waiting.
         */
        private static class PendingDialog {
            int dialogId = -1;
            Bundle dialogArgs = null;
        }
    }

    /**
     * Found by tag or created in onCreate, which fills in its preferences and application context.
     */
    private RetainedFragment retainedFragment;

    /**
     * Holds this activity itself; onCreate assigns it before anything else.
     */
    private Context appContext;

    private AlertDialog termsDialog;
    private AlertDialog pmInfoDialog;

    /**
     * Views of the terms dialog. The WebView is kept when the dialog is rebuilt, so the loaded
     * page survives; finishTermsConfirm clears all of them.
     */
    private TermsConfirmWebView termsWebView;
    private CheckBox readContentCheckBox;
    private ProgressBar termsProgressBar;
    /**
     * Permission groups already asked in this session, as the bits above.
     * collectMissingPermissions skips them, so each group is asked at most once, granted or not.
     * Kept in the instance state.
     */
    private int totalPermissionFlags = 0;
    /**
     * Groups gathered by the latest collectMissingPermissions call. onRequestPermissionsResult
     * reads it to choose which follow-up refreshes to run.
     */
    private int currentPermissionFlags = 0;
    /**
     * True while a permission prompt or the write-settings screen is open. requestPermissionsFlow
     * returns at once while it is set, so a call from onResume cannot issue a second request.
     */
    private boolean requestingPermission;
    /**
     * Id of the managed dialog on screen as this activity sees it, or -1. setDialogCallbacks sets
     * and clears it, and onResume compares it with the pending slot.
     */
    private int currentDialogId;
    /**
     * True while the information dialog should be visible. onPause hides that dialog and onResume
     * shows it again.
     */
    private boolean showingPmInfo;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it, such as
     * redirectTimeout, run there.
     */
    private Handler handler = new Handler();
    /**
     * Results of checkAppUpgrade. needsUpgradeNotice decides whether the upgrade notice and the
     * information dialog can appear.
     */
    private boolean versionChanged;
    private boolean appNewlyInstalled;
    private int previousVersionCode;
    private boolean needsUpgradeNotice;
    /**
     * Set by either button of the exact-alarm dialog, so requestPermissionsFlow shows that dialog
     * at most once per activity instance.
     */
    private boolean alarmPermissionHandled = false;
    /**
     * Set when the exact-alarm settings screen is opened without a result. onResume uses it to
     * resume requestPermissionsFlow.
     */
    private boolean returnedFromSettings = false;

    /**
     * Views and helpers of the information dialog, assigned in showPmInfoDialog. The timeout and
     * the redirect callbacks use them, so those must not run before that dialog is built.
     */
    private YouTubeHelper.Callback redirectListener;
    private YouTubeHelper redirectHelper;
    private WebView webView;
    private ProgressBar loadingBar;
    private ImageView thumbnailView;
    private ImageView playButton;
    private Button laterButton;
    private GoogleAnalyticsManager tracker;

    /**
     * State of the terms dialog kept outside it, so a rebuilt dialog can restore its checkbox and
     * agree button. The checkbox becomes usable only after the page is scrolled to its end, and
     * agree only while the checkbox is checked.
     */
    private boolean termsDialogShowing = false;
    private boolean termsScrolledToEnd = false;
    private boolean termsCheckedState = false;
    private boolean termsPageError = false;
    private boolean termsPageLoaded = false;

    /**
     * Registered on MessageUris.CONTENT_URI while Wi-Fi setup runs, and each change re-reads the
     * setup status. Its Handler is created on the main thread, so checkWifiSetupResult runs there.
     */
    private final ContentObserver wifiSetupObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            checkWifiSetupResult();
        }
    };

    /**
     * Posted by showPmInfoDialog for REDIRECT_TIMEOUT ms, and removed once the redirect completes,
     * a button is pressed or the activity is destroyed. If it fires while a network is available,
     * the WebView load is abandoned and the helper resolves the URL instead, ending in onLoaded.
     * Without a network, the play button opens the redirect page in another app.
     */
    private final Runnable redirectTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.traceOut(TAG, "timeout run()");
            if (isNetworkConnected(appContext)) {
                webView.stopLoading();
                redirectHelper.loadAsync(redirectListener, getString(R.string.redirect_url));
            } else {
                thumbnailView.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.debug(TAG, "click boot YouTube App button");
                        openRedirectPage();
                    }
                });
            }
            LogUtil.traceIn(TAG, "timeout run()");
        }
    };

    /**
     * Started for a result under the permission request code, so onActivityResult clears
     * requestingPermission and resumes the flow.
     */
    private void startSettingsActivity(Intent intent) {
        startActivityForResult(intent, REQUEST_CODE_REQUEST_PERMISSION);
    }

    /**
     * Paired with the activity lifecycle and the dialog buttons, so the information dialog's
     * WebView is paused while hidden. Both methods do nothing before showPmInfoDialog has created
     * the WebView.
     */
    private void resumeWebView() {
        LogUtil.flowOut(TAG, "startYouTube");
        if (webView != null) {
            LogUtil.debug(TAG, "startYouTube not null");
            webView.onResume();
        }
        LogUtil.flowIn(TAG, "startYouTube");
    }

    private void pauseWebView() {
        LogUtil.flowOut(TAG, "stopYouTube");
        if (webView != null) {
            LogUtil.debug(TAG, "stopYouTube not null");
            webView.onPause();
        }
        LogUtil.flowIn(TAG, "stopYouTube");
    }

    /**
     * Registers the receiver before the insert starts, so no broadcast is missed. The same Bundle
     * goes to the progress dialog and serves as the insert cookie, and the dialog's cancel button
     * marks it; that mark is how onInsertComplete learns of a cancellation. finishImport undoes
     * the task blocking and the ongoing preference.
     */
    private void startImport() {
        retainedFragment.registerImportReceiver();
        retainedFragment.importRunning = true;
        BlockTaskOngoingHelper.setBlockingState(true, getTaskId());

        Bundle bundle = new Bundle();
        showDialog(IMPORT_MESSAGE_PROGRESS_DIALOG, bundle);
        new ProfileSettingManager(this).setImportFromStdMsgAppOngoing(true);

        // The insert with token 0 is what starts the import. Its completion arrives in
        // ImportQueryHandler.onInsertComplete.
        ContentValues values = new ContentValues(1);
        values.put("timeStamp", 1);
        retainedFragment.queryHandler.startInsert(
                0, bundle, MailContract.Message2.importMessagesUri, values);

    }

    /**
     * Migrates preferences from the version code stored under application_version_code, and stores
     * the current code so later launches compare against it. A previousVersionCode of 0 means no
     * code was stored, which skips most migrations. All edits share one editor committed at the
     * end, so if the package lookup fails nothing is written.
     */
    private void upgradePreferences() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            SharedPreferences.Editor editor = retainedFragment.preferences.edit();
            editor.putInt("application_version_code", info.versionCode);
            ProfileSettingManager ps = new ProfileSettingManager(this);
            // Example: a stored code of 1400612 or lower, with automatic retrieval on, gets the
            // profile's default receive scope.
            if ((previousVersionCode != 0) && (1400612 >= previousVersionCode)
                    && retainedFragment.preferences.getBoolean(
                            "pref_key_mail_auto_retrieval", false)) {
                editor.putString("receive_scope", ps.getDefaultReceiveScope());
            }
            // Example: a stored code of 2100000 is below 2101001. A stored new-message-dialog
            // setting of true then becomes notice mode "0", false becomes "3", and the old key is
            // removed.
            if (previousVersionCode != 0 && 2101001 > previousVersionCode) {
                boolean enableNewMessageDialog = retainedFragment.preferences.getBoolean("pref_key_enable_new_message_dialog", true);
                editor.putString("pref_key_message_notice_mode", enableNewMessageDialog ? String.valueOf(0) : String.valueOf(3));
                editor.remove("pref_key_enable_new_message_dialog");
            }
            // Reloaded before countFolderType, so the fold decisions below see the current
            // folders.
            FolderCache.reload(this);
            // A code of 0 is also below 2301020, so fresh installs of the ad build take the first
            // branch. Otherwise a fold status is written only when none is stored and at least two
            // folders of that type exist.
            if (2301020 > previousVersionCode
                    && AdFolderUtil.isAdBuild()) {
                ps.setInboxSubfolderFolded(false);
            } else {
                if (!ps.hasInboxSubfolderFoldStatus()
                        && FolderCache.countFolderType(1) >= 2) {
                    ps.setInboxSubfolderFolded(false);
                }
                if (!ps.hasSentboxSubfolderFoldStatus()
                        && FolderCache.countFolderType(2) >= 2) {
                    ps.setSentboxSubfolderFolded(false);
                }
            }
            // Written on every version change, whatever the previous setting was.
            editor.putString("pref_key_compose_charset", "1");
            if (previousVersionCode != 0) {
                // The old key stored the inverse: true there becomes message_thread_mode false.
                // Without the old key, the preset flag forces folder mode instead.
                if (retainedFragment.preferences.contains("message_folder_mode")) {
                    // convert the old folder mode flag to the thread mode flag
                    boolean isThreadMode = true;
                    if (retainedFragment.preferences.getBoolean("message_folder_mode", true)) {
                        isThreadMode = false;
                    }
                    editor.putBoolean("message_thread_mode", isThreadMode);
                    editor.remove("message_folder_mode");
                } else {
                    if (retainedFragment.preferences.getBoolean(
                            "pref_key_thread_mode_set_by_preset", false)) {
                        editor.putBoolean("message_thread_mode", false);
                    }
                }
            }
            // Removed whether or not the branch above used it.
            editor.remove("pref_key_thread_mode_set_by_preset");
            // Example: a stored code of exactly 1401001 maps the old scale through
            // getScaleForScaleSet2. Any other version converts only a value equal to the set-1
            // minimum, which becomes the set-3 minimum. An unparsable value keeps its old string.
            if (previousVersionCode != 0
                    && retainedFragment.preferences.contains("pref_key_font_scale")) {
                try {
                    String value = retainedFragment.preferences.getString(
                            "pref_key_font_scale", "1");
                    float prevScale = Float.parseFloat(value);
                    if (1401001 == previousVersionCode) {
                        float scale = ps.getScaleForScaleSet2(prevScale);
                        editor.putString("pref_key_font_scale", String.valueOf(scale));
                    } else if (ProfileSettingManager.getScaleSet1Min() == prevScale) {
                        float scale = ProfileSettingManager.getScaleSet3Min();
                        editor.putString("pref_key_font_scale", String.valueOf(scale));
                    }
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
            // commit writes synchronously, so the new version code is stored before
            // checkAppUpgrade continues.
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore and leave it as the default value
        }
    }

    /**
     * Starts an automatic retrieval through MailService only for a launcher start that passes all
     * the gates in the condition. A connection without pending authentication goes ahead directly.
     * Otherwise the request is still made unless the device is roaming with data roaming off. The
     * service starts only when automatic retrieval is on or the receive scope is non-zero.
     */
    private void requestNewMailIfNeeded() {
        if (retainedFragment.preferences.getBoolean("pref_key_auto_request_new_mail", false)
                && isLauncherIntent()
                && MessageUtil.getUpdateState(this) != 2
                && MessageUtil.shouldShowUpgradeNotice(this)
                && PermissionUtil.canModifySystemSettings(this)) {
            ProfileSettingManager ps = new ProfileSettingManager(this);
            if (MessageUtil.isNetworkConnected(this)
                    && !SubscriberHelper.needsAuthentication(this)) {
                // has established data connection
            } else {
                if (MessageUtil.isDataRoamingEnabled2(this)
                        || !MessageUtil.isNetworkRoaming2(this)) {
                    // roaming is acceptable, we can use data connection
                } else {
                    // unable to use data connection, let it go
                    return;
                }
            }
            if (ps.isMailAutoRetrieval() || ps.getReceiveScope() != 0) {
                Intent intent = new Intent(this, MailService.class);
                intent.putExtra("request_type", 1);
                intent.setAction("jp.norvemex.mb.decoremail.AUTO_RETRIEVE_NEW_MAILS");
                ServiceStarter.startService2(this, intent);
            }
        }
    }

    /**
     * Compares the stored version code with the running one and returns whether the upgrade notice
     * should be shown. A new content version is recorded and the preset messages are refreshed in
     * the background. A version change runs upgradePreferences and rebuilds the notification
     * channels. Example: a system app that was never updated returns false even when
     * versionChanged is true.
     */
    private boolean checkAppUpgrade() {
        boolean dialogShowed = false;
        versionChanged = false;
        previousVersionCode = retainedFragment.preferences.getInt(
                "application_version_code", 0);
        if (MessageUtil.isVersionNewer(this, previousVersionCode)) {
            versionChanged = true;
        }
        appNewlyInstalled = MessageUtil.isContentAppUpdateNeeded(this,
                new ProfileSettingManager(this).getExternalApkVersion());
        if (appNewlyInstalled) {
            MessageUtil.saveAppVersionCode(getApplicationContext());
            PresetMessageManager.getInstance(getApplicationContext())
                    .startAsyncUpdate(versionChanged, appNewlyInstalled);
        }
        if (versionChanged) {
            upgradePreferences();
            PresetMessageManager.getInstance(getApplicationContext()).updateOldSenderName();
            MessagingNotification.deleteChannelsExcept(getApplicationContext(), null);
            MessagingNotification.refreshNotifications(getApplicationContext());
        }
        // upgrade notification only for non-system apps or updated system apps
        boolean isSystemApplication = ((getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        boolean isUpdatedSystemApplication = ((getApplicationInfo().flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        if (versionChanged && (!isSystemApplication || isUpdatedSystemApplication)) {
            dialogShowed = true;
        }
        return dialogShowed;
    }

    /**
     * Disagree ends the whole task, and agree stores the agreement and moves on; both go through
     * finishTermsConfirm.
     */
    private void onTermsDisagree(View views) {
        LogUtil.debug(TAG, "click terminate app button");
        finishTermsConfirm(true);
    }

    private void onTermsAgree(View view) {
        LogUtil.debug(TAG, "click agree button");
        finishTermsConfirm(false);
    }

    /**
     * Keeps termsCheckedState in step with the checkbox, so a rebuilt dialog can restore it.
     */
    private void onTermsCheckChanged(Button agreeButton, View view) {
        termsCheckedState = readContentCheckBox.isChecked();
        agreeButton.setEnabled(readContentCheckBox.isChecked());
    }

    private boolean needsDefaultSmsSetup() {
        return !MessageUtil.isDefaultSmsApp(this);
    }

    /**
     * No setup dialog while a setup is already running here (importStarted) or is recorded as
     * ongoing in the profile. Otherwise SubscriberHelper decides.
     */
    private boolean shouldShowWifiSetup(Context context) {
        boolean show = !retainedFragment.importStarted;
        if (show) {
            show = SubscriberHelper.shouldShowSetupDialog(context)
                    && !new ProfileSettingManager(this).isWifiUserSetUpOngoing();
        }
        return show;
    }

    /**
     * Called from the observer and from onResume. Status 2 ends setup with a toast and
     * continueStartup, while 5 and 3 end it with the failure dialog carrying that status. Any
     * other status leaves everything in place to wait for the next change. Ending clears
     * importStarted and the task blocking, closes the progress dialog, detaches the observer and
     * calls sendEndAuthentication.
     */
    private void checkWifiSetupResult() {
        if (retainedFragment.importStarted) {
            int retCode = SubscriberHelper.queryStatusCode(this);
            if (retCode == 2
                    || retCode == 5
                    || retCode == 3) {
                retainedFragment.importStarted = false;
                BlockTaskOngoingHelper.setBlockingState(false, -1);
                removeDialog(WIFI_SETUP_PROGRESS_DIALOG);
                getContentResolver().unregisterContentObserver(wifiSetupObserver);
                SubscriberHelper.sendEndAuthentication(this);
                if (retCode != 2) {
                    Bundle args = new Bundle();
                    args.putInt("wifi_account_set_up_state", retCode);
                    showDialog(WIFI_SETUP_FAILURE_DIALOG, args);
                } else {
                    MessageUtil
                            .makeToast(this, R.string.wifi_setup_complete, Toast.LENGTH_LONG)
                            .show();
                    continueStartup();
                }
            }
        }
    }

    /**
     * Reads laterButton, so it must run after showPmInfoDialog has found that button. A null
     * colour from ResourceManager leaves the layout's own text colours. The later button's colour
     * list depends on whether the style is named "black".
     */
    private void setLayoutColor(View message_dialog) {
        LogUtil.flowOut(TAG, "setLayoutColor");
        Integer messageColor = ResourceManager
                .getColor("migration_message_color");

        if (messageColor != null) {
            TextView title = (TextView) message_dialog.findViewById(R.id.tv_title);
            TextView message = (TextView) message_dialog.findViewById(R.id.tv_message);
            title.setTextColor(messageColor);
            message.setTextColor(messageColor);
        }

        String style = new ProfileSettingManager(this).getColorStyleName();
        if (style.equals("black")) {
            laterButton.setTextColor(getColorStateList3(R.color.migration_btn_color));
        } else {
            laterButton.setTextColor(getColorStateList3(R.color.white_migration_btn_color_base_blue));
        }
        LogUtil.flowIn(TAG, "setLayoutColor");
    }

    /**
     * Tracks the managed dialog on screen in both currentDialogId and the fragment's pending slot,
     * so after a recreation onResume can tell a parked dialog from the one already showing.
     * Dialogs that onCreateDialog returns without passing here are not tracked: the import
     * progress, write-settings, VPN and exact-alarm dialogs. Listeners are set once, at creation,
     * so the recorded args are those the dialog was created with.
     */
    private void setDialogCallbacks(final Dialog dialog, final int dialogId, final Bundle dialogArgs) {
        if (dialog == null || dialogId <= 0) {
            return;
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                retainedFragment.pendingDialog.dialogId = dialogId;
                currentDialogId = dialogId;
                retainedFragment.pendingDialog.dialogArgs = dialogArgs;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                retainedFragment.pendingDialog.dialogId = -1;
                currentDialogId = -1;
                retainedFragment.pendingDialog.dialogArgs = null;
            }
        });

    }

    /**
     * Stage after permissions, terms and the upgrade notice. It shows the ads notice until that
     * has been acknowledged, then Wi-Fi setup when needed, then continueStartup. The ads dialog's
     * button repeats the last two checks itself.
     */
    private void showNextDialog() {
        if (!new ProfileSettingManager(this).getAdsDisplayNotificationFlag()) {
            showDialog(ADS_DISPLAY_NOTIFICATION_DIALOG);
        } else if (shouldShowWifiSetup(this)) {
            showDialog(WIFI_SETUP_DIALOG);
        } else {
            continueStartup();
        }
    }

    /**
     * TERMSCONFIRM_DIALOG builds the upgrade notice, whose OK button calls showNextDialog.
     */
    private void showUpgradeOrNext() {
        if (needsUpgradeNotice) {
            showDialog(TERMSCONFIRM_DIALOG);
        } else {
            showNextDialog();
        }
    }

    /**
     * Last stage before leaving. The information dialog appears when an upgrade notice applies and
     * isPlusMessageEligible allows it; otherwise launchMainAndFinish runs.
     */
    private void continueStartup() {
        boolean bImportSuspended = retainedFragment.isImportSuspended();
        if (bImportSuspended) {
            showDialog(IMPORT_MESSAGE_INFO_DIALOG);
        } else if (needsUpgradeNotice && MessageUtil.isPlusMessageEligible(this)) {
            showPmInfoDialog(this);
        } else {
            launchMainAndFinish();
        }
    }

    /**
     * Central resumption point, called again after each prompt, settings screen or dialog that
     * interrupts it. Its stages in order are the write-settings dialog, runtime permissions, the
     * exact-alarm dialog, then terms or the upgrade notice. Each stage records that it ran
     * (totalPermissionFlags, alarmPermissionHandled), so repeated calls move forward instead of
     * asking again.
     */
    private void requestPermissionsFlow() {
        if (requestingPermission) {
            return;
        }
        // collectMissingPermissions also sets currentPermissionFlags, which is read next. The
        // array is null when only the write-settings step is due.
        String[] permissions = collectMissingPermissions();
        int missingPermissions = currentPermissionFlags;
        if (missingPermissions > 0) {
            if ((missingPermissions & PERMISSION_SPECIAL) != 0) {
                showDialog(REQUEST_PERMISSION_DIALOG);
            } else {
                // Example: missing SMS and contacts permissions give 0x5. The total becomes 0x5
                // before the prompt, so the call from onRequestPermissionsResult skips both groups
                // even if they were denied.
                totalPermissionFlags |= missingPermissions;
                requestingPermission = true;
                PermissionUtil.requestPermissions(this, permissions, REQUEST_CODE_REQUEST_PERMISSION);
            }
        } else if (MessageUtil.isAndroidSOrLater() && !PermissionUtil.hasExactAlarmPermission(this) && !alarmPermissionHandled) {
            // Shown only on Android 12 and later without exact-alarm access, and only until one of
            // the dialog's buttons sets alarmPermissionHandled.
            showDialog(REQUEST_EXACT_ALARM_PERMISSION_DIALOG);
        } else {
            // The terms dialog appears only on a first install without a stored agreement. An
            // upgraded install without the flag goes straight on.
            if (!isTermsAgreed()) {
                if (MessageUtil.isFirstTimeInstall(appContext)) {
                    showTermsDialog();
                } else {
                    showUpgradeOrNext();
                }
            } else {
                showUpgradeOrNext();
            }
        }
    }

    /**
     * Lists the runtime permissions still missing from groups not yet asked. The write-settings
     * check comes first and alone: when it is due, only PERMISSION_SPECIAL is set and null is
     * returned, so that step gets its own dialog before any runtime prompt. All four SMS
     * permissions share one bit, so any one of them missing marks the whole group. The phone and
     * storage entries depend on the Android version, and notifications are asked only from Android
     * 13.
     */
    private String[] collectMissingPermissions() {
        LogUtil.flowOut(TAG, "checkPermissions");
        currentPermissionFlags = 0;
        if ((totalPermissionFlags & PERMISSION_SPECIAL) == 0
                && PermissionUtil.needsSettingsPermission(this)) {
            currentPermissionFlags |= PERMISSION_SPECIAL;
            return null;
        }
        ArrayList<String> permissions = new ArrayList<>();
        if (!PermissionUtil.hasPermission(this, Manifest.permission.SEND_SMS)
                && (totalPermissionFlags & PERMISSION_SMS) == 0) {
            currentPermissionFlags |= PERMISSION_SMS;
            permissions.add(Manifest.permission.SEND_SMS);
        }
        if (!PermissionUtil.hasPermission(this, Manifest.permission.RECEIVE_MMS)
                && (totalPermissionFlags & PERMISSION_SMS) == 0) {
            currentPermissionFlags |= PERMISSION_SMS;
            permissions.add(Manifest.permission.RECEIVE_MMS);
        }
        if (!PermissionUtil.hasPermission(this, Manifest.permission.RECEIVE_SMS)
                && (totalPermissionFlags & PERMISSION_SMS) == 0) {
            currentPermissionFlags |= PERMISSION_SMS;
            permissions.add(Manifest.permission.RECEIVE_SMS);
        }
        if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_SMS)
                && (totalPermissionFlags & PERMISSION_SMS) == 0) {
            currentPermissionFlags |= PERMISSION_SMS;
            permissions.add(Manifest.permission.READ_SMS);
        }
        // READ_PHONE_STATE is also used to request Wi-Fi setup
        if (MessageUtil.isAndroidROrLater()) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
                    && (totalPermissionFlags & PERMISSION_PHONE) == 0) {
                LogUtil.debug(TAG, "add permission READ_PHONE_NUMBERS");
                currentPermissionFlags |= PERMISSION_PHONE;
                permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        } else {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)
                    && (totalPermissionFlags & PERMISSION_PHONE) == 0) {
                LogUtil.debug(TAG, "add permission READ_PHONE_STATE");
                currentPermissionFlags |= PERMISSION_PHONE;
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
        if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS)
                && (totalPermissionFlags & PERMISSION_CONTACTS) == 0) {
            currentPermissionFlags |= PERMISSION_CONTACTS;
            permissions.add(Manifest.permission.READ_CONTACTS);
        }
        if (!MessageUtil.isAndroid13OrLater() && (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && (totalPermissionFlags & PERMISSION_STORAGE) == 0)) {
            currentPermissionFlags |= PERMISSION_STORAGE;
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (MessageUtil.isAndroid13OrLater()) {
            if (!PermissionUtil.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        && (totalPermissionFlags & PERMISSION_NOTIFICATIONS) == 0) {
                LogUtil.debug(TAG, "add permission POST_NOTIFICATIONS");
                currentPermissionFlags |= PERMISSION_NOTIFICATIONS;
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        LogUtil.flowIn(TAG, "checkPermissions");
        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * Called from the yes button of the import information dialog. Stage 0 records the import as
     * done without importing. Otherwise update state 2 records it as done and shows the
     * low-storage dialog. Airplane mode on or no SIM starts the import at once, and anything else
     * asks the user to turn airplane mode on first.
     */
    protected void startImportFlow() {
        int stage = retainedFragment.importStage;
        boolean airplaneModeOn = MessageUtil.isAirplaneModeOn(getApplicationContext());
        if (stage == 0) {
            new ProfileSettingManager(this).setHadCompleteImportFromStdMsgApp(true);
            afterImportFlow();
        } else {
            if (MessageUtil.getUpdateState(this) == 2) {
                new ProfileSettingManager(this).setHadCompleteImportFromStdMsgApp(true);
                showDialog(IMPORT_MESSAGE_LOW_STORAGE_DIALOG);
            } else {
                if (airplaneModeOn || MessageUtil.isSimAbsent(this)) {
                    startImport();
                    return;
                }
                showDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_DIALOG);
            }
        }
    }

    /**
     * Runs after every import outcome. If the user was sent to turn airplane mode on and it is
     * still on, the return dialog offers turning it off, and its buttons come back here with
     * pendingTermsDialog cleared. Otherwise the default-SMS request is made if needed.
     * launchMainAndFinish runs when that request is not needed or could not start; a started
     * request continues in onActivityResult.
     */
    private void afterImportFlow() {
        if (retainedFragment.pendingTermsDialog && MessageUtil.isAirplaneModeOn(getApplicationContext())) {
            showDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_RETURN_DIALOG);
        } else if (!needsDefaultSmsSetup() || !requestDefaultSmsApp()) {
            launchMainAndFinish();
        }
        // Cleared after either branch, so the next call skips the airplane-mode return dialog.
        retainedFragment.pendingTermsDialog = false;
    }

    /**
     * Returns true when the default-SMS prompt is already up or was started, and false when the
     * caller must go on by itself. The running-task scan finds a settings default-SMS dialog
     * already on top of this task and avoids starting a second one. On Android 10 and later the
     * prompt is the SMS role request, and an unavailable role returns false; earlier versions use
     * ACTION_CHANGE_DEFAULT. The answer arrives in onActivityResult under
     * REQUEST_CODE_TERMS_OF_SERVICE.
     */
    private boolean requestDefaultSmsApp() {
        // Marks the app as preparing; launchMainAndFinish clears the mark.
        new ProfileSettingManager(this).setPreparingApp(true);

        // check whether the default SMS dialog is already showing in this task
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : taskInfoList) {
            if (getTaskId() == task.id
                    && task.topActivity.getClassName().equals("com.android.settings.SmsDefaultDialog")) {
                return true;
            }
        }

        final Intent intent;
        if (MessageUtil.isAndroidQOrLater()) {
            RoleManager rm = getSystemService(RoleManager.class);
            if (rm.isRoleAvailable(RoleManager.ROLE_SMS)) {
                intent = rm.createRequestRoleIntent(RoleManager.ROLE_SMS);
            } else {
                return false;
            }
        } else {
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        }
        startActivityForResult(intent, REQUEST_CODE_TERMS_OF_SERVICE);
        return true;
    }

    /**
     * Leaves the start-up sequence. When this activity is the task root and lock task mode is
     * active, it is not finished here, and the list activity gets NEED_ORDER_AND_FINISH instead.
     */
    private void launchMainAndFinish() {
        boolean shouldUnlock = false;
        if (isTaskRoot()) {
            int lockTaskState = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
            if (lockTaskState != ActivityManager.LOCK_TASK_MODE_NONE) {
                shouldUnlock = true;
            }
        }
        // A normal entry starts the thread list or the folder list according to
        // message_thread_mode. A caller that set not_launch_from_main_entry gets a result instead,
        // which carries need_request_permission only in thread mode. That extra is false when the
        // contacts group was already asked in this session.
        if (!getIntent().getBooleanExtra("not_launch_from_main_entry", false)) {
            Intent intent = new Intent();
            if (retainedFragment.preferences.getBoolean("message_thread_mode", false)) {
                intent.setClass(this, ThreadListActivity.class);
                if ((totalPermissionFlags & PERMISSION_CONTACTS) != 0) {
                    intent.putExtra("need_request_permission", false);
                }
            } else {
                intent.setClass(this, MessageFolderListActivity.class);
            }
            if (shouldUnlock) {
                // in lock task mode this activity is not finished here
                intent.putExtra(MessageMainActivity.NEED_ORDER_AND_FINISH, getClass());
            }
            startActivity(intent);
        } else {
            if (retainedFragment.preferences.getBoolean("message_thread_mode", false)) {
                Intent intent = new Intent();
                if ((totalPermissionFlags & PERMISSION_CONTACTS) != 0) {
                    intent.putExtra("need_request_permission", false);
                }
                setResult(RESULT_OK, intent);
            }
        }
        new ProfileSettingManager(this).setPreparingApp(false);
        if (!shouldUnlock) {
            finish();
        }
        // The transition animation is suppressed, except in multi-window mode on Android 7 and
        // later.
        if (!MessageUtil.isNougatOrLater() || !isInMultiWindowMode()) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * No layout of its own; everything this class shows is a dialog.
     */
    @Override
    protected View createContentView() {
        return null;
    }

    @Override
    protected boolean shouldPreventBack() {
        return true;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void setupListeners() {
    }

    /**
     * clearLastStartState runs before any result is handled. A write-settings return clears the
     * pending flag. A default-SMS return that still leaves this app non-default shows
     * CONFIRM_DIALOG and stops, and the dialog's buttons resume the flow. Other request codes go
     * to the superclass without resuming the flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        clearLastStartState();
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSION:
                requestingPermission = false;
                break;
            case REQUEST_CODE_TERMS_OF_SERVICE:
                if (!MessageUtil.isDefaultSmsApp(this)) {
                    showDialog(CONFIRM_DIALOG);
                    return;
                }
                MessageUtil.makeToast(this, getString(R.string.set_smail_as_default_message_app_successfully), Toast.LENGTH_SHORT).show();
                // The SD-card helper is notified only on Android 10 (Q or later but not R) and
                // outside a preinstall reset.
                if (MessageUtil.isAndroidQOrLater()
                        && !MessageUtil.isAndroidROrLater()
                        && !DecoreMailApp.resettingPreinstall) {
                    SdcardNotifier.getInstance(this).onStorageChanged(false, false, true);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
        // Both handled request codes end here, and the flow resumes at whichever stage is still
        // due.
        requestPermissionsFlow();
    }

    /**
     * Runs only for configuration changes the activity handles itself. A showing terms dialog is
     * rebuilt for the new configuration. showTermsDialog reuses the WebView, so the page is not
     * reloaded, and restores the checkbox from the saved flags.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (termsDialogShowing) {
            if (termsDialog != null) {
                termsDialog.dismiss();
            }
            showTermsDialog();
        }
    }

    /**
     * Reads the saved fields before deciding whether to keep the Bundle. A Bundle without a
     * retained non-configuration object is cleared before super.onCreate, so nothing is restored
     * from it there, while these fields keep the values already read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext = this;
        tracker = GoogleAnalyticsManager.getInstance(this);

        if (savedInstanceState != null) {
            totalPermissionFlags = savedInstanceState.getInt(REQUESTING_PERMISSION_TYPE, 0);
            currentPermissionFlags = savedInstanceState.getInt(REQUEST_PERMISSION_TYPE, 0);
            requestingPermission = savedInstanceState.getBoolean(REQUEST_PERMISSION, false);
            currentDialogId = savedInstanceState.getInt(CURRENT_DIALOG_ID, -1);
            showingPmInfo = savedInstanceState.getBoolean(PM_DIALOG_SHOWING, false);
            termsDialogShowing = savedInstanceState.getBoolean(DIALOG_TERMS_CONFIRM_DIALOG, false);
        }
        // saved state is only reused across configuration changes
        if (savedInstanceState != null && getLastNonConfigurationInstance() == null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        // initFailed comes from the superclass; when it is set, nothing below runs.
        if (initFailed) {
            return;
        }
        // On a model matched by isShModel with the attachment limit disabled, only the info dialog
        // appears. Its button cancels the result and finishes.
        if (!AttachmentSizeLimit.isEnabled() && MessageUtil.isShModel()) {
            markNotReady();
            showDialog(SHARP_DEVICE_INFO_DIALOG);
            return;
        }
        if (isTaskRoot()) {
            ActivityTaskUtil.setMainTaskId(getTaskId());
        }
        // RESULT_OK by default; the info dialog above is the one path that returns
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        // The fragment survives configuration changes, so a recreated activity finds the existing
        // one with its import and setup state.
        FragmentManager fm = getFragmentManager();
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("state");
        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            fm.beginTransaction().add(retainedFragment, "state").commit();
        }
        // Set on every creation, since the fragment does not fill these fields itself.
        retainedFragment.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        retainedFragment.appContext = getApplicationContext();
        // Runs on every creation, including after rotation.
        needsUpgradeNotice = checkAppUpgrade();
        // The sequence starts only on a fresh start or after a recreation that is not a
        // configuration change. After rotation the managed dialogs and the saved fields carry on
        // from where they were.
        if (savedInstanceState == null || getLastNonConfigurationInstance() == null) {
            // request new mails when entered from the launcher
            requestNewMailIfNeeded();
            // the monthly (and, when enabled, the test-interval) analytics events
            tracker.sendHitsIfDue();
            final Intent intent = getIntent();
            boolean requestedDefaultSms = false;
            // A started default-SMS prompt takes over, and the sequence resumes in
            // onActivityResult. Otherwise an intent flagged wifi_account_not_acquire goes straight
            // to the Wi-Fi setup dialog, skipping the permission stage.
            if (needsDefaultSmsSetup()) {
                requestedDefaultSms = requestDefaultSmsApp();
            }
            if (!requestedDefaultSms) {
                if (intent.getBooleanExtra("wifi_account_not_acquire", false)) {
                    showDialog(WIFI_SETUP_DIALOG);
                } else {
                    requestPermissionsFlow();
                }
            }
        }
    }

    /**
     * Builds each managed dialog once per id. Later showDialog calls reuse it and run only
     * onPrepareDialog, so args matter only on first creation unless the dialog was removed. Most
     * dialogs get setDialogCallbacks at the end, and every creation marks the app as preparing.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        new ProfileSettingManager(this).setPreparingApp(true);
        Dialog dialog = null;
        switch (id) {
            // Builds the upgrade notice; its OK button continues with showNextDialog.
            case TERMSCONFIRM_DIALOG:
                ConfirmDialog upgradeNoticeDialog = new ConfirmDialog(this);
                upgradeNoticeDialog.setIcon(ResourceManager.getDrawableId(
                        "ic_dialog_info",
                        isSimpleMode()));
                upgradeNoticeDialog.setTitle(R.string.upgrade_notification_dialog_title);
                upgradeNoticeDialog.setMessage(ResourceManager.getString("upgrade_notification_dialog_message"));
                upgradeNoticeDialog.setCancelable(false);
                upgradeNoticeDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(R.string.alert_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(TERMSCONFIRM_DIALOG);
                                showNextDialog();
                            }
                        });
                dialog = upgradeNoticeDialog;
                break;
            // Yes goes to startImportFlow. Later leads to the later-import dialog, which records
            // the import as done.
            case IMPORT_MESSAGE_INFO_DIALOG:
                ConfirmDialog importDialog = new ConfirmDialog(this);
                importDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_question",
                                isSimpleMode()));
                importDialog.setMessage(getString(R.string.import_message_info));
                importDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(R.string.later_to_import),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_INFO_DIALOG);
                                showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                            }
                        });
                importDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_INFO_DIALOG);
                                startImportFlow();
                            }
                        });
                dialog = importDialog;
                break;
            // Shown instead of the whole sequence; its only button cancels the result and
            // finishes.
            case SHARP_DEVICE_INFO_DIALOG:
                ConfirmDialog sharpInfoDialog = new ConfirmDialog(this);
                sharpInfoDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info", false));
                sharpInfoDialog.setMessage(getString(R.string.sharp_device_info));
                sharpInfoDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                dialog = sharpInfoDialog;
                break;
            case WIFI_SETUP_FAILURE_DIALOG:
                dialog = createWifiSetupFailureDialog(args);
                break;
            // Not cancelable. It closes only through checkWifiSetupResult, a failed pre-check, or
            // onPause, which removes it.
            case WIFI_SETUP_PROGRESS_DIALOG:
                BlockingProgressDialog progress = new BlockingProgressDialog(this);
                progress.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_processing"));
                progress.setTitle(R.string.setting_wifi_dialog_title);
                progress.setMessage(getString(R.string.wifi_setup_ongoing));
                progress.setCancelable(false);
                dialog = progress;
                break;
            case WIFI_SETUP_DIALOG:
                ConfirmDialog wifiSetupDialog = new ConfirmDialog(this);
                wifiSetupDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info"));
                wifiSetupDialog.setTitle(R.string.wifi_setup_dlg_title);
                wifiSetupDialog.setMessage(ResourceManager.getText("wifi_setup_dlg_info"));
                wifiSetupDialog.setCancelable(false);
                wifiSetupDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.wifi_setup_set_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.traceOut(TAG, "onClick BUTTON_POSITIVE");
                                dismissDialog(WIFI_SETUP_DIALOG);
                                // A VPN connection ends setup here with its own dialog. That
                                // dialog's OK leads to the information dialog or to
                                // launchMainAndFinish.
                                if(NetworkUtil.isVpnConnected(MessageMainActivity.this.appContext)) {
                                    showDialog(WIFI_SETUP_FAILED_BY_VPN_DIALOG);
                                } else {

                                    // The progress dialog goes up before the checks, so the
                                    // failure path can dismiss it. Setup starts only with a
                                    // network, the phone permission for this Android version and
                                    // write-settings access.
                                    showDialog(WIFI_SETUP_PROGRESS_DIALOG);
                                    SubscriberHelper.clearSubscriberPrefs(MessageMainActivity.this);
                                    boolean hasReadPhcone = false;
                                    if (MessageUtil.isAndroidROrLater()) {
                                        hasReadPhcone = PermissionUtil.
                                                hasPermission(MessageMainActivity.this,
                                                        Manifest.permission.READ_PHONE_NUMBERS);
                                    } else {
                                        hasReadPhcone = PermissionUtil.
                                                hasPermission(MessageMainActivity.this,
                                                        Manifest.permission.READ_PHONE_STATE);
                                    }
                                    LogUtil.debug(TAG, "hasPhonePermission = " + hasReadPhcone);
                                    boolean hasModifySystemSettings = PermissionUtil.canModifySystemSettings(
                                            MessageMainActivity.this);
                                    if (MessageUtil.isNetworkAvailable(MessageMainActivity.this)
                                            && hasReadPhcone && hasModifySystemSettings) {
                                        // The observer is registered and importStarted is set
                                        // before beginSubscriberAuth, so a status change caused by
                                        // that call is not missed.
                                        getContentResolver()
                                                .registerContentObserver(MessageUris.CONTENT_URI, true,
                                                        wifiSetupObserver);
                                        retainedFragment.importStarted = true;
                                        BlockTaskOngoingHelper.setBlockingState(true, getTaskId());
                                        SubscriberHelper.beginSubscriberAuth(MessageMainActivity.this);
                                    } else {
                                        Bundle args = new Bundle();
                                        // A missing phone permission takes precedence over missing
                                        // write-settings access. With both present, the failure
                                        // can only be the network, reported as status 5.
                                        if (!hasReadPhcone || !hasModifySystemSettings) {
                                            String key = !hasReadPhcone
                                                    ? "wifi_account_set_up_abort_by_phone"
                                                    : "wifi_account_set_up_abort_by_modify_system_setting";
                                            args.putBoolean(key, true);
                                        } else {
                                            // no network available
                                            args.putInt("wifi_account_set_up_state", 5);
                                        }
                                        dismissDialog(WIFI_SETUP_PROGRESS_DIALOG);
                                        showDialog(WIFI_SETUP_FAILURE_DIALOG, args);
                                    }
                                }
                                LogUtil.traceIn(TAG, "onClick BUTTON_POSITIVE");
                            }
                        });
                wifiSetupDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(R.string.wifi_setup_set_later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set-later calls completeSubscriberAuth before the set-later
                                // notice, whose button and cancel both call continueStartup.
                                SubscriberHelper.completeSubscriberAuth(MessageMainActivity.this);
                                dismissDialog(WIFI_SETUP_DIALOG);
                                showDialog(WIFI_SET_LATER_DIALOG);
                            }
                        });
                dialog = wifiSetupDialog;
                break;
            // Acknowledging stores the flag, so showNextDialog skips this dialog from then on. It
            // then runs the same Wi-Fi check as showNextDialog.
            case ADS_DISPLAY_NOTIFICATION_DIALOG:
                ConfirmDialog adsNotifyDialog = new ConfirmDialog(this);
                final View adsContentView = getLayoutInflater().inflate(
                        R.layout.ads_notification_message_layout, null);
                TextView adsDisplayMsg = (TextView) adsContentView
                        .findViewById(R.id.ads_display_notification_message);
                adsDisplayMsg.setText(ResourceManager.getString("ads_display_notification_message"));
                String linkText = ResourceManager.getString("ads_display_setting");
                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(linkText);
                spannableBuilder.setSpan(new URLSpan(""), 0, spannableBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView linkTextView = (TextView) adsContentView
                        .findViewById(R.id.ads_display_setting_link);
                linkTextView.setText(spannableBuilder);
                adsNotifyDialog.setIcon(
                        ResourceManager.getDrawableId("ic_dialog_info",
                                isSimpleMode()));
                adsNotifyDialog.setTitle(R.string.ads_display_notification_title);
                adsNotifyDialog.setView(adsContentView);
                adsNotifyDialog.setCancelable(false);
                adsNotifyDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(ADS_DISPLAY_NOTIFICATION_DIALOG);
                                ProfileSettingManager ps = new ProfileSettingManager(
                                        MessageMainActivity.this);
                                ps.setAdsDisplayNotificationFlag(true);
                                if (shouldShowWifiSetup(MessageMainActivity.this)) {
                                    showDialog(WIFI_SETUP_DIALOG);
                                } else {
                                    continueStartup();
                                }
                            }
                        });
                dialog = adsNotifyDialog;
                break;
            case WIFI_SET_LATER_DIALOG:
                ConfirmDialog setLaterDialog = new ConfirmDialog(this);
                setLaterDialog.setIcon(ResourceManager.getDrawableId(
                        "ic_dialog_info"));
                setLaterDialog.setTitle(R.string.wifi_setup_dlg_title);
                setLaterDialog.setMessage(getString(R.string.wifi_set_later_dlg_info));
                setLaterDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(R.string.alert_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(WIFI_SET_LATER_DIALOG);
                                continueStartup();
                            }
                        });
                // Both the button and cancelling continue the sequence. This case registers its
                // callbacks and returns early instead of breaking out of the switch.
                setLaterDialog.setCancelable(true);
                setLaterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(WIFI_SET_LATER_DIALOG);
                        continueStartup();
                    }
                });
                dialog = setLaterDialog;
                setDialogCallbacks(dialog, id, args);
                return dialog;
            // Returned without setDialogCallbacks, so the progress dialog never becomes the
            // tracked current dialog.
            case IMPORT_MESSAGE_PROGRESS_DIALOG:
                return createImportProgressDialog(args);
            // Both ways out record the import as done before afterImportFlow.
            case IMPORT_MESSAGE_LATER_DIALOG:
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                confirmDialog.setMessage(getString(R.string.import_messages_later));
                confirmDialog.setCancelable(true);
                confirmDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_LATER_DIALOG);
                                new ProfileSettingManager(MessageMainActivity.this).setHadCompleteImportFromStdMsgApp(true);
                                afterImportFlow();
                            }
                        });
                confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(IMPORT_MESSAGE_LATER_DIALOG);
                        new ProfileSettingManager(MessageMainActivity.this).setHadCompleteImportFromStdMsgApp(true);
                        afterImportFlow();
                    }
                });
                dialog = confirmDialog;
                break;
            // Shows the limit from MailAutoDelete. Both ways out lead to the later-import dialog,
            // as they do for the low-storage and failure dialogs.
            case IMPORT_MESSAGE_REACH_LIMIT_DIALOG:
                ConfirmDialog reachLimitDialog = new ConfirmDialog(this);
                reachLimitDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                reachLimitDialog.setMessage(getString(R.string.import_messages_reach_limite,
                        (MailAutoDelete.getInstance(this).getMessageLimit())));
                reachLimitDialog.setCancelable(true);
                reachLimitDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_REACH_LIMIT_DIALOG);
                                showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                            }
                        });
                reachLimitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(IMPORT_MESSAGE_REACH_LIMIT_DIALOG);
                        showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                    }
                });
                dialog = reachLimitDialog;
                break;
            case IMPORT_MESSAGE_LOW_STORAGE_DIALOG:
                // Example: a limit of 10485760 bytes divided twice by 1024 gives 10, the number
                // put into the message.
                long limit = AttachmentSizeLimit.getLimit() / 1024 / 1024;
                ConfirmDialog lowStorageDialog = new ConfirmDialog(this);
                lowStorageDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                lowStorageDialog.setMessage(getString(
                        R.string.import_messages_low_storage, limit));
                lowStorageDialog.setCancelable(true);
                lowStorageDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_LOW_STORAGE_DIALOG);
                                showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                            }
                        });
                lowStorageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(IMPORT_MESSAGE_LOW_STORAGE_DIALOG);
                        showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                    }
                });
                dialog = lowStorageDialog;
                break;
            // Success and cancel go straight to afterImportFlow, while the other outcomes pass
            // through the later-import dialog first.
            case IMPORT_MESSAGE_SUCCESS_DIALOG:
                ConfirmDialog successDialog = new ConfirmDialog(this);
                successDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                successDialog.setMessage(getString(R.string.import_messages_success));
                successDialog.setCancelable(true);
                successDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_SUCCESS_DIALOG);
                                afterImportFlow();
                            }
                        });
                successDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(IMPORT_MESSAGE_SUCCESS_DIALOG);
                        afterImportFlow();
                    }
                });
                dialog = successDialog;
                break;
            case IMPORT_MESSAGE_FAILED_DIALOG:
                ConfirmDialog failedDialog = new ConfirmDialog(this);
                failedDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                failedDialog.setMessage(getString(R.string.import_messages_failed));
                failedDialog.setCancelable(true);
                failedDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_FAILED_DIALOG);
                                showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                            }
                        });
                failedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(IMPORT_MESSAGE_FAILED_DIALOG);
                        showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                    }
                });
                dialog = failedDialog;
                break;
            case IMPORT_MESSAGE_CANCEL_DIALOG:
                ConfirmDialog cancelDialog = new ConfirmDialog(this);
                cancelDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                cancelDialog.setMessage(getString(R.string.import_messages_canceled));
                cancelDialog.setCancelable(true);
                cancelDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_CANCEL_DIALOG);
                                afterImportFlow();
                            }
                        });
                cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(IMPORT_MESSAGE_CANCEL_DIALOG);
                        afterImportFlow();
                    }
                });
                dialog = cancelDialog;
                break;
            // Yes sets both fragment flags and opens airplane-mode settings. onResume then starts
            // the import if airplane mode is on or the SIM is absent; otherwise it shows this
            // dialog again.
            case IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_DIALOG:
                ConfirmDialog airplaneModeDialog = new ConfirmDialog(this);
                airplaneModeDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_question",
                                isSimpleMode()));
                airplaneModeDialog.setMessage(getString(
                        R.string.turn_on_airplane_mode_for_import_messages));
                airplaneModeDialog.setCancelable(true);
                airplaneModeDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retainedFragment.pendingAirplaneCheck = true;
                                retainedFragment.pendingTermsDialog = true;
                                dismissDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_DIALOG);
                                openAirplaneSettings();
                            }
                        });
                airplaneModeDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_DIALOG);
                                showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                            }
                        });
                airplaneModeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_DIALOG);
                        showDialog(IMPORT_MESSAGE_LATER_DIALOG);
                    }
                });
                dialog = airplaneModeDialog;
                break;
            // Shown by afterImportFlow while airplane mode is still on. Yes sets airplaneReturned,
            // so onResume calls afterImportFlow after settings; no and cancel call it at once.
            // pendingTermsDialog is already cleared, so that call goes to the default-SMS step.
            case IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_RETURN_DIALOG:
                ConfirmDialog airplaneModeReturnDialog = new ConfirmDialog(this);
                airplaneModeReturnDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_question",
                                isSimpleMode()));
                airplaneModeReturnDialog.setMessage(getString(
                        R.string.turn_off_airplane_mode_for_import_messages));
                airplaneModeReturnDialog.setCancelable(true);
                airplaneModeReturnDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_RETURN_DIALOG);
                                retainedFragment.airplaneReturned = true;
                                openAirplaneSettings();
                            }
                        });
                airplaneModeReturnDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_RETURN_DIALOG);
                                afterImportFlow();
                            }
                        });
                airplaneModeReturnDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dismissDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_RETURN_DIALOG);
                                afterImportFlow();
                            }
                        });
                dialog = airplaneModeReturnDialog;
                break;
            // Shown when the user came back from the default-SMS prompt without making this app
            // default. Either way out resumes requestPermissionsFlow, which does not ask for the
            // role again.
            case CONFIRM_DIALOG:
                ConfirmDialog confirmSmsDialog = new ConfirmDialog(this);
                confirmSmsDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                confirmSmsDialog.setMessage(getString(R.string.confirm_to_set_later));
                confirmSmsDialog.setCancelable(true);
                confirmSmsDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(CONFIRM_DIALOG);
                                requestPermissionsFlow();
                            }
                        });
                confirmSmsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(CONFIRM_DIALOG);
                        requestPermissionsFlow();
                    }
                });
                dialog = confirmSmsDialog;
                break;
            // Both buttons add the current flags to the total, so the write-settings step is not
            // offered again. Without a settings intent the flow continues at once. This dialog is
            // not cancelable and not tracked by setDialogCallbacks.
            case REQUEST_PERMISSION_DIALOG:
                ConfirmDialog requestPermissionDialog = new ConfirmDialog(this);
                requestPermissionDialog.setTitle(R.string.allow_modify_system_setting_title);
                requestPermissionDialog
                        .setMessage(Html.fromHtml(getString(R.string.allow_modify_system_setting_message)));
                requestPermissionDialog.setCancelable(false);
                requestPermissionDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.set),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                dismissDialog(REQUEST_PERMISSION_DIALOG);
                                totalPermissionFlags |= currentPermissionFlags;
                                Intent intent = PermissionUtil.getWriteSettingsIntent(MessageMainActivity.this);
                                if (intent != null) {
                                    requestingPermission = true;
                                    startSettingsActivity(intent);
                                } else {
                                    requestPermissionsFlow();
                                }
                            }
                        });
                requestPermissionDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                dismissDialog(REQUEST_PERMISSION_DIALOG);
                                totalPermissionFlags |= currentPermissionFlags;
                                requestPermissionsFlow();
                            }
                        });
                return requestPermissionDialog;
            // Ends Wi-Fi setup without continueStartup. OK goes to the information dialog when it
            // applies, otherwise to launchMainAndFinish.
            case WIFI_SETUP_FAILED_BY_VPN_DIALOG:
                AlertDialog.Builder wifiSetupFailedDialog = new AlertDialog.Builder(this);
                wifiSetupFailedDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                wifiSetupFailedDialog.setTitle(R.string.wifi_cannot_setup_dlg_title);
                wifiSetupFailedDialog.setMessage(R.string.wifi_cannot_setup_dlg_info);
                wifiSetupFailedDialog.setCancelable(false);
                wifiSetupFailedDialog.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p1, int p2) {
                                if (needsUpgradeNotice && MessageUtil.isPlusMessageEligible(appContext)) {
                                    showPmInfoDialog(appContext);
                                } else {
                                    launchMainAndFinish();
                                }
                            }
                        });
                return wifiSetupFailedDialog.create();
            // Set opens settings as a new task without a result, so returnedFromSettings lets
            // onResume resume the flow. Cancel resumes it at once. Both buttons set
            // alarmPermissionHandled.
            case REQUEST_EXACT_ALARM_PERMISSION_DIALOG:
                AlertDialog.Builder requestExactAlarmDialog = new AlertDialog.Builder(this);
                requestExactAlarmDialog.setIcon(
                        ResourceManager.getDrawableId(
                                "ic_dialog_info",
                                isSimpleMode()));
                requestExactAlarmDialog.setTitle(
                        R.string.confirm);
                requestExactAlarmDialog.setMessage(
                        R.string.dlg_send_recommend_alarm_setting);
                requestExactAlarmDialog.setPositiveButton(
                        R.string.alert_dialog_set,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alarmPermissionHandled = true;
                                returnedFromSettings = true;
                                final Intent intent;
                                if (MessageUtil.isAndroidSOrLater()) {
                                    intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                            Uri.parse("package:" + getPackageName()));
                                } else {
                                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                requestExactAlarmDialog.setNegativeButton(
                        R.string.alert_dialog_Cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alarmPermissionHandled = true;
                                requestPermissionsFlow();
                            }
                        });
                return requestExactAlarmDialog.create();
            // Unknown ids go to the superclass and are not tracked.
            default:
                dialog = super.onCreateDialog(id, args);
                return dialog;
        }
        setDialogCallbacks(dialog, id, args);
        return dialog;
    }

    /**
     * The first message shows 0 and importStage; later text comes from PROCESS broadcasts through
     * onPrepareDialog. Cancel broadcasts CANCEL, marks args so onInsertComplete does not finish
     * the import a second time, finishes it here and shows the cancelled dialog.
     */
    private Dialog createImportProgressDialog(Bundle args) {
        BlockingProgressDialog dialog = new BlockingProgressDialog(this);
        dialog.setIcon(
                ResourceManager.getDrawableId(
                        "ic_dialog_processing"));
        dialog.setTitle(R.string.import_messages_progressbar_info);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.import_message_broadcast,
                getString(R.string.import_message), 0, retainedFragment.importStage));
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getString(R.string.cancle_import_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendBroadcast(new Intent(
                                ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL));
                        // args is the Bundle that startImport also used as the insert cookie when
                        // this dialog was first built from that call.
                        if (args != null) {
                            args.putBoolean(ACTION_IMPORT_MESSAGE_FROM_STD_MSG_APP_CANCEL,
                                    true);
                        }
                        retainedFragment.finishImport();

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        showDialog(IMPORT_MESSAGE_CANCEL_DIALOG);
                    }
                });

        return dialog;
    }

    /**
     * Chooses one message in priority order: network error, a stored positive error code, missing
     * write-settings access, missing phone permission, then a generic failure. Example: args with
     * state 5 give the network message. Args with only the phone abort flag force the network flag
     * off, skip the stored code and give the phone message. Args with state 3 read the stored code
     * and fall back to the generic text when it is not positive. Null args count as no network
     * error.
     */
    private Dialog createWifiSetupFailureDialog(Bundle args) {
        ConfirmDialog wifiSetupFailureDialog = new ConfirmDialog(this);
        int errorCode = -1;
        boolean isNetworkError = false;
        boolean isAbortByPhone = false;
        boolean isAbortByModifySetting = false;
        if (args != null) {
            // A missing state defaults to 3, which is not the network case.
            int code = args.getInt("wifi_account_set_up_state", 3);
            isNetworkError = code == 5;
            isAbortByPhone = args.getBoolean("wifi_account_set_up_abort_by_phone", false);
            isAbortByModifySetting = args.getBoolean("wifi_account_set_up_abort_by_modify_system_setting",
                    false);
            if (isAbortByPhone || isAbortByModifySetting) {
                isNetworkError = false;
            }
        }
        if (!isAbortByPhone && !isAbortByModifySetting) {
            errorCode = SubscriberHelper.getStoredInt(this);
        }
        wifiSetupFailureDialog.setIcon(
                ResourceManager.getDrawableId(
                        "ic_dialog_info"));
        wifiSetupFailureDialog.setTitle(R.string.wifi_setup_failure_dlg_title);
        String msg = null;
        if (isNetworkError) {
            msg = getString(R.string.wifi_setup_failed_for_network_err);
        } else if (errorCode > 0) {
            msg = getString(R.string.wifi_setup_failed_for_error_ack, errorCode);
        } else {
            msg = getString(isAbortByModifySetting
                            ? R.string.dialog_no_modify_system_settings_permission_for_wifi_account_setup
                            : isAbortByPhone
                                    ? R.string.dialog_no_phone_permission_for_wifi_account_setup
                                    : R.string.wifi_setup_failed);
        }
        wifiSetupFailureDialog.setMessage(msg);
        // Both the button and cancelling continue with continueStartup.
        wifiSetupFailureDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog(WIFI_SETUP_FAILURE_DIALOG);
                        continueStartup();
                    }
                });
        wifiSetupFailureDialog.setCancelable(true);
        wifiSetupFailureDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog(WIFI_SETUP_FAILURE_DIALOG);
                continueStartup();
            }
        });
        return wifiSetupFailureDialog;
    }

    /**
     * Removes the pending timeout so it cannot touch this instance's views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.traceOut(TAG, "onDestroy");
        handler.removeCallbacks(redirectTimeout);
        LogUtil.traceIn(TAG, "onDestroy");
    }

    /**
     * The counterpart of the lock-task branch in launchMainAndFinish, which leaves this activity
     * running.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(MessageMainActivity.NEED_ORDER_AND_FINISH, false)) {
            finish();
        }
    }

    /**
     * Hides the terms and information dialogs, which onResume shows again, and pauses the WebView
     * before the initFailed check. The Wi-Fi observer is detached and its progress dialog removed;
     * while importStarted is set, onResume re-registers both and checks the status again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (termsDialogShowing && termsDialog != null) {
            termsDialog.dismiss();
        }
        if (showingPmInfo && pmInfoDialog != null) {
            pmInfoDialog.dismiss();
        }
        pauseWebView();
        if (initFailed) {
            return;
        }
        getContentResolver().unregisterContentObserver(
                wifiSetupObserver);
        removeDialog(WIFI_SETUP_PROGRESS_DIALOG);
    }

    /**
     * Runs on every showDialog, including repeats for an existing dialog. The progress dialog
     * takes the newest text from args and keeps its current text when none is given. The Wi-Fi
     * setup message gets LinkMovementMethod so links in the text from ResourceManager.getText
     * respond to taps.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case IMPORT_MESSAGE_PROGRESS_DIALOG:
                // show the latest progress message
                String message = null;
                if (args != null) {
                    message = args.getString(EXTRA_DIALOG_MESSAGE);
                }
                if (!TextUtils.isEmpty(message)) {
                    ((ProgressDialog) dialog).setMessage(message);
                }
                break;
            case WIFI_SETUP_DIALOG:
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * The follow-ups run whatever was granted: the contact cache and contact observers are
     * refreshed. The storage notification runs only when storage was in this round, below Android
     * 11 and outside a preinstall reset. The local number is refreshed only when SMS and phone
     * were both in this round. Then the flow moves to its next stage.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSION:
                ContactCache.refresh(this);
                DecoreMailApp.registerContactObservers();
                requestingPermission = false;
                if ((currentPermissionFlags & PERMISSION_STORAGE) != 0
                        && !MessageUtil.isAndroidROrLater()
                        && !DecoreMailApp.resettingPreinstall) {
                    SdcardNotifier.getInstance(this).onStorageChanged(false, false, true);
                }
                if (((currentPermissionFlags & PERMISSION_SMS) != 0) &&
                        ((currentPermissionFlags & PERMISSION_PHONE) != 0)) {
                    AddressUtil.refreshLocalNumber(this);
                }
                requestPermissionsFlow();
                break;
            default:
                // do not handle other request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Restores what onPause hid, then replays deferred work in order: the terms dialog (rebuilt if
     * the instance is gone), the information dialog, a return from exact-alarm settings, a parked
     * dialog, the airplane-mode checks and a running Wi-Fi setup.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (termsDialogShowing) {
            if (termsDialog != null && termsDialog.isShowing()) {
                LogUtil.debug(TAG, "dialog is already showing");
            } else if (termsDialog != null) {
                termsDialog.show();
            } else {
                showTermsDialog();
            }
        }

        if (showingPmInfo) {
            resumeWebView();
            if (pmInfoDialog != null && pmInfoDialog.isShowing()) {
                LogUtil.debug(TAG, "dialog is already showing");
            } else if (pmInfoDialog != null) {
                pmInfoDialog.show();
            }
        }

        if (returnedFromSettings) {
            returnedFromSettings = false;
            requestPermissionsFlow();
        }

        if (initFailed) {
            return;
        }
        // A parked id equal to currentDialogId is already on screen and is left alone. A different
        // one replaces the current dialog, and the slot is cleared.
        if (retainedFragment.pendingDialog != null
                && retainedFragment.pendingDialog.dialogId != -1
                && currentDialogId != retainedFragment.pendingDialog.dialogId) {
            removeDialog(currentDialogId);
            currentDialogId = -1;
            showDialog(retainedFragment.pendingDialog.dialogId,
                    retainedFragment.pendingDialog.dialogArgs);
            retainedFragment.setPendingDialog(-1, null);
        }
        // On return from airplane-mode settings, the import starts if airplane mode is on or no
        // SIM is present; otherwise the question is asked again.
        if (retainedFragment.pendingAirplaneCheck) {
            if (MessageUtil.isAirplaneModeOn(this) || MessageUtil.isSimAbsent(this)) {
                // SIM absent, still start import
                startImport();
            } else {
                showDialog(IMPORT_MESSAGE_CONFIRM_AIRPLANE_MODE_DIALOG);
            }
            retainedFragment.pendingAirplaneCheck = false;
        }
        if (retainedFragment.airplaneReturned) {
            retainedFragment.airplaneReturned = false;
            afterImportFlow();
        }
        // Setup is still running after a pause: the progress dialog is shown again, the observer
        // re-attached and the status checked right away, since changes made while paused were not
        // observed.
        if (retainedFragment.importStarted) {
            showDialog(WIFI_SETUP_PROGRESS_DIALOG);
            getContentResolver().registerContentObserver(MessageUris.CONTENT_URI, true,
                    wifiSetupObserver);
            checkWifiSetupResult();
        }
    }

    /**
     * Any non-null object serves as the marker onCreate uses to recognise a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return new Object();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(REQUESTING_PERMISSION_TYPE, totalPermissionFlags);
        outState.putInt(REQUEST_PERMISSION_TYPE, currentPermissionFlags);
        outState.putBoolean(REQUEST_PERMISSION, requestingPermission);
        outState.putInt(CURRENT_DIALOG_ID, currentDialogId);
        outState.putBoolean(PM_DIALOG_SHOWING, showingPmInfo);
        outState.putBoolean(DIALOG_TERMS_CONFIRM_DIALOG, termsDialogShowing);
    }

    /**
     * Public with a single View parameter, the form of a view click handler. Opens the common
     * preference screen with its ads-setting extra.
     */
    public void startAdsSetting(View view) {
        Intent intent = new Intent(this, PreferenceCommonActivity.class);
        intent.putExtra("extra_display_ads_setting",
                true);
        startActivity(intent);
    }

    /**
     * True only when the active network reports Wi-Fi or cellular transport. No active network or
     * no capabilities gives false. The non-short-circuit | evaluates both transports but gives the
     * same result as ||.
     */
    private boolean isNetworkConnected(Context context) {
        LogUtil.flowOut(TAG, "isConnectingNetwork");
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnecting = false;
        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities networkCapabilities =
                    connectivityManager.getNetworkCapabilities(network);
            isConnecting = networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) |
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }
        LogUtil.flowIn(TAG, "isConnectingNetwork isConnecting = " + isConnecting);
        return isConnecting;
    }

    /**
     * Hands the redirect URL to whichever app handles ACTION_VIEW. Used by the offline and timeout
     * fallbacks.
     */
    private void openRedirectPage() {
        LogUtil.flowOut(TAG, "showRedirectPage");
        Uri uri = Uri.parse(getString(R.string.redirect_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        LogUtil.traceIn(TAG, "showRedirectPage");
    }

    /**
     * Builds and shows the information dialog with a video area and two buttons, both of which
     * leave through launchMainAndFinish. On Android 8.x (Oreo but not P) the helper resolves the
     * redirect URL and onLoaded enables the play button. On other versions the WebView loads the
     * URL under redirectTimeout, and onRedirectionCompleted reveals it. Without a network, the
     * play button opens the redirect page instead; since this is not a managed dialog, onPause and
     * onResume hide and show it by hand.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showPmInfoDialog(final Context context) {
        LogUtil.flowOut(TAG, "showInformationDialogByPM");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        showingPmInfo = true;
        View view = getLayoutInflater().inflate(R.layout.pm_notification_dialog, null);
        playButton = (ImageView) view.findViewById(R.id.btn_play);
        loadingBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        webView = (WebView) view.findViewById(R.id.webview_movie);
        redirectListener = this;
        redirectHelper = new YouTubeHelper();
        if (MessageUtil.isOreoOrLater() && !MessageUtil.isAndroidPOrLater()) {
            if (isNetworkConnected(context)) {
                redirectHelper.loadAsync(redirectListener, getString(R.string.redirect_url));
            } else {
                thumbnailView.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.debug(TAG, "click boot YouTube App button");
                        tracker.sendSelectContent("pls_info_youtube");
                        openRedirectPage();
                    }
                });
            }
        } else {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new RedirectWebViewClient(this));
            if (isNetworkConnected(context)) {
                handler.postDelayed(redirectTimeout, REDIRECT_TIMEOUT);
                webView.loadUrl(getString(R.string.redirect_url));
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            tracker.sendSelectContent("pls_info_youtube");
                        }
                        return false;
                    }
                });
            } else {
                thumbnailView.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.debug(TAG, "click boot YouTube App button");
                        tracker.sendSelectContent("pls_info_youtube");
                        openRedirectPage();
                    }
                });
            }
        }
        // set button listener
        Button tryButton = (Button) view.findViewById(R.id.btn_try_using);
        // Try leaves the sequence first and then starts MigrationActivity, so that activity is
        // started after the list activity.
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.debug(TAG, "click try using button");
                showingPmInfo = false;
                handler.removeCallbacks(redirectTimeout);
                tracker.sendSelectContent("pls_info_use");
                pauseWebView();
                launchMainAndFinish();

                Intent intent = new Intent(getApplicationContext(), MigrationActivity.class);
                startActivity(intent);
            }
        });
        laterButton = (Button) view.findViewById(R.id.btn_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.debug(TAG, "click later button");
                showingPmInfo = false;
                handler.removeCallbacks(redirectTimeout);
                tracker.sendSelectContent("pls_info_back");
                pauseWebView();
                launchMainAndFinish();
            }
        });

        // Called after laterButton has been assigned, which setLayoutColor needs.
        setLayoutColor(view);
        builder.setCancelable(false);
        builder.setView(view);
        pmInfoDialog = builder.create();
        pmInfoDialog.show();
        LogUtil.flowIn(TAG, "showInformationDialogByPM");
    }

    /**
     * Builds the terms dialog around a TermsConfirmWebView that is created and loaded once and
     * reattached on each rebuild. The checkbox becomes usable only after the page loads without
     * error and the over-scroll listener reports its end; agree follows the checkbox. On a rebuild
     * the saved flags restore both.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showTermsDialog() {
        LogUtil.flowOut(TAG, "showTermsConfirmDialog");
        View termsDialogLayout = getLayoutInflater().inflate(R.layout.terms_confirm_dialog, null);
        final FrameLayout frameLayout = (FrameLayout) termsDialogLayout.findViewById(R.id.frameLayoutWebview);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(termsDialogLayout);
        termsProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLargeInverse);
        termsProgressBar.setIndeterminate(true);
        termsProgressBar.setVisibility(View.VISIBLE);

        Button disagreeButton = termsDialogLayout.findViewById(R.id.btn_disagree);
        disagreeButton.setOnClickListener(view -> onTermsDisagree(view));
        final Button agreeButton = termsDialogLayout.findViewById(R.id.btn_agree);
        agreeButton.setOnClickListener(view -> onTermsAgree(view));
        readContentCheckBox = (CheckBox) termsDialogLayout.findViewById(R.id.checkbox_read_content);
        readContentCheckBox.setOnClickListener(view -> onTermsCheckChanged(agreeButton, view));
        // Only a new WebView loads the URL and gets the spinner. A reused one keeps its page and
        // its load flags.
        if (termsWebView == null) {
            termsWebView = new TermsConfirmWebView(appContext);
            termsWebView.loadUrl(getString(R.string.about_terms_of_service_url));
            termsPageError = false;
            termsPageLoaded = false;
            frameLayout.addView(termsProgressBar, params);
        }
        termsWebView.getSettings().setUseWideViewPort(true);
        termsWebView.getSettings().setLoadWithOverviewMode(true);
        termsWebView.setBackgroundColor(Color.TRANSPARENT);
        // A view can have only one parent, so the WebView is removed from the old dialog's frame
        // before this frame takes it.
        if (termsWebView.getParent() != null) {
            ((ViewGroup) termsWebView.getParent()).removeAllViews();
        }
        frameLayout.addView(termsWebView);
        // termsDialogShowing is already true only on a rebuild. On the first show, the layout's
        // own initial states apply.
        if (termsDialogShowing) {
            // restore the previous state when the dialog is shown again
            readContentCheckBox.setEnabled(termsScrolledToEnd);
            readContentCheckBox.setChecked(termsCheckedState);
            agreeButton.setEnabled(termsCheckedState);
        }
        // without a network connection the page cannot be loaded
        if (!isNetworkConnected(appContext)) {
            // An error flag set here keeps onPageFinished from installing the over-scroll
            // listener, so the checkbox stays disabled for this load.
            termsPageError = true;
        }
        termsWebView.setWebViewClient(new WebViewClient() {
            private void markScrolledToEnd() {
                if (!termsScrolledToEnd) {
                    LogUtil.debug(TAG, "Terms of Service WebView Scrolled End");
                    termsScrolledToEnd = true;
                    // note: enable when webview scrolled to end
                    readContentCheckBox.setEnabled(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Acts only when progress reaches 100. The null check covers a callback that
                // arrives after finishTermsConfirm has cleared the fields.
                if (view.getProgress() == 100) {
                    LogUtil.debug(TAG, "onPageFinished Progress()==MAX, url:" + url);
                    if (termsWebView == null) {
                        return;
                    }
                    termsPageLoaded = true;
                    termsProgressBar.setVisibility(View.GONE);
                    if (!termsPageError) {
                        termsWebView.setOverScrolledListener(() -> markScrolledToEnd());
                    }
                }
            }

            // Any resource or HTTP error marks the page as failed, which blocks enabling the
            // checkbox.
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                LogUtil.error(TAG, "nReceivedError: errorCode:" + error.getErrorCode() + ", url:" + request.getUrl());
                if (termsProgressBar != null) {
                    termsProgressBar.setVisibility(View.GONE);
                }
                termsPageError = true;
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse error) {
                super.onReceivedHttpError(webView, request, error);
                LogUtil.error(TAG, "onReceivedHttpError: errorCode:" + error.getStatusCode());
                if (termsProgressBar != null) {
                    termsProgressBar.setVisibility(View.GONE);
                }
                termsPageError = true;
            }

            // Until the first full load, navigation stays inside the WebView, so redirects of the
            // terms URL still load. After that, links open in an external app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                LogUtil.debug(TAG, "shouldOverrideUrlLoading url:" + request.getUrl());
                if (termsPageLoaded) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }

            // The older String overload follows the same rule for platforms that call it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.debug(TAG, "shouldOverrideUrlLoading url:" + url);
                if (termsPageLoaded) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }
        });
        termsDialogShowing = true;
        termsDialog = builder.create();
        termsDialog.show();
        LogUtil.flowIn(TAG, "showTermsConfirmDialog");
    }

    /**
     * Drops the dialog and its views, so a later showTermsDialog starts from scratch. Disagree
     * removes the whole task. Agree stores the agreement with apply and continues to the upgrade
     * stage.
     */
    private void finishTermsConfirm(boolean shouldFinish) {
        LogUtil.flowOut(TAG, "finishTermsConfirmDialogWithApp");
        termsDialogShowing = false;
        termsDialog.dismiss();
        termsDialog = null;
        termsWebView = null;
        readContentCheckBox = null;
        termsProgressBar = null;
        if (shouldFinish) {
            finishAndRemoveTask();
        } else {
            setTermsAgreed(true);
            showUpgradeOrNext();
        }
        LogUtil.flowIn(TAG, "finishTermsConfirmDialogWithApp");
    }

    /**
     * A value stored under this key with another type makes getBoolean throw ClassCastException,
     * which is read as not agreed.
     */
    public boolean isTermsAgreed() {
        boolean flag = false;
        try {
            // note: may cause crash by string
            flag = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getBoolean(
                            "pref_key_terms_of_service_agreed_flag", false);
        } catch (ClassCastException e) {
            // do nothing
        }
        return flag;
    }

    public void setTermsAgreed(boolean isChecked) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).edit();
        edit.putBoolean("pref_key_terms_of_service_agreed_flag", isChecked);
        edit.apply();
    }

    /**
     * Resolves the colour state list with a null theme.
     */
    private ColorStateList getColorStateList3(final int id) {
        LogUtil.flowOut(TAG, "getColorStateList");
        final ColorStateList colorStateList = this.getResources().getColorStateList(id, null);
        LogUtil.flowIn(TAG, "getColorStateList");
        return colorStateList;
    }

    /**
     * Started without a result; the fragment flags set before the call let onResume pick up
     * afterwards.
     */
    void openAirplaneSettings() {
        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
    }

    /**
     * True while Wi-Fi setup or an import is running.
     */
    @Override
    public boolean isBlockingSuppressed() {
        return retainedFragment.importStarted || retainedFragment.importRunning;
    }

    @Override
    public boolean isNavigationEnabled() {
        return false;
    }

    /**
     * A null category set counts as not started from the launcher.
     */
    private boolean isLauncherIntent() {
        Set<String> categories = getIntent().getCategories();
        if (categories == null) {
            return false;
        }
        for (String category : categories) {
            if (Intent.CATEGORY_LAUNCHER.equals(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback from redirectHelper.loadAsync with the resolved URL. The spinner is hidden, and the
     * play button opens that URL through the helper.
     */
    @Override
    public void onLoaded(String url) {
        LogUtil.traceOut(TAG, "onFinishLoadRedirectUrl");
        loadingBar.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.debug(TAG, "click boot YouTube App button");
                tracker.sendSelectContent("pls_info_youtube");
                redirectHelper.showYouTube(appContext, url);
            }
        });
        LogUtil.traceIn(TAG, "onFinishLoadRedirectUrl");
    }

    /**
     * Callback from RedirectWebViewClient once the WebView redirect finishes. It cancels the
     * timeout and reveals the WebView.
     */
    @Override
    public void onRedirectionCompleted() {
        LogUtil.traceOut(TAG, "onRedirectionCompleted");
        handler.removeCallbacks(redirectTimeout);
        loadingBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        LogUtil.traceIn(TAG, "onRedirectionCompleted");
    }
}
