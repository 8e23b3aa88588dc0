/*
 * Foreground service that runs restore requests one at a time on a background HandlerThread,
 * through RestoreHelper. onStartCommand promotes the service and queues each intent with its start
 * id. The handler starts a restore for REQUEST_RESTORE or REQUEST_RESTORE_VMSG, cancels for either
 * cancel action, or records a pause result. After each message, and on completion or cancellation,
 * stopSelfIfNeeded ends the service once the queue and RestoreHelper's requests are both empty.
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

public class RestoreService extends BackupRestoreServiceBase {

    private static final String TAG = RestoreService.class.getSimpleName();

    private Looper looper;
    private ServiceHandler handler;

    /**
     * サービスの状態に基づいて、サービスを停止する。
     */
    private void stopSelfIfNeeded() {
        LogUtil.traceOut(TAG, "stopSelfIfNeeded()");
        // what 0 comes from obtainMessage() in onStartCommand, so this check means no start intent
        // is waiting; RestoreHelper must also have no pending requests.
        if (handler.hasMessages(0) == false
                && RestoreHelper.isRequestsEmpty()) {
            stopSelf();
            stopForeground(true);
        }
        LogUtil.traceIn(TAG, "stopSelfIfNeeded()");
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
     * super.onDestroy() cancels the pauses and unregisters the receiver first; the finish
     * broadcast then uses the service context, which is still set, and quitting the looper drops
     * any queued start intents.
     */
    public void onDestroy() {
        LogUtil.traceOut(TAG, "onDestroy()");
        super.onDestroy();
        RestoreHelper.broadcastRestoreMessageFinish(getServiceContext());
        releaseWakeLock2();
        looper.quit();
        LogUtil.traceIn(TAG, "onDestroy()");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.traceOut(TAG, "onStartCommand()");

        // startForeground precedes the null check, so every start is promoted; Android 14 and
        // later pass the data-sync type, and versions before Oreo skip it.
        if (MessageUtil.isAndroid14OrLater()) {
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else if (MessageUtil.isOreoOrLater()) {
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this));
        }

        // A null intent queues nothing and so does not reach the stop check.
        if (intent == null) {
            LogUtil.traceIn(TAG, "onStartCommand() intent == null");
            return Service.START_NOT_STICKY;
        }

        LogUtil.debug(TAG, "intent: " + intent);

        // startId travels in arg1 and the intent in obj; messages are handled in arrival order on
        // the one handler thread.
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
         * The intent is only logged; the stop check does the real work.
         */
        private void onRestoreCompleted(Intent intent) {
            LogUtil.traceOut(TAG, "onCompleted()");
            LogUtil.debug(TAG, "intent: " + intent);
            stopSelfIfNeeded();
            LogUtil.traceIn(TAG, "onCompleted()");
        }

        private void onRestoreCanceled(Intent intent) {
            LogUtil.traceOut(TAG, "onCanceled()");
            LogUtil.debug(TAG, "intent: " + intent);
            stopSelfIfNeeded();
            LogUtil.traceIn(TAG, "onCanceled()");
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.traceOut(TAG, "ServiceHandler#handleMessage()");

            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;

            if (intent != null) {
                LogUtil.debug(TAG, "intent: " + intent);

                // Both callbacks are built per message and capture this intent, so completion or
                // cancellation logs the request that caused it.
                RestoreHelper.FinishCallback completionCallback
                        = () -> onRestoreCompleted(intent);
                RestoreHelper.CancelCallback cancelCallback
                        = () -> onRestoreCanceled(intent);

                String action = intent.getAction();

                // There is no default: an unknown action goes straight on to the stop check.
                switch (action) {
                    case "jp.norvemex.mb.mail.action.REQUEST_RESTORE":
                        // REQUEST_RESTORE starts through startMkbRestore. Mail and SMS pause are
                        // requested only when that call returns true.
                        if (RestoreHelper.startMkbRestore(getServiceContext(), intent, completionCallback)) {
                            requestPauseMail();
                            requestPauseSms();
                        }
                        break;
                    // Both cancel actions share one path through cancelRequests with the cancel
                    // callback.
                    case "jp.norvemex.mb.mail.action.CANCEL_RESTORE":
                    case "jp.norvemex.mb.mail.action.CANCEL_RESTORE_VMSG":
                        RestoreHelper.cancelRequests(intent, cancelCallback);
                        break;
                    case "jp.norvemex.mb.mail.action.REQUEST_RESTORE_VMSG":
                        // VMSG restores go through startRestore; pauses are again requested only
                        // when it returns true.
                        if (RestoreHelper.startRestore(getServiceContext(), intent, completionCallback)) {
                            requestPauseMail();
                            requestPauseSms();
                        }
                        break;
                    case "jp.norvemex.mb.decoremail.action.RESULT_REQUSET_PAUSE": {
                        String key = intent.getStringExtra("jp.norvemex.mb.decoremail.extra.PAUSE_REQEST_TYPE");
                        // The extra names the pause request that answered, and that key is marked
                        // PAUSED.
                        MailPauseController.updatePauseRequestStatus(key, PauseState.PAUSED);
                        break;
                    }
                }
            }

            // pre P バージョンのみでTaskが削除されたか否かを確認する。
            if(!MessageUtil.isAndroidPOrLater()) {
                // The returned flag is only written to the trace log.
                wasTaskRemoved();
            }

            // Runs after every message, so an ignored or quickly finished request can end the
            // service.
            stopSelfIfNeeded();
        }
    }
}
