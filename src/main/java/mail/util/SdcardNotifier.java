/*
 * Reacts to storage changes by starting the preinstall service or by posting a single notification
 * that storage or its permission is missing. onStorageChanged first asks shouldNotify whether
 * preinstall work is still outstanding. Then notifyUser picks between the service and the
 * notification. It is synchronized, so overlapping storage callbacks run one at a time.
 */
package mail.util;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.preinstall.PreinstallService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import app.prefs.ProfileSettingManager;

public class SdcardNotifier
{
    private Context context;
    private ProfileSettingManager prefs;
    private OperatorManager settings;

    private SdcardNotifier(Context context) {
        this.context = context.getApplicationContext();
        settings = OperatorManager.getInstance(this.context);
        prefs = new ProfileSettingManager(this.context);
    }

    /**
     * Lazy singleton that keeps the application context rather than the caller's context.
     */
    private static SdcardNotifier instance;

    public static SdcardNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new SdcardNotifier(context);
        }
        return instance;
    }

    /**
     * The notification is built only when storage is not both mounted and permitted, so with
     * permission this means no storage; without permission, the text depends on whether storage is
     * mounted.
     */
    private int getMessageResId(boolean hasStoragePermission, boolean storageMounted) {
        if (hasStoragePermission) {
            return R.string.no_sdcard_notification_content_text;
        }

        if (storageMounted) {
            return R.string.no_storage_permission_notification_content_text;
        }

        return R.string.no_sdcard_permission_notification_content_text;
    }

    private boolean shouldNotify(boolean hasStoragePermission, boolean storageMounted, Context context) {
        // One named operator never gets the notification or the service start.
        if ("Chameleon".equals(OperatorManager.getInstance(context).getCurrentOperator())) {
            return false;
        }

        if (settings.needsReinstallResources()) {
            return true;
        }

        // When preinstall is marked finished and storage is permitted or mounted, the
        // external-content step is checked too. If that step is unfinished, the preinstall flag is
        // cleared, so later calls also report unfinished.
        boolean finished = prefs.isFinishPreinstall();
        if (finished && (hasStoragePermission || storageMounted)) {
            finished = prefs.isFinishExternalContentPreinstall();
            if (!finished) {
                prefs.setFinishPreinstall(false);
            }
        }
        return !finished;
    }

    private void notifyUser(boolean immediately) {
        boolean hasStoragePermission = PermissionUtil.hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission, nothing happens unless the call is immediate.
        if (!immediately && !hasStoragePermission) {
            return;
        }
        boolean storageMounted = StorageUtil.isStorageMounted();
        if (storageMounted && hasStoragePermission) {
            // With storage mounted and permission granted, the preinstall service is started with
            // its boolean extra set, and no notification is shown.
            Intent svc = new Intent(context, PreinstallService.class);
            svc.setAction("jp.norvemex.mb.mail.preinstall.PREINSTALL");
            svc.putExtra("preinstall_anyaway", true);
            ServiceStarter.startService2(context, svc);
            return;
        }

        ProfileSettingManager prefs = new ProfileSettingManager(context);
        // The notified flag limits this to a single post, using id 300; the flag is set right
        // after posting.
        if (prefs.isNosdcardNotified()) {
            return;
        }

        Notification.Builder notificationBuilder = new Notification.Builder(context);
        int contentTextId = getMessageResId(hasStoragePermission, storageMounted);
        notificationBuilder.setSmallIcon(R.drawable.ic_alert_failed);
        notificationBuilder.setContentTitle(context.getResources().getString(
                R.string.no_sdcard_notification_content_title));
        notificationBuilder.setContentText(context.getResources().getString(contentTextId));
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        notificationBuilder.setTicker(context.getResources()
                .getString(R.string.no_sdcard_notification_content_title)
                + "\n" + context.getResources().getString(contentTextId));
        notificationBuilder.setAutoCancel(true);

        MessagingNotification.notifyNotification(context, 300, notificationBuilder.getNotification());
        prefs.setNosdcardNotified();
    }

    public synchronized void onStorageChanged(boolean hasPermission, boolean storageMounted, boolean immediately) {
        if (shouldNotify(hasPermission, storageMounted, context)) {
            notifyUser(immediately);
        }
    }
}
