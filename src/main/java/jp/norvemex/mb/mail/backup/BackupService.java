/*
 * Foreground service that runs backup requests one at a time on a background HandlerThread.
 * onStartCommand promotes the service and queues each intent with its start id. ServiceHandler
 * then dispatches by action to BackupManager or MailPauseController. After each message, and when
 * BackupManager reports completion or cancellation, stopSelfIfNeeded ends the service once nothing
 * is queued and BackupManager has no requests left.
 */
package jp.norvemex.mb.mail.backup;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import jp.norvemex.mb.mail.transaction.MessagingNotification;

import mail.util.LogUtil;
import mail.util.MessageUtil;

import java.util.ArrayList;

public class BackupService extends BackupRestoreServiceBase {

    private static final String TAG = BackupService.class.getSimpleName();

    private Looper looper;
    private ServiceHandler handler;
    private ArrayList<TransactionTask> tasks = new ArrayList<>();
    private int taskCount = 0;

    /**
     * サービスの状態に基づいて、サービスを停止する。
     */
    private void stopSelfIfNeeded() {
        LogUtil.flowOut(TAG, "stopSelfIfNeeded()");
        // onStartCommand messages keep what 0 from obtainMessage(), so hasMessages(0) is false
        // only when no start intent is still queued; BackupManager must also have no pending
        // requests before the service stops.
        if(handler.hasMessages(0) == false
        && BackupManager.isRequestsEmpty()) {
            stopSelf();
            // Removes the foreground notification posted in onStartCommand.
            stopForeground( true );
        }
        LogUtil.flowIn(TAG, "stopSelfIfNeeded()");
    }

    public void handleShutdown() {
        super.handleShutdown();
        LogUtil.traceOut(TAG, "onShutDown()");
        LogUtil.traceIn(TAG, "onShutDown()");
    }

    public IBinder onBind(Intent intent) {
        LogUtil.traceOut(TAG, "onBind()");
        LogUtil.traceIn(TAG, "onBind()");
        return null;
    }

    public void onCreate() {
        super.onCreate();
        LogUtil.traceOut(TAG, "onCreate()");
        HandlerThread thread = new HandlerThread(
                TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        LogUtil.traceIn(TAG, "onCreate()");
    }

    /**
     * super.onDestroy() first cancels the pauses and unregisters the shutdown receiver; quitting
     * the looper then drops any start intents still queued.
     */
    public void onDestroy() {
        super.onDestroy();
        LogUtil.traceOut(TAG, "onDestroy()");
        releaseWakeLock2();
        looper.quit();
        LogUtil.traceIn(TAG, "onDestroy()");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.traceOut(TAG, "onStartCommand()");

        // startForeground runs before the null check, so every start promotes the service: Android
        // 14 and later add the data-sync type, Oreo to 13 omit it, and older versions stay in the
        // background. Id 1000 is also used by RestoreService and MailStatusService.
        if (MessageUtil.isAndroid14OrLater()) {
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else if (MessageUtil.isOreoOrLater()) {
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this));
        }

        // A null intent queues nothing, so this path does not reach stopSelfIfNeeded.
        if (intent == null) {
            LogUtil.traceIn(TAG, "onStartCommand() - Intent is null.");
            return Service.START_NOT_STICKY;
        }

        LogUtil.debug(TAG, "intent: " + intent);

        // arg1 carries the startId and obj the intent to the handler thread, which handles start
        // requests one at a time in arrival order.
        Message message = handler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        handler.sendMessage(message);

        LogUtil.traceIn(TAG, "onStartCommand()");
        return Service.START_NOT_STICKY;
    }

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
            LogUtil.traceOut(TAG, "ServiceHandler()");
            LogUtil.traceIn(TAG, "ServiceHandler()");
        }

        /**
         * Runs when BackupManager reports the backup finished; it only repeats the stop check.
         */
        private void onBackupCompleted() {
            LogUtil.traceOut(TAG, "startBackup() - onCompleted()");
            stopSelfIfNeeded();
            LogUtil.traceIn(TAG, "startBackup() - onCompleted()");
        }

        private void onBackupCanceled() {
            LogUtil.traceOut(TAG, "cancel() - onCanceled()");
            stopSelfIfNeeded();
            LogUtil.traceIn(TAG, "cancel() - onCanceled()");
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.traceOut(TAG, "ServiceHandler#handleMessage()");

            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;

            if(intent != null) {
                LogUtil.debug(TAG, "intent: " + intent);
                String action = intent.getAction();
                switch (action) {
                    case "jp.norvemex.mb.mail.action.REQUEST_BACKUP":// バックアップ開始
                        BackupManager.FinishCallback backupCompletionCallback = () -> onBackupCompleted();
                        // Mail and SMS pauses are requested only when startBackup accepts the
                        // request.
                        if(BackupManager.startBackup(BackupService.this, intent, backupCompletionCallback)) {
                            requestPauseMail();
                            requestPauseSms();
                        }
                        break;
                    case "jp.norvemex.mb.mail.action.CANCEL_BACKUP":// バックアップ停止
                        BackupManager.cancelRequests(intent, () -> onBackupCanceled());
                        break;
                    case "jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE": {
                        // The extra names which pause request answered, and that key is marked
                        // PAUSED.
                        String key = intent.getStringExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE");
                        MailPauseController.updatePauseRequestStatus(key, PauseState.PAUSED);
                        break;
                    }
                    default:
                        /** なにもしない **/
                }
            }

            // pre P バージョンのみでTaskが削除されたか否かを確認する。
            if(!MessageUtil.isAndroidPOrLater()) {
                // The returned flag is only written to the trace log here.
                wasTaskRemoved();
            }

            // Runs after every message, including unknown actions, so a finished or ignored
            // request can end the service.
            stopSelfIfNeeded();

            LogUtil.traceIn(TAG, "ServiceHandler#handleMessage()");
        }
    }
}
