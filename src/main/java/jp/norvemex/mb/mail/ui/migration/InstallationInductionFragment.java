/*
 * Shows a migration screen that plays an introductory video, offers the store listing of a
 * companion app, and starts copying data to that app. onCreateView inflates the layout and caches
 * views. onViewCreated then picks how to show the video from the OS version and connectivity:
 * either it loads the redirect URL into a WebView with a 15-second fallback timer, or it resolves
 * the URL asynchronously through YouTubeHelper. The start button checks the app's install state,
 * version and storage permission, then shows a confirmation dialog. That dialog's OK registers
 * MigratingReceiver, sets a lock mode and sends an ordered status broadcast; the receiver later
 * shows a login dialog and unregisters itself.
 */
package jp.norvemex.mb.mail.ui.migration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.mail.compose.YouTubeHelper;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import app.common.RedirectWebViewClient;

import jp.norvemex.mb.mail.R;

import mail.util.GoogleAnalyticsManager;
import mail.util.LogUtil;
import mail.util.MigrationManager;
import mail.util.PermissionUtil;
import mail.util.MessageUtil;

import java.util.ArrayList;

public class InstallationInductionFragment extends MigrationBaseFragment implements RedirectWebViewClient.RedirectCallback, YouTubeHelper.Callback {
    /**
     * The type picks the OK action: 0 opens the store, 1 launches the companion app, and 3
     * confirms the copy and requests status; any other value closes without acting. Cancelling by
     * back press or outside touch resumes the WebView, undoing the pause the start button applies
     * before any dialog.
     */
    private AlertDialog createDialog(String message, final int type) {
        LogUtil.flowOut(logTag, "createDialog message = " + message + ", type = " + type);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.dlg_title_confirm_m))
                .setMessage(message);
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (type) {
                    case 0:
                        openPlayStore();
                        return;
                    case 1:
                        openPlusMessage();
                        return;
                    case 3:
                        // The receiver is registered before the status broadcast goes out, so a
                        // broadcast with its action that arrives later is caught. The lock mode is
                        // also set before the request.
                        callbacks.onCopyConfirmed();
                        registerMigratingReceiver();
                        MigrationManager.setLockMode(context, MigrationManager.LockMode.SEND_GET_RCS_STATUS_BEFORE_BACKUP);
                        requestRcsStatus();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                startYouTube();
            }
        });
        // Only the login (1) and copy (3) dialogs get a Cancel button, which also resumes the
        // video; the install dialog (0) offers only OK.
        if (type == 3 || type == 1) {
            builder.setNegativeButton(R.string.alert_dialog_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startYouTube();
                }
            });
        }
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", false));
        LogUtil.flowIn(logTag, "createDialog");
        return builder.create();
    }

    /**
     * Builds the list of still-missing permissions. Write-storage is checked only below Android
     * 13, so from 13 on the array is always empty: hasPermission returns true and
     * requestPermissions sends nothing.
     */
    private String[] getPermissionArray(Context context) {
        LogUtil.flowOut(logTag, "getPermissionArray");
        ArrayList<String> denied = new ArrayList();
        if (!(MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE"))) {
            denied.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        LogUtil.flowIn(logTag, "getPermissionArray");
        return (String[]) denied.toArray(new String[denied.size()]);
    }

    /**
     * Returns 0 when the package is not found. Zero is below both thresholds in
     * isLatestVersionOfPM, so a missing app counts as outdated rather than failing. From P on the
     * long version code is read, before that the int field.
     */
    private long getVersionCodeOfPM() {
        LogUtil.flowOut(logTag, "getVersionCodeOfPM");
        long versionCode = 0;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo("jp.norvemex.mb.plusmessage", 0);
            if (MessageUtil.isAndroidPOrLater()) {
                versionCode = info.getLongVersionCode();
            } else {
                versionCode = (long) info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.errorWithThrowable(this.logTag, "error get version code of PlusMessage ", e);
        }
        LogUtil.flowIn(this.logTag, "getVersionCodeOfPM versionCode = " + versionCode);
        return versionCode;
    }

    private boolean hasPermission() {
        LogUtil.flowOut(logTag, "hasPermission");
        boolean hasPermission = getPermissionArray(context).length == 0;
        LogUtil.flowIn(logTag, "hasPermission hasPermission = " + hasPermission);
        return hasPermission;
    }

    /**
     * True only when there is an active network whose capabilities are non-null and report either
     * of the two transport types tested. The non-short-circuit | evaluates both calls, but the
     * result is the same as ||.
     */
    private boolean isConnectingNetwork(Context context) {
        LogUtil.flowOut(this.logTag, "isConnectingNetwork");
        boolean isConnecting = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService("connectivity");
        Network network = manager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && (capabilities.hasTransport(1) | capabilities.hasTransport(0))) {
                isConnecting = true;
            }
        }
        LogUtil.flowIn(this.logTag, "isConnectingNetwork isConnecting = " + isConnecting);
        return isConnecting;
    }

    /**
     * Installation is judged by the existence of a launch intent, so a package without a launcher
     * entry counts as not installed.
     */
    private boolean isInstalledPlusMessageApp() {
        LogUtil.flowOut(this.logTag, "isInstalledPlusMessageApp");
        boolean isInstalled = false;
        if (activity.getPackageManager().getLaunchIntentForPackage("jp.norvemex.mb.plusmessage") != null) {
            isInstalled = true;
        }
        LogUtil.flowIn(this.logTag, "isInstalledPlusMessageApp isInstalled = " + isInstalled);
        return isInstalled;
    }

    private boolean isLatestVersionOfPM() {
        LogUtil.flowOut(this.logTag, "isLatestVersionOfPM");
        long versionCode = getVersionCodeOfPM();
        boolean bUpper = false;
        // The minimum depends on the OS level. On R or later, 2919017 fails and 2919018 passes;
        // below R, 2711022 is enough.
        if ((MessageUtil.isAndroidROrLater() && versionCode >= 2919018) || (!MessageUtil.isAndroidROrLater() && versionCode >= 2711022)) {
            bUpper = true;
        }
        LogUtil.flowIn(this.logTag, "isLatestVersionOfPM isLatest = " + bUpper);
        return bUpper;
    }

    /**
     * The store link opens through a VIEW intent. NEW_TASK lets it start in its own task.
     */
    private void openPlayStore() {
        LogUtil.flowOut(logTag, "openPlayStore");
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(PLAY_STORE_WEB_ADDRESS));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        LogUtil.flowIn(logTag, "openPlayStore");
    }

    /**
     * A receiver that already exists is unregistered before being registered again, so repeated OK
     * presses never register it twice. The filter accepts only the login-dialog action, and
     * registration goes through the base helper that marks it not exported on Android 14 and
     * later.
     */
    private void registerMigratingReceiver() {
        LogUtil.flowOut(logTag, "registerMigratingReceiver");
        if (migratingReceiver == null) {
            migratingReceiver = new MigratingReceiver();
        } else {
            unregisterReceiver(migratingReceiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SHOW_INITIAL_AUTHENTICATION_DIALOG);
        registerReceiver(migratingReceiver, filter);
        LogUtil.flowIn(logTag, "registerMigratingReceiver");
    }

    /**
     * Calls the Fragment overload with the missing permissions. When nothing is missing, no
     * request is made and onRequestPermissionsResult is never called for this code.
     */
    private void requestPermissions(int requestCode) {
        LogUtil.flowOut(logTag, "requestPermissions requestCode = " + requestCode);
        String[] permissions = getPermissionArray(getAppContext());
        if (permissions != null && permissions.length > 0) {
            requestPermissions(permissions, requestCode);
        }
        LogUtil.flowIn(logTag, "requestPermissions");
    }

    /**
     * Sends an ordered broadcast to one explicit receiver component. The broadcast carries this
     * app's package name as an extra and requires receivers to hold the named permission.
     */
    private void requestRcsStatus() {
        LogUtil.flowOut(logTag, "requestRcsStatus");
        Intent intent = new Intent("jp.norvemex.mb.plusmessage.action.GET_RCS_STATUS");
        intent.setComponent(new ComponentName("jp.norvemex.mb.plusmessage", "jp.norvemex.mb.plusmessage.backup.api.receiver.BackupRestoreReceiver"));
        intent.putExtra("jp.norvemex.mb.plusmessage.EXTRA_PACKAGE_NAME", "jp.norvemex.mb.mail");
        this.context.sendOrderedBroadcast(intent, "jp.norvemex.mb.plusmessage.permission.backup_data");
        LogUtil.flowIn(logTag, "requestRcsStatus");
    }

    /**
     * Each color is optional; a null lookup leaves the layout's own color. backButton must already
     * be assigned, which is why onViewCreated calls this last. The back button's color list
     * depends on whether the profile's color style is "black".
     */
    private void setLayoutColor() {
        LogUtil.flowOut(this.logTag, "setLayoutColor");
        Integer color = ResourceManager.getColor("migration_background");
        if (color != null) {
            this.rootView.setBackgroundColor(color.intValue());
        }
        color = ResourceManager.getColor("installation_introduction_title_color");
        if (color != null) {
            ((TextView) findView(R.id.tv_install_app, this.rootView)).setTextColor(color.intValue());
            ((TextView) findView(R.id.tv_migration_start_title, this.rootView)).setTextColor(color.intValue());
        }
        color = ResourceManager.getColor("migration_message_color");
        if (color != null) {
            ((TextView) findView(R.id.tv_migration_start_message, this.rootView)).setTextColor(color.intValue());
        }
        if (new ProfileSettingManager(this.context).getColorStyleName().equals("black")) {
            this.backButton.setTextColor(getColorStateList2(R.color.migration_btn_color));
        } else {
            this.backButton.setTextColor(getColorStateList2(R.color.white_migration_btn_color_base_blue));
        }
        LogUtil.flowIn(this.logTag, "setLayoutColor");
    }

    private void showAttentionDialog() {
        LogUtil.flowOut(logTag, "showAttentionDialog");
        createDialog(getString(R.string.dlg_start_copying_attension_msg), 3).show();
        LogUtil.flowIn(logTag, "showAttentionDialog");
    }

    private void showInitialAuthenticationDialog() {
        LogUtil.flowOut(logTag, "showInitialAuthenticationDialog");
        createDialog(getString(R.string.dlg_msg_login), 1).show();
        LogUtil.flowIn(logTag, "showInitialAuthenticationDialog");
    }

    private void showInstallAppDialog() {
        LogUtil.flowOut(logTag, "showInstallAppDialog");
        createDialog(getString(R.string.dlg_msg_install), 0).show();
        LogUtil.flowIn(logTag, "showInstallAppDialog");
    }

    /**
     * Opens the redirect URL with whatever app handles VIEW, the fallback used when the video
     * cannot be loaded in place.
     */
    private void showRedirectPage() {
        String str = this.logTag;
        LogUtil.flowOut(str, "showRedirectPage");
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.redirect_url)));
        startActivity(intent);
        LogUtil.traceIn(str, "showRedirectPage");
    }

    /**
     * webView stays null when the async-loader branch was taken, so the null check makes this and
     * stopYouTube no-ops there.
     */
    private void startYouTube() {
        String str = this.logTag;
        LogUtil.flowOut(str, "startYouTube");
        WebView webView = this.webView;
        if (webView != null) {
            LogUtil.debug(str, "startYouTube not null");
            webView.onResume();
        }
        LogUtil.flowIn(str, "startYouTube");
    }

    private void stopYouTube() {
        String str = this.logTag;
        LogUtil.flowOut(str, "stopYouTube");
        WebView webView = this.webView;
        if (webView != null) {
            LogUtil.debug(str, "stopYouTube not null");
            webView.onPause();
        }
        LogUtil.flowIn(str, "stopYouTube");
    }

    /**
     * The IllegalArgumentException is caught for a receiver that is no longer registered. Clearing
     * the field makes later calls, from onDestroy after the receiver already unregistered itself,
     * do nothing.
     */
    private void unregisterMigratingReceiver() {
        LogUtil.flowOut(logTag, "unregisterMigratingReceiver");
        if (migratingReceiver != null) {
            LogUtil.debug(logTag, "unregisterReceiver");
            try {
                unregisterReceiver(migratingReceiver);
            } catch (IllegalArgumentException e) {
                LogUtil.errorWithThrowable(this.logTag, "error unregist MigrationReceiver ", e);
            }
            migratingReceiver = null;
        }
        LogUtil.flowIn(logTag, "unregisterMigratingReceiver");
    }


    /**
     * MigratingReceiver compares against the same literal, so the two must stay equal.
     */
    private static final String ACTION_SHOW_INITIAL_AUTHENTICATION_DIALOG = "action_show_initial_authentication_dialog";

    /**
     * Store listing of the companion app with campaign referrer parameters.
     */
    private static final String PLAY_STORE_WEB_ADDRESS = "https://play.google.com/store/apps/details?id=jp.norvemex.mb.plusmessage&referrer=utm_campaign%3D_MOBILE_sbmail_202201%26utm_source%3Dsbmailapp%26utm_medium%3Dapp";

    private View rootView;

    /**
     * Null until the copy dialog's OK is pressed, and reset to null after unregistering.
     */
    private MigratingReceiver migratingReceiver = null;
    /**
     * Set in onAttach from the host; attach fails if the host does not implement Callbacks.
     */
    private MigrationBaseFragment.Callbacks callbacks = null;

    private Button backButton;
    private Button downloadButton;
    private ImageView playButton;
    private Button startButton;
    private ImageView thumbnailView;
    private ProgressBar progressBar;
    /**
     * Assigned only in the WebView branch of onViewCreated.
     */
    private WebView webView;
    private YouTubeHelper redirectLoader;
    private YouTubeHelper.Callback redirectListener;

    private GoogleAnalyticsManager tracker;
    /**
     * Posts timeoutRunnable in onViewCreated; the task is removed in onRedirectionCompleted and
     * onDetach.
     */
    private Handler handler = new Handler();
    // Fallback when the movie page does not finish loading in time
    private final Runnable timeoutRunnable = new Runnable() {
        // Shows the thumbnail and play button in place of the spinner. When online it abandons the
        // WebView load and retries through redirectLoader, which ends in onLoaded. When offline,
        // play opens the redirect page externally.
        @Override
        public void run() {
            LogUtil.traceOut("==InstallationInductionFragment==", "timeout run()");
            thumbnailView.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (isConnectingNetwork(context)) {
                webView.stopLoading();
                redirectLoader.loadAsync(redirectListener, getString(R.string.redirect_url));
            } else {
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtil.debug("==InstallationInductionFragment==", "click boot YouTube App button");
                        showRedirectPage();
                    }
                });
            }
            LogUtil.traceIn("==InstallationInductionFragment==", "timeout run()");
        }
    };

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String str = this.logTag;
        LogUtil.traceOut(str, "onViewCreated");
        // The WebView path is used below Oreo and from P on; Oreo up to P uses the asynchronous
        // loader instead.
        if (!MessageUtil.isOreoOrLater() || MessageUtil.isAndroidPOrLater()) {
            this.webView = findView(R.id.webview_movie, rootView);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setWebViewClient(new RedirectWebViewClient(this));
            if (isConnectingNetwork(context)) {
                // The timer is posted before loading so a redirect that never completes still
                // falls back after 15 seconds.
                handler.postDelayed(timeoutRunnable, 15000L);
                webView.loadUrl(getString(R.string.redirect_url));
                // A transparent background lets the layout's color show behind the page.
                webView.setBackgroundColor(0);
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Counts one selection per touch gesture by reacting only to ACTION_DOWN.
                        // Returning false leaves the touch to the WebView so playback controls
                        // still work.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            tracker.sendSelectContent("pls_induction_youtube");
                        }
                        return false;
                    }
                });

            } else {
                this.thumbnailView.setVisibility(View.VISIBLE);
                this.playButton.setVisibility(View.VISIBLE);
                this.progressBar.setVisibility(View.GONE);
                this.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtil.debug("==InstallationInductionFragment==", "click boot YouTube App button");
                        tracker.sendSelectContent("pls_induction_youtube");
                        showRedirectPage();
                    }
                });
            }
        } else if (isConnectingNetwork(context)) {
            this.redirectLoader.loadAsync(this.redirectListener, getString(R.string.redirect_url));
        } else {
            this.thumbnailView.setVisibility(View.VISIBLE);
            this.playButton.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
            this.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.debug("==InstallationInductionFragment==", "click boot YouTube App button");
                    tracker.sendSelectContent("pls_induction_youtube");
                    showRedirectPage();
                }
            });
        }
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.sendSelectContent("pls_induction_download");
                openPlayStore();
            }
        });
        // The start and back buttons are looked up here rather than in onCreateView. backButton
        // must be set before setLayoutColor below.
        this.startButton = findView(R.id.btn_migration_start, this.rootView);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.sendSelectContent("pls_induction_copy");
                // Pauses the video before any dialog or permission prompt; cancelling a dialog
                // resumes it.
                stopYouTube();
                // Install and version are checked before permission, so an outdated app never
                // triggers a prompt. Request code 1 must match the check in
                // onRequestPermissionsResult.
                if (isInstalledPlusMessageApp() && isLatestVersionOfPM()) {
                    if (hasPermission()) {
                        showAttentionDialog();
                    } else {
                        requestPermissions(1);
                    }
                } else {
                    showInstallAppDialog();
                }
            }
        });
        this.backButton = findView(R.id.btn_back, this.rootView);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.sendSelectContent("pls_induction_back");
                finishActivity();
            }
        });
        setLayoutColor();
        LogUtil.traceIn(str, "onViewCreated");
    }

    /**
     * Rejects any host that does not implement Callbacks by throwing, so callbacks is non-null for
     * the rest of the lifecycle.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtil.traceOut("==InstallationInductionFragment==", "onAttach");
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks) context;
            LogUtil.traceIn("==InstallationInductionFragment==", "onAttach");
            return;
        }
        LogUtil.error("==InstallationInductionFragment==", "not instance of Callbacks");
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate assigns context, so the tracker is fetched after super.onCreate.
        // logTag is replaced here, and later calls log under this fragment's tag.
        super.onCreate(savedInstanceState);
        LogUtil.traceOut("==InstallationInductionFragment==", "onCreate");
        this.logTag = "==InstallationInductionFragment==";
        this.tracker = GoogleAnalyticsManager.getInstance(this.context);
        LogUtil.traceIn(this.logTag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caches the views used by the loading paths. redirectListener is this fragment, so async
        // loads call onLoaded below.
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.traceOut(this.logTag, "onCreateView");
        this.rootView = inflater.inflate(R.layout.installation_introduction_fragment, container, false);
        this.downloadButton = findView(R.id.btn_install_app, this.rootView);
        this.playButton = findView(R.id.btn_play, this.rootView);
        this.progressBar = findView(R.id.progress_bar, this.rootView);
        this.thumbnailView = findView(R.id.iv_thumbnail, this.rootView);
        this.redirectListener = this;
        this.redirectLoader = new YouTubeHelper();
        LogUtil.traceIn(this.logTag, "onCreateView");
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending receiver and reports migration finished on every destroy, even
        // if the receiver already reported it.
        super.onDestroy();
        String str = this.logTag;
        LogUtil.traceOut(str, "onDestroy");
        unregisterMigratingReceiver();
        this.callbacks.onMigrationFinished();
        LogUtil.traceIn(str, "onDestroy");
    }

    @Override
    public void onLoaded(final String url) {
        String str = this.logTag;
        LogUtil.traceOut(str, "onFinishLoadRedirectUrl");
        this.progressBar.setVisibility(View.GONE);
        this.thumbnailView.setVisibility(View.VISIBLE);
        this.playButton.setVisibility(View.VISIBLE);

        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.debug("==InstallationInductionFragment==", "click boot YouTube App button");
                tracker.sendSelectContent("pls_induction_youtube");
                redirectLoader.showYouTube(context, url);
            }
        });
        LogUtil.traceIn(str, "onFinishLoadRedirectUrl");
    }

    @Override
    public void onDetach() {
        // Cancels a pending timeout so it cannot touch views after the fragment leaves its
        // activity.
        super.onDetach();
        String str = this.logTag;
        LogUtil.traceOut(str, "onDetach");
        this.handler.removeCallbacks(this.timeoutRunnable);
        LogUtil.traceIn(str, "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        String str = this.logTag;
        LogUtil.traceOut(str, "onPause");
        stopYouTube();
        LogUtil.traceIn(str, "onPause");
    }

    @Override
    public void onRedirectionCompleted() {
        String str = this.logTag;
        LogUtil.traceOut(str, "onRedirectionCompleted");
        this.handler.removeCallbacks(this.timeoutRunnable);
        this.progressBar.setVisibility(View.GONE);
        this.webView.setVisibility(View.VISIBLE);
        LogUtil.traceIn(str, "onRedirectionCompleted");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.traceOut(this.logTag, "onRequestPermissionsResult requestCode = " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1 is handled; partial grants count as denial and show the migration permission
        // toast instead of the copy dialog.
        if (requestCode == 1) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                showAttentionDialog();
            } else {
                PermissionUtil.makePermissionToast(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE", PermissionUtil.PermissionKey.MIGRATION).show();
            }
        }
        LogUtil.traceIn(this.logTag, "onRequestPermissionsResult");
    }

    @Override
    public void onResume() {
        // Resumes the WebView paused in onPause or by the start button.
        super.onResume();
        String str = this.logTag;
        LogUtil.flowOut(str, "onResume");
        startYouTube();
        LogUtil.flowIn(str, "onResume");
    }

    /**
     * Reacts only to the login-dialog action: it shows the login dialog, reports migration
     * finished, then unregisters itself. Other actions are ignored, and a null intent or action is
     * only logged.
     */
    private class MigratingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String str = "==MigratingReceiver==";
            LogUtil.traceOut(str, "onReceive");
            String message = "";
            if (intent == null) {
                message = "onReceive intent == null";
            } else {
                String action = intent.getAction();
                LogUtil.debug(str, "intent = " + action);
                if (action != null) {
                    if (action.equals("action_show_initial_authentication_dialog")) {
                        showInitialAuthenticationDialog();
                        callbacks.onMigrationFinished();
                        unregisterMigratingReceiver();
                    }
                    LogUtil.traceIn(str, "onReceive");
                    return;
                }
                message = "onReceive action == null";
            }
            LogUtil.debug(str, message);
        }
    }
}
