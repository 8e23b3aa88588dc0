/*
 * Shared base for the backup, restore and mail status services, which sets up helpers and a
 * shutdown listener and wraps the mail and SMS pause calls on MailPauseController. onCreate stores
 * the contexts, gets the MailAutoDelete instance, builds a ProfileSettingManager and registers for
 * ACTION_SHUTDOWN. onDestroy cancels the SMS and mail pauses and unregisters that receiver, so
 * subclasses must call super in both. A shutdown broadcast reaches the subclass's handleShutdown
 * override, and onTaskRemoved records a flag that wasTaskRemoved reports.
 */
package jp.norvemex.mb.mail.backup;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import mail.util.LogUtil;
import mail.util.MailAutoDelete;

import java.util.HashMap;
import java.util.Map;

import app.prefs.ProfileSettingManager;

abstract public class BackupRestoreServiceBase extends Service {
    /**
     * The tag comes from MailPauseController, so log lines from this base class and its nested
     * classes appear under that name.
     */
    private static final String logTag = MailPauseController.class.getSimpleName();

    private PowerManager.WakeLock wakeLock;

    /**
     * Pause request states; the shown handlers set PAUSED when a RESULT_REQUSET_PAUSE intent
     * reports the outcome for a key.
     */
    protected enum PauseState {
        CANCELED,
        PAUSED,
        REQUESTED,
    }

    /**
     * 操作の基底クラスです。
     */
    abstract static class TransactionTask {
        abstract String describe();

        abstract void execute();

        TransactionTask self() { return this; }
    }

    /**
     * 実行の進捗状況を監視します。
     */
    abstract static class ProgressPoller {
        private Handler handler;
        private HandlerThread thread;
        private long intervalMs = 1000;

        /**
         * Checks isDone() and, while it is false, reposts itself after intervalMs; with the
         * default 1000 ms, a job still running at 3.5 s has been checked four times, at 0, 1, 2
         * and 3 s.
         */
        final Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.traceOut(logTag, "Progress#run()");
                if (!isDone()) {
                    handler.postDelayed(this, intervalMs);
                    LogUtil.traceIn(logTag, "Progress#run()");
                } else {
                    LogUtil.traceIn(logTag, "Progress#run() - progressing.");
                }
            }
        };

        /**
         * Each poller owns a started HandlerThread, and its Handler runs on that looper, so
         * isDone() is called off the creating thread.
         */
        ProgressPoller() {
            LogUtil.traceOut(logTag, "Progress()");
            thread = new HandlerThread("Progress");
            thread.start();
            handler = new Handler(thread.getLooper());
            LogUtil.traceIn(logTag, "Progress()");
        }

        abstract boolean isDone() ;

        void startPolling() {
            LogUtil.traceOut(logTag, "start()");
            handler.post(pollRunnable);
            LogUtil.traceIn(logTag, "start()");
        }

        /**
         * Calls isDone() once more and ignores the result, then drops any pending check and quits
         * the thread, so the poller cannot be started again.
         */
        void stopPolling() {
            LogUtil.traceOut(logTag, "stop()");
            isDone();
            handler.removeCallbacks(pollRunnable);
            thread.quit();
            LogUtil.traceIn(logTag, "stop()");
        }
    }

    /**
     * A plain HashMap, so use from more than one thread needs outside locking.
     */
    protected Map<String, PauseState> pauseStates = new HashMap<>();

    protected void cancelPauseMail() {
        LogUtil.flowOut(logTag, "cancelPauseMailTransaction()");
        MailPauseController.cancelPauseMailTransaction(BackupRestoreServiceBase.this);
        LogUtil.flowIn(logTag, "cancelPauseMailTransaction()");
    }

    protected void cancelPauseSms() {
        LogUtil.flowOut(logTag, "cancelPauseSMSTransaction()");
        MailPauseController.cancelPauseSMSTransaction(BackupRestoreServiceBase.this);
        LogUtil.flowIn(logTag, "cancelPauseSMSTransaction()");
    }

    private Context applicationContext;
    private Context serviceContext;
    private ProfileSettingManager backupHelper;
    private MailAutoDelete mailStore;

    protected Context getServiceContext() {
        return serviceContext;
    }

    /**
     * Set by onTaskRemoved and never cleared for the life of this instance.
     */
    private boolean taskRemoved = false;
    protected boolean wasTaskRemoved() {
        LogUtil.traceOut(logTag, "isTaskRemoved()");
        LogUtil.traceIn(logTag, "isTaskRemoved() - taskRemoved: " + taskRemoved);
        return taskRemoved;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it only forwards to handleShutdown,
     * which subclasses override.
     */
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BackupRestoreServiceBase.this.handleShutdown();
        }
    };

    public void handleShutdown() {
        LogUtil.traceOut(logTag, "onShutDown()");
        LogUtil.traceIn(logTag, "onShutDown()");
    }

    /**
     * The null check and reset make repeated calls harmless: only the first call after the lock is
     * set releases it.
     */
    protected void releaseWakeLock2() {
        LogUtil.flowOut(logTag, "releaseWakeLock()");
        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        LogUtil.flowIn(logTag, "releaseWakeLock()");
    }

    protected void requestPauseMail() {
        LogUtil.flowOut(logTag, "requestPauseMailTransaction()");
        MailPauseController.requestPauseMailTransaction(BackupRestoreServiceBase.this);
        LogUtil.flowIn(logTag, "requestPauseMailTransaction()");
    }

    protected void requestPauseSms() {
        LogUtil.flowOut(logTag, "requestPauseSMSTransaction()");
        MailPauseController.requestPauseSMSTransaction(BackupRestoreServiceBase.this);
        LogUtil.flowIn(logTag, "requestPauseSMSTransaction()");
    }

    /**
     * Returning null means clients cannot bind.
     */
    public IBinder onBind(Intent intent) {
        LogUtil.traceOut(logTag, "onBind()");
        LogUtil.traceIn(logTag, "onBind()");
        return null;
    }

    public void onCreate() {
        super.onCreate();
        LogUtil.traceOut(logTag, "onCreate()");
        applicationContext = getApplicationContext();
        serviceContext = this;
        mailStore = MailAutoDelete.getInstance(this);
        // Runs after serviceContext is set, because the manager is built from getServiceContext().
        backupHelper = new ProfileSettingManager(getServiceContext());
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        LogUtil.traceIn(logTag, "onCreate()");
    }

    public void onDestroy() {
        super.onDestroy();
        LogUtil.traceOut(logTag, "onDestroy()");
        cancelPauseSms();
        cancelPauseMail();
        // Pairs with the registration in onCreate; unregistering the same receiver a second time
        // would throw IllegalArgumentException.
        unregisterReceiver(shutdownReceiver);
        LogUtil.traceIn(logTag, "onDestroy()");
    }

    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.traceOut(logTag, "onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
        taskRemoved = true;
        LogUtil.traceIn(logTag, "onTaskRemoved()");
    }

}
