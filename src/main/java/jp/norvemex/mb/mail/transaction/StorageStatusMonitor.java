/*
 * Tracks whether device storage is low from system broadcasts, keeping one static flag behind
 * synchronized accessors. A low-storage broadcast sets it and shows a notification, a storage-OK
 * broadcast clears it and cancels notification 302, and updateStorageState lets callers set it
 * directly.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mb.mail.DecoreMailApp;
import mail.util.MailLog;

public class StorageStatusMonitor extends BroadcastReceiver {
    /**
     * Shared by every instance and guarded by the class lock; it starts false until a broadcast or
     * updateStorageState sets it.
     */
    private static boolean storageLow;

    private synchronized static void setStorageLow(boolean low) {
        storageLow = low;
    }

    public static synchronized boolean getStorageLow() {
        return storageLow;
    }

    /**
     * Setting low to true here raises no notification; only clearing it cancels one.
     */
    public static synchronized void updateStorageState(Context context, boolean low) {
        storageLow = low;
        if (!low) {
            StorageNotifier.cancelNotification(context, 302);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MailLog.enter("==StorageStatusMonitor==", "onReceive");
        // Non-owner users return before the action is read, so the flag stays unchanged.
        if (!DecoreMailApp.isOwnerUser) {
            MailLog.debug("==StorageStatusMonitor==", "Not owner, abort: " + intent);
            MailLog.exit("==StorageStatusMonitor==", "onReceive");
            return;
        }
        String action = intent.getAction();
        MailLog.debug("==StorageStatusMonitor==", "action : " + action);
        // Any other action is only logged.
        if (action.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
            setStorageLow(true);
            StorageNotifier.showStorageLowNotification(context);
        } else if (action.equals("android.intent.action.DEVICE_STORAGE_OK")) {
            setStorageLow(false);
            StorageNotifier.cancelNotification(context, 302);
        }
        MailLog.exit("==StorageStatusMonitor==", "onReceive");
    }
}
