/*
 * Runs the preinstall, template-detection and custom-install jobs one at a time on a background
 * HandlerThread. onStartCommand maps each action string to message code 1, 2 or 3 and puts the
 * start id in arg1; for the preinstall action it also puts the anyaway flag in arg2. It then posts
 * the message to ServiceHandler, which runs the job, sends a finished broadcast where one exists,
 * and stops the service. onCreate must build the thread and handler before any start command
 * arrives, and onDestroy quits the looper, which drops jobs that have not yet run.
 */
package jp.norvemex.mb.mail.preinstall;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import mail.util.LogUtil;
import mail.util.PreinstallUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.transaction.MessagingNotification;

/**
 * Preinstall helper class.
 *
 */
public class PreinstallService extends Service {
    /**
     * Returns the constant false after tracing. TemplateImporter copies this into its DEBUG flag,
     * so its debug logging stays off.
     */
    static boolean isDebug() {
        LogUtil.traceOut("PreinstallService", "getDbg()");
        final boolean DEBUG = false;
        LogUtil.traceIn("PreinstallService", "getDbg() - " + DEBUG);
        return DEBUG;
    }

    /**
     * TemplateImporter relies on this column order and reads _id, file_path and create_time by
     * positions 0, 1 and 2.
     */
    static final String[] PROJECTION = new String[] {
        "_id",
        "file_path",
        "create_time",
    };

    private volatile Looper looper;
    private volatile ServiceHandler handler;

    /**
     * Set by onTaskRemoved and read on the handler thread, hence volatile.
     */
    private volatile boolean taskRemoved = false;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.traceOut("PreinstallService", "handleMessage() - event: " + msg.what);

            switch (msg.what) {
            case 1: {
                // arg2 is 1 when the start intent asked for preinstall_anyaway, else 0.
                boolean anyaway = (0 != msg.arg2);
                PreinstallUtil.runPreinstall(PreinstallService.this, anyaway);
                TemplateImporter.detectTemplates(PreinstallService.this);
                // Send broadcast
                Intent intent = new Intent("jp.norvemex.mb.mail.preinstall.PREINSTALL_FINISHED");
                if (MessageUtil.isAndroid14OrLater()) {
                    // On newer releases the broadcast is limited to this app's own package.
                    intent.setPackage(getPackageName());
                }
                PreinstallService.this.sendBroadcast(intent);

                // stopSelf(startId) stops the service only if no later start request has arrived,
                // so queued jobs still run. Before P, once the task has been removed, the service
                // stops at once whatever else is queued.
                if (MessageUtil.isAndroidPOrLater() || !taskRemoved) {
                    stopSelf(msg.arg1); // 此 service.
                } else {
                    stopSelf();
                }
                break;
            }
            case 2: {
                int newTemplatesCount = TemplateImporter.detectTemplates(PreinstallService.this);
                Intent intent = new Intent("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR_FINISHED");
                intent.putExtra("new_imported_templates_count", newTemplatesCount);
                if (MessageUtil.isAndroid14OrLater()) {
                    intent.setPackage(getPackageName());
                }
                PreinstallService.this.sendBroadcast(intent);

                if (MessageUtil.isAndroidPOrLater() || !taskRemoved) {
                    stopSelf(msg.arg1); // 此 service.
                } else {
                    stopSelf();
                }
                break;
            }
            case 3: {
                PreinstallUtil.preinstallOnStart(PreinstallService.this);
                TemplateImporter.detectTemplates(PreinstallService.this);
                if (MessageUtil.isAndroidPOrLater() || !taskRemoved) {
                    stopSelf(msg.arg1); // 此 service.
                } else {
                    stopSelf();
                }
                break;
            }
            default: {
                LogUtil.info("PreinstallService", "what=" + msg.what);
            }
            }

            LogUtil.traceIn("PreinstallService", "handleMessage()");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.traceOut("PreinstallService", "onBind()");
        LogUtil.traceIn("PreinstallService", "onBind()");
        return null; // Start service only, not bindable.
    }

    @Override
    public void onCreate() {
        LogUtil.traceOut("PreinstallService", "onCreate()");
        // Start up the thread running the service.
        HandlerThread thread = new HandlerThread("PreinstallService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        // Messages posted to this handler run one after another on the background thread, so jobs
        // never overlap.
        handler = new ServiceHandler(looper);

        LogUtil.traceIn("PreinstallService", "onCreate()");
    }

    @Override
    public void onDestroy() {
        LogUtil.traceOut("PreinstallService", "onDestroy()");
        looper.quit();
        LogUtil.traceIn("PreinstallService", "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.traceOut("PreinstallService", "onStartCommand() - intent: " + intent);
        if (MessageUtil.isOreoOrLater()) {
            // On Oreo and later the service enters the foreground with notification id 1000 before
            // anything else, even when the intent is null.
            startForeground(1000, MessagingNotification.createForegroundServiceNotification(this));
        }
        if (null == intent) {
            LogUtil.errorWithThrowable("PreinstallService", "Intent is null in onStartCommand: ",
                    new NullPointerException());
            LogUtil.traceIn("PreinstallService", "onStartCommand()");
            // A null intent queues no job; it is only logged.
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        try {
            Message msg = null;
            if ("jp.norvemex.mb.mail.preinstall.PREINSTALL".equals(action)) {
                msg = handler.obtainMessage(1);
                boolean anyaway = intent.getBooleanExtra("preinstall_anyaway", false);
                msg.arg2 = anyaway ? 1 : 0;
            } else if ("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR".equals(action)) {
                msg = handler.obtainMessage(2);
            } else if ("jp.norvemex.mb.mail.preinstall.INSTALL_CUSTOM".equals(action)) {
                msg = handler.obtainMessage(3);
            }
            // An unknown action leaves msg null, so no job is queued for that start id.
            if (null != msg) {
                // The start id travels with the message so the handler can stop the service for
                // exactly this request.
                msg.arg1 = startId;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // ignore exception
            LogUtil.errorWithThrowable("PreinstallService", "Ignore exception ", e);
        }

        LogUtil.traceIn("PreinstallService", "onStartCommand()");
        // If we get killed, after returning from here, don't restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.traceOut("PreinstallService", "onTaskRemoved() - rootIntent: " + rootIntent);
        // Recorded so that, on releases before P, the handler stops the whole service after the
        // current job.
        taskRemoved = true;
        super.onTaskRemoved(rootIntent);
        LogUtil.traceIn("PreinstallService", "onTaskRemoved()");
    }
}
