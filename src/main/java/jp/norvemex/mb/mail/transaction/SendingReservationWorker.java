/*
 * Runs reserved-message sends through WorkManager rather than a service. startWorker packs the
 * whole intent into the work's input data and enqueues it as unique work named by the intent's
 * action with APPEND, so requests with the same action run one after another in order. doWork
 * unpacks the intent and, for the reserved-send action only, calls
 * SendingReservationScheduler.sendReserved.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.reservation.SendingReservationScheduler;

import mail.util.IntentParcels;
import mail.util.LogUtil;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class SendingReservationWorker extends Worker
{
    private static final String TAG = "SendingReservationWorker";

    public SendingReservationWorker(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    public static void startWorker(Context context, Intent intent)
    {
        LogUtil.traceOut(TAG, "startWorker()");

        // The whole intent is packed here; doWork() rebuilds it with IntentParcels.extractIntent.
        Data data = IntentParcels.wrapIntent(intent);
        OneTimeWorkRequest request;
        // The action is also added as a tag, so the work can be looked up by it as well as by its
        // unique name.
        request = new OneTimeWorkRequest.Builder(SendingReservationWorker.class)
                .setInputData(data)
                .addTag(intent.getAction())
                .build();
        WorkManager.getInstance(context)
                .beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND, request)
                .enqueue();

        LogUtil.traceIn(TAG, "startWorker()");
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        LogUtil.traceOut(TAG, "doWork()");

        Data data = getInputData();
        Intent intent = IntentParcels.extractIntent(data);
        LogUtil.debug(TAG, "intent: " + intent);
        if ("jp.norvemex.mb.decoremail.SEND_RESERVED_MESSAGE".equals(intent.getAction())) {
            SendingReservationScheduler.getInstance(getApplicationContext()).sendReserved(intent.getData());
        }

        LogUtil.traceIn(TAG, "doWork()");

        // Success is returned whatever sendReserved does, so WorkManager never retries this work.
        return ListenableWorker.Result.success();
    }

    /**
     * An adapter that lets IntentParcels deliver an intent straight to startWorker.
     */
    public static class WorkerStarter implements IntentParcels.IntentReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }
}
