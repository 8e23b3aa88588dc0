/*
 * Backs up every message row into a stream opened on a caller-supplied URI, and reports progress
 * and the outcome to the requesting package by ordered broadcasts. The constructor reads the URI
 * and package extras and rejects missing values or a busy state. It then builds a ResultSubscriber
 * whose publisher is runBackup and whose listener counts emitted messages and handles completion
 * or error. execRequest subscribes that task, and execute stops polling, disposes the task and
 * sends a cancelled error. The success, error and cancel paths each release the wake lock and
 * remove this request from BackupManager.
 */
package jp.norvemex.mb.mail.backup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import mail.util.LogUtil;
import mail.util.MessageUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;

import galsatra.Emitter;

import app.prefs.ProfileSettingManager;

import errors.BusyError;
import errors.CancelledError;
import errors.ErrorResult;
import errors.FileNotFoundError;
import errors.InvalidParameterError;
import errors.InvalidUriError;

import errors.ErrorInfo;

/**
 * One backup of all messages to a caller-given URI. The constructor validates and builds the task,
 * execRequest starts it, and execute cancels it.
 */
class BackupRequest extends BackupRestoreServiceBase.TransactionTask {

    private static final String TAG = "b";

    /**
     * Fired at most once per request, because notifyOnTaskFinished clears the listener after
     * calling it.
     */
    interface TaskFinishedListener {
        void onTaskFinished();
    }

    private final Context context;
    private final String requester;
    private final String uriFile;

    /**
     * Only set when the constructor passes every check; its isDone override broadcasts totalCount
     * and processedCount to the requester and returns false.
     */
    private BackupRestoreServiceBase.ProgressPoller progress;

    private ResultSubscriber<MessageDbWrapper> backupTask;

    /**
     * Stays -1 until runBackup has queried the cursor, so a progress broadcast sent before that
     * reports a total of -1.
     */
    private int totalCount = -1;
    /**
     * Raised by one in onNext for each message written, and read by the progress broadcast.
     */
    private int processedCount;

    private TaskFinishedListener finishedListener;

    /**
     * Used on the cancellation paths: the pause-cancel calls run only on Android S or later, but
     * the wake lock is released on every version.
     */
    private void cancelPauseTransaction() {
        LogUtil.flowOut(TAG, "cancelPauseTransaction()");
        if (MessageUtil.isAndroidSOrLater()) {
            MailPauseController.cancelPauseMailTransaction(context);
            MailPauseController.cancelPauseSMSTransaction(context);
        }
        MailPauseController.releaseWakeLock();
        LogUtil.flowIn(TAG, "cancelPauseTransaction()");
    }

