/*
 * Runs the backup, cancel and pause-result intents through WorkManager. startWorker stores the
 * intent in the work's input Data and appends it to a unique work chain named after the action, so
 * intents with the same action run one after another. doWork restores the intent and dispatches
 * it. For a backup request, doWork holds its worker thread until BackupManager calls the finish
 * callback, so the work ends only with the backup.
 */
package jp.norvemex.mb.mail.backup;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mail.util.IntentParcels;
import mail.util.LogUtil;

public class BackupWorker extends Worker {

    private static final String TAG = BackupWorker.class.getSimpleName();

    /**
     * Shared by all instances; it guards each finished flag and carries the wait/notify handshake.
     */
    private static final Object lock = new Object();

    public static class BackupStarter implements IntentParcels.IntentReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * With APPEND, a second REQUEST_BACKUP enqueued while the first is unfinished starts only
     * after it ends; the action is also the request's tag.
     */
    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");

        Data data = IntentParcels.wrapIntent(intent);

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setInputData(data)
                .addTag(intent.getAction())
                .build();

        WorkManager.getInstance(context)
                .beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND, request)
                .enqueue();

        LogUtil.traceIn(TAG, "startWorker()");
    }

    @NonNull
    @Override
    public Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");

        Data data = getInputData();
        Intent intent = IntentParcels.extractIntent(data);
        LogUtil.debug(TAG, "intent: " + intent);

        Context context = getApplicationContext();

        if(intent != null) {
            String action = intent.getAction();

            switch(action) {

                case "jp.norvemex.mb.mail.action.REQUEST_BACKUP":// バックアップ開始
                    // A one-element array lets the anonymous callback set a flag the waiting code
                    // reads, since captured locals must be effectively final.
                    final boolean[] finished = new boolean[1];
                    BackupManager.FinishCallback finishCallback = new BackupManager.FinishCallback() {

                        @Override
                        public void onFinished() {
                            // The flag is set under the lock before notify, so a callback that
                            // fires before the wait begins is not lost: the loop then sees true
                            // and never waits.
                            synchronized (lock) {
                                finished[0] = true;
                                lock.notify();
                            }
                        }
                    };
                    if(BackupManager.startBackup(context, intent, finishCallback)) {
                        MailPauseController.requestPauseMailTransactionFromIntent(context, intent);
                        MailPauseController.requestPauseSMSTransactionFromIntent(context, intent);
                        synchronized (lock) {
                            try {
                                // The loop re-checks the flag after each wake-up, which covers
                                // spurious wake-ups.
                                while (!finished[0]) {
                                    lock.wait();
                                }
                            } catch (InterruptedException e) {
                                // On interrupt the wait ends with only a log line, and the work
                                // still returns success.
                                LogUtil.error(TAG, "sBackupWorkerLock.wait(): " + e);
                            }
                        }
                    }
                    break;

                case "jp.norvemex.mb.mail.action.CANCEL_BACKUP":// バックアップ停止
                    // No callback is passed, so nothing here observes when the cancel completes.
                    BackupManager.cancelRequests(intent, null);
                    break;

                case "jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE":// 実行結果通知
                    String key = intent.getStringExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE");
                    MailPauseController.updatePauseRequestStatus(key, BackupRestoreServiceBase.PauseState.PAUSED);
                    break;

                default:
            }
        }

        LogUtil.traceIn(TAG, "doWork()");
        return Result.success();
    }
}
