package jp.norvemex.mb.mail.backup;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.prefs.ProfileSettingManager;
import app.reservation.StorageStatusMonitor;
import app.restore.MessageNode;
import app.restore.VMessageParser;

import cache.CacheCleaner;

import mail.io.StreamUtils;

import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.PreferenceMailSaveLoadActivity;

import errors.BusyError;
import errors.CancelledError;
import errors.ErrorResult;
import errors.FileAccessError;
import errors.InvalidUriError;
import errors.MissingFileError;
import errors.SettingsNullError;
import errors.SettingsTypeError;
import errors.StorageLowError;

import errors.ErrorInfo;

import util.AppLog;
import mail.util.MessageUtil;

import galsatra.Emitter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One restore request from another package. The constructor checks the request and builds the
 * task; if any check fails, restoreTask stays null and execRequest returns false.
 */
class RestoreMkbRequest extends BackupRestoreServiceBase.TransactionTask {

    private static final String TAG = "m";
    private final Context context;
    private int totalCount = -1;
    private final String uriFile;
    private final String packageName;
    private ResultSubscriber<MessageNode> restoreTask;
    private BackupRestoreServiceBase.ProgressPoller progress;
    private OnTaskFinishedListener onTaskFinishedListener;
    private int totalDone;

    RestoreMkbRequest(Context context, Intent intent) {
        AppLog.traceOut(TAG, "RestoreMkbRequest()");

        this.context = context;
        this.uriFile = intent.getStringExtra("jp.norvemex.mb.mail.extra.URI_FILE");
        this.packageName = intent.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME");

        // Without a package name there is no receiver to address, so no error intent is sent and
        // the request is dropped quietly.
        if (null == packageName) {
            AppLog.traceIn(TAG, "RestoreMkbRequest() - mReqPackage == null");
            return;
        }
        if (this.uriFile == null) {
            RestoreHelper.sendErrorFinishIntent(context, packageName, new MissingFileError());
            AppLog.traceIn(TAG, "RestoreMkbRequest() - mRestoreFilePath == null");
            return;
        }
        final ProfileSettingManager settingsMgr = new ProfileSettingManager(context);
        if (settingsMgr.isBackupOrExportOngoing() || settingsMgr.isMigrationOngoing()) {
            // Don't accept this request while another backup, export or migration is ongoing
            RestoreHelper.sendErrorFinishIntent(context, packageName, new BusyError());

            AppLog.traceIn(TAG, "RestoreMkbRequest() - Busy now.");
            return;
        }

        progress = new BackupRestoreServiceBase.ProgressPoller() {
            @Override
            boolean isDone() {
                AppLog.traceOut(TAG, "BackupRestoreServiceBase.Progress#progress()");
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, packageName + ".receiver.MailBroadCastReceiver"));
                intent.setAction("jp.norvemex.mb.mail.action.NOTIFY_PROGRESS");
                intent.putExtra("jp.norvemex.mb.mail.extra.TOTAL_COUNT", totalCount);
                intent.putExtra("jp.norvemex.mb.mail.extra.TOTAL_DONE", totalDone);
                context.sendOrderedBroadcast(
                        intent, "jp.norvemex.mb.mail.permission.backup_data");
                AppLog.traceIn(TAG, "BackupRestoreServiceBase.Progress#progress()");
                return false;
            }
        };
        restoreTask = new ResultSubscriber<>(
                emitter -> subscribe(context, settingsMgr, emitter),
                new ResultSubscriber.Listener<MessageNode>() {
                    @Override
                    public void onComplete() {
                        AppLog.traceOut(TAG, "restoreTask - onComplete()");
                        progress.stopPolling();
                        RestoreHelper.broadcastRestoreMessageFinish(context);
                        MailPauseController.cancelPauseMailTransaction(context);
                        MailPauseController.cancelPauseSMSTransaction(context);
                        MailPauseController.checkSMSDelayIntent(context);
                        MailPauseController.checkMailDelayIntent(context);
                        MailPauseController.releaseWakeLock();
                        RestoreHelper.removeRequest(self());

                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName, packageName + ".receiver.MailBroadCastReceiver"));
                        intent.setAction("jp.norvemex.mb.mail.action.FINISH_RESTORE");
                        intent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", true);
                        context.sendOrderedBroadcast(
                                intent, "jp.norvemex.mb.mail.permission.backup_data");

                        AppLog.debug(TAG, "Restore onComplete");
                        notifyOnTaskFinished();
                        PauseStatusRegistry.getInstance().getStatusMap().clear();
                        AppLog.traceIn(TAG, "restoreTask - onComplete()");
                    }

                    @Override
                    public void onSubscribe() {
                        AppLog.traceOut(TAG, "restoreTask - onSubscribe()");
                        progress.startPolling();
                        AppLog.traceOut(TAG, "restoreTask - onSubscribe()");
                    }

                    @Override
                    public void onNext(MessageNode messageNode) {
                        AppLog.traceOut(TAG, "restoreTask - onNext()");
                        totalDone++;
                        AppLog.traceIn(TAG, "restoreTask - onNext()");
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.traceOut(TAG, "restoreTask - onError()");
                        progress.stopPolling();
                        RestoreHelper.broadcastRestoreMessageFinish(context);
                        MailPauseController.cancelPauseMailTransaction(context);
                        MailPauseController.cancelPauseSMSTransaction(context);
                        if (null != restoreTask) {
                            restoreTask.dispose();
                        }
                        // onComplete does not clear this flag because subscribe clears it before
                        // calling onComplete. Error paths in subscribe return without clearing it,
                        // so it is cleared here.
                        settingsMgr.setBackupRestoreOngoing(false);
                        MailPauseController.releaseWakeLock();
                        RestoreHelper.removeRequest(self());

                        ErrorInfo info;
                        // Throwables that are not ErrorInfo, such as IOException, an interrupt or
                        // the pauseReqFailed Throwable, reach the requester as a generic
                        // ErrorResult.
                        if (error instanceof ErrorInfo) {
                            info = (ErrorInfo) error;
                        } else {
                            info = new ErrorResult();
                        }
                        RestoreHelper.sendErrorFinishIntent(context, packageName, info);
                        AppLog.debug(TAG, "Restore onError:" + error.getMessage());

                        notifyOnTaskFinished();
                        AppLog.traceIn(TAG, "restoreTask - onError()");
                    }
                });
    }

    /**
     * Used only on cancellation paths, where the pause is lifted only on Android S or later. The
     * completion and error listeners lift it on every version.
     */
    private void cancelPauseTransaction() {
        AppLog.flowOut(TAG, "cancelPauseTransaction()");
        if (MessageUtil.isAndroidSOrLater()) {
            MailPauseController.cancelPauseMailTransaction(context);
            MailPauseController.cancelPauseSMSTransaction(context);
        }
        MailPauseController.releaseWakeLock();
        AppLog.flowIn(TAG, "cancelPauseTransaction()");
    }

    /**
     * Runs the restore. Every exit is one of three: onError, onComplete, or cancellation cleanup.
     * Cancellation cleanup sends no finish intent, because cancelRequest already sends
     * CancelledError.
     */
    private void subscribe(Context context, ProfileSettingManager settingsMgr, Emitter emitter) {
        AppLog.traceOut(TAG, "restoreTask - subscribe()");
        // Checked before the wake lock is taken. The onError listener still releases the lock and
        // clears the flag.
        if (StorageStatusMonitor.isStorageLow(context)) {
            emitter.onError(new StorageLowError());
            AppLog.traceIn(TAG, "restoreTask - subscribe() - isStorageLowStatus()");
            return;
        }
        MailPauseController.acquireWakeLock(this.context);
        settingsMgr.setBackupRestoreOngoing(true);
        RestoreHelper.broadcastStartRestoreMessage(this.context);

        // Waits one second per pass while pause requests are pending, and stops early once a
        // nonzero preset version code is installed. The check runs after each sleep, so the error
        // comes on the 11th pass, about 11 seconds in. If nothing is pending at the start, there
        // is no wait.
        final int MAX_LOOP_NUM = 10;
        int count = 0;
        while (MailPauseController.isWaitRequests()) {
            int presetVersionCode = settingsMgr.getInstalledPresetMessageVersionCode();
            if (presetVersionCode != 0) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during cancellation is treated as a normal stop, not an error.
                if (emitter.isCancelled()) {
                    progress.stopPolling();
                    RestoreHelper.removeRequest(self());
                    notifyOnTaskFinished();
                    cancelPauseTransaction();
                    AppLog.traceIn(TAG, "restoreTask - subscribe() - interrupted.");
                    return;
                }
                emitter.onError(e);
                AppLog.traceIn(TAG, "restoreTask - subscribe() - interrupted and error.");
                return;
            }
            if (MAX_LOOP_NUM < ++count) {
                emitter.onError(new Throwable("pauseReqFailed"));
                AppLog.traceIn(TAG, "restoreTask - subscribe() - waitCount > 10");
                return;
            }
        }
        InputStream stream = null;
        try {
            Uri uri = Uri.parse(uriFile);
            if (uri.getScheme() == null || uri.getPath().isEmpty()) {
                emitter.onError(new InvalidUriError());
                AppLog.traceIn(TAG, "restoreTask - subscribe() InvalidUriError");
                return;
            }
            ContentResolver resolver = context.getContentResolver();
            stream = resolver.openInputStream(uri);

            CacheCleaner.clean(context.getCacheDir());
            VMessageParser parser = new VMessageParser(stream, context);
            // The first node holds the settings
            MessageNode parserNode = parser.readNextMessage();
            if (null == parserNode) {
                emitter.onError(new SettingsNullError());
                AppLog.traceIn(TAG, "restoreTask - subscribe() - settings == null");
                return;
            }
            // 5: settings object type
            if (parserNode.getType() != 5) {
                emitter.onError(new SettingsTypeError());
                AppLog.traceIn(TAG, "restoreTask - subscribe() - settings.getType() != Parser.OBJ_TYPE_SETTINGS");
                return;
            }
            // A version mismatch is reported as SettingsTypeError, the same as a wrong node type.
            boolean isSameVersion = RestoreHelper.checkVersion(context, parserNode);
            if (!isSameVersion) {
                emitter.onError(new SettingsTypeError());
                AppLog.traceIn(TAG, "restoreTask - subscribe() - settings.getType() == Parser.OBJ_TYPE_SETTINGS");
                return;
            }
            // Read Restore MaxCount
            totalCount = PreferenceMailSaveLoadActivity.restoreSettings(this.context, parserNode);

            RestoreHelper.RestoreWriter writer = new RestoreHelper.RestoreWriter() {

                private ArrayList existedMessages;

                @Override
                public Uri insertMessage(MessageDbWrapper messageWrapper) {
                    AppLog.traceOut(TAG, "restoreTask - onSaveMessage()");
                    Context appContext = RestoreMkbRequest.this.context.getApplicationContext();
                    int ret = MessageUtil.findMatchingMessageIndexStrict(appContext, existedMessages,
                            messageWrapper);
                    // -1 means no matching message exists, so the message is inserted. A match
                    // returns null and nothing is written.
                    if (ret == -1) {
                        messageWrapper.updateThreadId(appContext);
                        Uri url = messageWrapper.insert2(appContext);

                        if (existedMessages != null) {
                            existedMessages.add(messageWrapper);
                        }
                        AppLog.traceIn(TAG, "restoreTask - onSaveMessage() - url: " + url);

                        return url;
                    }
                    AppLog.traceIn(TAG, "restoreTask - onSaveMessage() - null");

                    return null;
                }

                @Override
                public void setExistedMessage(ArrayList<MessageDbWrapper> list) {
                    AppLog.traceOut(TAG, "restoreTask - setExistedMessage()");
                    AppLog.traceIn(TAG, "restoreTask - setExistedMessage()");
                }

                @Override
                public void writeDeliveryReport(ContentValues values) {
                    AppLog.traceOut(TAG, "restoreTask - onSaveDeliveryReport()");
                    RestoreMkbRequest.this.context.getApplicationContext().getContentResolver().
                            insert(MailContract.DeliveryReport.contentUri, values);

                    AppLog.traceIn(TAG, "restoreTask - onSaveDeliveryReport()");
                }
            };
            // Reading ends at the first null node. Fewer messages than totalCount is an error,
            // while more are accepted. Cancellation and low storage are checked after each read
            // and before anything is written, so a stopped restore writes nothing further.
            int progressCount = 0;
            do {
                MessageNode messageNode = parser.readNextMessage();
                if (messageNode == null) {
                    if (progressCount < totalCount) {
                        emitter.onError(new ErrorResult());
                        AppLog.traceIn(TAG, "restoreTask - subscribe() - progress < mMaxRestoreCount");
                        return;
                    }
                    break;
                }
                if (emitter.isCancelled()) {
                    RestoreHelper.removeRequest(self());
                    notifyOnTaskFinished();
                    cancelPauseTransaction();
                    AppLog.traceIn(TAG, "restoreTask - subscribe() - emitter.isDisposed()");
                    return;
                }
                if (StorageStatusMonitor.isStorageLow(context)) {
                    emitter.onError(new StorageLowError());
                    AppLog.traceIn(TAG, "restoreTask - subscribe() - isStorageLowStatus()");
                    return;
                }
                RestoreHelper.restoreMessageFromVmsg(this.context, writer, messageNode, true);
                // Counts every node handed to the writer, including ones skipped as duplicates.
                // onNext raises totalDone, which the progress broadcasts report.
                progressCount++;
                emitter.onNext(messageNode);
            } while (true);
            // Must come before onComplete, since the completion listener does not clear the flag.
            settingsMgr.setBackupRestoreOngoing(false);
            emitter.onComplete();
        } catch (FileNotFoundException e) {
            emitter.onError(new FileAccessError());
        } catch (IOException e) {
            // An IOException that arrives after cancellation counts as part of the cancellation,
            // not as a failure.
            if (emitter.isCancelled()) {
                progress.stopPolling();
                RestoreHelper.removeRequest(self());
                notifyOnTaskFinished();
                cancelPauseTransaction();
            } else {
                emitter.onError(e);
            }
        } catch (NumberFormatException | NullPointerException | SecurityException e) {
            emitter.onError(e);
        } finally {
            // Runs on every path, including early returns. The stream is still null if the failure
            // came before it was opened.
            StreamUtils.closeQuietly(stream);
        }
        // Reached after a normal finish and after any caught exception. Returns inside the try or
        // the wait loop skip it.
        MessageUtil.startWidgetAndInfoSignServices(this.context.getApplicationContext());

        AppLog.traceIn(TAG, "restoreTask - subscribe()");
    }

    /**
     * The listener is cleared after its first call, so it is notified at most once even when
     * several finish paths run.
     */
    private void notifyOnTaskFinished() {
        AppLog.traceOut(TAG, "notifyOnTaskFinished()");
        if (null != onTaskFinishedListener) {
            onTaskFinishedListener.onTaskFinished();
            onTaskFinishedListener = null;
        }
        AppLog.traceIn(TAG, "notifyOnTaskFinished()");
    }

    @Override
    void execute() {
        AppLog.traceOut(TAG, "cancelRequest()");
        // Do the cleanup
        if (null != progress) {
            progress.stopPolling();
        }
        if (null != restoreTask) {
            restoreTask.dispose();
        }
        RestoreHelper.broadcastRestoreMessageFinish(context);
        new ProfileSettingManager(context).setBackupRestoreOngoing(false);
        RestoreHelper.sendErrorFinishIntent(context, describe(), new CancelledError());
        AppLog.traceIn(TAG, "cancelRequest() - mReqPackage: " + packageName);
    }

    @Override
    String describe() {
        AppLog.traceOut(TAG, "getRequester()");
        AppLog.traceIn(TAG, "getRequester() - mReqPackage: " + packageName);
        return packageName;
    }

    /**
     * Returns false when the constructor rejected the request. Otherwise the restore starts
     * through the task's subscription.
     */
    boolean execRequest() {
        AppLog.traceOut(TAG, "execRequest()");

        if (null == restoreTask) {
            AppLog.traceIn(TAG, "execRequest() - restoreTask == null");
            return false;
        }
        restoreTask.subscribe();
        AppLog.traceIn(TAG, "execRequest() - true");
        return true;
    }

    void setOnTaskFinishedListener(OnTaskFinishedListener listener) {
        AppLog.traceOut(TAG, "setOnTaskFinishedListener()");
        this.onTaskFinishedListener = listener;
        AppLog.traceIn(TAG, "setOnTaskFinishedListener()");
    }

    interface OnTaskFinishedListener {
        void onTaskFinished();
    }

}