    /**
     * On any early return backupTask stays null, so execRequest later returns false.
     */
    BackupRequest(final Context context, Intent intent) {

        LogUtil.traceOut(TAG, "BackupRequest()");

        /* Save parameters */
        this.context = context;
        uriFile = intent.getStringExtra("jp.norvemex.mb.mail.extra.URI_FILE");
        requester = intent.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME");

        final ProfileSettingManager settings = new ProfileSettingManager(context);

        // Without a requester package there is no receiver to notify, so this returns silently,
        // unlike the later checks, which send an error intent.
        if (requester == null) {
            LogUtil.traceIn(TAG, "BackupRequest() - mReqPackage == null");
            return;
        }

        if (uriFile == null) {
            /* Validate */
            BackupManager.sendErrorFinishIntent(context, requester, new InvalidParameterError());
            LogUtil.traceIn(TAG, "BackupRequest() - mBackupPath == null");
            return;
        }

        if (settings.isBackupOrExportOngoing() || settings.isMigrationOngoing()) {
            /* Check backup or restore operation is ongoing */
            BackupManager.sendErrorFinishIntent(context, requester, new BusyError());
            LogUtil.traceIn(TAG, "BackupRequest() - isBackupRestoreOngoing() || isMigrationOngoing()");
            return;
        }
        if (backupTask != null) {
            LogUtil.traceIn(TAG, "BackupRequest() - backupTask != null");
            return;
        }

        /* Create progress */
        progress = new BackupRestoreServiceBase.ProgressPoller() {
            @Override
            boolean isDone() {
                LogUtil.traceOut(TAG, "BackupRestoreServiceBase.Progress#progress()");

                // Each poll sends an explicit intent to the requester's MailBroadCastReceiver with
                // the current totals; the permission argument limits delivery to receivers that
                // hold it.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(requester,
                    requester + ".receiver.MailBroadCastReceiver"));
                intent.setAction("jp.norvemex.mb.mail.action.NOTIFY_PROGRESS");
                intent.putExtra("jp.norvemex.mb.mail.extra.TOTAL_COUNT",
                    totalCount);
                intent.putExtra("jp.norvemex.mb.mail.extra.TOTAL_DONE",
                    processedCount);
                context.sendOrderedBroadcast(intent,
                    "jp.norvemex.mb.mail.permission.backup_data");
                LogUtil.traceIn(TAG, "BackupRestoreServiceBase.Progress#progress()");
                return false;
            }
        };

        /* Run */
        backupTask = new ResultSubscriber<>(/* publisher */
            emitter -> runBackup(settings, emitter),
            /* consumer */
            new ResultSubscriber.Listener<MessageDbWrapper>() {
                // Success path: it stops polling, cancels both pause transactions, runs the
                // delay-intent checks and releases the wake lock, then sends FINISH_BACKUP with
                // status true. The ongoing flag is not touched here because runBackup clears it
                // just before calling onComplete.
                @Override
                public void onComplete() {
                    /* Terminate progress */
                    progress.stopPolling();
                    MailPauseController.cancelPauseMailTransaction(context);
                    MailPauseController.cancelPauseSMSTransaction(context);
                    MailPauseController.checkSMSDelayIntent(context);
                    MailPauseController.checkMailDelayIntent(context);
                    MailPauseController.releaseWakeLock();
                    BackupManager.removeRequest(self());

                    /* Notify result to requester */
                    Intent successIntent = new Intent();
                    successIntent.setComponent(new ComponentName(requester,
                        requester + ".receiver.MailBroadCastReceiver"));
                    successIntent.setAction("jp.norvemex.mb.mail.action.FINISH_BACKUP");
                    successIntent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", true);
                    context.sendOrderedBroadcast(successIntent,
                        "jp.norvemex.mb.mail.permission.backup_data");
                    notifyOnTaskFinished();
                    PauseStatusRegistry.getInstance().getStatusMap().clear();
                }

                @Override
                public void onSubscribe() {
                    progress.startPolling();
                }

                @Override
                public void onNext(MessageDbWrapper item) {
                    // Runs once per emitted message, so processedCount matches the number of
                    // messages already written and flushed.
                    processedCount++;
                }

                // Error path: unlike onComplete, it disposes the task and clears the ongoing flag
                // itself, and it skips the delay-intent checks.
                @Override
                public void onError(Throwable t) {
                    /* Terminate progress */
                    progress.stopPolling();
                    MailPauseController.cancelPauseMailTransaction(context);
                    MailPauseController.cancelPauseSMSTransaction(context);
                    /* Set flag */
                    if (backupTask != null) backupTask.dispose();
                    settings.setBackupRestoreOngoing(false);
                    MailPauseController.releaseWakeLock();
                    BackupManager.removeRequest(self());

                    /* Notify error code to requester explicitly */
                    ErrorInfo errorInfo;
                    // An error that already carries ErrorInfo is forwarded unchanged; anything
                    // else, such as the plain Throwable from a pause timeout, is wrapped in an
                    // ErrorResult with the original as its cause.
                    if (t instanceof ErrorInfo) {
                        errorInfo = (ErrorInfo) t;
                    } else {
                        ErrorResult errorResult = new ErrorResult();
                        errorResult.initCause(t);
                        errorInfo = errorResult;
                    }
                    BackupManager.sendErrorFinishIntent(context, requester, errorInfo);
                    notifyOnTaskFinished();
                }

            });

        LogUtil.traceIn(TAG, "BackupRequest() - mReqPackage == null");
    }

    /**
     * Acts as the publisher: it acquires the wake lock and sets the ongoing flag before waiting
     * for the pause, so onError and the finally below must undo both.
     */
    private void runBackup(ProfileSettingManager settings, Emitter<MessageDbWrapper> emitter) {

        LogUtil.traceOut(TAG, "Task<MessageDbWrapper>#subscribe()");

        /* Acquire wakelock */
        MailPauseController.acquireWakeLock(context);

        /* Setting on backup is running */
        settings.setBackupRestoreOngoing(true);

        /* Wait until mail/sms thread pause */
        int waitCount = 0;
        // Polls once a second; waitCount is checked after each sleep, so if requests are still
        // waiting after the 11th sleep (about 11 seconds), a pause failure is reported.
        while (MailPauseController.isWaitRequests()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt counts as cancellation when the emitter is already cancelled, and
                // cleanup then happens here without emitting anything; otherwise it is reported as
                // a generic ErrorResult.
                if(emitter.isCancelled()) {
                    progress.stopPolling();
                    BackupManager.removeRequest(self());
                    notifyOnTaskFinished();
                    cancelPauseTransaction();
                    LogUtil.traceIn(TAG, "Task<MessageDbWrapper>#subscribe() - emitter.isDisposed()" + "in waiting requests.");
                } else {
                    emitter.onError(new ErrorResult());
                    LogUtil.traceIn(TAG, "Task<MessageDbWrapper>#subscribe() - emitter.onError()");
                }
                return;
            }
            waitCount++;
            if (waitCount > 10) {
                /* Pause failed */
                emitter.onError(new Throwable("pauseReqFailed"));
                LogUtil.traceIn(TAG, "BackupTask - subscribe() - waitCount > 10");
                return;
            }
        }

        OutputStream out = null;
        Writer writer = null;

        int retryCount = 0;
        // The body runs at most twice (retryCount 1, then 2). A successful first pass returns, so
        // a second pass only follows a caught exception, and on that pass the header and message
        // writes are skipped.
        while (retryCount <= 1) {

            retryCount++;

            try {
                Uri uri = Uri.parse(uriFile);

                // A URI without a scheme or with an empty path is rejected before any stream is
                // opened.
                if ((uri.getScheme() == null) || (uri.getPath().isEmpty())) {
                    emitter.onError(new InvalidUriError());
                    LogUtil.traceIn(TAG, "Task<MessageDbWrapper>#subscribe()");
                    return;
                }

                out = context.getApplicationContext()
                    .getContentResolver().openOutputStream(uri);

                MessageUtil.getPendingMessageType(context.getApplicationContext());

                // Rows are ordered newest first, with ties on timeStamp broken by the higher _id,
                // which gives a stable output order.
                Cursor cursor = context.getApplicationContext().getContentResolver().query(MailContract.Message2.allMessageUri, MailContract.Message2.messageColumns, null, null, "timeStamp desc, Message._id desc");
                if (cursor != null) {
                    try {
                        // The total is taken from the cursor before the header is built, so the
                        // settings header carries the same count that progress broadcasts report.
                        totalCount = cursor.getCount();
                        String backupSettings = BackupManager.generateSettings(context, totalCount);

                        if (retryCount == 1) {
                            // The header goes out as raw bytes in the platform default charset,
                            // straight to the stream, before the writer wraps it, so it precedes
                            // all message text.
                            out.write(backupSettings.getBytes());
                            writer = new OutputStreamWriter(out);
                        } else {
                            break;
                        }

                        while (cursor.moveToNext()) {
                            // Cancellation is checked before each message. On cancel the request
                            // is removed without emitting, while the finally below still closes
                            // the streams and clears the ongoing flag.
                            if (emitter.isCancelled()) {
                                BackupManager.removeRequest(self());
                                notifyOnTaskFinished();
                                cancelPauseTransaction();
                                LogUtil.traceIn(TAG, "Task<MessageDbWrapper>#subscribe() - emitter.isDisposed()");
                                return;
                            }

                            MessageDbWrapper message = new MessageDbWrapper();
                            message.readFromCursor(cursor);
                            message.loadParts(context.getApplicationContext());
                            message.loadBodyText(context.getApplicationContext());

                            if (retryCount == 1) {
                                MessageUtil.writeMessage(context.getApplicationContext(), message, writer);
                                // Flushing after each message puts it into the stream before
                                // onNext advances the progress count.
                                writer.flush();
                                emitter.onNext(message);
                            } else {
                                emitter.onError(new Throwable("retryTime over"));
                                break;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (writer != null) {
                    writer.close();
                } else if (out != null) {
                    out.close();
                }
                // Cleared before onComplete because the completion listener does not reset this
                // flag.
                settings.setBackupRestoreOngoing(false);
                emitter.onComplete();
                LogUtil.traceIn(TAG, "Task<MessageDbWrapper>#subscribe() - emitter.onComplete()");
                return;
            } catch (FileNotFoundException e) {
                emitter.onError(new FileNotFoundError());
            } catch (IOException ex) {
                // A write failure during cancellation is treated as cancellation: the request is
                // cleaned up here and no error is sent.
                if (emitter.isCancelled()) {
                    progress.stopPolling();
                    BackupManager.removeRequest(self());
                    notifyOnTaskFinished();
                    cancelPauseTransaction();
                } else {
                    emitter.onError(ex);
                }
            } catch (SecurityException ex) {
                emitter.onError(ex);
            } finally {
                // Close failures are swallowed so that the flag reset below always runs.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception e) {
                    /* Do nothing */
                }
                settings.setBackupRestoreOngoing(false);
            }
            LogUtil.traceIn(TAG, "Task<MessageDbWrapper>#subscribe()");
        }
    }

    /**
     * The success, error and cancel paths can each call this; clearing the listener makes every
     * later call a no-op.
     */
    private void notifyOnTaskFinished() {
        LogUtil.flowOut(TAG, "notifyOnTaskFinished()");
        if (finishedListener != null) {
            finishedListener.onTaskFinished();
            finishedListener = null;
        }
        LogUtil.flowIn(TAG, "notifyOnTaskFinished()");
    }

    // package-local methods

    @Override
    void execute() {
        // Cancellation from outside: it stops polling, disposes the task, clears the ongoing flag
        // and sends a CancelledError to the package that describe returns.
        LogUtil.traceOut(TAG, "cancelRequest()");
        if (progress != null) {
            progress.stopPolling();
            LogUtil.traceIn(TAG, "cancelRequest() - mProgress != null");
        }
        if (backupTask != null) {
            backupTask.dispose();
            LogUtil.traceIn(TAG, "cancelRequest() - backupTask != null");
        }
        ProfileSettingManager settings = new ProfileSettingManager(context);
        settings.setBackupRestoreOngoing(false);
        BackupManager.sendErrorFinishIntent(context, describe(), new CancelledError());
        LogUtil.traceIn(TAG, "cancelRequest()");
    }

    @Override
    String describe() {
        // Returns the requester package, which execute uses as the target of the cancel intent.
        LogUtil.traceOut(TAG, "getRequester()");
        LogUtil.traceIn(TAG, "getRequester() - ret: " + requester);
        return requester;
    }

    /**
     * Returns false when the constructor stopped early. True only means the task was subscribed;
     * the real result reaches the requester by broadcast.
     */
    boolean execRequest() {
        LogUtil.traceOut(TAG, "execRequest()");

        if (backupTask == null) {
            LogUtil.traceIn(TAG, "execRequest() - backupTask == null");
            return false;
        }

        backupTask.subscribe();
        LogUtil.traceIn(TAG, "execRequest()");
        return true;

    }

    /**
     * Replaces any earlier listener; notifyOnTaskFinished consumes it once.
     */
    void setOnTaskFinishedListener(TaskFinishedListener listener) {
        LogUtil.traceOut(TAG, "setOnTaskFinishedListener()");
        finishedListener = listener;
        LogUtil.traceIn(TAG, "setOnTaskFinishedListener()");
    }
}
