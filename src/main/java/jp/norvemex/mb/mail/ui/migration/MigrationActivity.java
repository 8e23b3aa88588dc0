/*
 * Runs a restore of message data from another app into this one as a state machine whose current
 * step is the lock mode read and written through MigrationManager. Requests go out as ordered
 * broadcasts, RestoreMessageReceiver moves the lock mode forward as each reply arrives, and a
 * 15-second Handler timeout guards the waiting steps by first sending a cancel and then giving up.
 * Screens are swapped through showFragment, which does nothing while the activity is paused;
 * onResume then reads the lock mode again to show the completion or suspend screen.
 * clearMigrationSettings removes the receiver, the timer and the temporary backup files together
 * when a flow ends.
 */
package jp.norvemex.mb.mail.ui.migration;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.migration.MigrationFileConfig;
import app.migration.fragment.MigrationCompleteFragment;
import app.migration.fragment.MigrationSuspendFragment;
import app.prefs.ProfileSettingManager;

import mail.util.LogUtil;
import mail.util.MigrationManager;
import mail.util.MessageUtil;

import java.io.File;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;

/**
 * The hosted fragments report the user's choices through the MigrationBaseFragment.Callbacks
 * methods below, and those callbacks start or stop the receiver and the timer.
 */
public class MigrationActivity extends AppCompatActivity implements MigrationBaseFragment.Callbacks {

    // for handling back button.
    private OnBackInvokedCallback backInvokedCallback;
    /**
     * Set to this in onCreate before anything else uses it; the receiver, the timeout and the
     * request methods all go through it, so none of them may run before onCreate.
     */
    private Context context;
    /**
     * Null means no receiver is registered. unregisterRestoreReceiver resets it to null, so the
     * next registerRestoreReceiver builds a fresh instance.
     */
    private RestoreMessageReceiver restoreMessageReceiver = null;
    /**
     * Created lazily by setTimeOutHandler; new Handler() binds to the calling thread's looper.
     * Null means no timeout is pending.
     */
    private Handler timeOutHandler = null;
    /**
     * true if this app is in background.
     */
    private boolean isInBackground = false;

    /**
     * Ends a flow without touching the lock mode, so callers set ERROR, BUSY and the like
     * themselves. The receiver is removed first so that no late reply can re-enter the state
     * machine while the rest is torn down.
     */
    private void clearMigrationSettings() {
        LogUtil.flowOut("==MigrationStartActivity==", "clearAllSettingsAboutMigration");
        unregisterRestoreReceiver();
        clearTimeOutHandler();
        deleteBackupFile();
        sendFinishActionIfBackground();
        LogUtil.flowIn("==MigrationStartActivity==", "clearAllSettingsAboutMigration");
    }

    /**
     * Deletes the temporary backup file and its .parts companion. A missing file or a failed
     * delete is skipped without error; only successes are logged.
     */
    private void deleteBackupFile() {
        LogUtil.flowOut("==MigrationStartActivity==", "deleteDataMigrationBackupFile()");
        // The directory value is joined directly to the file names below, with no separator added
        // here.
        String folderPath = MigrationFileConfig.BACKUP_DIR_PATH;

        // delete mbk file
        File file = new File(folderPath + "MsgAppTempFile.mbk");
        if (file.exists() && file.delete()) {
            LogUtil.debug("==MigrationStartActivity==", "File deleted successfully. file path = " + file.getPath());
        }

        // delete parts file
        File partsFile = new File(folderPath + "MsgAppTempFile.mbk.parts");
        if (partsFile.exists() && partsFile.delete()) {
            LogUtil.debug("==MigrationStartActivity==", "File deleted successfully. file path = " + partsFile.getPath());
        }
        LogUtil.flowIn("==MigrationStartActivity==", "deleteDataMigrationBackupFile()");
    }

    /**
     * Only logs. On Android 13 and later the registered callback consumes the back gesture, so
     * back does nothing, matching onBackPressed.
     */
    private void handleBackInvoked() {
        LogUtil.traceOut("==MigrationStartActivity==", "onBackInvoked");
        LogUtil.traceIn("==MigrationStartActivity==", "onBackInvoked");
    }

