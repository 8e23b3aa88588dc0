/*
 * Backs up every stored message, plus settings, folders, rules and mail groups, to a temporary
 * file, then hands that file to another package's backup receiver for restore and shows progress
 * for both phases. Before writing, the mail and SMS services are asked to pause, and the
 * background task polls a synchronized status map until each has replied; startReceiveMailAndSms
 * undoes all of this at any end. BackupTask writes the file on an executor thread and posts its
 * result to the main looper, where a null result means success: the .mbk.parts file is renamed to
 * .mbk and finishBackup starts the restore handshake. Lock modes stored through MigrationManager
 * record the current phase, and the cancel button reads them to pick a suspend reason.
 */
package jp.norvemex.mb.mail.ui.migration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.migration.fragment.MigrationSuspendFragment;
import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import app.rule.RuleItem;
import app.rule.RuleManager;

import androidx.documentfile.provider.DocumentFile;

import app.migration.MigrationFileConfig;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;
import jp.norvemex.mb.mail.util.DisplayInfo;

import mail.util.BlockTaskOngoingHelper;
import mail.util.GroupAddressCache;
import mail.util.LogUtil;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;
import mail.util.MigrationManager;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;
import mail.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.PatternSyntaxException;

public class MigratingFragment extends MigrationBaseFragment {

    /**
     * Works like a hand-made AsyncTask. run calls onPreExecute and doInBackground directly on the
     * executor thread, and only onPostExecute is posted to the main looper through handler. So
     * onPreExecute's service, receiver and wake-lock calls also happen off the main thread.
     */
    class BackupTask implements Runnable {
        private Activity activity;
        private Handler handler;
        private ParcelFileDescriptor parcelFileDescriptor = null;
        /**
         * Holds doInBackground's return value for the posted onPostExecute. Null means every
         * message was written; any value carries the message to show for a failure or a cancel.
         */
        private DisplayInfo result;

        public BackupTask(Activity activity) {
            this.activity = activity;
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Returns null on success, otherwise a DisplayInfo naming the failure. It waits for the
         * pause replies, opens the .parts file truncated, and stops early if a message is pending.
         * It then writes the settings header and one record per message, newest first.
         */
        protected DisplayInfo doInBackground() {
            LogUtil.traceOut("==MigratingFragment==", "doInBackground");
            // Cleared here so a cancel left over from an earlier run can't stop this one. The
            // cancel button sets it on the main thread, and the loop below checks it before each
            // message.
            cancelRequested = false;
            int pauseWaitCount = 0;
            // Wait until the mail and SMS services have answered the pause requests
            while (isWaitRequests()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LogUtil.errorWithThrowable("==MigratingFragment==", "doInBackground InterruptedException ", e);
                }

                // The loop polls every 100 ms and the count passes 0 through 50, so it gives up
                // after the 52nd sleep, about 5.2 seconds. This return comes before any file is
                // opened.
                if (pauseWaitCount > 50) {
                    LogUtil.debug("==MigratingFragment==", "pauseWaitCount > BACKUP_MAX_EXECUTE_WAIT_COUNT");
                    return new DisplayInfo().setIntValue(R.string.sending_message);
                }
                ++pauseWaitCount;
            }
            DisplayInfo displayInfo = null;
            FileOutputStream outputStream = null;
            Writer writer = null;

            try {
                LogUtil.debug("==MigratingFragment==", "filename = " + "MsgAppTempFile.mbk.parts");
                File fileDir = new File(MigrationFileConfig.backupDir);

                LogUtil.debug("==MigratingFragment==", "fileDir = " + fileDir.toString());
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                    LogUtil.debug("==MigratingFragment==", fileDir.toString() + " is create");
                }

                // The file is written under the .parts name and renamed to .mbk only after
                // success, so a half-written file never carries the name that requestRestore
                // sends.
                backupFile = DocumentFile.fromFile(new File(fileDir, "MsgAppTempFile.mbk.parts"));
                // Mode "rwt" opens the file read-write and truncates it, so a file left by an
                // earlier run is overwritten from the start.
                this.parcelFileDescriptor = this.activity.getContentResolver().openFileDescriptor(backupFile.getUri(), "rwt");
                outputStream = new FileOutputStream(this.parcelFileDescriptor.getFileDescriptor());

                // This check runs after the file is opened. The early returns leave the local
                // displayInfo null, so the finally block keeps the file. onPostExecute then
                // deletes it, provided storage is mounted and the file is writable.
                int pendingMessageType = MessageUtil.getPendingMessageType(context);
                if (1 == pendingMessageType) {
                    DisplayInfo displayInfo1 = new DisplayInfo().setStringValue("alert_auto_receiving_message");
                    return displayInfo1;
                }
                if (2 == pendingMessageType) {
                    return new DisplayInfo().setIntValue(R.string.sending_message);
                }
                // Sorted newest first, with ties broken by descending id, so records with equal
                // timestamps still come out in a stable order.
                Cursor cursor = MigratingFragment.this.context.getContentResolver().query(MailContract.Message2.allMessageUri, MailContract.Message2.messageColumns, null, null, "timeStamp desc, Message._id desc");
                if (cursor != null) {
                    try {
                        messageCount = cursor.getCount();
                        // The count is stored through setMigrationProgressMax and read back by
                        // getMigrationProgressMax as progress_max. Both onProgressUpdate and the
                        // action_update_progress branch of MigratingReceiver read it.
                        DecoreMailApp.setMigrationProgressMax(messageCount);
                        // The snapshot fixes the count that the header records, and it is the same
                        // value the progress bar uses as its maximum.
                        messageCountSnapshot = messageCount;

                        String configSetting = generateSettings(messageCountSnapshot);

                        // Checked after the header is built, so a file that vanished or lost write
                        // access goes to the IOException branch below.
                        if (backupFile == null || !backupFile.canWrite()) {
                            throw new IOException();
                        }
                        outputStream.write(configSetting.getBytes());

                        // With zero messages only the header is written and the method still
                        // returns null, so an empty store counts as a successful backup.
                        if (messageCount > 0) {
                            Bundle progressBundle = new Bundle();
                            progressBundle.putInt("progress_max", messageCount);
                            // The writer wraps the same stream that took the header bytes, so
                            // message records follow the header directly.
                            writer = new OutputStreamWriter(outputStream);

                            DisplayInfo displayInfo2;
                            while (cursor.moveToNext()) {
                                // Checked once per message, so a cancel takes effect after the
                                // current record. The partial file is removed by onPostExecute,
                                // not by the finally block, because the local displayInfo stays
                                // null on this path.
                                if (cancelRequested) {
                                    displayInfo2 = new DisplayInfo().setIntValue(R.string.internal_backup_finish_failed);
                                    return displayInfo2;
                                }
                                MessageDbWrapper message = new MessageDbWrapper();
                                message.readFromCursor(cursor);
                                message.loadParts(MigratingFragment.this.context);
                                message.loadBodyText(MigratingFragment.this.context);
                                // Each message loads its parts and body text before it is written.
                                // The writer is flushed after every record, so the progress count
                                // matches records already passed to the stream.
                                MessageUtil.writeMessage(MigratingFragment.this.context, message, writer);
                                writer.flush();
                                this.onProgressUpdate();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // On this path displayInfo is still null, which onPostExecute reads as success.
                return displayInfo;
            } catch (IOException e) {
                LogUtil.errorWithThrowable("==MigratingFragment==", "doInBackground IOException ", e);
                // Android 13 or later, or a granted legacy write permission, means the failure is
                // not a missing permission, so the generic I/O message is chosen; otherwise the
                // permission message is shown.
                if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(MigratingFragment.this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    displayInfo = new DisplayInfo().setIntValue(R.string.internal_backup_finish_failed_on_ioexeption);
                } else {
                    displayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_internal_backup_finish_failed);
                }
            } catch (SecurityException e) {
                LogUtil.errorWithThrowable("==MigratingFragment==", "doInBackground SecurityException ", e);
                // Uses the same permission test as the IOException branch, but with the generic
                // backup-failed message.
                if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(MigratingFragment.this.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    displayInfo = new DisplayInfo().setIntValue(R.string.internal_backup_finish_failed);
                } else {
                    displayInfo = new DisplayInfo().setIntValue(R.string.no_storage_permission_internal_backup_finish_failed);
                }
            } finally {
                // Errors while closing or deleting are logged and ignored, so they never replace
                // the result already decided above.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (writer != null) {
                        writer.close();
                    }
                    if (this.parcelFileDescriptor != null) {
                        this.parcelFileDescriptor.close();
                    }
                    // Only a failed backup leaves an error to show; its partial file is removed
                    if (backupFile != null && displayInfo != null && backupFile.exists()) {
                        backupFile.delete();
                        backupFile = null;
                    }
                } catch (Exception e) {
                    LogUtil.errorWithThrowable("==MigratingFragment==", "doInBackground ignore for permission or other reason ", e);
                }
            }
            LogUtil.traceIn("==MigratingFragment==", "doInBackground");
            return displayInfo;
        }

