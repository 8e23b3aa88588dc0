/*
 * Runs mail transactions one at a time on a background handler thread inside an Android service.
 * onStartCommand maps each intent action to a transaction built by MailServiceUtils, drops
 * duplicates, and queues it in pendingTasks. TransactionHandler messages then drive
 * processPendingTransaction, which moves the head of pendingTasks into processingTasks, executes
 * it under a partial wake lock, and either requests the next one or stops once both lists are
 * empty. Both lists are guarded by lock and touched from the main thread, the handler thread and
 * RxJava io threads. While paused or while a backup, export or migration is ongoing, start intents
 * are kept in a persisted delay queue that the check-delay action later replays.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import app.prefs.ProfileSettingManager;
import mail.util.LogUtil;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import jp.norvemex.mb.mail.DecoreMailApp;

public class MailService extends Service {

	public static boolean active = false;

	/**
	 * Guards both task lists; launchTransaction also records startId under it so that queuing work
	 * and the idle check in stopSelfIfIdle cannot interleave.
	 */
	private final Object lock = new Object();

	private Looper looper;

	private TransactionHandler handler;

	private DecoreMailApp app;

	private ProfileSettingManager sessionState;

	/**
	 * Holds the transaction currently executing. Only processPendingTransaction adds to it, on the
	 * single handler thread, and it removes the entry after execute, so there is at most one entry
	 * and cancelTransaction looks only at index 0.
	 */
	private final ArrayList<Transaction> processingTasks = new ArrayList<Transaction>();

	/**
	 * First in, first out, except that launchTransaction puts type 9 at the front.
	 */
	private final ArrayList<Transaction> pendingTasks = new ArrayList<Transaction>();

	private PowerManager.WakeLock wakeLock;

	/**
	 * Latest start id seen. stopSelfResult(startId) stops the service only if no newer start
	 * request has arrived since this id was recorded. It is -1 until the first onStartCommand.
	 */
	private int startId;

	/**
	 * Set by onTaskRemoved. Before Android P, once this is set, stopSelfIfIdle uses an
	 * unconditional stopSelf instead of the start-id check.
	 */
	private boolean taskRemoved = false;

	private boolean paused = false;	// to stop handling the next message

	/**
	 * Called after every queue change. It stops only when neither list holds a transaction.
	 * Otherwise it returns and leaves the service running.
	 */
	private void stopSelfIfIdle() {
		LogUtil.flowOut("MailService", "stopSelfIfIdle()");

		// The idle check and the stop share the lock that launchTransaction uses to enqueue, so a
		// task cannot be added between the check and the stop.
		synchronized (lock) {
			if (processingTasks.isEmpty() && pendingTasks.isEmpty()) {
				if (MessageUtil.isAndroidPOrLater() || !taskRemoved) {
					stopSelfResult(startId);
				} else {
					stopSelf();
				}
			}
		}

		LogUtil.flowIn("MailService", "stopSelfIfIdle()");
	}

	@Override
	public void onCreate() {
		LogUtil.traceOut("MailService", "onCreate()");
		// All transaction execution is serialized on this one thread. It is ended by the
		// EVENT_QUIT message posted from onDestroy.
		final HandlerThread thread = new HandlerThread("TransactionService");
		thread.start();

		looper = thread.getLooper();
		handler = new TransactionHandler(looper);
		sessionState = new ProfileSettingManager(this);
		startId = -1;

		app = (DecoreMailApp) getApplicationContext();
		LogUtil.traceIn("MailService", "onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.traceOut("MailService", "onStartCommand() - intent: " + intent);
		// Foreground promotion happens before any early return, the null-intent path included, on
		// Oreo and later. Android 14 and later use the three-argument form.
		if (MessageUtil.isAndroid14OrLater()) {
			startForeground(1000, MessagingNotification.createForegroundServiceNotification(this), 2048);
		} else if (MessageUtil.isOreoOrLater()) {
			startForeground(1000, MessagingNotification.createForegroundServiceNotification(this));
		}

		// A null intent only records startId. It neither queues work nor stops the service.
		if (intent == null) {
			this.startId = startId;
			LogUtil.traceIn("MailService", "onStartCommand() - intent is null.");
			return START_NOT_STICKY;
		}

		MailLog.logVerbose("Mail.transaction", "onStartCommand, intent " + intent);

		boolean ownerdevice = DecoreMailApp.useBackgroundTasks;
		// With background tasks disabled, the service stops with a plain stopSelf, regardless of
		// the start id or any queued work.
		if (!ownerdevice) {
			LogUtil.debug("MailService", "Not owner, can not start mail service.");
			stopSelf();
			LogUtil.traceIn("MailService", "onStartCommand()");
			return START_NOT_STICKY;
		}

		String action = intent.getAction();

		if ("jp.norvemex.mb.decoremail.action.PAUSE_MAIL_TRANSACTION".equals(action)) {
			// From now on, processPendingTransaction keeps rescheduling instead of running tasks.
			// The return intent is delivered once processingTasks is empty.
			paused = true;
			notifyProcessingTransactEnd(intent);
			this.startId = startId;
			stopSelfIfIdle();
			LogUtil.traceIn("MailService", "onStartCommand() - action: " + action);
			return START_NOT_STICKY;

		} else if ("jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_MAIL_TRANSACTION"
				.equals(action)) {
			paused = false;
			this.startId = startId;
			stopSelfIfIdle();
			LogUtil.traceIn("MailService", "onStartCommand() - action: " + action);
			return START_NOT_STICKY;
		}

		// Instead of running, the intent is persisted to the delay queue on an io thread. A later
		// CHECK_MAIL_SERVICE_DELAY_INTENT request replays it through this method.
		if (paused || sessionState.isBackupOrExportOngoing() || sessionState.isMigrationOngoing()) {
			Observable.create(e -> {
						MailServiceUtils.addDelayQueueIntent(this, intent);
					})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe();

			this.startId = startId;
			stopSelfIfIdle();
			LogUtil.traceIn("MailService",
					"onStartCommand() - Transaction is paused.");
			return START_NOT_STICKY;
		} else {
			Transaction transaction = null;
			try {
				final int transanctType;
				// A null action makes this switch throw a NullPointerException. The catch below
				// logs it, and the request then ends with only startId recorded, since no equals
				// check below matches null.
				switch (action) {
					case "jp.norvemex.mb.decoremail.AUTO_RETRIEVE_NEW_MAILS":
						transanctType = 1;
						break;
					case "jp.norvemex.mb.decoremail.MANAULLY_RETRIEVE_NEW_MAILS":
						transanctType = 0;
						break;
					case "jp.norvemex.mb.decoremail.RETRIEVE_SERVER_MAILS":
						transanctType = 2;
						break;
					case "jp.norvemex.mb.decoremail.SEND_MAIL":
						transanctType = 3;
						break;
					case "jp.norvemex.mb.decoremail.CONTINUE_RETRIEVE_MAIL":
						transanctType = 4;
						break;
					case "jp.norvemex.mb.decoremail.HANDLE_PUSH_MESSAGE":
						transanctType = 5;
						break;
					case "jp.norvemex.mb.decoremail.DELETE_SERVER_MAILS":
						transanctType = 6;
						break;
					case "jp.norvemex.mb.decoremail.ACQUIRE_SERVER_MAIL_CAPACITY":
						transanctType = 7;
						break;
					case "jp.norvemex.mb.decoremail.SUBSCRIBER_AUTHENTICATION":
						transanctType = 8;
						break;
					default:
						transanctType = -1;
						break;
				}

				// Every recognised action builds its transaction the same way. This switch only
				// filters out the -1 of unknown actions, which then fall through to the cancel,
				// end and check branches below.
				switch (transanctType) {
					case 1:
					case 3:
					case 0:
					case 2:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						LogUtil.debug("MailService", "intentAction: " + action);
						transaction = MailServiceUtils.generateMailTransaction(this, intent, startId);
						break;
					default:
						break;
				}

				// A transaction that isSameTask reports as matching a pending or running one is
				// dropped here. The request then continues below with its startId recorded.
				if (transaction != null && !isDuplicateTransaction(transaction)) {
					launchTransaction(transaction, startId);
					LogUtil.traceIn("MailService",
							"onStartCommand() - Transaction was launched.");
					// launchTransaction has already recorded startId under the lock.
					return START_NOT_STICKY;
				}
			} catch (Exception e) {
				LogUtil.errorWithThrowable("MailService", "Ignore exception ", e);
			}

			// Reached for non-transaction actions, for duplicates, for a null generated
			// transaction, or after an exception. The numbers passed below go to handleEvent and
			// MailTransaction.removeTransactions, and a missing mail_id extra defaults to 0.
			this.startId = startId;

			if ("jp.norvemex.mb.decoremail.CANCEL_MANAULLY_RETRIEVE_NEW_MAILS"
					.equals(action)) {
				cancelTransaction(2, 0);
			} else if ("jp.norvemex.mb.decoremail.CANCEL_RETRIEVE_SERVER_MAILS"
					.equals(action)) {
				cancelTransaction(3, 0);
			} else if ("jp.norvemex.mb.decoremail.CANCEL_CONTINUE_RETRIEVE_MAIL".equals(
					action)) {
				cancelTransaction(4,
						intent.getLongExtra("mail_id", 0L));
			} else if ("jp.norvemex.mb.decoremail.CANCEL_SEND_MAIL".equals(action)) {
				cancelTransaction(5,
						intent.getLongExtra("mail_id", 0L));

			} else if ("jp.norvemex.mb.decoremail.CANCEL_ACQUIRE_SERVER_MAIL_CAPACITY".equals(action)) {
				cancelTransaction(7, 0L);
			} else if ("jp.norvemex.mb.decoremail.CANCEL_DELETE_SERVER_MAILS".equals(action)) {
				cancelTransaction(6, 0L);

			} else if ("jp.norvemex.mb.decoremail.END_CONTINUE_RETRIEVE_MAIL"
					.equals(action)) {
				endTransaction(4,
						intent.getLongExtra("mail_id", 0L));
			} else if ("jp.norvemex.mb.decoremail.END_DELETE_SERVER_MAILS".equals(
					action)) {
				endTransaction(5, 0L);

			} else if ("jp.norvemex.mb.decoremail.END_MANAULLY_RETRIEVE_NEW_MAILS".equals(
					action)) {
				endTransaction(1, 0L);
			} else if ("jp.norvemex.mb.decoremail.END_RETRIEVE_SERVER_MAILS".equals(
					action)) {
				endTransaction(2, 0L);
			} else if ("jp.norvemex.mb.decoremail.END_SEND_MAIL".equals(action)) {
				endTransaction(3,
						intent.getLongExtra("mail_id", 0L));
			} else if ("jp.norvemex.mb.decoremail.END_ACQUIRE_SERVER_MAIL_CAPACITY"
					.equals(action)) {
				endTransaction(7, 0L);
			} else if ("jp.norvemex.mb.decoremail.END_SUBSCRIBER_AUTHENTICATION"
					.equals(action)) {
				endTransaction(8, 0L);
			} else if ("jp.norvemex.mb.decoremail.action.CHECK_MAIL_SERVICE_DELAY_INTENT".equals(
					action)) {
				// This loads and clears the delay queue on io and feeds each stored intent back
				// through onStartCommand on the main thread. It then stops if idle.
				Observable.<ArrayList<Intent>>create(emitter -> provideTransactionInfo(emitter))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(delayQueueIntentList -> redeliverStartCommands(flags, startId, delayQueueIntentList),
								e -> ignoreFailure(e),
								() -> stopIfIdle());
			}

		}

		LogUtil.traceIn("MailService", "onStartCommand()");

		return START_NOT_STICKY;
	}

	/**
	 * Errors from loading the delay queue are dropped. In RxJava onComplete does not follow
	 * onError, so stopIfIdle is not reached in that case.
	 */
	private static void ignoreFailure(Throwable e) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.traceOut("MailService", "onBind()");

		// do nothing.
		LogUtil.traceIn("MailService", "onBind()");
		// Returning null makes this a start-only service; binding is not supported.
		return null;
	}

	@Override
	public void onDestroy() {
		LogUtil.traceOut("MailService", "onDestroy()");
		releaseWakeLock();
		// Queued next-transaction requests are removed before the quit message is sent. A
		// transaction already executing finishes first, and the handler thread quits when it
		// handles that message.
		handler.removeMessages(TransactionHandler.EVENT_HANDLE_NEXT_PENDING_TRANSACTION);
		handler.sendEmptyMessage(TransactionHandler.EVENT_QUIT);
		LogUtil.traceIn("MailService", "onDestroy()");
	}

	@Override
	public void onTimeout(int startId) {
		LogUtil.traceOut("MailService", "onTimeout");
		// The service is stopped before the framework's own timeout handling runs.
		stopSelf();
		super.onTimeout(startId);
		LogUtil.traceIn("MailService", "onTimeout");
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtil.traceOut("MailService", "onTaskRemoved() - rootIntent: " + rootIntent);
		taskRemoved = true;

		super.onTaskRemoved(rootIntent);
		LogUtil.traceIn("MailService", "onTaskRemoved()");
	}

	/**
	 * Synchronized on the service instance, not on lock. The wake lock is created once and is not
	 * reference counted, so repeated acquire calls across transactions need only a single release.
	 */
	private synchronized void acquireWakeLock() {
		LogUtil.flowOut("MailService", "acquireWakeLock()");
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"Mail Connectivity");
			wakeLock.setReferenceCounted(false);
		}

		LogUtil.debug("MailService", "Start to acquire wake lock");
		// Acquired without a timeout. In the code here, releaseWakeLock is called only from
		// onDestroy, so the lock stays held from the first transaction until the service is
		// destroyed.
		wakeLock.acquire();
		LogUtil.debug("MailService", "Acquire wake lock success!");
		LogUtil.flowIn("MailService", "acquireWakeLock()");
	}

	private void releaseWakeLock() {
		LogUtil.flowOut("MailService", "releaseWakeLock()");

		// The wake lock is still null if no transaction ever ran.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		LogUtil.flowIn("MailService", "releaseWakeLock()");
	}

	/**
	 * Removes the stored transaction records through MailTransaction and leaves the in-memory
	 * lists untouched, then stops if idle.
	 */
	private void endTransaction(int transactionType, long mailId) {
		LogUtil.flowOut("MailService", "endTransaction() - transactionType: "
				+ transactionType + ", mailId: " + mailId);
		MailTransaction.removeTransactions(this, transactionType, mailId);
		stopSelfIfIdle();

		LogUtil.flowOut("MailService", "endTransaction()");
	}

	private void cancelTransaction(int transactionType, long mailId) {
		LogUtil.flowOut("MailService", "cancelTransaction() - transactionType: "
				+ transactionType + ", mailId: " + mailId);

		// The running transaction is offered the event first. If its handleEvent claims it,
		// onTimeout(1) is called and the pending list is not searched.
		Transaction t = null;
		synchronized (lock) {
			if (processingTasks.size() > 0) {
				t = processingTasks.get(0);
			}
		}

		// handleEvent and onTimeout run outside lock, so a slow transaction callback does not
		// block enqueuing.
		if (t != null && t.handleEvent(transactionType, mailId)) {
			t.onTimeout(1);
		} else {
			synchronized (lock) {
				// Only the first pending transaction that claims the event is removed and timed
				// out. The break also ends iteration right after the list is modified, so the
				// for-each loop never continues over a changed list.
				for (Transaction transaction : pendingTasks) {
					if (transaction.handleEvent(transactionType, mailId)
							&& pendingTasks.remove(transaction)) {
						transaction.onTimeout(1);
						break;
					}
				}
			}
			// Only this branch checks idleness here. After a running transaction has been timed
			// out, processPendingTransaction calls stopSelfIfIdle or requests the next task once
			// its execute returns.
			stopSelfIfIdle();
		}

		LogUtil.flowIn("MailService", "cancelTransaction()");
	}

	private void launchTransaction(Transaction transaction, int startId) {
		LogUtil.flowOut("MailService", "launchTransaction()" + " - transaction: "
				+ transaction.getType() + ", startId: " + startId);

		synchronized (lock) {
			// type 9 jumps ahead of the other pending transactions
			if (transaction.getType() == 9) {
				pendingTasks.add(0, transaction);
			} else {
				pendingTasks.add(transaction);
			}
			// Recording startId in the same locked step as the enqueue ties any later
			// stopSelfResult to the request that queued this work.
			this.startId = startId;
		}
		// Earlier queued requests are replaced, so several launches in a row wake the handler
		// once. processPendingTransaction re-requests while tasks remain.
		handler.requestNextPendingTransaction();

		LogUtil.flowIn("MailService", "launchTransaction()");
	}

	private boolean isDuplicateTransaction(Transaction transaction) {
		LogUtil.flowOut("MailService", "isDuplicateTransaction() - type: " + transaction);

		// Pending transactions are checked before processing ones. The order only changes the log
		// text, since either match returns true.
		synchronized (lock) {
			for (Transaction pendingTask : pendingTasks) {
				if (pendingTask.isSameTask(transaction)) {
					LogUtil.debug("MailService", "transaction "
							+ transaction.getType() + " is already pending. "
							+ "Ignore this dupicate request.");

					LogUtil.flowIn("MailService", "isDuplicateTransaction()");
					return true;
				}
			}

			for (Transaction processingTask : processingTasks) {
				if (processingTask.isSameTask(transaction)) {
					LogUtil.debug("MailService", "transaction "
							+ transaction.getType() + " is already processing. "
							+ "Ignore this dupicate request.");

					LogUtil.flowIn("MailService", "isDuplicateTransaction()");
					return true;
				}
			}
		}

		LogUtil.flowIn("MailService", "isDuplicateTransaction()");
		return false;
	}

	private void notifyProcessingTransactEnd(Intent intent) {
		LogUtil.flowOut("MailService", "notifyProcessingTransactEnd() - intent: " + intent);

		// Both extras are read now on the main thread. A missing return type reads as 0, which
		// returnIntent ignores.
		final Intent returnIntent = intent.getParcelableExtra("jp.norvemex.mb.decoremail.extra.RETURN_INTENT");
		final int returnType = intent.getIntExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 0);
		// On an io thread this re-reads processingTasks under lock until the list is empty.
		// Completion is then observed on the main thread, where the return intent is delivered.
		Observable.create(e -> {
					// wait until no transaction is being processed
					boolean hasProcessingTasks = true;
					while (hasProcessingTasks) {
						synchronized (lock) {
							hasProcessingTasks = !processingTasks.isEmpty();
						}
					}
					e.onComplete();
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(c -> ignoreValue(c),
						e -> ignoreThrowable(e),
						() -> {
							returnIntent(returnIntent, returnType);
						});

		LogUtil.flowIn("MailService", "notifyProcessingTransactEnd()");
	}

	private static void ignoreThrowable(Throwable throwable) {
	}

	private static void ignoreValue(Object c) {
	}

	private void processPendingTransaction() {
		LogUtil.flowOut("MailService", "processPendingTransaction()");

		String methodEnd;
		// Tasks are not dropped while blocked. They stay queued, and the check repeats every 1000
		// ms through a delayed handler message.
		if (paused
				|| sessionState.isBackupOrExportOngoing()
				|| sessionState.isMigrationOngoing()) {
			handler.requestNextPendingTransactionDelayed(1000);
			methodEnd = "processPendingTransaction() - Transaction is paused.";
		} else if (pendingTasks.isEmpty()) {
			stopSelfIfIdle();
			methodEnd = "processPendingTransaction() - No pending transactions.";
		} else {
			final Transaction pendingTask;
			synchronized (lock) {
				pendingTask = pendingTasks.isEmpty() ? null : pendingTasks.get(0);
			}
			if (pendingTask == null) {
				stopSelfIfIdle();
				LogUtil.flowIn("MailService", "processPendingTransaction() - No pending transactions.");
				return;
			}
			// The wake lock is taken before the task moves into processingTasks, keeping the CPU
			// awake through execute.
			acquireWakeLock();
			synchronized (lock) {
				// Removal fails if cancelTransaction took the task between the two locked
				// sections. In that case it returns without executing.
				if (!pendingTasks.remove(pendingTask)) {
					LogUtil.flowIn("MailService", "processPendingTransaction() - Transaction not found.");
					return;
				}
				processingTasks.add(pendingTask);
			}

			try {
				LogUtil.debug("MailService", "Start to process the next pending transaction"
						+ " [type: " + pendingTask.getType() + ", " + "id: "
						+ pendingTask.key + "]!");
				// Runs synchronously on the handler thread. An exception is logged and the task
				// still leaves processingTasks, so one failing transaction does not stall the
				// queue.
				pendingTask.execute();
				LogUtil.debug("MailService", "The transaction [type: "
						+ pendingTask.getType() + ", " + "id: " + pendingTask.key
						+ "] is processed!");
			} catch (Exception e) {
				LogUtil.errorWithThrowable("MailService", e.getMessage(), e);
			}

			synchronized (lock) {
				processingTasks.remove(pendingTask);
			}
			// Example: with A and B pending, A runs and B remains, so another message is posted.
			// After B, the list is empty and stopSelfIfIdle runs.
			if (pendingTasks.size() > 0) {
				handler.requestNextPendingTransaction();
			} else {
				stopSelfIfIdle();
			}
			methodEnd = "processPendingTransaction()";
		}
		LogUtil.flowIn("MailService", methodEnd);
	}

	private void stopIfIdle() {
		stopSelfIfIdle();
	}

	private final class TransactionHandler extends Handler {

		public TransactionHandler(Looper looper) {
			super(looper);
		}

		public void requestNextPendingTransaction() {
			LogUtil.traceOut("MailService",
					"sendHandleNextPendingTransactionMessage()");
			// Removing first keeps at most one next-transaction message queued.
			removeMessages(EVENT_HANDLE_NEXT_PENDING_TRANSACTION);
			sendEmptyMessage(EVENT_HANDLE_NEXT_PENDING_TRANSACTION);
			LogUtil.traceIn("MailService",
					"sendHandleNextPendingTransactionMessage()");
		}

		public void requestNextPendingTransactionDelayed(long millisec) {
			LogUtil.traceOut("MailService",
					"sendHandleNextPendingTransactionMessageDelayed()" + " - millisec: "
							+ millisec);
			removeMessages(EVENT_HANDLE_NEXT_PENDING_TRANSACTION);
			// A delayed request likewise replaces any immediate one, postponing the next attempt
			// by millisec.
			sendEmptyMessageDelayed(EVENT_HANDLE_NEXT_PENDING_TRANSACTION, millisec);
			LogUtil.traceIn("MailService",
					"sendHandleNextPendingTransactionMessageDelayed()");
		}

		private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 1;
		private static final int EVENT_QUIT = 100;

		@Override
		public void handleMessage(Message msg) {
			LogUtil.traceOut("MailService", "handleMessage(): message: " + msg.what);

			String methodEnd;
			switch (msg.what) {
				case EVENT_HANDLE_NEXT_PENDING_TRANSACTION:
					processPendingTransaction();
					methodEnd = "handleMessage() - EVENT_HANDLE_NEXT_PENDING_TRANSACTION";
					break;

				case EVENT_QUIT:
					// Quitting the looper ends the HandlerThread started in onCreate. Messages
					// sent after this are not handled.
					getLooper().quit();
					methodEnd = "handleMessage() - EVENT_QUIT";
					break;

				default:
					methodEnd = "handleMessage() - default";
					break;
			}

			LogUtil.traceIn("MailService", methodEnd);
		}

	}

	/**
	 * Type 2 sends a broadcast. On Android 14 and later, setPackage limits delivery to this app's
	 * own receivers. Type 1 starts a service through ServiceStarter, and any other value does
	 * nothing.
	 */
	private void returnIntent(Intent returnIntent, int type) {
		LogUtil.debug("MailService", "returnIntent: " + returnIntent);

		switch (type) {
			case 2:

				if (MessageUtil.isAndroid14OrLater()) {
					returnIntent.setPackage(getPackageName());
				}
				sendBroadcast(returnIntent);
			break;

			case 1:
				ServiceStarter.startService2(this, returnIntent);
			break;

			default:
				break;
		}
	}

	/**
	 * Runs on an io thread and emits the whole list as one item, clearing the stored queue before
	 * the intents are replayed on the main thread.
	 */
	private void provideTransactionInfo(ObservableEmitter<ArrayList<Intent>> emitter) {
		ArrayList<Intent> delayQueueIntentList = MailServiceUtils.loadDelayQueueIntent(MailService.this);
		MailServiceUtils.clearDelayQueueIntent(MailService.this);
		emitter.onNext(delayQueueIntentList);
		emitter.onComplete();
	}

	/**
	 * Each replayed intent goes through the full onStartCommand checks again, so it is queued for
	 * the delay queue once more if the service is still paused or blocked.
	 */
	private void redeliverStartCommands(int flags, int startId, ArrayList<Intent> delayQueueIntentList) {
		for (Intent delayQueueIntent : delayQueueIntentList) {
			onStartCommand(delayQueueIntent, flags, startId);
		}
	}
}
