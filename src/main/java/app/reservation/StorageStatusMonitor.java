/*
 * Decides whether the app's files directory is low on space, using a fixed threshold of
 * 100,000,000 usable bytes. It shows or cancels the low-storage notification to match, but only
 * when DecoreMailApp.useBackgroundTasks is set. Both methods synchronize on the class, and
 * notifyStorageLowStatus reaches isStorageLow through the same reentrant lock.
 */
package app.reservation;

import android.content.Context;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.transaction.MessagingNotification;

import mail.util.LogUtil;

public class StorageStatusMonitor {

    private static boolean storageLow = false;

    public static synchronized boolean isStorageLow(final Context context) {
        LogUtil.traceOut("==StorageStatusMonitor==", "isStorageLowStatus");

        final long usableSpace = context.getFilesDir().getUsableSpace();
        LogUtil.debug("==StorageStatusMonitor==", "usableSpace:" + usableSpace);
        // The limit is inclusive: 100,000,000 usable bytes counts as low, 100,000,001 does not.
        if (usableSpace <= 100000000) {
            storageLow = true;
        } else {
            storageLow = false;
        }
        LogUtil.traceIn("==StorageStatusMonitor==", "isStorageLowStatus: sIsStorageStatusLow = "
                + storageLow);

        return storageLow;
    }

    public static synchronized void notifyStorageLowStatus(final Context context) {
        LogUtil.traceOut("==StorageStatusMonitor==", "notifyStorageLowStatus");

        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.traceIn("==StorageStatusMonitor==", "notifyStorageLowStatus: not owner");
            return;
        }

        if (StorageStatusMonitor.isStorageLow(context)) {
            MessagingNotification.notifyPhoneStorageLow(context);
        } else {
            MessagingNotification.cancelNotification(context, 302);
        }

        LogUtil.traceIn("==StorageStatusMonitor==", "notifyStorageLowStatus");
    }

}
