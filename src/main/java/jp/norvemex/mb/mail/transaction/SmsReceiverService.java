/*
 * Serializes SMS work onto one background HandlerThread so that intents are handled one at a time.
 * onStartCommand promotes the service to the foreground, handles the pause and cancel-pause
 * actions itself, then handleIntent posts each intent with its start id to ServiceHandler.
 * ServiceHandler either saves the intent for later, while paused or during backup, export or
 * migration, or dispatches it by action; after each message it stops the service once no further
 * intent is queued. On Android 14 and later, SEND_SMS is sent through sendRetrySms, which blocks
 * the worker thread until a matching completion, a 20-second timeout or onTimeout releases it. The
 * static paused and retry fields are shared across instances in the process.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony.Sms.Intents;
import android.widget.Toast;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import mail.util.MessageUtil;
import mail.util.LogUtil;
import mail.util.ServiceStarter;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;

import app.prefs.ProfileSettingManager;
import app.rule.RuleManager;

public class SmsReceiverService extends Service {
	private static final String TAG = "SmsReceiverService";
	private Looper looper;
	private boolean taskRemoved = false;
	private int resultCode;
	/**
	 * Monitor guarding retryDone: sendRetrySms waits on it from the worker thread, and the
	 * timeout, the receive listener and onTimeout notify it from other threads.
	 */
	private static final Object lock = new Object();
	private static final String[] projection = new String[] {
		"Message._id"
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private ServiceHandler workHandler;

	/**
	 * Static, so it outlives a single service instance. PAUSE sets it; CANCEL_PAUSE and
	 * CHECK_SMS_DELAY_INTENT clear it.
	 */
	private static boolean paused = false;

	/**
	 * Bound to the main looper, so the retry timeout still runs while the worker thread is blocked
	 * in sendRetrySms.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static Uri retryUri;
	/**
	 * Set from outside through setPendingUri and compared in the receive listener; only a
	 * completion for this URI ends a retry wait.
	 */
	private static Uri pendingUri;

	public static Uri getRetryUri() {
		return retryUri;
	}

	public static boolean isRetryInProgress() {
		return retryInProgress;
	}
	/**
	 * Posted 20 s after a retry send. It drops the receive listener and wakes the blocked worker,
	 * so a missing completion cannot hang the queue.
	 */
	final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			LogUtil.traceOut(TAG, "mTimeOutRunnable()");
			retryInProgress = false;
			SmsReceiver.getInstance().setReceiveListener(null);
			synchronized (lock) {
				retryDone = true;
				lock.notify();
			}
		};
	};

	/**
	 * Volatile because isRetryInProgress may read it on a thread other than the one that writes
	 * it.
	 */
	private static volatile boolean retryInProgress;
	/**
	 * Loop condition for the wait in sendRetrySms; it is set to true only under lock.
	 */
	private boolean retryDone;
	/**
	 * Created without a looper argument, so it runs on the thread that constructs the service.
	 * what 0, 1 and 2 pick the success, queued and failure toasts; other values are only logged.
	 */
	public Handler toastHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
				case 0:
					MessageUtil.makeToast(SmsReceiverService.this, R.string.send_sms_success_message,
							Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					MessageUtil.makeToast(SmsReceiverService.this, R.string.message_queued,
							Toast.LENGTH_SHORT)
							.show();
					break;
				case 2:
					MessageUtil.makeToast(SmsReceiverService.this, R.string.send_mail_failed_toast_message,
							Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					LogUtil.debug(TAG, "message.what=" + message.what);
			}
		}
	};
	private static void ignoreError(Throwable error) {
		return;
	}
	private static void consumeValue(Object value) {
		return;
	}

	// Processes the queued intents on the worker thread.
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * msg.arg1 holds the start id and msg.obj holds the intent, which is null for a pause
		 * request that is left to drain the queue.
		 */
		@Override
		public void handleMessage(Message msg) {
			LogUtil.traceOut(TAG, "handleMessage() - msg: " + msg);

			final int serviceId = msg.arg1;
			final Intent intent = (Intent) msg.obj;
			if (intent != null) {
				final String action = intent.getAction();
				LogUtil.debug(TAG, "action: " + action);
				// While paused, or during backup, export or migration, the intent is stored
				// instead of processed. A later CHECK_SMS_DELAY_INTENT replays it.
				if (paused || stateChecker.isBackupOrExportOngoing()
						|| stateChecker.isMigrationOngoing()) {
					SmsTransactionHandler.saveDelayedIntent(SmsReceiverService.this, intent);
				} else {
					if ("jp.norvemex.mb.decoremail.transaction.MESSAGE_SENT".equals(intent.getAction())) {
						SmsTransactionHandler.handleSmsSent(SmsReceiverService.this, intent);
					} else if (Intents.SMS_RECEIVED_ACTION.equals(action)
							|| Intents.SMS_DELIVER_ACTION.equals(action)) {
						// Net effect: only SMS_DELIVER reaches handleSmsReceived, and only while
						// this app is the default SMS app. SMS_RECEIVED is never processed here.
						if (MessageUtil.isDefaultSmsApp(SmsReceiverService.this)) {
							if (MessageUtil.isDefaultSmsApp(SmsReceiverService.this) &&
									Intents.SMS_RECEIVED_ACTION.equals(action)) {
								// SMS_RECEIVED is ignored while this app is the default SMS app.
							} else {
								SmsTransactionHandler.handleSmsReceived(SmsReceiverService.this, intent);
							}
						} else {
							LogUtil.debug(TAG,
									"S!Mail is not set as default message app, abort: " + intent);
						}
					} else if ("jp.norvemex.mb.mail.transaction.MESSAGE_STATUS_RECEIVED".equals(action)) {
						if (MessageUtil.isDefaultSmsApp(SmsReceiverService.this)) {
							SmsTransactionHandler.handleSmsStatus(SmsReceiverService.this, intent);
						} else {
							LogUtil.debug(TAG, "S!Mail is not set as default message app, abort: "
									+ intent);
						}
					} else if ("jp.norvemex.mb.decoremail.transaction.SEND_SMS".equals(action)) {
						// This path can block this thread for up to 20 s, delaying every intent
						// queued behind it.
						if (MessageUtil.isAndroid14OrLater()) {
							sendRetrySms(intent);
						} else {
							SmsTransactionHandler.sendSms(SmsReceiverService.this, intent);
						}
					} else if ("jp.norvemex.mb.decoremail.action.CHECK_SMS_DELAY_INTENT".equals(action)) {
						// Replayed intents are re-posted through handleIntent, so they run after
						// this message. The queue is then non-empty, so the stop check below does
						// not fire yet.
						paused = false;
						List<Intent> intents = SmsTransactionHandler
								.loadDelayedIntents(SmsReceiverService.this);
						for (Intent i : intents) {
							handleIntent(i, serviceId);
						}
						SmsTransactionHandler.clearDelayedIntents(SmsReceiverService.this);
					}
				}
			}

			int targetId = serviceId;
			// Before Android P, once the task has been removed, -1 is passed instead of this
			// message's start id.
			if (false == MessageUtil.isAndroidPOrLater() && taskRemoved) {
				targetId = -1;
			}

			// Every message from handleIntent has what 0, so this asks whether any intent is still
			// queued. The service stops only when the queue is empty.
			if (false == workHandler.hasMessages(0)) {
				SmsReceiver.finishStartingService(SmsReceiverService.this, targetId);
				SmsReceiverService.this.stopSelf();
			}
			LogUtil.traceIn(TAG, "handleMessage()");
		}
	};

	@Override
	public void onCreate() {
		LogUtil.traceOut(TAG, "onCreate()");
		// Single worker thread at background priority. Its looper is quit in onDestroy.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// RuleManager is obtained on a separate thread, so contextHelper is assigned some time
		// after onCreate returns.
		new Thread(new Runnable() {
					@Override
					public void run() {
						contextHelper = RuleManager.getInstance(getApplicationContext());
					}
				}).start();

		looper = thread.getLooper();
		workHandler = new ServiceHandler(looper);
		stateChecker =  new ProfileSettingManager(this);
		LogUtil.traceIn(TAG, "onCreate()");
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.traceOut(TAG, "onStartCommand() - intent: " + intent);

		// The service is promoted on every start: on Android 14+ as a short service, on Oreo+
		// without a type, and not at all on older releases. 1000 is the foreground notification
		// id.
		if (MessageUtil.isAndroid14OrLater()) {
			startForeground(1000,
					MessagingNotification.createForegroundServiceNotification(this),
					ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
		} else if (MessageUtil.isOreoOrLater()) {
			startForeground(1000,
					MessagingNotification.createForegroundServiceNotification(this));
		}

		// Without background tasks the intent is dropped, its start id is finished, and the
		// service stops.
		if (!DecoreMailApp.useBackgroundTasks) {
			LogUtil.debug(TAG, "Not owner, can not start SMS Receiver service. intent " + intent);
			SmsReceiver.finishStartingService(this, startId);
			stopSelf();
			LogUtil.traceIn(TAG, "onStartCommand()");
			return Service.START_NOT_STICKY;
		}

		// PAUSE sets paused and starts the asynchronous wait for an empty queue. If nothing is
		// queued it stops now; otherwise a null intent is posted, so the stop check runs once the
		// queue drains.
		if ("jp.norvemex.mb.decoremail.action.PAUSE_SMS_TRANSACTION".equals(intent.getAction())) {
			paused = true;
			notifyProcessingTransactEnd(intent);
			if (workHandler.hasMessages(0) == false) {
				stopSelf(startId);
				LogUtil.traceIn(TAG, "onStartCommand() - ACTION_PAUSE_SMS_TRANSACTION");
				return Service.START_NOT_STICKY;
			}
			intent = null;
		} else if ("jp.norvemex.mb.decoremail.action.CANCEL_PAUSE_SMS_TRANSACTION".equals(intent.getAction())) {
			paused = false;
			if (workHandler.hasMessages(0) == false) {
				stopSelf(startId);
				LogUtil.traceIn(TAG, "onStartCommand() - ACTION_CANCEL_PAUSE_SMS_TRANSACTION");
				return Service.START_NOT_STICKY;
			}
		}

		handleIntent(intent, startId);
		LogUtil.traceIn(TAG, "onStartCommand()");
		return START_NOT_STICKY;
	};

	@Override
	public void onDestroy() {
		LogUtil.traceOut(TAG, "onDestroy()");
		looper.quitSafely();
		LogUtil.traceIn(TAG, "onDestroy()");
	};

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent, startId);
	}

	private RuleManager contextHelper;

	private ProfileSettingManager stateChecker;

	private void handleIntent(Intent intent, int startId) {
		LogUtil.flowOut(TAG, "handleIntent() - intent: " + intent);

		// A null intent or a missing "result" extra gives 0.
		this.resultCode = null == intent ? 0 : intent.getIntExtra("result", 0);

		Message msg = workHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		workHandler.sendMessage(msg);
		LogUtil.flowIn(TAG, "handleIntent()");
	}

	/**
	 * Polls once per second on an io thread and completes only when no intent is left in
	 * workHandler. It always sleeps at least one second.
	 */
	private void waitUntilIdle(final ObservableEmitter em) throws InterruptedException {
		boolean repeat = true;
		while (repeat) {
			Thread.sleep(1000);
			repeat = workHandler.hasMessages(0);
		}
		em.onComplete();
	}

	/**
	 * Type 2 broadcasts the intent, limited to this package on Android 14+. Type 1 starts it as a
	 * service. Any other value, including the default 0, does nothing.
	 */
	private void returnResult(Intent intent, final int returnType) {
		LogUtil.debug(TAG, "returnIntent: " + intent);
		switch(returnType) {
			case 2:
				if (MessageUtil.isAndroid14OrLater()) {
					intent.setPackage(getPackageName());
				}
				sendBroadcast(intent);
				break;
			case 1:
				ServiceStarter.startService2(this, intent);
				break;
		}
	}
	private void notifyProcessingTransactEnd(Intent intent) {
		LogUtil.flowOut(TAG, "notifyProcessingTransactEnd()");

		final Intent returnIntent = intent.getParcelableExtra("jp.norvemex.mb.decoremail.extra.RETURN_INTENT");
		final int returnType = intent.getIntExtra("jp.norvemex.mb.decoremail.extra.RETURN_TYPE", 0);
		// The wait runs on an io thread and returnResult runs on the main thread; errors are
		// swallowed.
		Observable.create(em -> waitUntilIdle(em)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
		  .subscribe(value -> consumeValue(value),
				  error -> ignoreError(error),
				  () -> returnResult(returnIntent, returnType));
		LogUtil.flowIn(TAG, "notifyProcessingTransactEnd()");
	}

	/**
	 * Blocks the calling worker thread until retryDone is set, by a matching completion, the
	 * 20-second timeout or onTimeout. An interrupt is rethrown as RuntimeException.
	 */
	private void sendRetrySms(Intent intent) {
		LogUtil.traceOut(TAG, "sendRetrySms() - intent: " + intent);
		retryInProgress = true;
		retryDone = false;
		retryUri = intent.getData();

		SmsTransactionHandler.sendSms(this, intent);

		mainHandler.postDelayed(timeoutRunnable, 20000);
		SmsReceiver.getInstance().setReceiveListener(new SmsReceiver.ReceiveListener() {
			@Override
			public void onCompleted(Uri uri) {
				LogUtil.debug(TAG, "onCompleted uri : " + uri + "," + pendingUri);

				synchronized (lock) {
					// Completions for any other URI are ignored and the wait continues.
					if ( uri.equals(pendingUri) ) {
						SmsReceiver.getInstance().setReceiveListener(null);
						mainHandler.removeCallbacks(timeoutRunnable);
						retryDone = true;
						lock.notify();
					}
				}
			}
		});
		synchronized (lock) {
			try {
				while (!retryDone) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		retryInProgress = false;
		LogUtil.flowIn(TAG, "sendRetrySms()");
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtil.traceOut(TAG, "onTaskRemoved() - rootIntent: " + rootIntent);
		// Read by ServiceHandler before Android P to choose -1 as the start id passed to
		// finishStartingService.
		taskRemoved = true;
		super.onTaskRemoved(rootIntent);
		LogUtil.traceIn(TAG, "onTaskRemoved()");
	}

	@Override
	public void onTimeout(int startId) {
		LogUtil.traceOut(TAG, "onTimeout");
		SmsReceiver.getInstance().setReceiveListener(null);
		mainHandler.removeCallbacks(timeoutRunnable);
		synchronized (lock) {
			retryDone = true;
			lock.notify();
		}
		stopSelf(startId);
		super.onTimeout(startId);
		LogUtil.traceIn(TAG, "onTimeout");
	}

	public static void setPendingUri(Uri uri) {
		pendingUri = uri;
	}
}