    /**
     * This method is callback handled time out.
     */
    private void onTimeOut() {
        // Runs 15 s after the last setTimeOutHandler call, unless the timer was cleared or
        // restarted in between.
        LogUtil.debug("==MigrationStartActivity==", "mTimeOutHandler time out");

        // The lock mode is read when the timer fires, not when it was set, so the branch depends
        // on how far the flow has moved since then.
        MigrationManager.LockMode previousStatus = MigrationManager.getLockMode(context);
        LogUtil.debug("==MigrationStartActivity==", "previousStatus = " + previousStatus);
        // A timeout while already waiting for a cancel reply gives up: the suspend reason is
        // TIMEOUT if the cancel itself came from a timeout, otherwise ERROR. Example: in
        // SEND_RESTORE_REQUEST with no reply, the first timeout sends a cancel and sets
        // SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT; 15 s more without a reply lands here and shows
        // TIMEOUT.
        switch (previousStatus) {
            case SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT:
            case SEND_RESTORE_CANCEL_REQUEST:
            case RECEIVE_RESPONSE_CANCEL:
                showMigrationSuspendFragment(previousStatus == MigrationManager.LockMode.SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT
                        ? MigrationFileConfig.SuspendReason.TIMEOUT : MigrationFileConfig.SuspendReason.ERROR);
                // Runs after the suspend screen is built, because that screen reads the progress
                // counters at creation.
                clearMigrationSettings();
                break;
            // NONE means no flow is in progress, so the timer is simply dropped.
            case NONE:
                clearTimeOutHandler();
                break;
            default:
                // The lock mode is set before the cancel goes out, so a fast
                // RESPONSE_CANCEL_RESTORE already finds the mode it requires. The timer is then
                // restarted so that a missing reply reaches the give-up branch above.
                MigrationManager.setLockMode(context, MigrationManager.LockMode.SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT);
                requestRestoreCancel();
                setTimeOutHandler();
                break;
        }
    }

