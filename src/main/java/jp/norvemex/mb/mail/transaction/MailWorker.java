/*
 * Queues and runs intent-driven mail work through WorkManager. startWorker packs an intent into
 * work input and enqueues it as unique work named after its action, and doWork unpacks it and
 * branches on that action. Pause and cancel-pause actions set the TransactionRegistry flag. Other
 * actions are stored in the delay queue while that flag, a backup/export or a migration is on.
 * Otherwise they start a transaction, cancel or end earlier ones, or replay the queue. The
 * singleton registry, keyed by WorkManager work id, is the shared state that lets a cancel request
 * find a running transaction and lets pause wait for all of them.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.prefs.ProfileSettingManager;

import mail.util.IntentParcels;
import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import jp.norvemex.mb.mail.backup.RestoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MailWorker extends Worker {
    private static final String TAG = MailWorker.class.getSimpleName();
    /**
     * One tag for the partial wake lock that every runTransaction call takes.
     */
    private static final String WAKE_LOCK_TAG = MailWorker.class.getCanonicalName() + ":Mail Connectivity";

    /**
     * Per-instance monitor held only around each registry emptiness read in awaitNoTransactions.
     */
    private final Object stateLock = new Object();

    /**
     * With APPEND_OR_REPLACE, a second request for the same action runs after the first one in the
     * same chain, while requests for different actions have separate chains and can run side by
     * side. The action also becomes the work tag.
     */
    public static void startWorker(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "startWorker()");
        Data inputData = IntentParcels.wrapIntent(intent);
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MailWorker.class)
                .setInputData(inputData)
                .addTag(intent.getAction())
                .build();
        WorkManager.getInstance(context)
                .beginUniqueWork(intent.getAction(), ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest)
                .enqueue();
        LogUtil.traceIn(TAG, "startWorker()");
    }

    public MailWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        LogUtil.traceOut(TAG, "doWork()");
        Context context = getApplicationContext();
        TransactionRegistry registry = TransactionRegistry.getInstance();
        // Rebuilt from the Data written by IntentParcels.wrapIntent in startWorker.
        Intent intent = IntentParcels.extractIntent(getInputData());
        String action = intent.getAction();
        LogUtil.debug(TAG, "worker action: " + action);

        if ("jp.norvemex.mb.decoremail.action.PAUSE_MAIL_TRANSACTION".equals(action)) {
            // While this flag is true, every later action except the two pause actions and the
            // delay check goes to the delay queue.
            registry.setActive(true);
            // Data, action and extras are copied, but notifyProcessingTransactEnd only reads the
            // RETURN_INTENT and RETURN_TYPE extras from it.
            Intent mailIntent = new Intent(context, RestoreService.class);
            mailIntent.setData(intent.getData());
            mailIntent.setAction(action);
            mailIntent.putExtras(intent.getExtras());
            notifyProcessingTransactEnd(mailIntent);
            LogUtil.traceIn(TAG, "doWork() - ACTION_PAUSE_MAIL_TRANSACTION");
        } else if ("jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_MAIL_TRANSACTION".equals(action)) {
            registry.setActive(false);
            LogUtil.traceIn(TAG, "doWork() - ACTION_CANCEL_PAUSE_MAIL_TRANSACTION");
        } else {
            // Each action is its own unique work, so the check may run before the cancel it follows.
            if ("jp.norvemex.mb.decoremail.action.CHECK_MAIL_SERVICE_DELAY_INTENT".equals(action)) {
                // Clearing the flag lets this check pass the registry part of the gate below, but
                // an ongoing backup, export or migration still sends it to the delay queue.
                registry.setActive(false);
            }
            ProfileSettingManager settingManager = new ProfileSettingManager(context);
            // Cancel and end actions are queued here as well. The Observable only runs
            // dispatchIntent on an io thread and never emits, so doWork returns success without
            // waiting for the intent to be stored.
            if (registry.isActive() || settingManager.isBackupOrExportOngoing() || settingManager.isMigrationOngoing()) {
                Observable.create(
                                emitter -> dispatchIntent(context, intent, emitter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe();
                LogUtil.traceIn(TAG, "doWork() - Transaction is paused.");
            } else {
                try {
                    Transaction transaction = null;
                    // A null action makes this switch throw NullPointerException, which the catch
                    // below logs. After that no branch of the chain matches and the worker still
                    // returns success.
                    switch (action) {
                        case "jp.norvemex.mb.decoremail.MANAULLY_RETRIEVE_NEW_MAILS":
                        case "jp.norvemex.mb.decoremail.AUTO_RETRIEVE_NEW_MAILS":
                        case "jp.norvemex.mb.decoremail.RETRIEVE_SERVER_MAILS":
                        case "jp.norvemex.mb.decoremail.SEND_MAIL":
                        case "jp.norvemex.mb.decoremail.CONTINUE_RETRIEVE_MAIL":
                        case "jp.norvemex.mb.decoremail.HANDLE_PUSH_MESSAGE":
                        case "jp.norvemex.mb.decoremail.DELETE_SERVER_MAILS":
                        case "jp.norvemex.mb.decoremail.ACQUIRE_SERVER_MAIL_CAPACITY":
                        case "jp.norvemex.mb.decoremail.SUBSCRIBER_AUTHENTICATION":
                            // If this returns null, control falls to the chain below, where none
                            // of these start actions match, so nothing more happens.
                            transaction = MailServiceUtils.generateMailTransaction(context, intent, 0);
                            break;
                        default:
                            break;
                    }
                    if (transaction != null) {
                        // Runs on this worker thread and returns only when execute returns. If
                        // execute throws, runTransaction still cleans up, and the exception is
                        // logged below.
                        runTransaction(transaction);
                        LogUtil.traceIn(TAG, "doWork() - Transaction was launched.");
                        return ListenableWorker.Result.success();
                    }
                } catch (Exception e) {
                    // Returning success here keeps WorkManager from retrying a failed transaction.
                    Log.e(TAG, "Ignore exception ", e);
                }
                // Each cancel action targets the unique work of its matching start action. A
                // missing mail_id reads as 0; for example CANCEL_SEND_MAIL with mail_id 42 becomes
                // cancelTransactions(5, SEND_MAIL, 42).
                if ("jp.norvemex.mb.decoremail.CANCEL_MANAULLY_RETRIEVE_NEW_MAILS".equals(action)) {
                    cancelTransactions(2, "jp.norvemex.mb.decoremail.MANAULLY_RETRIEVE_NEW_MAILS", 0L);
                } else if ("jp.norvemex.mb.decoremail.CANCEL_RETRIEVE_SERVER_MAILS".equals(action)) {
                    cancelTransactions(3, "jp.norvemex.mb.decoremail.RETRIEVE_SERVER_MAILS", 0L);
                } else if ("jp.norvemex.mb.decoremail.CANCEL_CONTINUE_RETRIEVE_MAIL".equals(action)) {
                    cancelTransactions(4, "jp.norvemex.mb.decoremail.CONTINUE_RETRIEVE_MAIL", intent.getLongExtra("mail_id", 0L));
                } else if ("jp.norvemex.mb.decoremail.CANCEL_SEND_MAIL".equals(action)) {
                    cancelTransactions(5, "jp.norvemex.mb.decoremail.SEND_MAIL", intent.getLongExtra("mail_id", 0L));
                } else if ("jp.norvemex.mb.decoremail.CANCEL_DELETE_SERVER_MAILS".equals(action)) {
                    cancelTransactions(6, "jp.norvemex.mb.decoremail.DELETE_SERVER_MAILS", 0L);
                } else if ("jp.norvemex.mb.decoremail.END_CONTINUE_RETRIEVE_MAIL".equals(action)) {
                    // End actions remove stored transactions by type code. Only the
                    // continue-retrieve and send ends pass a mail_id; the others pass 0.
                    endTransaction(4, intent.getLongExtra("mail_id", 0L));
                } else if ("jp.norvemex.mb.decoremail.END_DELETE_SERVER_MAILS".equals(action)) {
                    endTransaction(5, 0L);
                } else if ("jp.norvemex.mb.decoremail.END_MANAULLY_RETRIEVE_NEW_MAILS".equals(action)) {
                    endTransaction(1, 0L);
                } else if ("jp.norvemex.mb.decoremail.END_RETRIEVE_SERVER_MAILS".equals(action)) {
                    endTransaction(2, 0L);
                } else if ("jp.norvemex.mb.decoremail.END_SEND_MAIL".equals(action)) {
                    endTransaction(3, intent.getLongExtra("mail_id", 0L));
                } else if ("jp.norvemex.mb.decoremail.END_ACQUIRE_SERVER_MAIL_CAPACITY".equals(action)) {
                    endTransaction(7, 0L);
                } else if ("jp.norvemex.mb.decoremail.END_SUBSCRIBER_AUTHENTICATION".equals(action)) {
                    endTransaction(8, 0L);
                } else if ("jp.norvemex.mb.decoremail.action.CHECK_MAIL_SERVICE_DELAY_INTENT".equals(action)) {
                    // Replays the delay queue. The queue is cleared as soon as it is loaded, and
                    // each stored intent is re-enqueued through startWorker.
                    Observable.create(
                                    emitter -> checkServiceDelay(context, emitter))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    intents -> startWorkers(context, (ArrayList<Intent>) intents),
                                    MailWorker::ignoreError,
                                    MailWorker::onDone);
                }
                LogUtil.traceIn(TAG, "doWork()");
            }
        }
        // Also reached by the pause, cancel-pause, queued and unmatched paths, so doWork never
        // reports failure or retry.
        return ListenableWorker.Result.success();
    }

    /**
     * Registers the transaction under this worker's id so cancelTransactions can match it to a
     * WorkInfo entry. The wake lock is not reference counted, so the single release frees it. The
     * finally block unregisters and releases even when execute throws, and the exception then
     * reaches doWork.
     */
    private void runTransaction(Transaction transaction) {
        LogUtil.flowOut(TAG, "launchTransaction() - type: " + transaction.getType());
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        wl.setReferenceCounted(false);
        wl.acquire();
        TransactionRegistry registry = TransactionRegistry.getInstance();
        try {
            registry.put(getId(), transaction);
            transaction.execute();
        } finally {
            registry.remove(getId());
            wl.release();
        }
        LogUtil.flowIn(TAG, "launchTransaction()");
    }

    /**
     * Looks up the work enqueued under workName. For each entry with a registered transaction,
     * handleEvent decides whether it applies. If it does, the whole named work is cancelled, and
     * an entry that is already running also gets onTimeout(1). Entries with no registered
     * transaction (finished or still queued) are skipped. If the lookup fails, nothing is
     * cancelled.
     */
    private void cancelTransactions(int type, String workName, long mailId) {
        LogUtil.flowOut(TAG, "launchTransaction() - type: " + type);
        TransactionRegistry registry = TransactionRegistry.getInstance();
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        // Blocks this worker thread on get() until WorkManager answers.
        Future infoFuture = workManager.getWorkInfosForUniqueWork(workName);
        List<WorkInfo> workInfoItems;
        try {
            workInfoItems = (List<WorkInfo>) infoFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            LogUtil.flowIn(TAG, "launchTransaction()");
            return;
        }
        // The registry holds only transactions that are inside runTransaction, so entries that
        // finished or have not started find nothing.
        for (WorkInfo info : workInfoItems) {
            Transaction transaction = registry.get(info.getId());
            if (transaction == null) {
                continue;
            }
            if (transaction.handleEvent(type, mailId)) {
                // Cancels every request under the name, queued ones included, and runs again for
                // each further entry that accepts the event.
                workManager.cancelUniqueWork(workName);
                if (info.getState() == WorkInfo.State.RUNNING) {
                    transaction.onTimeout(1);
                }
            }
        }
        LogUtil.flowIn(TAG, "launchTransaction()");
    }

    /**
     * Both extras are read before the wait starts. The completion callback sends the return intent
     * on the main thread, and onNext and onError go to empty handlers.
     */
    private void notifyProcessingTransactEnd(Intent intent) {
        LogUtil.flowOut(TAG, "notifyProcessingTransactEnd()");
        final Intent returnIntent = intent.getParcelableExtra("jp.norvemex.mb.decoremail.extra.RETURN_INTENT");
        final int returnType = intent.getIntExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 0);
        Observable.create(
                        emitter -> awaitNoTransactions(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        MailWorker::onWaitSuccess,
                        MailWorker::onWaitError,
                        () -> sendReturnIntent(returnIntent, returnType));
        LogUtil.flowIn(TAG, "notifyProcessingTransactEnd()");
    }

    // Busy-waits until no transaction is registered any more.
    private void awaitNoTransactions(ObservableEmitter emitter) {
        // Runs on an io-scheduler thread with no pause between checks. Only a check that finds the
        // registry empty ends the loop, and its onComplete triggers sendReturnIntent.
        boolean doesWait = true;

        while (doesWait) {
            synchronized (stateLock) {
                doesWait = !TransactionRegistry.getInstance().isEmpty();
            }
        }

        emitter.onComplete();
    }

    /**
     * Never called, because awaitNoTransactions emits no items.
     */
    private static void onWaitSuccess(Object o) {
    }

    private static void onWaitError(Throwable t) {
    }

    /**
     * Type 1 starts the return intent as a service and type 2 broadcasts it. When
     * MessageUtil.isAndroid14OrLater() is true, the broadcast is limited to this app's package.
     * Any other type, including the default 0, sends nothing.
     */
    private void sendReturnIntent(Intent returnIntent, int returnType) {
        final Context context = getApplicationContext();
        LogUtil.debug(TAG, "returnIntent: " + returnIntent);

        switch (returnType) {
            case 1:
                ServiceStarter.startService2(context, returnIntent);
                break;
            case 2:
                if (MessageUtil.isAndroid14OrLater()) {
                    returnIntent.setPackage(context.getPackageName());
                }
                context.sendBroadcast(returnIntent);
                break;
        }
    }

    private void endTransaction(int transactionType, long referenceId) {
        LogUtil.flowOut(TAG, "endTransaction() - transactionType: "
                + transactionType + ", mailId" + referenceId);

        // Removes the stored transactions of this type for referenceId, where 0 is passed for
        // types that have no mail.
        MailTransaction.removeTransactions(getApplicationContext(), transactionType, referenceId);

        LogUtil.flowIn(TAG, "endTransaction()");
    }

    private static void ignoreError(Throwable throwable) {
        /* no-op */
    }

    private static void dispatchIntent(Context context, Intent intent, ObservableEmitter emitter) {
        // Never calls the emitter, so the Observable created in doWork neither emits nor
        // completes.
        MailServiceUtils.addDelayQueueIntent(context, intent);
    }

    /**
     * Clears the queue, emits the loaded list once and then completes.
     */
    private static void checkServiceDelay(Context context, ObservableEmitter emitter) {
        ArrayList<Intent> intents = MailServiceUtils.loadDelayQueueIntent(context);
        MailServiceUtils.clearDelayQueueIntent(context);
        emitter.onNext(intents);
        emitter.onComplete();
    }

    private static void startWorkers(Context context, ArrayList<Intent> intents) {
        for (Intent intent : intents) {
            // Each replayed intent goes through doWork's gate again, so if a backup, export or
            // migration is still on it is queued once more.
            startWorker(context, intent);
        }
    }

    private static void onDone() {
    }

    /**
     * Adapter that lets IntentParcels deliver an intent straight into startWorker.
     */
    public static class WorkerStarter implements IntentParcels.IntentReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startWorker(context, intent);
        }
    }
}
