package jp.norvemex.mb.mail.infosign;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mail.util.IntentParcels;
import mail.util.LogUtil;

/**
 * WorkManager counterpart of InfoSignService, used on Android S and later.
 */
public class InfoSignWorker extends Worker {
    private static final String TAG = InfoSignWorker.class.getSimpleName();

    public static class WorkStarter implements IntentParcels.IntentReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }

    public InfoSignWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");
        Data data = IntentParcels.wrapIntent(intent);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(InfoSignWorker.class)
                .setInputData(data)
                .addTag(intent.getAction())
                .build();
        WorkManager.getInstance(context)
                .beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND, request)
                .enqueue();
        LogUtil.traceIn(TAG, "startWorker()");
    }

    @Override
    public Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");
        Intent intent = IntentParcels.extractIntent(getInputData());
        if (InfoSignService.updateInfoSignAction.equals(intent.getAction())) {
            InfoSignService.updateInfoSign(getApplicationContext());
        }
        LogUtil.traceIn(TAG, "doWork()");
        return Result.success();
    }
}