    /**
     * This method is register receiver for receiving backup message from PLUS_MESSAGE application.
     */
    private void registerRestoreReceiver() {
        LogUtil.flowOut("==MigrationStartActivity==", "registerRestoreMessageReceiver");

        // The same receiver object is reused; it is unregistered first so that it is never
        // registered twice with the filter below.
        if (restoreMessageReceiver == null) {
            restoreMessageReceiver = new RestoreMessageReceiver();
        } else {
            // unregister Receiver.
            unregisterReceiver(restoreMessageReceiver);
        }
        // These five actions are exactly the ones RestoreMessageReceiver.onReceive handles; any
        // other action never reaches it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".action.RESPONSE_RCS_STATUS");
        intentFilter.addAction(".action.RESPONSE_RESTORE");
        intentFilter.addAction(".action.NOTIFY_PROGRESS");
        intentFilter.addAction(".action.FINISH_RESTORE");
        intentFilter.addAction(".action.RESPONSE_CANCEL_RESTORE");
        // On Android 14 and later the three-argument overload with RECEIVER_NOT_EXPORTED is used;
        // older versions use the two-argument form.
        if (MessageUtil.isAndroid14OrLater()) {
            registerReceiver(restoreMessageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(restoreMessageReceiver, intentFilter);
        }
        LogUtil.flowIn("==MigrationStartActivity==", "registerRestoreMessageReceiver");
    }

    /**
     * This method is request cancel to PLUS_MESSAGE application.
     */
    private void requestRestoreCancel() {
        LogUtil.flowOut("==MigrationStartActivity==", "requestCancel");

        // The explicit component sends the request to one receiver in the other package. The
        // permission argument of sendOrderedBroadcast limits delivery to receivers that hold that
        // permission.
        Intent requestCancel = new Intent("jp.norvemex.mb.plusmessage.action.CANCEL_RESTORE");
        requestCancel.setComponent(new ComponentName("jp.norvemex.mb.plusmessage",
                "jp.norvemex.mb.plusmessage.backup.api.receiver.BackupRestoreReceiver"));
        // Identifies this app to the other app as the one asking.
        requestCancel.putExtra("jp.norvemex.mb.plusmessage.EXTRA_PACKAGE_NAME",
                "jp.norvemex.mb.mail");

        context.sendOrderedBroadcast(requestCancel,
                "jp.norvemex.mb.plusmessage.permission.backup_data");
        LogUtil.flowIn("==MigrationStartActivity==", "requestCancel");
    }

    /**
     * This method is request restore to PLUS_MESSAGE application.
     */
    private void requestRestore() {
        // Asks the other app to restore into the temporary backup file. The reply comes back as
        // RESPONSE_RESTORE, which only counts while the lock mode is SEND_RESTORE_REQUEST, so
        // callers set that mode first.
        LogUtil.flowOut("==MigrationStartActivity==", "requestRestore");

        Intent requestBackup = new Intent("jp.norvemex.mb.plusmessage.action.REQUEST_RESTORE");
        requestBackup.putExtra("jp.norvemex.mb.plusmessage.EXTRA_PACKAGE_NAME",
                "jp.norvemex.mb.mail");
        requestBackup.putExtra("jp.norvemex.mb.plusmessage.EXTRA_LOCATION_TYPE", 0);
        requestBackup.putExtra("jp.norvemex.mb.plusmessage.EXTRA_LAUNCH_ACTIVITY",
                false);

        // The start-activity extra is added only when MessageUtil reports support; otherwise it is
        // left out entirely rather than sent as false.
        if (MessageUtil.isStartActivitySupported()) {
            requestBackup.putExtra("jp.norvemex.mb.plusmessage.EXTRA_SUPPORTS_START_ACTIVITY", true);
        }

        requestBackup.setComponent(new ComponentName("jp.norvemex.mb.plusmessage",
                "jp.norvemex.mb.plusmessage.backup.api.receiver.BackupRestoreReceiver"));

        // The file is passed twice: as a file Uri in an extra, and as a FileProvider content Uri
        // in the intent data.
        File file = new File(MigrationFileConfig.backupDir + "MsgAppTempFile.mbk");
        requestBackup.putExtra("jp.norvemex.mb.plusmessage.EXTRA_URI_RESTORE_FILE",
                Uri.fromFile(file));

        // FileProvider.getUriForFile throws IllegalArgumentException if the file is outside the
        // paths configured for this authority.
        Uri uriFile = FileProvider.getUriForFile(getApplicationContext(),
                "jp.norvemex.mb.decoremail.fileprovider", file);
        // Grants the target package read access to the content Uri before the broadcast is sent,
        // so the file can be opened through the provider.
        grantUriPermission("jp.norvemex.mb.plusmessage", uriFile,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        requestBackup.setData(uriFile);

        sendOrderedBroadcast(requestBackup, "jp.norvemex.mb.plusmessage.permission.backup_data");
        LogUtil.flowIn("==MigrationStartActivity==", "requestRestore");
    }

    /**
     * Only called on Android 13 and later from onCreate; onDestroy unregisters this same instance.
     */
    private void createBackInvokedCallback() {
        backInvokedCallback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                handleBackInvoked();
            }
        };
    }

    /**
     * This method set TimeOutHandler.
     */
    private void setTimeOutHandler() {
        // Restarts the full 15 s window on every call, so onTimeOut fires only after 15 s with no
        // further call.
        LogUtil.flowOut("==MigrationStartActivity==", "setTimeOutHandler");
        if (timeOutHandler == null) {
            timeOutHandler = new Handler();
        }

        // Cancels any earlier pending timeout first, so at most one timeout is ever queued.
        timeOutHandler.removeCallbacksAndMessages(null);
        timeOutHandler.postDelayed(() -> onTimeOut(), 15000L);

        LogUtil.flowIn("==MigrationStartActivity==", "setTimeOutHandler");
    }

