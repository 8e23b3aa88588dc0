/*
 * Turns network, Wi-Fi, boot and draft-move intents into delayed resends of failed messages, all
 * run on one background HandlerThread. onStartCommand posts each intent as a message with what 1
 * and the intent as obj. Resend requests are posted with a null obj and what 2, 3 or 4, so
 * handleMessage tells the two kinds apart by obj. The handler's own queue is the only record of
 * pending resends: hasMessages and removeMessages decide whether a new request is added, merged
 * with a pending one, downgraded or cancelled. After most handled messages, onHandleMessageFinish
 * stops the service once nothing of what 1 to 4 is left queued.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.reservation.RetryScheduler;

import mail.util.LogUtil;
import mail.util.MessageUtil;

public class StateReceiverService extends Service {
    private static final String TAG = "StateReceiverService";
    private static final String LOG_TAG = "Mail.app";

    /**
     * The boot and draft-move actions are the same strings SystemStateReceiver sets when it starts
     * this service.
     */
    private static final String ACTION_IN_SERVICE_STATE = "jp.norvemex.mb.decoremail.transaction.IN_SERVICE_STATE";
    private static final String ACTION_WIFI_CONNECTED = "jp.norvemex.mb.decoremail.transaction.WIFI_CONNECTED";
    private static final String ACTION_OUT_SERVICE_STATE = "jp.norvemex.mb.decoremail.transaction.OUT_SERVICE_STATE";
    private static final String ACTION_ON_BOOT_COMPLETED = "jp.norvemex.mb.decoremail.transaction.ON_BOOT_COMPLETED";
    private static final String ACTION_MOVE_ONGOING_TO_DRAFT = "jp.norvemex.mb.decoremail.transaction.MOVE_ONGOING_TO_DRAFT";

    /**
     * Both extras are read as booleans that default to false when the sender left them out.
     */
    private static final String EXTRA_IN_SERVICE = "in_service";
    private static final String EXTRA_WIFI_CONNECTED = "wifi_connected";

    // Message.what values of the delayed resend requests; 1 carries an incoming intent.
    private static final int RESEND_QUEUED_MESSAGES = 2;
    private static final int RESEND_QUEUED_MAIL_MESSAGES = 3;
    private static final int RESEND_QUEUED_SMS_MESSAGES = 4;

    /**
     * Kept so onDestroy can quit the background thread that owns the handler.
     */
    private Looper looper;
    private ServiceHandler handler;
    /**
     * Only the latest start id is kept. handleIntent writes it and onHandleMessageFinish passes it
     * to stopSelf, both under the service lock.
     */
    private int startId;
    /**
     * Set in onTaskRemoved. After that, onHandleMessageFinish may call plain stopSelf() instead of
     * stopSelf(startId).
     */
    private boolean taskRemoved = false;

    /**
     * Runs on the HandlerThread made in onCreate, so queue checks, cancellations and resend calls
     * happen one at a time in posting order.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.traceOut(TAG, "handleMessage()");
            // Non-null only for messages posted by handleIntent. Resend requests from
            // delayToResend set obj to null and fall to the what-based branch below.
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                String action = intent.getAction();

                if (ACTION_IN_SERVICE_STATE.equals(action)) {
                    // Back in service: resend everything after 10 s, merged with whatever is
                    // already pending.
                    scheduleToResendIfNeed(10000L);
                    LogUtil.traceIn(TAG, "handleMessage() - ACTION_IN_SERVICE_STATE");
                    return;
                }

                if (ACTION_WIFI_CONNECTED.equals(action)) {
                    // With both Wi-Fi and cellular service, the full merge runs with a 12 s delay.
                    // With Wi-Fi only, just mail is resent.
                    boolean isInservice = intent.getBooleanExtra(EXTRA_IN_SERVICE, false);
                    if (isInservice) {
                        scheduleToResendIfNeed(12000L);
                        LogUtil.traceIn(TAG, "handleMessage() - isInservice is true.");
                        return;
                    }
                    // A pending full resend (2) or mail resend (3) already covers mail, so nothing
                    // is added. For example, with only 4 queued, a 3 is posted for 12 s later.
                    if (!handler.hasMessages(RESEND_QUEUED_MESSAGES) && !handler.hasMessages(RESEND_QUEUED_MAIL_MESSAGES)) {
                        delayToResend(12000L, RESEND_QUEUED_MAIL_MESSAGES);
                        LogUtil.traceIn(TAG, "handleMessage() - ACTION_WIFI_CONNECTED");
                    } else {
                        LogUtil.debug(LOG_TAG, "All queued mails have been scheduled to resend. Ingore current request.");
                        LogUtil.traceIn(TAG, "handleMessage()");
                    }
                    return;
                }

                if (ACTION_OUT_SERVICE_STATE.equals(action)) {
                    boolean isWifiConnected = intent.getBooleanExtra(EXTRA_WIFI_CONNECTED, false);
                    // Without Wi-Fi, every pending resend is dropped. With Wi-Fi, only the SMS
                    // resend is dropped, and a pending full resend is swapped for a mail-only
                    // resend with a fresh 12 s delay.
                    if (!isWifiConnected) {
                        LogUtil.debug(LOG_TAG, "Cancel all pending resend request.");
                        handler.removeMessages(RESEND_QUEUED_MESSAGES);
                        handler.removeMessages(RESEND_QUEUED_MAIL_MESSAGES);
                        handler.removeMessages(RESEND_QUEUED_SMS_MESSAGES);
                    } else {
                        LogUtil.debug(LOG_TAG, "Cancel any pending sms resend request.");
                        handler.removeMessages(RESEND_QUEUED_SMS_MESSAGES);
                        if (handler.hasMessages(RESEND_QUEUED_MESSAGES)) {
                            LogUtil.debug(LOG_TAG, "Change pending resend request to mail resend request.");
                            handler.removeMessages(RESEND_QUEUED_MESSAGES);
                            delayToResend(12000L, RESEND_QUEUED_MAIL_MESSAGES);
                            LogUtil.traceIn(TAG, "handleMessage() - Handler has RESEND_QUEUED_MESSAGES.");
                            return;
                        }
                    }
                } else if (ACTION_ON_BOOT_COMPLETED.equals(action)) {
                    RetryScheduler.getInstance(StateReceiverService.this).rescheduleOnBoot();
                } else if (ACTION_MOVE_ONGOING_TO_DRAFT.equals(action)) {
                    OngoingMessageMover.moveOngoingToDraft(StateReceiverService.this);
                }
            } else {
                // Resend request from delayToResend; the what value picks all failed messages,
                // mail only or SMS only.
                if (msg.what == RESEND_QUEUED_MESSAGES) {
                    LogUtil.debug(LOG_TAG, "Start to resend all reserved messages if any.");
                    MessageUtil.resendAllFailed(StateReceiverService.this);
                } else if (msg.what == RESEND_QUEUED_MAIL_MESSAGES) {
                    LogUtil.debug(LOG_TAG, "Start to resend all reserved mails if any.");
                    MessageUtil.resendFailedMail(StateReceiverService.this);
                } else if (msg.what == RESEND_QUEUED_SMS_MESSAGES){
                    LogUtil.debug(LOG_TAG, "Start to resend all reserved SMS if any.");
                    MessageUtil.resendFailedSms(StateReceiverService.this);
                }
            }
            // Reached after every branch that does not return early. It decides whether the
            // service may stop now.
            onHandleMessageFinish();
            LogUtil.traceIn(TAG, "handleMessage()");
        }
    }

    /**
     * Returns null, so clients cannot bind; the service is used only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.traceOut(TAG, "onBind()");
        LogUtil.traceIn(TAG, "onBind()");
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.traceOut(TAG, "onCreate()");
        // Background priority keeps resend work off the main thread. The handler built on this
        // looper is what every other method posts to.
        HandlerThread thread = new HandlerThread("StateReceiverService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        LogUtil.traceIn(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        LogUtil.traceOut(TAG, "onDestroy()");
        super.onDestroy();
        // Quitting the looper ends the thread and drops any delayed resend messages still queued.
        looper.quit();
        LogUtil.traceIn(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.traceOut(TAG, "onStartCommand() - intent: " + intent);
        // On Oreo or later, as MessageUtil judges it, the service goes to the foreground with
        // notification id 1000 before handling the intent.
        if (MessageUtil.isOreoOrLater()) {
            startForeground(1000, MessagingNotification.createForegroundServiceNotification(this));
        }
        handleIntent(intent, startId);
        LogUtil.traceIn(TAG, "onStartCommand()");
        // Not sticky: if the process is killed, the system does not recreate the service just to
        // redeliver, and queued resends are lost with it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.traceOut(TAG, "onTaskRemoved() - rootIntent: " + rootIntent);
        taskRemoved = true;
        super.onTaskRemoved(rootIntent);
        LogUtil.traceIn(TAG, "onTaskRemoved()");
    }

    /**
     * Merges a new full-resend request with pending ones. If 2 is pending, or both 3 and 4 are,
     * nothing is added. If only 3 is pending, 4 is added; if only 4, 3 is added; otherwise 2. For
     * example, after OUT_SERVICE with Wi-Fi leaves just 3, IN_SERVICE adds 4 after 10 s.
     */
    private void scheduleToResendIfNeed(long delay) {
        LogUtil.flowOut(TAG, "scheduleToResendIfNeed() - delayTime: " + delay);
        if (handler.hasMessages(RESEND_QUEUED_MESSAGES) || (handler.hasMessages(RESEND_QUEUED_MAIL_MESSAGES) && handler.hasMessages(RESEND_QUEUED_SMS_MESSAGES))) {
            LogUtil.debug(LOG_TAG, "All queued messages have been scheduled to resend. Ingore current request.");
        } else {
           if (handler.hasMessages(RESEND_QUEUED_MAIL_MESSAGES)) {
                LogUtil.debug(LOG_TAG, "All queued mails have been scheduled to resend. Just schedule to resend all queued SMS.");
                delayToResend(delay, RESEND_QUEUED_SMS_MESSAGES);
            } else if (handler.hasMessages(RESEND_QUEUED_SMS_MESSAGES)) {
                LogUtil.debug(LOG_TAG, "All queued SMS have been scheduled to resend. Just schedule to resend all queued mails.");
                delayToResend(delay, RESEND_QUEUED_MAIL_MESSAGES);
            } else {
                LogUtil.debug(LOG_TAG, "Schedule to resend all queued messages.");
                delayToResend(delay, RESEND_QUEUED_MESSAGES);
            }
        }
        LogUtil.flowIn(TAG, "scheduleToResendIfNeed()");
    }

    private void delayToResend(long delayTime, int sendType) {
        LogUtil.flowOut(TAG, "delayToResend() - delayTime: " + delayTime + ", sendType" + sendType);
        // Milliseconds are shown as whole seconds, so 12000 is logged as "Delay 12 seconds".
        LogUtil.debug(LOG_TAG, "Delay " + (delayTime / 1000L) + " seconds to resend all " + (sendType == RESEND_QUEUED_MESSAGES ? "messages." : (sendType == RESEND_QUEUED_MAIL_MESSAGES ? "mails." : "SMS.")));
        Message msg = handler.obtainMessage();
        // A null obj sends this message to the resend branch of handleMessage rather than the
        // intent branch.
        msg.obj = null;
        msg.what = sendType;
        handler.sendMessageDelayed(msg, delayTime);
        LogUtil.flowIn(TAG, "delayToResend()");
    }

    /**
     * Called from onStartCommand on the main thread. It shares the service lock with
     * onHandleMessageFinish on the handler thread, so startId cannot change in the middle of the
     * stop check.
     */
    private synchronized void handleIntent(Intent intent, int startId) {
        LogUtil.flowOut(TAG, "handleIntent() - intent: " + intent);
        this.startId = startId;
        final Message msg = handler.obtainMessage();
        msg.obj = intent;
        // The what value 1 is what onHandleMessageFinish checks with hasMessages(1) to see whether
        // intents are still waiting.
        msg.what = 1;
        handler.sendMessage(msg);
        LogUtil.flowIn(TAG, "handleIntent");
    }

    /**
     * Stops only when no intent and no resend of any type is queued. stopSelf(startId) stops only
     * if no newer start arrived. It is used when MessageUtil.shouldStopByStartId() is true or the
     * task was not removed; otherwise stopSelf() stops unconditionally.
     */
    private synchronized void onHandleMessageFinish() {
        LogUtil.flowOut(TAG, "onHandleMessageFinish()");
        if (!handler.hasMessages(RESEND_QUEUED_MESSAGES) && !handler.hasMessages(RESEND_QUEUED_MAIL_MESSAGES)
                && !handler.hasMessages(RESEND_QUEUED_SMS_MESSAGES) && !handler.hasMessages(1)) {
            if (MessageUtil.shouldStopByStartId() || !taskRemoved) {
                stopSelf(startId);
            } else {
                stopSelf();
            }
        }
        LogUtil.flowIn(TAG, "onHandleMessageFinish()");
    }
}
