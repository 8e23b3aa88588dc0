/*
 * Runs SMS intents as WorkManager jobs instead of through a service. startWorker stores the
 * marshalled intent in a Room table under a small integer id and enqueues a tagged
 * OneTimeWorkRequest carrying only that id, as unique work named by the intent's action. doWork
 * loads and deletes the row, releases the id, then dispatches by action much as SmsReceiverService
 * does, with TransactionFlag as the pause flag. Ids in use are tracked in the integer list pref
 * "availability_sms_db", updated under the class lock. Pause completion is reported once no tagged
 * work is ENQUEUED or BLOCKED.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony.Sms.Intents;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mail.util.IntentCodec;
import mail.util.IntentParcels;
import mail.util.ListPrefs;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.backup.RestoreService;
import jp.norvemex.mb.mail.util.room.MessageIntentDatabase;

import app.prefs.ProfileSettingManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import records.MessageIntentRecord;

public class SmsReceiverWorker extends Worker {
    private static final String TAG = "SmsReceiverWorker";

    public SmsReceiverWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }
    private static void ignoreError(Throwable error) {
        return;
    }

    /**
     * Type 2 broadcasts the intent, limited to this package on Android 14+. Type 1 starts it as a
     * service. Other values do nothing.
     */
    private void returnResult(Intent intent, final int returnType) {
        final Context context = getApplicationContext();

        LogUtil.flowOut(TAG, "returnIntent: " + intent);
        switch(returnType) {
            case 2:
                if (MessageUtil.isAndroid14OrLater()) {
                    intent.setPackage(context.getPackageName());
                }
                context.sendBroadcast(intent);
                break;
            case 1:
                ServiceStarter.startService2(context, intent);
                break;
        }
    }

    /**
     * Runs on an io thread from startWorker. The full intent lives in the database row; the work
     * input holds only its id, because WorkManager caps the size of Data.
     */
    private static void enqueueWork(Context context, Intent intent, final ObservableEmitter em) {
        int id = allocateId(context);
        LogUtil.debug(TAG, "id = " + id);

        byte[] blob = IntentCodec.marshall(intent);
        MessageIntentRecord record = new MessageIntentRecord();
        record.id = id;
        record.intentData = blob;

        MessageIntentDatabase.getInstance(context).getMessageIntentDao().insert(record);

        Intent dataIntent = new Intent();
        dataIntent.putExtra("sms_id", id);
        Data data = IntentParcels.wrapIntent(dataIntent);
        OneTimeWorkRequest work = new OneTimeWorkRequest
                .Builder(SmsReceiverWorker.class)
                .setInputData(data)
                .addTag(SmsReceiverWorker.class.getCanonicalName())
                .build();
        // With the action as unique name and APPEND_OR_REPLACE, work for the same action runs in
        // order, chained after earlier work; different actions form separate chains.
        WorkManager.getInstance(context).beginUniqueWork(intent.getAction(),
                ExistingWorkPolicy.APPEND_OR_REPLACE, work).enqueue();

    }

    /**
     * The io-thread wait polls for tagged pending work, and returnResult runs on the main thread.
     */
    private void notifyProcessingTransactEnd(Intent intent) {
        LogUtil.flowOut(TAG, "notifyProcessingTransactEnd()");

        final Intent returnIntent = intent.getParcelableExtra("jp.norvemex.mb.decoremail.extra.RETURN_INTENT");
        final int returnType = intent.getIntExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 0);
        Observable.create(em -> waitUntilIdle(em)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> consumeValue(value),
                        error -> ignoreError(error),
                        () -> returnResult(returnIntent, returnType));
        LogUtil.flowIn(TAG, "notifyProcessingTransactEnd()");
    }

    /**
     * Returns the smallest positive id not in the list and records it. Example: [1, 2, 4] gives 3
     * and saves [1, 2, 4, 3]; a null or empty list gives 1. This is static synchronized, so it
     * shares the class lock with the release in handleStoredIntent.
     */
    private static synchronized int allocateId(Context context) {
        LogUtil.flowOut(TAG, "searchId");

        ArrayList<Integer> intArray = ListPrefs.loadIntegerList(context, "availability_sms_db");
        if (intArray != null && intArray.size() != 0) {
            int id = 1;
            while (true) {
                if (intArray.contains(id)) {
                    id++;
                } else {
                    intArray.add(id);
                    ListPrefs.saveIntegerList(context, intArray, "availability_sms_db");
                    LogUtil.flowIn(TAG, "searchId: id = " + id);
                    return id;
                }
            }

        } else {
            if (intArray == null) {
                intArray = new ArrayList<Integer>();
            }
            intArray.add(1);
            ListPrefs.saveIntegerList(context, intArray, "availability_sms_db");
            LogUtil.flowIn(TAG, "searchId: id = INIT_RECORD_ID");
            return 1;
        }
    }
    @Override
    public synchronized ListenableWorker.Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");
        int id = IntentParcels.extractIntent(getInputData()).getIntExtra("sms_id", -1);
        if (id == -1) {
            LogUtil.error(TAG, "Could not obtain correct ID.");
            LogUtil.traceIn(TAG, "doWork()");
            return ListenableWorker.Result.success();
        }

        return handleStoredIntent(id);
    }

    /**
     * The row is deleted and its id released before the intent is dispatched.
     */
    private ListenableWorker.Result handleStoredIntent(int id) {
        final Context context = getApplicationContext();
        TransactionFlag flag = TransactionFlag.getInstance();

        MessageIntentDatabase db = MessageIntentDatabase.getInstance(context);
        MessageIntentRecord rec = db.getMessageIntentDao().findById(id);
        if (rec == null) {
            LogUtil.error(TAG, "No record for id = " + id);
            LogUtil.traceIn(TAG, "doWork()");
            return ListenableWorker.Result.success();
        }
        Intent intent = IntentCodec.unmarshall(rec.intentData, Intent.CREATOR);

        db.getMessageIntentDao().delete(rec);
        // Uses the same class lock as allocateId, so allocating and releasing an id cannot
        // interleave.
        synchronized (SmsReceiverWorker.class) {
        ArrayList<Integer> intArray = ListPrefs.loadIntegerList(context, "availability_sms_db");
        if (intArray == null) {
            LogUtil.error(TAG, "intArray is null.");
        } else {
            // The cast makes this remove the id by value rather than the element at index id.
            intArray.remove((Integer)id);
        }
        ListPrefs.saveIntegerList(context, intArray, "availability_sms_db");
        }
        LogUtil.debug(TAG, "delete id = " + id);

        final String action = intent.getAction();
        LogUtil.debug(TAG, "worker action: " + action);
        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.traceIn(TAG, "Not owner, can not start SMS Receiver service. intent " + intent);
            return ListenableWorker.Result.success();
        }

        // PAUSE sets the flag. It passes an intent with the original data, action and extras to
        // notifyProcessingTransactEnd, which reads the return extras. If nothing else is pending
        // it returns at once; otherwise the intent is nulled so that no dispatch happens.
        if ("jp.norvemex.mb.decoremail.action.PAUSE_SMS_TRANSACTION".equals(action)) {
            flag.setEnabled(true);
            Intent i = new Intent(context, RestoreService.class);
            i.setData(intent.getData());
            i.setAction(action);
            i.putExtras(intent.getExtras());
            notifyProcessingTransactEnd(i);
            if (isWorkersEnqueued() == false) {
                LogUtil.traceIn(TAG, "doWork()");
                return ListenableWorker.Result.success();
            }
            intent = null;
        } else if ("jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_SMS_TRANSACTION".equals(action)) {
            flag.setEnabled(false);
            // When work is still pending, CANCEL_PAUSE falls through to dispatch, where no branch
            // matches it.
            if (isWorkersEnqueued() == false) {
                LogUtil.traceIn(TAG, "doWork()");
                return ListenableWorker.Result.success();
            }
        } else if ("jp.norvemex.mb.decoremail.action.CHECK_SMS_DELAY_INTENT".equals(action)) {
            // Each action is its own unique work, so the check may run before the cancel it follows.
            flag.setEnabled(false);
        }

        if (intent != null) {
            final ProfileSettingManager settings = new ProfileSettingManager(context);
            // While the flag is set, or during backup, export or migration, the intent is saved
            // for a later CHECK_SMS_DELAY_INTENT.
            if (flag.isEnabled() || settings.isBackupOrExportOngoing()
                    || settings.isMigrationOngoing()) {
                SmsTransactionHandler.saveDelayedIntent(context, intent);
            } else {
                if ("jp.norvemex.mb.decoremail.transaction.MESSAGE_SENT".equals(action)) {
                    SmsTransactionHandler.handleSmsSent(context, intent);
                } else if (Intents.SMS_RECEIVED_ACTION.equals(action)
                        || Intents.SMS_DELIVER_ACTION.equals(action)) {
                    // Net effect: only SMS_DELIVER is processed, and only while this app is the
                    // default SMS app.
                    if (MessageUtil.isDefaultSmsApp(context)) {
                        if (MessageUtil.isDefaultSmsApp(context) &&
                                Intents.SMS_RECEIVED_ACTION.equals(action)) {
                            // SMS_RECEIVED is ignored while this app is the default SMS app.
                        } else {
                            SmsTransactionHandler.handleSmsReceived(context, intent);
                        }
                    } else {
                        LogUtil.debug(TAG,
                                "S!Mail is not set as default message app, abort: " + intent);
                    }
                } else if ("jp.norvemex.mb.mail.transaction.MESSAGE_STATUS_RECEIVED".equals(action)) {
                    if (MessageUtil.isDefaultSmsApp(context)) {
                        SmsTransactionHandler.handleSmsStatus(context, intent);
                    } else {
                        LogUtil.debug(TAG, "S!Mail is not set as default message app, abort: "
                                + intent);
                    }
                } else if ("jp.norvemex.mb.decoremail.transaction.SEND_SMS".equals(action)) {
                    // Sent directly, without the completion wait that the service uses on Android
                    // 14+.
                    SmsTransactionHandler.sendSms(context, intent);
                } else if ("jp.norvemex.mb.decoremail.action.CHECK_SMS_DELAY_INTENT".equals(action)) {
                    flag.setEnabled(false);
                    List<Intent> intents = SmsTransactionHandler
                            .loadDelayedIntents(context);
                    // Each saved intent is stored and enqueued as new work with a fresh id.
                    for (Intent i : intents) {
                        startWorker(getApplicationContext(), i);
                    }
                    SmsTransactionHandler.clearDelayedIntents(context);
                }
            }
        }

        // The running worker is not ENQUEUED or BLOCKED, so this is true when it is the last one.
        if (isWorkersEnqueued() == false) {
            SmsReceiver.finishStartingService(null, -1);
        }
        LogUtil.traceIn(TAG, "doWork()");
        return ListenableWorker.Result.success();
    }

    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");
        // Moves the database insert and enqueue off the caller's thread. No callbacks are
        // subscribed.
        Observable.create(em -> enqueueWork(context, intent, em)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        LogUtil.traceIn(TAG, "startWorker()");
    }

    /**
     * Forwards each intent delivered through IntentParcels.IntentReceiver to startWorker.
     */
    static public class WorkerStarter implements IntentParcels.IntentReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }

    /**
     * Blocks on the WorkManager query for tagged work in ENQUEUED or BLOCKED state; RUNNING work
     * is not counted. Any error or interrupt yields false.
     */
    private boolean isWorkersEnqueued() {
        LogUtil.flowOut(TAG, "isWorkersEnqueued()");
        WorkManager work = WorkManager.getInstance(getApplicationContext());
        Future<?> future = work.getWorkInfos(WorkQuery.Builder
                .fromTags(
                        Arrays.asList(SmsReceiverWorker.class.getCanonicalName()))
                .addStates(Arrays.asList(
                        WorkInfo.State.ENQUEUED,
                        WorkInfo.State.BLOCKED))
                .build());
        boolean result = false;
        try {
            List<?> infos = (List<?>) future.get();
            result = infos.size() > 0;
        } catch (ExecutionException|InterruptedException e) {
            LogUtil.flowIn(TAG, "isWorkersEnqueued() - false (error)");
            return false;
        }
        LogUtil.flowIn(TAG, "isWorkersEnqueued() - " + result);
        return result;
    }

    /**
     * Checks once per second and completes when no tagged work is pending; it always sleeps at
     * least one second.
     */
    private void waitUntilIdle(final ObservableEmitter em) throws InterruptedException {
        boolean repeat = true;
        while (repeat) {
            Thread.sleep(1000);
            repeat = isWorkersEnqueued();
        }
        em.onComplete();
    }
    private static void consumeValue(Object value) {
        return;
    }

}
