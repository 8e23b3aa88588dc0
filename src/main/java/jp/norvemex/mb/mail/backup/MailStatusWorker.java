/*
 * WorkManager counterpart of MailStatusService. startWorker stores the intent in input Data and
 * appends it to a unique work chain named after its action, so status requests run one at a time.
 * doWork restores the intent and passes a GET_MAIL_STATUS request to MailStatusHandler.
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

public class MailStatusWorker extends Worker {

    private static final String TAG = MailStatusWorker.class.getSimpleName();

    /**
     * Lets IntentParcels hand a received intent straight to startWorker.
     */
    public static class MailStatusStarter implements IntentParcels.IntentReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public MailStatusWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");

        Data data = IntentParcels.wrapIntent(intent);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MailStatusWorker.class)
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

        Context context = getApplicationContext();
        Intent intent = IntentParcels.extractIntent(getInputData());
        LogUtil.debug(TAG, "intent: " + intent);

        // Calling equals on the constant means a null action just skips the call.
        if("jp.norvemex.mb.mail.action.GET_MAIL_STATUS".equals(intent.getAction())) {
            // A worker has no service start id, so 0 is passed.
            MailStatusHandler.actionGetMailStatus(context, intent, 0);
        }

        LogUtil.traceIn(TAG, "doWork()");
        // Success is returned whether or not the action matched.
        return Result.success();
    }
}
