/*
 * Receives SMS-related broadcasts and passes them on to SmsReceiverService under a partial wake
 * lock. The static wake lock is acquired in beginStartingService when the service is started. It
 * is released in finishStartingService once the service has stopped for its latest start id. A
 * lazily created instance also holds three one-shot listeners. On Android 14 and later they are
 * called with the data URI of the next broadcast that instance receives and then cleared. The
 * direct-reply and reservation services use them to learn a send result.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import mail.util.LogUtil;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

/**
 * Receives SMS broadcasts, notifies the registered listeners and hands the intent to SmsReceiverService.
 */
public class SmsReceiver extends BroadcastReceiver {
    static final Object lock = new Object();
    /**
     * Shared by all starts and not reference counted, so one release undoes any number of
     * acquires.
     */
    static PowerManager.WakeLock wakeLock;
    private static SmsReceiver instance;
    private SendListener sendListener = null;
    private ReplyListener replyListener = null;
    private ReceiveListener receiveListener = null;

    public static void beginStartingService(Context context, Intent intent) {
        LogUtil.traceOut("SmsReceiver", "beginStartingService()");

        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                wakeLock.setReferenceCounted(false);
            }
            // Acquired under the lock just before the service is started, so the CPU stays on
            // while the start is handed off; finishStartingService releases it.
            wakeLock.acquire();
            ServiceStarter.startService2(context, intent);
        }
        LogUtil.traceIn("SmsReceiver", "beginStartingService()");
    }

    public static void finishStartingService(Service service, int startId) {
        LogUtil.traceOut("SmsReceiver", "finishStartingService()");

        synchronized (lock) {
            // stopSelfResult returns true only when startId is the latest start, so the lock stays
            // held while newer starts are pending. A null service releases the lock at once.
            if (wakeLock != null && (service == null || service.stopSelfResult(startId))) {
                wakeLock.release();
            }
        }
        LogUtil.traceIn("SmsReceiver", "finishStartingService()");
    }

    public static SmsReceiver getInstance() {
        // Creates the shared instance on first call. The services register their listeners on this
        // instance.
        if (instance == null) {
            instance = new SmsReceiver();
        }
        return instance;
    }

    /**
     * Starts SmsReceiverService with the received intent and its result code,
     * except for a non-privileged SMS_RECEIVED broadcast.
     *
     * @param context    A Context of the application
     * @param intent     The received intent of broadcast receiver
     * @param privileged a tag of permission
     */
    protected void onReceiveWithPrivilege(Context context, final Intent intent, boolean privileged) {
        LogUtil.traceOut("SmsReceiver", "onReceiveWithPrivilege() + privileged: " + privileged);

        LogUtil.debug("SmsReceiver",
                "Receive intent " + intent.getAction() + " with result code "
                        + getResultCode());

        // onReceive always passes false, so an SMS_RECEIVED broadcast that comes through onReceive
        // never reaches the service, while other actions do.
        if (!privileged && intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            // A non-privileged SMS_RECEIVED broadcast is ignored.
            LogUtil.traceIn("SmsReceiver", "onReceiveWithPrivilege()");
            return;
        }

        intent.setClass(context, SmsReceiverService.class);

        // The broadcast's result code travels as the "result" extra, because getResultCode is only
        // available inside the receiver.
        intent.putExtra("result", getResultCode());
        beginStartingService(context, intent);

        LogUtil.traceIn("SmsReceiver", "onReceiveWithPrivilege()");
    }

    public void setReplyListener(ReplyListener replyListener) {
        this.replyListener = replyListener;
    }

    public void setSendListener(SendListener sendListener) {
        this.sendListener = sendListener;
    }

    public void setReceiveListener(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        LogUtil.traceOut("SmsReceiver", "onReceive() + intent: " + intent);

        //Call SMS reply or send callback if notified
        if (MessageUtil.isAndroid14OrLater()) {
            // Each listener is set to null right after its call, so it fires for one broadcast
            // only, whatever that broadcast's URI is. All three can fire for the same broadcast.
            if (sendListener != null) {
                sendListener.onCompleted(intent.getData());
                sendListener = null;
            }
            if (replyListener != null) {
                replyListener.onCompleted(intent.getData());
                replyListener = null;
            }
            if (receiveListener != null) {
                receiveListener.onCompleted(intent.getData());
                receiveListener = null;
            }
        }

        onReceiveWithPrivilege(context, intent, false);

        LogUtil.traceIn("SmsReceiver", "onReceive()");
    }

    // Callbacks notified once with the data URI of the next received broadcast.
    interface ReplyListener {
        void onCompleted(Uri uri);
    }

    interface SendListener {
        void onCompleted(Uri uri);
    }

    interface ReceiveListener {
        void onCompleted(Uri uri);
    }
}