        /**
         * Submits this runnable to a new cached thread pool and returns at once. The result
         * arrives later through onPostExecute on the main looper.
         */
        public void execute() {
            LogUtil.traceOut("==MigratingFragment==", "execute");
            ExecutorService executor = Executors.newCachedThreadPool();
            executor.submit(this);

            LogUtil.traceIn("==MigratingFragment==", "execute");
        }

        /**
         * A non-null result shows the suspend screen, deletes the partial file and resumes mail
         * and SMS. The suspend screen is skipped if one is already shown, for example after the
         * cancel button. A null result reaches the listener only when both an activity and a
         * listener exist; otherwise the backup files are discarded and services resume.
         */
        protected void onPostExecute(DisplayInfo result) {
            LogUtil.traceOut("==MigratingFragment==", "onPostExecute");
            progressCount = 0;
            if (result != null) {
                showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.CANCEL_BACKUP);
                if (StorageUtil.isStorageMounted() && backupFile != null && backupFile.canWrite()) {
                    try {
                        backupFile.delete();
                    } catch (Exception e) {
                        LogUtil.errorWithThrowable("==MigratingFragment==", "onPostExecute error file delete ", e);
                    }
                }
                startReceiveMailAndSms();
            } else {
                LogUtil.debug("==MigratingFragment==", "onPostExecute else");
                if (MigratingFragment.this.activity == null) {
                    startReceiveMailAndSms();
                    deleteDataMigrationBackupFile();
                    LogUtil.traceIn("==MigratingFragment==", "onPostExecute Activity==null");
                    return;
                }
                if (mBackupCompleteListener == null) {
                    LogUtil.debug("==MigratingFragment==", "not set mBackupCompleteListener");
                    startReceiveMailAndSms();
                    deleteDataMigrationBackupFile();
                } else {
                    // The rename must come before the listener, because finishBackup leads to
                    // requestRestore, which points at the .mbk name.
                    renameBackupSucceedFileForMigration();
                    mBackupCompleteListener.onBackupComplete();
                    LogUtil.debug("==MigratingFragment==", "onPostExecute onCompleteBackup");
                }
            }
            // Cleared after every outcome so a later BackupTask can't fire a stale listener.
            mBackupCompleteListener = null;
            LogUtil.traceIn("==MigratingFragment==", "onPostExecute");
        }

        /**
         * Resets the per-run record counter and pauses mail and SMS. Pausing marks both services
         * REQUESTED in requestStatusMap, which makes doInBackground wait for their replies.
         */
        protected void onPreExecute() {
            LogUtil.traceOut("==MigratingFragment==", "onPreExecute");
            progressCount = 0;
            stopReceiveMailAndSms(this.activity.getTaskId());
            LogUtil.traceIn("==MigratingFragment==", "onPreExecute");
        }