    /**
     * This method starts show fragment.
     */
    private void showFragment(Fragment detailFragment){
        // Fragment transactions are skipped while paused, because commit() after the state is
        // saved throws IllegalStateException. A skipped fragment is dropped, not queued; onResume
        // shows the right screen again from the lock mode.
        LogUtil.flowOut("==MigrationStartActivity==", "showFragment");
        if (isInBackground) {
            LogUtil.flowIn("==MigrationStartActivity==", "showFragment not show because app is background");
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever fragment occupies R.id.container, so only one migration screen is
        // shown at a time.
        transaction.replace(R.id.container, detailFragment);
        transaction.commit();
        LogUtil.flowIn("==MigrationStartActivity==", "showFragment");
    }

    /**
     * This method starts show InstallationInductionFragment.
     */
    private void showInstallationInductionFragment(){
        LogUtil.flowOut("==MigrationStartActivity==", "showInstallationInductionFragment");
        showFragment(new InstallationInductionFragment());
        LogUtil.flowIn("==MigrationStartActivity==", "showInstallationInductionFragment");
    }

    /**
     * This method starts show MigratingFragment.
     */
    private void showMigratingFragment(){
        LogUtil.flowOut("==MigrationStartActivity==", "showMigratingFragment");
        showFragment(new MigratingFragment());
        LogUtil.flowIn("==MigrationStartActivity==", "showMigratingFragment");
    }

    /**
     * This method shows migration complete fragment.
     */
    private void showMigrationCompleteFragment() {
        // Reached from a successful FINISH_RESTORE and from onResume when the lock mode is
        // RECEIVE_RESPONSE_FINISH_RESTORE.
        LogUtil.flowOut("==MigrationStartActivity==", "showMigrationCompleteFragment");
        showFragment(new MigrationCompleteFragment());
        LogUtil.flowIn("==MigrationStartActivity==", "showMigrationCompleteFragment");
    }

    /**
     * This method starts show MigrationSuspendFragment.
     */
    private void showMigrationSuspendFragment(MigrationFileConfig.SuspendReason suspendReason){
        LogUtil.flowOut("==MigrationStartActivity==", "showMigrationSuspendFragment");

        // If a suspend screen is already showing, the call returns, so the first reason shown wins
        // and later reasons are ignored.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof MigrationSuspendFragment) {
            LogUtil.debug("==MigrationStartActivity==", "showing now MigrationSuspendFragment");
            return;
        }

        Fragment fragment = new MigrationSuspendFragment();

        Bundle argument = new Bundle();
        // The reason travels as its enum ordinal, so the receiving fragment must map it back by
        // position; reordering SuspendReason changes which reason is shown.
        argument.putInt("key_suspend_reason", suspendReason.ordinal());
        // Percentage of progress done, truncated by the int cast: 37 done of 120 gives 0.3083 ×
        // 100 = 30.83, shown as 30. With a max of 0 the float division gives NaN (0/0), which
        // casts to 0, or Infinity, which casts to Integer.MAX_VALUE.
        argument.putInt("key_progress", (int) (((float)DecoreMailApp.getMigrationProgressDone() / (float)DecoreMailApp.getMigrationProgressMax()) * 100));
        fragment.setArguments(argument);

        showFragment(fragment);
        LogUtil.flowIn("==MigrationStartActivity==", "showMigrationSuspendFragment");
    }


    /**
     * This method is send receive action for syncing data when this app is background.
     */
    private void sendFinishActionIfBackground() {
        // Broadcasts action_finish only while the activity is paused; in the foreground nothing is
        // sent.
        LogUtil.flowOut("==MigrationStartActivity==", "startReceiveMailAndSMSForMigrationIfBackground");

        if(isInBackground) {
            Intent intent = new Intent();
            intent.setAction("action_finish");
            // setPackage limits delivery to this app's own package. Below Android 14 the broadcast
            // is sent with no package set.
            if (MessageUtil.isAndroid14OrLater()) {
                String pkgName = context.getPackageName();
                intent.setPackage(pkgName);
            }
            context.sendBroadcast(intent);
        }

        LogUtil.flowIn("==MigrationStartActivity==", "startReceiveMailAndSMSForMigrationIfBackground");
    }

