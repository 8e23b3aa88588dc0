/*
 * Sends a reserved message through SendingReservationScheduler on IntentService's worker thread.
 * On Android 14 and later, for an SMS reservation, the thread blocks on a shared lock until
 * resultReceived is set by one of three things. SmsReceiver can report a send result whose URI
 * equals watchedUri, a 20-second timeout runnable can fire on the main looper, or the system can
 * call onTimeout for the short foreground service. Static fields expose whether a send is in
 * progress and which URI it concerns. watchedUri must be set through setWatchedUri before the send
 * listener can match a result.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.reservation.SendingReservationScheduler;

import mail.util.LogUtil;
import mail.util.MessageUtil;

public class SendingReservationService extends IntentService {

    /**
     * A static lock shared by the waiting worker thread, the SmsReceiver callback, the timeout
     * runnable and onTimeout.
     */
    private static final Object lock = new Object();
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            LogUtil.traceOut("SendingReservationService", "mTimeOutRunnable()");
            // The listener is cleared before the thread is woken, so a send result that arrives
            // after the timeout is ignored.
            processing = false;
            SmsReceiver.getInstance().setSendListener(null);
            synchronized (lock) {
                resultReceived = true;
                lock.notify();
            }
        }
    };
    private static volatile boolean processing = false;
    private static volatile boolean resultReceived = false;
    private static Uri currentUri = null;
    /**
     * This is compared against the URI passed to the send listener. A result for any other URI
     * does not wake the thread, and because SmsReceiver clears the listener after one call, the
     * wait then ends through the timeout.
     */
    private static Uri watchedUri = null;

    static public Uri getCurrentUri() {
        return currentUri;
    }

    static public boolean isProcessing() {
        return processing;
    }

    static public void setWatchedUri(Uri uri) {
        watchedUri = uri;
    }

    /**
     * Instantiates a new SendingReservationService
     */
    public SendingReservationService() {
        super("SendingReservationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.traceOut("SendingReservationService", "onHandleIntent() - intent: " + intent);
        if (MessageUtil.isAndroid14OrLater()) {
            // The short-service type on Android 14 lets the system call onTimeout when the allowed
            // run time ends.
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else if (MessageUtil.isOreoOrLater()) {
            startForeground(1000,
                    MessagingNotification.createForegroundServiceNotification(this));
        }

        if ("jp.norvemex.mb.decoremail.SEND_RESERVED_MESSAGE".equals(intent.getAction())) {
            // Only this case waits for a result. Earlier versions and non-SMS reservations call
            // sendReserved and return at once.
            if (MessageUtil.isAndroid14OrLater() && SendingReservationScheduler.getInstance(this).isSmsMessage(intent.getData())) {
                processing = true;
                currentUri = intent.getData();
                if (SendingReservationScheduler.getInstance(this).sendReserved(intent.getData())) {
                    // resultReceived is reset and the timeout is armed before the listener is set,
                    // so the wait below ends after 20 seconds at the latest.
                    resultReceived = false;
                    handler.postDelayed(timeoutRunnable, 20000L);

                    SmsReceiver.getInstance().setSendListener(new SmsReceiver.SendListener() {
                        @Override
                        public void onCompleted(Uri uri) {
                            LogUtil.debug("SendingReservationService", "onCompleted uri : " + uri + "," + watchedUri);
                            synchronized (lock) {
                                if (uri.equals(watchedUri)) {
                                    SmsReceiver.getInstance().setSendListener(null);
                                    handler.removeCallbacks(timeoutRunnable);
                                    resultReceived = true;
                                    lock.notify();
                                }
                            }
                        }
                    });
                    // Wait a result of sending SMS message.
                    synchronized (lock) {
                        try {
                            // The loop re-checks the flag, so a wake-up without a result keeps
                            // waiting. An interrupt is rethrown as a RuntimeException.
                            while (!resultReceived) {
                                lock.wait();
                            }
                        } catch (InterruptedException ie) {
                            throw new RuntimeException(ie);
                        }
                    }
                }
                // Also reached when sendReserved returns false; in that case no wait takes place.
                processing = false;
            } else {
                SendingReservationScheduler.getInstance(this).sendReserved(intent.getData());
            }
        }

        LogUtil.traceIn("SendingReservationService", "onHandleIntent()");
    }

    @Override
    public void onTimeout(int startId) {
        LogUtil.traceOut("SendingReservationService", "onTimeout");
        // Does what the timeout runnable does, but also removes that runnable and stops this start
        // id, which releases a worker thread that is still waiting.
        SmsReceiver.getInstance().setSendListener(null);
        handler.removeCallbacks(timeoutRunnable);
        synchronized (lock) {
            resultReceived = true;
            lock.notify();
        }
        stopSelf(startId);
        super.onTimeout(startId);
        LogUtil.traceIn("SendingReservationService", "onTimeout");
    }
}