        /**
         * Called once per written record. It bundles the new count with the maximum read back from
         * the app-wide getter. Example: the 3rd of 200 records gives 3/200*100 = 1.5, shown as 1.
         * updateProgress touches views, so it is posted to the main looper from a short-lived
         * thread.
         */
        protected void onProgressUpdate() {
            LogUtil.traceOut("==MigratingFragment==", "onProgressUpdate");
            ++progressCount;
            Bundle bundle = new Bundle();
            bundle.putInt("progress_current", progressCount);
            bundle.putInt("progress_max", (int) DecoreMailApp.getMigrationProgressMax());

            Handler uiHandler = new Handler(Looper.getMainLooper());

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress(bundle);
                        }
                    });
                }
            });
            thread.start();
            LogUtil.traceIn("==MigratingFragment==", "onProgressUpdate");
        }

        /**
         * The order is fixed: pause services, write the file, then post the result. onPostExecute
         * can only run after doInBackground has returned.
         */
        @Override
        public void run() {
            onPreExecute();
            result = doInBackground();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }
    }

    /**
     * Invoked on the main thread by onPostExecute, after a successful backup and after its file
     * was renamed.
     */
    interface BackupCompleteListener {
        void onBackupComplete();
    }

    /**
     * Keys for the header lines. Each setting is written as one key:value line ending in CRLF,
     * with the version code first and the message count second.
     */
    private static final String HEAD_VERSION_CODE = "application_version_code";

    private static final String RECENT_RECIPIENT = "backup_key_recent_recipient";

    private static final String MESSAGE_COUNT = "backup_key_message_count";

    private static final String FOLDER_ID = "backup_key_folder_id";

    private static final String FOLDER_NAME = "backup_key_folder_name";

    private static final String FOLDER_ORDER = "backup_key_folder_order";

    private static final String FOLDER_TYPE = "backup_key_folder_type";

    /**
     * Rule lines come right after the lines of the folder they belong to, one line per rule.
     */
    private static final String FOLDER_RULE_SENDER = "backup_key_folder_rule_sender";

    private static final String FOLDER_RULE_RECIPIENT = "backup_key_folder_rule_recipient";

    private static final String FOLDER_RULE_SUBJECT = "backup_key_folder_rule_subject";

    private static final String FOLDER_RULE_DOMAIN = "backup_key_folder_rule_domain";

    /**
     * Only keys already present in the default preferences are written. Boolean keys go before the
     * delete limit and string keys after it.
     */
    private static final ArrayList<String> booleanPrefKeys = new ArrayList<String>();

    private static final ArrayList<String> stringPrefKeys = new ArrayList<String>();

    private MigratingReceiver migratingReceiver = null;
    private AlertDialog passcodeDialog;
    private Callbacks callbacks = null;
    private Button cancelButton;
    private View rootView;
    /**
     * The last percentage shown. It is passed to the suspend screen and reset by finishBackup.
     */
    private int progressPercent = 0;

    /**
     * Pause state for each service, keyed by the service class's simple name. It is synchronized
     * because the reply receiver writes it on the main thread while doInBackground polls it on the
     * executor thread. A key never set reads as null.
     */
    private Map<String, PauseRequestStatus> requestStatusMap = Collections.synchronizedMap(new HashMap<String, PauseRequestStatus>());
    /**
     * Set by startBackupForPlusMessage and cleared by onPostExecute. If it is null when the result
     * is posted, the backup is thrown away.
     */
    private BackupCompleteListener mBackupCompleteListener = null;
    private PowerManager.WakeLock wakeLock;

    private TextView processingText;
    private TextView percentageText;

    public MailAutoDelete mailSettingsStore;
    /**
     * When true, pausing also sets the blocking state with the task id, and resuming clears it
     * with -1.
     */
    public boolean mailTransactionPaused;
    /**
     * Counts records written in the current backup. It is reset in onPreExecute and onPostExecute
     * and used as progress_current.
     */
    int progressCount;
    /**
     * Row count of the message query. It is copied into the snapshot for the header and stored as
     * the app-wide progress maximum.
     */
    int messageCount;
    int messageCountSnapshot;

    /**
     * Set by the cancel button on the main thread and read by the backup loop on the executor
     * thread.
     */
    public boolean cancelRequested;
    /**
     * Points at the .parts file while writing and is renamed in place on success. It is set to
     * null once a failed backup has deleted it.
     */
    public DocumentFile backupFile;
    /**
     * Marks a service PAUSED when its reply arrives. The reply's extra holds the simple class name
     * that requestPauseMailTransaction or requestPauseSms put there, which is the same key the map
     * uses.
     */
    private android.content.BroadcastReceiver messageReceivePendingReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.traceOut("==MessageReceivePendingReceiver==", "onReceive");
            String action = intent.getAction();
            LogUtil.debug("==MessageReceivePendingReceiver==", "action = " + action);
            if ("jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE".equals(action)) {
                updatePauseRequestStatus(intent.getStringExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE"), PauseRequestStatus.PAUSED);
            }
            LogUtil.traceIn("==MessageReceivePendingReceiver==", "onReceive");
        }
    };

    /**
     * Acquired with no timeout and held until releaseWakeLock runs in startReceiveMailAndSms.
     */
    private void acquireWakeLock() {
        LogUtil.flowOut("==MigratingFragment==", "acquireWakeLock");
        createWakeLock();
        wakeLock.acquire();
        LogUtil.flowIn("==MigratingFragment==", "acquireWakeLock");
    }

    /**
     * Sends the cancel intent at most once per pause, because an entry already CANCELED is
     * skipped. A service that was never asked has a null status, which is not CANCELED, so it
     * still gets the intent.
     */
    private void cancelPauseMail() {
        PauseRequestStatus status = getRequestStatus(MailService.class.getSimpleName());
        if (status != PauseRequestStatus.CANCELED) {
            Intent intent = new Intent(context, MailService.class);
            intent.setAction("jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_MAIL_TRANSACTION");
            ServiceStarter.startService2(context, intent);
            updatePauseRequestStatus(MailService.class.getSimpleName(), PauseRequestStatus.CANCELED);
        }
    }

    /**
     * Same rule as cancelPauseMail, applied to the SMS service under its own simple class name.
     */
    private void cancelPauseSms() {
        PauseRequestStatus canceled = getRequestStatus(SmsReceiverService.class.getSimpleName());
        if (canceled != PauseRequestStatus.CANCELED) {
            Intent intent = new Intent(context, SmsReceiverService.class);
            intent.setAction("jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_SMS_TRANSACTION");
            ServiceStarter.startService2(context, intent);
            updatePauseRequestStatus(SmsReceiverService.class.getSimpleName(), PauseRequestStatus.CANCELED);
        }
    }

    /**
     * Sends the delay-check action to the mail service on every resume. Unlike the cancel intents,
     * repeated calls are not filtered.
     */
    private void checkMailDelay() {
        LogUtil.flowOut("==MigratingFragment==", "checkMailDelayIntent");
        Intent intent = new Intent(context, MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.CHECK_MAIL_SERVICE_DELAY_INTENT");
        ServiceStarter.startService2(context, intent);
        LogUtil.flowIn("==MigratingFragment==", "checkMailDelayIntent");
    }

    private void checkSmsDelay() {
        LogUtil.flowOut("==MigratingFragment==", "checkSMSDelayIntent");
        Intent intent = new Intent(context, SmsReceiverService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.CHECK_SMS_DELAY_INTENT");
        ServiceStarter.startService2(context, intent);
        LogUtil.flowIn("==MigratingFragment==", "checkSMSDelayIntent");
    }

    /**
     * Only mode 2 is passed in this class. On Android Q or later, mode 2 gets no button and can't
     * be cancelled, so only dismissDialog can close it. Before Q, its OK button records
     * SEND_RESTORE_REQUEST and sends requestRestore.
     */
    private AlertDialog createDialog(String message, final int mode) {
        LogUtil.flowOut("==MigratingFragment==", "createDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getString(R.string.dlg_title_confirm_m)).setMessage(message);

        if (!(mode == 2 && MessageUtil.isAndroidQOrLater())) {
            builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mode == 2) {
                        MigrationManager.setLockMode(context, MigrationManager.LockMode.SEND_RESTORE_REQUEST);
                        requestRestore();
                    }
                }
            });
        }

        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", false));
        if (mode == 2) {
            builder.setCancelable(false);
        }
        LogUtil.flowIn("==MigratingFragment==", "createDialog");
        return builder.create();
    }

    /**
     * Synchronized so two callers can't each create a lock. The lock is not reference-counted, so
     * a single release frees it however many times acquire ran.
     */
    private synchronized void createWakeLock() {
        LogUtil.flowOut("==MigratingFragment==", "createWakeLock");
        if (wakeLock == null) {
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(1, "Mail Connectivity");
            wakeLock.setReferenceCounted(false);
        }
        LogUtil.flowIn("==MigratingFragment==", "createWakeLock");
    }

    /**
     * Removes both the finished .mbk file and the partial .parts file; a missing file is skipped.
     * The paths join backupDir and the name directly, so they match the backup's files only when
     * backupDir ends in a separator.
     */
    private void deleteDataMigrationBackupFile() {
        LogUtil.flowOut("==MigratingFragment==", "deleteDataMigrationBackupFile");
        String backupDir = MigrationFileConfig.backupDir;
        File result = new File(backupDir + "MsgAppTempFile.mbk");
        if (result.exists() && result.delete()) {
            LogUtil.debug("==MigratingFragment==", "File deleted successfully. file path = " + result.getPath());
        }

        result = new File(backupDir + "MsgAppTempFile.mbk.parts");
        if (result.exists() && result.delete()) {
            LogUtil.debug("==MigratingFragment==", "File deleted successfully. file path = " + result.getPath());
        }
        LogUtil.flowIn("==MigratingFragment==", "deleteDataMigrationBackupFile()");
    }

    /**
     * The field is cleared only when the dialog was showing. A hidden instance is kept and reused
     * by showInputPassDialog.
     */
    private void dismissDialog() {
        LogUtil.flowOut("==MigratingFragment==", "dismissDialog");
        if (passcodeDialog != null && passcodeDialog.isShowing()) {
            passcodeDialog.dismiss();
            passcodeDialog = null;
        }
        LogUtil.flowIn("==MigratingFragment==", "dismissDialog");
    }

    /**
     * Writes one name line per group, key:groupId;name, followed by one address line per entry of
     * that group, key:entryId;address. It returns an empty string when there are no groups, so
     * generateSettings then appends nothing.
     */
    private String generateMailGroupStrings() {
        LogUtil.flowOut("==MigratingFragment==", "generateMailGroupStrings");
        GroupAddressCache cache = GroupAddressCache.getInstance(context);
        ArrayList<Long> groupIds = cache.getGroupIds();
        if (groupIds == null || groupIds.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder("");
        Iterator<Long> it = groupIds.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            long groupId = it.next();
            builder.append("backup_key_mail_group_name").append(":").append(groupId).append(";").append(cache.getGroupName(groupId)).append("\r\n");
            ArrayList<Long> addresses = cache.getEntryIds(groupId);
            if (addresses != null && addresses.size() > 0) {
                for (long address : addresses) {
                    builder.append("backup_key_mail_group_address").append(":").append(address).append(";").append(cache.getRealAddress(groupId, address)).append("\r\n");
                }
            }
        }
        LogUtil.flowIn("==MigratingFragment==", "generateMailGroupStrings");
        return builder.toString();
    }

    /**
     * Builds the text header in a fixed order: version code, message count, boolean prefs, delete
     * limit, string prefs, recent recipients, folders with their rules, then mail groups.
     * mailSettingsStore must already be set, which onViewCreated does before the backup starts.
     */
    private String generateSettings(int messageCount) {
        LogUtil.flowOut("==MigratingFragment==", "generateSettings");
        StringBuilder builder = new StringBuilder();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        builder.append(HEAD_VERSION_CODE).append(":").append(MessageUtil.getAppVersionCode(context)).append("\r\n");
        builder.append(MESSAGE_COUNT).append(":").append(messageCount).append("\r\n");
        Iterator<String> it = booleanPrefKeys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (pref.contains(key)) {
                builder.append(key).append(":").append(pref.getBoolean(key, false)).append("\r\n");
            }
        }
        builder.append("pref_key_mail_delete_limit").append(":").append(mailSettingsStore.getMessageLimit()).append("\r\n");
        Iterator<String> iter = stringPrefKeys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (pref.contains(key)) {
                builder.append(key).append(":").append(pref.getString(key, null)).append("\r\n");
            }
        }
        Cursor cursor = this.context.getContentResolver().query(MailContract.RecentRecipients.contentUri, MailContract.RecentRecipients.columns, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns 1 to 3 are read by position and written on one line as
                    // recipient;lastTimestamp;sendCount.
                    String recipient = cursor.getString(1);
                    long lastTimestamp = cursor.getLong(2);
                    int sendCount = cursor.getInt(3);
                    builder.append(RECENT_RECIPIENT).append(":").append(recipient).append(";").append(lastTimestamp).append(";").append(sendCount).append("\r\n");
                }
            } finally {
                cursor.close();
            }
        }
        Cursor c = this.context.getContentResolver().query(MailContract.Folder.contentUri, new String[]{"_id", "folderName", "sortOrder", "folderType"}, null, null, null);
        if (c != null) {
            try {
                RuleManager ruleManager = RuleManager.getInstance(this.context);
                while (c.moveToNext()) {
                    Long folderId = Long.valueOf(c.getLong(0));
                    // Folders with a negative id are skipped, and their rules with them.
                    if (folderId.longValue() >= 0) {
                        String folderName = c.getString(1);
                        int order = c.getInt(2);
                        int type = c.getInt(3);
                        builder.append(FOLDER_ID).append(":").append(folderId.toString()).append("\r\n");
                        builder.append(FOLDER_NAME).append(":").append(folderName).append("\r\n");
                        builder.append(FOLDER_ORDER).append(":").append(order).append("\r\n");
                        builder.append(FOLDER_TYPE).append(":").append(type).append("\r\n");
                        Iterator<RuleItem> ruleIter = ruleManager.getRulesByFolder(folderId).iterator();
                        while (ruleIter.hasNext()) {
                            ContentValues rule = ruleIter.next().toContentValues();
                            // Each rule type maps to one key: 0 sender address, 1 subject, 2
                            // domain, 3 recipient address. Any other type writes nothing. Type 3
                            // ends its own line and continues; the other types share the CRLF
                            // appended below.
                            int ruleType = rule.getAsInteger("ruler_type");
                            if (ruleType == 0) {
                                builder.append(FOLDER_RULE_SENDER).append(":").append(rule.getAsString("rule_recipients_address"));
                            } else if (ruleType == 1) {
                                builder.append(FOLDER_RULE_SUBJECT).append(":").append(rule.getAsString("ruler_subject"));
                            } else if (ruleType == 3) {
                                builder.append(FOLDER_RULE_RECIPIENT).append(":").append(rule.getAsString("rule_recipients_address")).append("\r\n");
                                continue;
                            } else if (ruleType == 2) {
                                builder.append(FOLDER_RULE_DOMAIN).append(":").append(rule.getAsString("rule_recipients_address"));
                            } else {
                                continue;
                            }
                            builder.append("\r\n");
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        // Mail groups go last, after every folder.
        builder.append(generateMailGroupStrings());
        LogUtil.flowIn("==MigratingFragment==", "generateSettings");
        return builder.toString();
    }

    private PauseRequestStatus getRequestStatus(String key) {
        return requestStatusMap.get(key);
    }

    /**
     * True while any service is still REQUESTED. PAUSED or CANCELED entries, or an empty map, let
     * doInBackground go on.
     */
    private boolean isWaitRequests() {
        LogUtil.flowOut("==MigratingFragment==", "isWaitRequests");
        boolean isWait = requestStatusMap.containsValue(PauseRequestStatus.REQUESTED);
        LogUtil.flowIn("==MigratingFragment==", "isWaitRequests isWait = " + isWait);
        return isWait;
    }

    private void registerMessageReceivePendingReceiver() {
        LogUtil.flowOut("==MigratingFragment==", "registerMessageReceivePendingReceiver");
        // Must be registered before the pause requests are sent, so their replies can be received.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE");
        if (MessageUtil.isAndroid14OrLater()) {
            // 4: Context.RECEIVER_NOT_EXPORTED
            context.registerReceiver(messageReceivePendingReceiver, intentFilter, 4);
        } else {
            context.registerReceiver(messageReceivePendingReceiver, intentFilter);
        }
        LogUtil.flowIn("==MigratingFragment==", "registerMessageReceivePendingReceiver");
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * replaceAll takes a regex, in which each dot matches any character; for
     * MsgAppTempFile.mbk.parts the result is MsgAppTempFile.mbk. The caught exceptions are logged,
     * and onPostExecute still calls the listener afterwards.
     */
    private void renameBackupSucceedFileForMigration() {
        LogUtil.flowOut("==MigratingFragment==", "renameBackupSucceedFileForMigration");
        try {
            if (backupFile != null) {
                if (backupFile.exists()) {
                    String newName = backupFile.getName().replaceAll(".mbk.parts", ".mbk");
                    LogUtil.debug("==MigratingFragment==", "renameBackupSucceedFileForMigration newName = " + newName);
                    backupFile.renameTo(newName);
                }
            }
        } catch (PatternSyntaxException e) {
            LogUtil.errorWithThrowable("==MigratingFragment==", "renameBackupSucceedFileForMigration PatternSyntaxException ", e);
        } catch (UnsupportedOperationException e) {
            LogUtil.errorWithThrowable("==MigratingFragment==", "renameBackupSucceedFileForMigration UnsupportedOperationException ", e);
        }
        LogUtil.flowIn("==MigratingFragment==", "renameBackupSucceedFileForMigration");
    }

    /**
     * Sent as an ordered broadcast to the other package's receiver. It reaches only receivers
     * holding the backup-data permission, and it names this app's package as the sender.
     */
    private void requestCancel() {
        LogUtil.flowOut("==MigratingFragment==", "requestCancel");
        Intent intent = new Intent("jp.norvemex.mb.plusmessage.action.CANCEL_RESTORE");
        intent.setComponent(new ComponentName("jp.norvemex.mb.plusmessage", "jp.norvemex.mb.plusmessage.backup.api.receiver.BackupRestoreReceiver"));
        intent.putExtra("jp.norvemex.mb.plusmessage.EXTRA_PACKAGE_NAME", "jp.norvemex.mb.mail");
        context.sendOrderedBroadcast(intent, "jp.norvemex.mb.plusmessage.permission.backup_data");
        LogUtil.flowIn("==MigratingFragment==", "requestCancel");
    }

    /**
     * Called from onViewCreated. It sets BACKUP_ONGOING before starting the task, so a cancel
     * during the backup picks CANCEL_BACKUP.
     */
    private void requestDataMigrationAfterBackup() {
        LogUtil.flowOut("==MigratingFragment==", "requestDataMigrationAfterBackup");
        callbacks.onCancelled();
        MigrationManager.setLockMode(context, MigrationManager.LockMode.BACKUP_ONGOING);
        startBackupForPlusMessage(new BackupCompleteListener() {
            @Override
            public void onBackupComplete() {
                finishBackup();
            }
        });
        LogUtil.flowIn("==MigratingFragment==", "requestDataMigrationAfterBackup");
    }

    /**
     * Asks MailService to pause and to send back resultIntent, whose extra names the service. The
     * map entry is then set to REQUESTED so doInBackground waits for that reply.
     */
    private void requestPauseMailTransaction() {
        LogUtil.flowOut("==MigratingFragment==", "requestPauseMailTransaction");
        Intent intent = new Intent(context, MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.PAUSE_MAIL_TRANSACTION");
        intent.putExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 2);
        Intent resultIntent = new Intent();
        resultIntent.setAction("jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE");
        resultIntent.putExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE", MailService.class.getSimpleName());
        intent.putExtra("jp.norvemex.mb.decoremail.extra.RETURN_INTENT", resultIntent);
        ServiceStarter.startService2(context, intent);
        updatePauseRequestStatus(MailService.class.getSimpleName(), PauseRequestStatus.REQUESTED);
        LogUtil.flowIn("==MigratingFragment==", "requestPauseMailTransaction");
    }

    /**
     * Same request as requestPauseMailTransaction, aimed at the SMS service and keyed by its
     * simple class name.
     */
    private void requestPauseSms() {
        LogUtil.flowOut("==MigratingFragment==", "requestPauseSMS");
        Intent intent = new Intent(context, SmsReceiverService.class);
        intent.setAction("jp.norvemex.mb.decoremail.action.PAUSE_SMS_TRANSACTION");
        intent.putExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 2);
        Intent resultIntent = new Intent();
        resultIntent.setAction("jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE");
        resultIntent.putExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE", SmsReceiverService.class.getSimpleName());
        intent.putExtra("jp.norvemex.mb.decoremail.extra.RETURN_INTENT", resultIntent);
        ServiceStarter.startService2(context, intent);
        updatePauseRequestStatus(SmsReceiverService.class.getSimpleName(), PauseRequestStatus.REQUESTED);
        LogUtil.flowIn("==MigratingFragment==", "requestPauseSMS");
    }

    /**
     * Sent by finishBackup after it has set the lock mode to SEND_GET_RCS_STATUS_AFTER_BACKUP and
     * registered MigratingReceiver.
     */
    private void requestRcsStatus() {
        LogUtil.flowOut("==MigratingFragment==", "requestRcsStatus");
        Intent intent = new Intent("jp.norvemex.mb.plusmessage.action.GET_RCS_STATUS");
        intent.setComponent(new ComponentName("jp.norvemex.mb.plusmessage", "jp.norvemex.mb.plusmessage.backup.api.receiver.BackupRestoreReceiver"));
        intent.putExtra("jp.norvemex.mb.plusmessage.EXTRA_PACKAGE_NAME", "jp.norvemex.mb.mail");
        context.sendOrderedBroadcast(intent, "jp.norvemex.mb.plusmessage.permission.backup_data");
        LogUtil.flowIn("==MigratingFragment==", "requestRcsStatus");
    }

    /**
     * Passes the finished .mbk file twice: as a file URI extra and as a FileProvider content URI
     * in the data field. The receiving package is granted read access to the content URI before
     * the broadcast. The start-activity extra is added only on Android S or later.
     */
    private void requestRestore() {
        LogUtil.flowOut("==MigratingFragment==", "requestRestore");
        Intent intent = new Intent("jp.norvemex.mb.plusmessage.action.REQUEST_RESTORE");
        intent.putExtra("jp.norvemex.mb.plusmessage.EXTRA_PACKAGE_NAME", "jp.norvemex.mb.mail");
        intent.putExtra("jp.norvemex.mb.plusmessage.EXTRA_LOCATION_TYPE", 0);
        intent.putExtra("jp.norvemex.mb.plusmessage.EXTRA_LAUNCH_ACTIVITY", false);
        if (MessageUtil.isAndroidSOrLater())
            intent.putExtra("jp.norvemex.mb.plusmessage.EXTRA_SUPPORTS_START_ACTIVITY", true);
        intent.setComponent(new ComponentName("jp.norvemex.mb.plusmessage", "jp.norvemex.mb.plusmessage.backup.api.receiver.BackupRestoreReceiver"));
        File file = new File(MigrationFileConfig.backupDir + "MsgAppTempFile.mbk");
        intent.putExtra("jp.norvemex.mb.plusmessage.EXTRA_URI_RESTORE_FILE", Uri.fromFile(file));
        Uri contentUri = FileProvider.getUriForFile(getAppContext(), "jp.norvemex.mb.decoremail.fileprovider", file);
        context.grantUriPermission("jp.norvemex.mb.plusmessage", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setData(contentUri);
        context.sendOrderedBroadcast(intent, "jp.norvemex.mb.plusmessage.permission.backup_data");
        LogUtil.flowIn("==MigratingFragment==", "requestRestore");
    }

    /**
     * A color that ResourceManager doesn't return leaves the layout's default. The button color
     * list depends on whether the profile color style is "black".
     */
    private void setLayoutColor() {
        Integer componentColor;
        LogUtil.flowOut("==MigratingFragment==", "setLayoutColor");
        componentColor = ResourceManager.getColor("migration_background");
        if (componentColor != null) {
            rootView.setBackgroundColor(componentColor.intValue());
        }
        componentColor = ResourceManager.getColor("migration_message_color");
        if (componentColor != null) {
            processingText.setTextColor(componentColor.intValue());
        }
        componentColor = ResourceManager.getColor("migration_percentage_color");
        if (componentColor != null) {
            percentageText.setTextColor(componentColor.intValue());
            ((TextView) findView(R.id.tv_percent, rootView)).setTextColor(componentColor.intValue());
        }
        if (new ProfileSettingManager(context).getColorStyleName().equals("black")) {
            cancelButton.setTextColor(getColorStateList2(R.color.migration_btn_color));
        } else {
            cancelButton.setTextColor(getColorStateList2(R.color.white_migration_btn_color_base_blue));
        }
        LogUtil.flowIn("==MigratingFragment==", "setLayoutColor");
    }

    /**
     * Creates the dialog once and reuses it. show is skipped when the dialog is already visible,
     * so repeated broadcasts open only one.
     */
    private void showInputPassDialog() {
        LogUtil.flowOut("==MigratingFragment==", "showInputPassDialog");
        if (passcodeDialog == null) {
            passcodeDialog = createDialog(getString(MessageUtil.isAndroidQOrLater() ? R.string.dlg_msg_passcode_for_over_q : R.string.dlg_msg_passcode), 2);
        }
        if (!passcodeDialog.isShowing()) {
            passcodeDialog.show();
        }
        LogUtil.flowIn("==MigratingFragment==", "showInputPassDialog");
    }

    /**
     * Does nothing when a suspend screen already fills the container, so a cancel followed by a
     * failed backup shows one screen. The reason is passed as its ordinal, so the reading side
     * must use the same enum order.
     */
    private void showMigrationSuspendFragment(MigrationFileConfig.SuspendReason reason) {
        LogUtil.flowOut("==MigratingFragment==", "showMigrationSuspendFragment");
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.container) instanceof MigrationSuspendFragment) {
            LogUtil.flowIn("==MigratingFragment==", "showMigrationSuspendFragment showing now");
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment migrationSuspendFragment = new MigrationSuspendFragment();
        Bundle args = new Bundle();
        args.putInt("key_suspend_reason", reason.ordinal());
        args.putInt("key_progress", this.progressPercent);
        migrationSuspendFragment.setArguments(args);
        ft.replace(R.id.container, migrationSuspendFragment);
        ft.commit();
        LogUtil.flowIn("==MigratingFragment==", "showMigrationSuspendFragment");
    }

    /**
     * The listener is stored in a field before the task starts, because the posted onPostExecute
     * reads that field.
     */
    private void startBackupForPlusMessage(final BackupCompleteListener listener) {
        LogUtil.flowOut("==MigratingFragment==", "startBackupForPlusMessage");
        mBackupCompleteListener = listener;
        BackupTask backupTask = new BackupTask(activity);
        backupTask.execute();
        LogUtil.flowIn("==MigratingFragment==", "startBackupForPlusMessage");
    }

    /**
     * Undoes stopReceiveMailAndSms and may run several times: after a failed backup, on
     * action_finish and in onDestroy. The wake-lock and receiver steps tolerate repeats, and the
     * cancel intents go out once per pause.
     */
    private void startReceiveMailAndSms() {
        LogUtil.flowOut("==MigratingFragment==", "startReceiveMailAndSMSForMigration");
        releaseWakeLock();
        unregisterMessageReceivePendingReceiver();
        cancelPauseSms();
        cancelPauseMail();
        checkSmsDelay();
        checkMailDelay();
        if (mailTransactionPaused) {
            BlockTaskOngoingHelper.setBlockingState(false, -1);
        }
        new ProfileSettingManager(context).setMigrationOngoing(false);
        LogUtil.flowIn("==MigratingFragment==", "startReceiveMailAndSMSForMigration");
    }

    /**
     * Order matters here. The reply receiver is registered before the pause requests go out, and
     * the wake lock is acquired last, to be held until startReceiveMailAndSms.
     */
    private void stopReceiveMailAndSms(int taskId) {
        LogUtil.flowOut("==MigratingFragment==", "stopReceiveMailAndSMSForMigration");
        if (mailTransactionPaused) {
            BlockTaskOngoingHelper.setBlockingState(true, taskId);
        }
        new ProfileSettingManager(context).setMigrationOngoing(true);
        registerMessageReceivePendingReceiver();
        requestPauseMailTransaction();
        requestPauseSms();
        acquireWakeLock();
        LogUtil.flowIn("==MigratingFragment==", "stopReceiveMailAndSMSForMigration");
    }

    private void unregisterMessageReceivePendingReceiver() {
        LogUtil.flowOut("==MigratingFragment==", "unregisterMessageReceivePendingReceiver");
        unregisterReceiverIfNeed(messageReceivePendingReceiver);
        LogUtil.flowIn("==MigratingFragment==", "unregisterMessageReceivePendingReceiver");
    }

    /**
     * An existing receiver is unregistered before it is registered again, so a repeated
     * finishBackup doesn't register it twice.
     */
    private void registerMigratingReceiver() {
        LogUtil.flowOut("==MigratingFragment==", "registerMigratingReceiver");
        if (migratingReceiver == null) {
            migratingReceiver = new MigratingReceiver();
        } else {
            unregisterReceiver(migratingReceiver);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_show_input_passcode_dialog");
        filter.addAction("action_dismiss_showing_dialog");
        filter.addAction("action_update_progress");
        filter.addAction("action_finish");
        registerReceiver(migratingReceiver, filter);
        LogUtil.flowIn("==MigratingFragment==", "registerMigratingReceiver");
    }

    private void updatePauseRequestStatus(String key, PauseRequestStatus status) {
        LogUtil.flowOut("==MigratingFragment==", "updatePauseRequestStatus");
        requestStatusMap.put(key, status);
        LogUtil.flowIn("==MigratingFragment==", "updatePauseRequestStatus");
    }

    /**
     * Computes progress / max * 100 in float and truncates: 25 of 200 gives 12.5, shown as 12.
     * Only a negative max skips the division and shows 0. A null bundle makes both values 0, and
     * 0/0 gives NaN, which the int cast turns into 0.
     */
    final void updateProgress(Bundle bundle) {
        int max;
        int progress;
        LogUtil.flowOut("==MigratingFragment==", "updateProgress");
        if (bundle != null) {
            max = bundle.getInt("progress_max");
        } else {
            max = 0;
        }
        if (bundle != null) {
            progress = bundle.getInt("progress_current");
        } else {
            progress = 0;
        }
        if (max < 0) {
            percentageText.setText("0");
        } else {
            progressPercent = (int) ((((float) progress) / ((float) max)) * 100.0f);
            percentageText.setText(String.valueOf(progressPercent));
        }
        LogUtil.flowIn("==MigratingFragment==", "updateProgress");
    }

    private void updateTextViewForMigration() {
        LogUtil.flowOut("==MigratingFragment==", "updateTextViewForMigration");
        processingText.setText(getString(R.string.migrating_message));
        percentageText.setText("0");
        LogUtil.flowIn("==MigratingFragment==", "updateTextViewForMigration");
    }

    /**
     * The field is cleared even when unregistering throws, so a later call does nothing.
     */
    private void unregisterMigratingReceiver() {
        LogUtil.flowOut("==MigratingFragment==", "unregisterMigratingReceiver");
        if (migratingReceiver != null) {
            LogUtil.debug("==MigratingFragment==", "unregisterReceiver");
            try {
                unregisterReceiver(migratingReceiver);
            } catch (IllegalArgumentException e) {
                LogUtil.errorWithThrowable("==MigratingFragment==", "error unregist MigrationReceiver ", e);
            }
            migratingReceiver = null;
        }
        LogUtil.flowIn("==MigratingFragment==", "unregisterMigratingReceiver");
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that isn't
     * registered. That exception is swallowed here so repeated resumes don't fail.
     */
    private void unregisterReceiverIfNeed(BroadcastReceiver receiver) {
        LogUtil.flowOut("==MigratingFragment==", "unregisterReceiverIfNeed");
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
        }
        LogUtil.flowOut("==MigratingFragment==", "unregisterReceiverIfNeed");
    }

    /**
     * Runs on the main thread as the backup listener. It moves the lock mode to
     * SEND_GET_RCS_STATUS_AFTER_BACKUP and registers MigratingReceiver before sending
     * requestRcsStatus. It then resets the text to the migrating message at 0.
     */
    private void finishBackup() {
        LogUtil.debug("==MigratingFragment==", "finish backup");
        callbacks.onCopyConfirmed();
        progressPercent = 0;
        MigrationManager.setLockMode(context, MigrationManager.LockMode.SEND_GET_RCS_STATUS_AFTER_BACKUP);
        registerMigratingReceiver();
        requestRcsStatus();
        updateTextViewForMigration();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.traceOut("==MigratingFragment==", "onViewCreated");
        processingText = (TextView) findView(R.id.tv_processing, rootView);
        percentageText = (TextView) findView(R.id.tv_parcentage, rootView);
        mailSettingsStore = MailAutoDelete.getInstance(context);
        cancelButton = (Button) findView(R.id.btn_cancel, rootView);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.traceOut("==MigratingFragment==", "onClick cancel button");
                // The backup loop sees this flag before writing its next message.
                cancelRequested = true;
                // The lock mode is read before being overwritten with SEND_RESTORE_CANCEL_REQUEST,
                // so the switch sees the phase that the cancel interrupted. BACKUP_ONGOING gives
                // CANCEL_BACKUP, the restore-handshake phases give CANCEL_MIGRATION, and anything
                // else gives ERROR.
                MigrationManager.LockMode mode = MigrationManager.getLockMode(context);
                MigrationManager.setLockMode(context, MigrationManager.LockMode.SEND_RESTORE_CANCEL_REQUEST);
                callbacks.onAuthenticationRequired();
                requestCancel();
                switch (mode) {
                    case BACKUP_ONGOING:
                        showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.CANCEL_BACKUP);
                        break;
                    case SEND_GET_RCS_STATUS_AFTER_BACKUP:
                    case RECEIVE_RESPONSE_RCS_STATUS:
                    case SEND_RESTORE_REQUEST:
                    case RECEIVE_RESPONSE_RESTORE:
                    case RECEIVE_RESPONSE_NOTIFY_PROGRESS:
                        showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.CANCEL_MIGRATION);
                        break;
                    default:
                        showMigrationSuspendFragment(MigrationFileConfig.SuspendReason.ERROR);
                        break;
                }
                LogUtil.traceIn("==MigratingFragment==", "onClick cancel button");
            }
        });
        setLayoutColor();
        requestDataMigrationAfterBackup();
        LogUtil.traceIn("==MigratingFragment==", "onViewCreated");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtil.traceOut("==MigratingFragment==", "onAttach");
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks) context;
            LogUtil.traceIn("==MigratingFragment==", "onAttach");
            return;
        }
        LogUtil.error("==MigratingFragment==", "not instance of Callbacks");
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "==MigratingFragment==";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.traceOut("==MigratingFragment==", "onCreateView");
        rootView = inflater.inflate(R.layout.migrating_fragment, container, false);
        LogUtil.traceIn("==MigratingFragment==", "onCreateView");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.traceOut("==MigratingFragment==", "onDestroy");
        unregisterMigratingReceiver();
        startReceiveMailAndSms();
        callbacks.onMigrationFinished();
        LogUtil.traceIn("==MigratingFragment==", "onDestroy");
    }

    private enum PauseRequestStatus {
        CANCELED,
        PAUSED,
        REQUESTED;
    }

    /**
     * Handles the actions listed in registerMigratingReceiver. Null intents and null actions are
     * logged and ignored.
     */
    private class MigratingReceiver extends BroadcastReceiver {
        private MigratingReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.traceOut("==MigratingReceiver==", "onReceive");

            if (intent == null) {
                LogUtil.debug("==MigratingReceiver==", "onReceive intent == null");
            } else {
                String action = intent.getAction();
                LogUtil.debug("==MigratingReceiver==", "intent = " + action);

                if (action != null) {
                    switch (action) {
                        case "action_show_input_passcode_dialog": {
                            showInputPassDialog();
                            break;
                        }
                        case "action_dismiss_showing_dialog": {
                            dismissDialog();
                            // Besides closing the dialog, this stores a fixed RCS status value in
                            // app-wide state.
                            DecoreMailApp.setRcsStatus(2000);
                            break;
                        }
                        case "action_update_progress": {
                            Bundle progressBundle = new Bundle();
                            // Current comes from getMigrationProgressDone. Max comes from
                            // getMigrationProgressMax, which the backup set to the message count.
                            progressBundle.putInt("progress_current", (int) DecoreMailApp.getMigrationProgressDone());
                            progressBundle.putInt("progress_max", (int) DecoreMailApp.getMigrationProgressMax());
                            updateProgress(progressBundle);
                            break;
                        }
                        case "action_finish": {
                            // Resumes mail and SMS. The receiver itself stays registered until
                            // onDestroy.
                            startReceiveMailAndSms();
                        }
                        break;
                    }
                    LogUtil.traceIn("==MigratingReceiver==", "onReceive");
                } else {
                    LogUtil.debug("==MigratingReceiver==", "onReceive action == null");
                }
            }
        }
    }
}