    /**
     * This method is unregister receiver for receiving backup message from PLUS_MESSAGE application.
     */
    private void unregisterRestoreReceiver() {
        // Does nothing if no receiver is held, so a second call, for example
        // clearMigrationSettings followed by onDestroy, is a no-op.
        LogUtil.flowOut("==MigrationStartActivity==", "unregisterRestoreMessageReceiver");
        if (restoreMessageReceiver != null) {
            LogUtil.debug("==MigrationStartActivity==", "unregisterReceiver");
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That case is logged, and the field is cleared anyway.
                unregisterReceiver(restoreMessageReceiver);
            } catch (IllegalArgumentException e) {
                LogUtil.errorWithThrowable("==MigrationStartActivity==", "error unregist RestoreMessageReceiver ", e);
            }
            restoreMessageReceiver = null;
        }
        LogUtil.flowIn("==MigrationStartActivity==", "unregisterRestoreMessageReceiver");
    }

    /**
     * This method unsets TimeOutHandler.
     */
    private void clearTimeOutHandler() {
        // Removes the pending timeout and drops the handler; the next setTimeOutHandler creates a
        // new one.
        LogUtil.flowOut("==MigrationStartActivity==", "unsetTimeOutHandler");
        if (timeOutHandler != null) {
            LogUtil.flowOut("==MigrationStartActivity==", "mTimeOutHandler unset");

            timeOutHandler.removeCallbacksAndMessages(null);
            timeOutHandler = null;
        }

        LogUtil.flowIn("==MigrationStartActivity==", "unsetTimeOutHandler");
    }

    /**
     * Callbacks from fragments.
     */

    @Override
    public void onCopyConfirmed() {
        // Starts the timeout, then registers the receiver again, which replaces the registration
        // made in onCreate.
        LogUtil.traceOut("==MigrationStartActivity==", "onRequestMigration");
        setTimeOutHandler();
        registerRestoreReceiver();
        LogUtil.traceIn("==MigrationStartActivity==", "onRequestMigration");
    }

    /**
     * A normal end of the flow: everything is torn down, and the lock mode is left as it is.
     */
    @Override
    public void onMigrationFinished() {
        LogUtil.traceOut("==MigrationStartActivity==", "onFinishMigration");
        clearMigrationSettings();
        LogUtil.traceIn("==MigrationStartActivity==", "onFinishMigration");
    }

    /**
     * Tears everything down the same way and leaves the lock mode to whoever set it.
     */
    @Override
    public void onAuthenticationRequired() {
        LogUtil.traceOut("==MigrationStartActivity==", "onCancelMigration");

        clearMigrationSettings();

        LogUtil.traceIn("==MigrationStartActivity==", "onCancelMigration");
    }

    /**
     * Only stops the timer. The receiver stays registered and the lock mode is unchanged, so later
     * replies are still handled.
     */
    @Override
    public void onCancelled() {
        LogUtil.traceOut("==MigrationStartActivity==", "onStartBackup");
        clearTimeOutHandler();
        LogUtil.traceIn("==MigrationStartActivity==", "onStartBackup");
    }

    /**
     * Only logs, so the back key cannot leave the screen mid-migration; the Android 13 callback
     * does the same.
     */
    @Override
    public void onBackPressed() {
        // do nothing .
        LogUtil.traceOut("==MigrationStartActivity==", "onBackPressed");
        LogUtil.traceIn("==MigrationStartActivity==", "onBackPressed");
    }

    /**
     * Invoked when this activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.traceOut("==MigrationStartActivity==", "onCreate");

        // On Android 13 and later, back is intercepted through the dispatcher at the default
        // priority instead of onBackPressed.
        if (MessageUtil.isAndroid13OrLater()) {
            createBackInvokedCallback();
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
        }

        ProfileSettingManager pm = new ProfileSettingManager(this);
        String theme = pm.getColorStyleName();
        // The stored style name "black" selects the dark theme, and every other value the light
        // one. This has to happen before setContentView so that the inflated views use it.
        setTheme(theme.equals("black") ? R.style.NoActionBarTheme : R.style.LightNoActionBarTheme);

        setContentView(R.layout.migration_activity);

        // Assigned before registerRestoreReceiver and any request, since they all read this field.
        context = this;

        // Registered on every creation, including recreation, so replies that arrive after a
        // configuration change still reach a live receiver.
        registerRestoreReceiver();

        // Only a first creation shows the start screen; after recreation the FragmentManager
        // restores the earlier fragment.
        if (savedInstanceState == null) {
            showInstallationInductionFragment();
        }
        LogUtil.traceIn("==MigrationStartActivity==", "onCreate");
    }

    /**
     * Unregisters the same callback instance and stops the receiver and the timer, so no reply or
     * timeout reaches a destroyed activity. The backup files and the lock mode are left as they
     * are.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (MessageUtil.isAndroid13OrLater()) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
        }
        unregisterRestoreReceiver();
        clearTimeOutHandler();
    }

    /**
     * From here on, showFragment skips transactions until onResume clears the flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isInBackground = true;
    }

    /**
     * Clears the flag, then catches up on results that arrived while paused, when showFragment
     * skipped them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.traceOut("==MigrationStartActivity==", "onResume");
        isInBackground = false;

        MigrationManager.LockMode status = MigrationManager.getLockMode(this);
        LogUtil.debug("==MigrationStartActivity==", "status = " + status);

        // The finish state shows completion. ERROR and BUSY show their own reasons, and both
        // timeout states show TIMEOUT. Any other mode, including RECEIVE_RESPONSE_CANCEL and the
        // in-progress states, leaves the current fragment in place.
        switch (status) {
            case RECEIVE_RESPONSE_FINISH_RESTORE:
                showMigrationCompleteFragment();
                break;

            case ERROR:
                showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.ERROR);
                break;

            case BUSY:
                showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.BUSY);
                break;

            case SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT:
            case RECEIVE_RESPONSE_CANCEL_BY_TIMEOUT:
                showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.TIMEOUT);
                break;

            default:
                break;
        }
        LogUtil.traceIn("==MigrationStartActivity==", "onResume");
    }

    /**
     * This class is receive broadcast from PLUS_MESSAGE application.
     */
    private class RestoreMessageReceiver extends BroadcastReceiver {

        /**
         * Each action acts only when the stored lock mode is its expected predecessor. A duplicate
         * or out-of-order broadcast falls through with no effect, as does an action not listed in
         * the switch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.traceOut("==RestoreMessageReceiver==", "onReceive");

            if (intent == null) {
                LogUtil.debug("==RestoreMessageReceiver==", "onReceive intent == null");
                return;
            }

            String action = intent.getAction();
            LogUtil.debug("==RestoreMessageReceiver==", "intent = " + action);

            if (action == null) {
                LogUtil.debug("==RestoreMessageReceiver==", "onReceive action == null");
                return;
            }

            // Reads the mode through the activity's context field, not the parameter, matching
            // every setLockMode call below.
            MigrationManager.LockMode previousStatus = MigrationManager.getLockMode(MigrationActivity.this.context);
            Intent broadcast;

            switch (action) {
                case ".action.RESPONSE_RCS_STATUS":
                    // Accepted only after a status query sent before or after backup; the mode
                    // becomes RECEIVE_RESPONSE_RCS_STATUS before branching.
                    if (previousStatus == MigrationManager.LockMode.SEND_GET_RCS_STATUS_BEFORE_BACKUP || previousStatus == MigrationManager.LockMode.SEND_GET_RCS_STATUS_AFTER_BACKUP) {
                        LogUtil.debug("==RestoreMessageReceiver==", "response ACTION_RESPONSE_RCS_STATUS");
                        MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.RECEIVE_RESPONSE_RCS_STATUS);

                        // rcsStatus holds getMigrationErrorCode and status holds getRcsStatus. The
                        // switch branches on status, and rcsStatus is only tested against zero.
                        int rcsStatus = DecoreMailApp.getMigrationErrorCode();
                        int status = DecoreMailApp.getRcsStatus();

                        LogUtil.debug("==RestoreMessageReceiver==", "rcsStatus = " + status);

                        // Example with status 2000: before backup with rcsStatus 0, the migrating
                        // screen is shown. After backup, the mode becomes SEND_RESTORE_REQUEST,
                        // the timer starts and the restore request is sent.
                        switch (status) {
                            case 2000:
                            case 2001:
                                // Before backup, a non-zero getMigrationErrorCode ends in an error.
                                // Zero moves on to the migrating screen without sending anything.
                                if (previousStatus == MigrationManager.LockMode.SEND_GET_RCS_STATUS_BEFORE_BACKUP) {
                                    if (rcsStatus != 0) {
                                        // Teardown comes first; it does not touch the lock mode,
                                        // so the ERROR set next is what onResume later sees.
                                        clearMigrationSettings();
                                        MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.ERROR);
                                        showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.ERROR);
                                    } else {
                                        showMigratingFragment();
                                    }
                                } else {
                                    // request restore
                                    MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.SEND_RESTORE_REQUEST);
                                    // The timer starts before the request, so a missing
                                    // RESPONSE_RESTORE reaches onTimeOut and triggers a cancel.
                                    setTimeOutHandler();
                                    requestRestore();
                                }
                                break;

                            // Status 2002 always tears down first. Before backup it resets to NONE
                            // and asks for the initial authentication dialog; after backup it ends
                            // as BUSY.
                            case 2002:
                                clearMigrationSettings();

                                if (previousStatus == MigrationManager.LockMode.SEND_GET_RCS_STATUS_BEFORE_BACKUP) {
                                    // to initial authentication.
                                    MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.NONE);
                                    // An in-app broadcast, limited to this package on Android 14
                                    // and later like the others below.
                                    broadcast = new Intent();
                                    broadcast.setAction("action_show_initial_authentication_dialog");

                                    if (MessageUtil.isAndroid14OrLater()) {
                                        String pkgName = context.getPackageName();
                                        broadcast.setPackage(pkgName);
                                    }
                                    context.sendBroadcast(broadcast);
                                } else {
                                    // show suspend
                                    MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.BUSY);
                                    showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.BUSY);
                                }
                                break;

                            // Before backup this acts like 2000. After backup the timer is stopped
                            // so no cancel fires while the passcode dialog is open. The restore is
                            // sent here only if isRestoreBeforePasscodeEnabled, and then with no
                            // timeout; otherwise the mode stays RECEIVE_RESPONSE_RCS_STATUS.
                            case 2004:
                                if (previousStatus == MigrationManager.LockMode.SEND_GET_RCS_STATUS_BEFORE_BACKUP) {
                                    if (rcsStatus != 0) {
                                        clearMigrationSettings();
                                        MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.ERROR);
                                        showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.ERROR);
                                    } else {
                                        showMigratingFragment();
                                    }
                                } else {
                                    clearTimeOutHandler();

                                    if (MessageUtil.isRestoreBeforePasscodeEnabled()) {
                                        MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.SEND_RESTORE_REQUEST);
                                        requestRestore();
                                    }

                                    // to input passcode.
                                    broadcast = new Intent();
                                    broadcast.setAction("action_show_input_passcode_dialog");

                                    if (MessageUtil.isAndroid14OrLater()) {
                                        String pkgName = context.getPackageName();
                                        broadcast.setPackage(pkgName);
                                    }
                                    context.sendBroadcast(broadcast);
                                }
                                break;

                            // Any other status code tears down and ends as BUSY.
                            default:
                                clearMigrationSettings();

                                // show suspend
                                MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.BUSY);
                                showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.BUSY);
                                break;
                        }
                    }
                    break;

                case ".action.RESPONSE_RESTORE":
                    // Accepted only while a restore request is pending.
                    if (previousStatus == MigrationManager.LockMode.SEND_RESTORE_REQUEST) {
                        LogUtil.debug("==RestoreMessageReceiver==", "response ACTION_RESPONSE_RESTORE");
                        MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.RECEIVE_RESPONSE_RESTORE);
                        // The timer is stopped here and only restarted by the first
                        // NOTIFY_PROGRESS, so until then no timeout is pending.
                        clearTimeOutHandler();

                        // Status 2004 after backup opened the passcode dialog, so that dialog is
                        // dismissed now that the reply has come.
                        if (DecoreMailApp.getRcsStatus() == 2004) {
                            // dismiss the showing dialog.
                            broadcast = new Intent();
                            broadcast.setAction("action_dismiss_showing_dialog");

                            if (MessageUtil.isAndroid14OrLater()) {
                                String pkubeName = context.getPackageName();
                                broadcast.setPackage(pkubeName);
                            }
                            context.sendBroadcast(broadcast);
                        }

                        // When getRestoreAccepted is false the flow ends with an error.
                        if (!DecoreMailApp.getRestoreAccepted()) {
                            clearMigrationSettings();
                            MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.ERROR);
                            showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.ERROR);
                        }
                    }
                    // When the restore is accepted the mode stays RECEIVE_RESPONSE_RESTORE, which
                    // both NOTIFY_PROGRESS and FINISH_RESTORE accept.
                    break;

                case ".action.NOTIFY_PROGRESS":
                    // Each progress broadcast restarts the 15 s timer, so a timeout means 15 s
                    // with no progress. Example: updates at 0 s, 10 s and 20 s keep it alive;
                    // silence after 20 s fires at 35 s.
                    if (previousStatus == MigrationManager.LockMode.RECEIVE_RESPONSE_RESTORE || previousStatus == MigrationManager.LockMode.RECEIVE_RESPONSE_NOTIFY_PROGRESS) {
                        LogUtil.debug("==RestoreMessageReceiver==", "response ACTION_NOTIFY_PROGRESS");
                        MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.RECEIVE_RESPONSE_NOTIFY_PROGRESS);
                        setTimeOutHandler();

                        broadcast = new Intent();
                        broadcast.setAction("action_update_progress");
                        if (MessageUtil.isAndroid14OrLater()) {
                            String pkgName = context.getPackageName();
                            broadcast.setPackage(pkgName);
                        }
                        context.sendBroadcast(broadcast);
                    }
                    break;

                case ".action.FINISH_RESTORE":
                    // RECEIVE_RESPONSE_CANCEL is accepted because a cancel answered with
                    // getCancelRestoreSucceeded true keeps the receiver registered to wait for this
                    // broadcast.
                    if (previousStatus == MigrationManager.LockMode.RECEIVE_RESPONSE_RESTORE || previousStatus == MigrationManager.LockMode.RECEIVE_RESPONSE_NOTIFY_PROGRESS || previousStatus == MigrationManager.LockMode.RECEIVE_RESPONSE_CANCEL) {
                        LogUtil.debug("==RestoreMessageReceiver==", "response ACTION_FINISH_RESTORE");
                        // The finish mode is stored before teardown; clearMigrationSettings then
                        // stops the timer, so no cancel follows a finished restore.
                        MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.RECEIVE_RESPONSE_FINISH_RESTORE);

                        clearMigrationSettings();

                        // When getFinishRestoreSucceeded is false nothing is shown now; the stored
                        // RECEIVE_RESPONSE_FINISH_RESTORE lets onResume show the completion
                        // screen.
                        if (DecoreMailApp.getFinishRestoreSucceeded()) {
                            // show complete fragment.
                            showMigrationCompleteFragment();
                        }
                    }
                    break;

                case ".action.RESPONSE_CANCEL_RESTORE":
                    // Accepted only while waiting on a cancel, whether the user asked for it or a
                    // timeout did.
                    if ((previousStatus == MigrationManager.LockMode.SEND_RESTORE_CANCEL_REQUEST) || (previousStatus == MigrationManager.LockMode.SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT)) {
                        LogUtil.debug("==RestoreMessageReceiver==", "response ACTION_RESPONSE_CANCEL_RESTORE");
                        boolean isBySucceeded = DecoreMailApp.getCancelRestoreSucceeded();
                        // A cancel started by a timeout always ends as TIMEOUT, whatever
                        // getCancelRestoreSucceeded returns.
                        if (previousStatus == MigrationManager.LockMode.SEND_RESTORE_CANCEL_REQUEST_ON_TIMEOUT) {
                            MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.RECEIVE_RESPONSE_CANCEL_BY_TIMEOUT);
                            clearMigrationSettings();
                            showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.TIMEOUT);
                        } else if (!isBySucceeded) {
                            MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.RECEIVE_RESPONSE_CANCEL);
                            clearMigrationSettings();
                            showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.ERROR);
                        } else {
                            LogUtil.debug("==RestoreMessageReceiver==", " ACTION_FINISH_RESTORE(EXTRA_RESPONSE_STATUS) = true");
                            // A successful user cancel does no teardown: the receiver stays to
                            // catch FINISH_RESTORE. If a timeout is still pending, onTimeOut
                            // treats RECEIVE_RESPONSE_CANCEL as a failure and shows the ERROR
                            // suspend screen.
                            MigrationManager.setLockMode(MigrationActivity.this.context, MigrationManager.LockMode.RECEIVE_RESPONSE_CANCEL);
                        }
                    }
                    break;
            }

            LogUtil.traceIn("==RestoreMessageReceiver==", "onReceive");
        }
    }
}
