package jp.norvemex.mb.mail.infosign;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import jp.norvemex.mb.mail.transaction.MessagingNotification;

import mail.util.LogUtil;
import mail.util.MessageUtil;

/**
 * Keeps the device's info sign (an outside display of unread mail) up to date. The info sign is
 * reached by a broadcast; a device without a receiver for it has no info sign.
 */
public class InfoSignService extends IntentService {
    private static final String TAG = "InfoSignService";

    public static final String updateInfoSignAction = "jp.norvemex.mb.mail.infosign.UPDATE_INFO_SIGN";

    /** Broadcast to the info sign, with the unread count in {@link #EXTRA_UNREAD_COUNT}. */
    public static final String ACTION_INFO_SIGN_CHANGED = "jp.norvemex.mb.mail.infosign.action.INFO_SIGN_CHANGED";
    public static final String EXTRA_UNREAD_COUNT = "unread_count";

    public InfoSignService() {
        super(TAG);
    }

    public static boolean isInfoSignExists(Context context) {
        return !context.getPackageManager()
                .queryBroadcastReceivers(new Intent(ACTION_INFO_SIGN_CHANGED), 0).isEmpty();
    }

    /**
     * Counts the unread messages and tells the info sign.
     */
    static void updateInfoSign(Context context) {
        LogUtil.flowOut(TAG, "updateInfoSign()");
        int count = 0;
        Cursor cursor = MessageUtil.queryUnreadMessages(context);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        Intent intent = new Intent(ACTION_INFO_SIGN_CHANGED);
        intent.putExtra(EXTRA_UNREAD_COUNT, count);
        context.sendBroadcast(intent);
        LogUtil.flowIn(TAG, "updateInfoSign() - count: " + count);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.traceOut(TAG, "onHandleIntent() - intent: " + intent);
        if (MessageUtil.isOreoOrLater()) {
            startForeground(1000, MessagingNotification.createForegroundServiceNotification(this));
        }
        if (updateInfoSignAction.equals(intent.getAction())) {
            updateInfoSign(this);
        }
        LogUtil.traceIn(TAG, "onHandleIntent()");
    }
}
