/*
 * Runs restore-related intents as WorkManager jobs. startWorker5 packs an intent into the job's
 * input data and enqueues it as unique work named after its action, and doWork unpacks it and
 * dispatches on the action. Restore requests start a restore, ask mail and SMS to pause, then
 * block the worker thread until the finish callback sets a flag under a lock. Pause results update
 * pause status, and cancel actions go to RestoreHelper.
 */
package jp.norvemex.mb.mail.backup;

import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mail.util.IntentParcels;
import mail.util.LogUtil;

public class RestoreWorker extends Worker {

    private static final String TAG = RestoreWorker.class.getSimpleName();

    /**
     * The two restore kinds use separate monitors, so a VMSG finish cannot wake a thread waiting
     * on a normal restore.
     */
    private static final Object restoreLock = new Object();
    private static final Object restoreVmsgLock = new Object();

    /**
     * Adapts the IntentParcels receiver interface so that a received intent is queued as work
     * rather than handled inline.
     */
    public static class RestoreWorkerLauncher implements IntentParcels.IntentReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker5(context, intent);
        }
    }

    public RestoreWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * 引数のintentをWorkerのdata値にセットし、登録を行う。
     * 同名のワーカーが登録されている場合は、終了後に登録する。
     */
    public static void startWorker5(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");
        androidx.work.Data inputData = IntentParcels.wrapIntent(intent);
        // Tagging with the action lets WorkManager query or cancel queued work by action as well
        // as by unique name.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RestoreWorker.class)
            .setInputData(inputData)
            .addTag(intent.getAction())
            .build();
        WorkManager.getInstance(context)
            .beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND, workRequest)
            .enqueue();
        LogUtil.traceIn(TAG, "startWorker()");
    }

    @Override
    public ListenableWorker.Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");
        Intent intent = IntentParcels.extractIntent(getInputData());
        LogUtil.debug(TAG, "intent: " + intent);
        Context context = getApplicationContext();
        if (intent != null) {
            switch (intent.getAction()) {
                case "jp.norvemex.mb.mail.action.REQUEST_RESTORE":
                    // A one-element array lets the anonymous callback change a value the enclosing
                    // method reads, since captured locals must be effectively final.
                    final boolean[] restoreDone = {false};
                    // Mail and SMS pauses are requested only after startMkbRestore returns true;
                    // on false the worker returns at once.
                    if (RestoreHelper.startMkbRestore(context, intent, new RestoreHelper.FinishCallback() {
                        @Override
                        public void onFinish() {
                            synchronized (restoreLock) {
                                restoreDone[0] = true;
                                restoreLock.notify();
                            }
                        }
                    })) {
                    /* pause mail, sms transaction */
                        MailPauseController.requestPauseMailTransaction(context);
                        MailPauseController.requestPauseSMSTransaction(context);
                        synchronized (restoreLock) {
                            try {
                                // Because the flag is set under the same lock, a finish that
                                // happens before this wait begins is not lost, and the loop also
                                // absorbs spurious wakeups.
                                while (!restoreDone[0]) {
                                    restoreLock.wait();
                                }
                            } catch (InterruptedException e) {
                                LogUtil.error(TAG, "sRestoreWorkerLock.wait(): " + e);
                            }
                        }
                    }
                    break;
                case "jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE":
                    // Records the PAUSED state for the pause type carried in the extra, which lets
                    // a waiting backup or restore move on.
                    MailPauseController.updatePauseRequestStatus(intent.getStringExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE"), BackupRestoreServiceBase.PauseState.PAUSED);
                    break;
                case "jp.norvemex.mb.mail.action.CANCEL_RESTORE":
                case "jp.norvemex.mb.mail.action.CANCEL_RESTORE_VMSG":
                    // Both cancel actions are handled the same way, with a null second argument.
                    RestoreHelper.cancelRequests(intent, null);
                    break;
                case "jp.norvemex.mb.mail.action.REQUEST_RESTORE_VMSG":
                    // Same wait-for-finish pattern as the restore case above, but on
                    // restoreVmsgLock.
                    final boolean[] vmsgDone = {false};
                    if (RestoreHelper.startRestore(context, intent, new RestoreHelper.FinishCallback() {
                        @Override
                        public void onFinish() {
                            synchronized (restoreVmsgLock) {
                                vmsgDone[0] = true;
                                restoreVmsgLock.notify();
                            }
                        }
                    })) {
                    /* pause mail, sms transaction */
                        MailPauseController.requestPauseMailTransaction(context);
                        MailPauseController.requestPauseSMSTransaction(context);
                        synchronized (restoreVmsgLock) {
                            try {
                                while (!vmsgDone[0]) {
                                    restoreVmsgLock.wait();
                                }
                            } catch (InterruptedException e) {
                                LogUtil.error(TAG, "sRestoreWorkerVMSGLock.wait(): " + e);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        LogUtil.traceIn(TAG, "doWork()");
        // Success is returned on every path, including a null intent or an unknown action, so
        // WorkManager never retries this job.
        return ListenableWorker.Result.success();
    }
}
