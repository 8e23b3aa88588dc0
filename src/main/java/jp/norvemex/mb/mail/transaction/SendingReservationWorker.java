package jp.norvemex.mb.mail.transaction;

import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.reservation.SendingReservationScheduler;

import mail.util.IntentParcels;
import mail.util.LogUtil;

import q0.d_2;
import q0.l_2;
import q0.t_2;

/**
 * Worker that sends a reserved message described by an intent packed into its input data.
 */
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

        // The whole intent is packed here; r() rebuilds it with IntentParcels.extractIntent.
        androidx.work.b_2 data = IntentParcels.wrapIntent(intent);
        l_2 request;
        request = new l_2.a_2(SendingReservationWorker.class)
                .f(data)
                .a(intent.getAction())
                .b();
        t_2.g(context)
                .b(intent.getAction(), d_2.APPEND, request)
                .a();

        LogUtil.traceIn(TAG, "startWorker()");
    }

    @Override
    public ListenableWorker.a_2 r()
    {
        LogUtil.traceOut(TAG, "doWork()");

        androidx.work.b_2 data = g();
        Intent intent = IntentParcels.extractIntent(data);
        LogUtil.debug(TAG, "intent: " + intent);
        // Other actions are skipped but reported with the same result as a send.
        if ("jp.norvemex.mb.decoremail.SEND_RESERVED_MESSAGE".equals(intent.getAction())) {
            SendingReservationScheduler.getInstance(a()).sendReserved(intent.getData());
        }

        LogUtil.traceIn(TAG, "doWork()");

        return ListenableWorker.a_2.c();
    }

    /**
     * Lets IntentParcels hand a received intent straight to startWorker.
     */
    public static class WorkerStarter implements IntentParcels.IntentReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }
}
