/*
 * Runs the same three preinstall actions as PreinstallService, but as WorkManager jobs.
 * startWorker packs the start intent into the worker's input data and enqueues it as unique work
 * named after the intent's action. doWork unpacks the intent on a background thread, runs the job
 * for that action and sends the matching finished broadcast.
 */
package jp.norvemex.mb.mail.preinstall;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mail.util.IntentParcels;
import mail.util.LogUtil;
import mail.util.PreinstallUtil;
import mail.util.MessageUtil;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Preinstall helper class.
 *
 */
public class PreinstallWorker extends Worker {

    private static final String TAG = PreinstallWorker.class.getSimpleName();

    /**
     * Adapter that lets IntentParcels deliver an intent straight into startWorker.
     */
    public static class WorkerLauncher implements IntentParcels.IntentReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }

    public PreinstallWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");
        Data inputData = IntentParcels.wrapIntent(intent);
        // Unique work per action, appended to any pending work of the same action.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PreinstallWorker.class)
                .setInputData(inputData)
                .addTag(intent.getAction())
                .build();
        // APPEND queues a request behind any unfinished work with the same action name, so two
        // preinstall requests run one after the other instead of replacing each other.
        WorkManager.getInstance(context).beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND, request).enqueue();
        LogUtil.traceIn(TAG, "startWorker()");
    }

    @Override
    public ListenableWorker.Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");
        Context context = getApplicationContext();
        Intent intent = IntentParcels.extractIntent(getInputData());
        String action = intent.getAction();
        // These action strings match the ones PreinstallService handles, so the same intent works
        // with either path.
        if ("jp.norvemex.mb.mail.preinstall.PREINSTALL".equals(action)) {
            boolean anyaway = intent.getBooleanExtra("preinstall_anyaway", false);
            PreinstallUtil.runPreinstall(context, anyaway);
            TemplateImporter.detectTemplates(context);
            // Send broadcast
            Intent intent2 = new Intent("jp.norvemex.mb.mail.preinstall.PREINSTALL_FINISHED");
            if (MessageUtil.isAndroid14OrLater()) {
                intent2.setPackage(context.getPackageName());
            }
            // Only the preinstall and template-detection actions announce completion; the
            // custom-install branch sends no broadcast.
            context.sendBroadcast(intent2);

        } else if ("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR".equals(action)) {
            int newTemplatesCount = TemplateImporter.detectTemplates(context);
            Intent intent2 = new Intent("jp.norvemex.mb.mail.preinstall.TEMPLATE_DETECTOR_FINISHED");
            intent2.putExtra("new_imported_templates_count", newTemplatesCount);

            if (MessageUtil.isAndroid14OrLater()) {
                intent2.setPackage(context.getPackageName());
            }
            context.sendBroadcast(intent2);

        } else if ("jp.norvemex.mb.mail.preinstall.INSTALL_CUSTOM".equals(action)) {
            PreinstallUtil.preinstallOnStart(context);
            TemplateImporter.detectTemplates(context);
        }
        LogUtil.traceIn(TAG, "doWork()");
        // Success is returned for every action, including one no branch matches, so WorkManager
        // does not retry this work.
        return ListenableWorker.Result.success();
    }
}
