/*
 * Runs the secret address refresh through WorkManager. An intent arrives through WorkIntentHandler
 * or a direct startWorker call, is packed into work input Data and queued as unique work named by
 * its action; doWork later unpacks it and calls SecretManager only for the jp.norvemex
 * contacts-changed action.
 */
package jp.norvemex.mb.mail.secret;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mail.util.LogUtil;
import mail.util.IntentParcels;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.device.SecretManager;

public class SecretWorker extends Worker {
    private static final String TAG = SecretWorker.class.getSimpleName();

    public SecretWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Adapter that lets IntentParcels deliver an intent straight into startWorker.
     */
    public static class WorkIntentHandler implements IntentParcels.IntentReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }

    }

    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");

        Data data = IntentParcels.wrapIntent(intent);

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SecretWorker.class)
                .setInputData(data)
                .addTag(intent.getAction())
                .build();
        // APPEND chains the new request after any pending or running work with the same action
        // name, so back-to-back broadcasts run one after another instead of replacing each other.
        WorkManager.getInstance(context)
                .beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND, work)
                .enqueue();

        LogUtil.traceIn(TAG, "startWorker()");
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");

        Intent intent = IntentParcels.extractIntent(getInputData());
        LogUtil.debug(TAG, "intent: " + intent);

        if ("jp.norvemex.mb.policy.intent.action.SECRET_CONTACTS_CHANGED".equals(intent.getAction())) {
            SecretManager.updateSecretAddressesIfNeed();
        }

        LogUtil.traceIn(TAG, "doWork()");
        // Every path that gets here reports success, including unmatched actions, so no retry is
        // requested.
        return ListenableWorker.Result.success();
    }
}
