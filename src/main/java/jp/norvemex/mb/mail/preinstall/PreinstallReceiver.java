/*
 * Reacts to external storage being mounted or unmounted, and does work only when the app's
 * background-task flag is set. On mount it restarts the decoration image watchers. Then, if write
 * permission is held, it refreshes the images when both preinstall steps are recorded as done, or
 * otherwise starts PreinstallService to run the preinstall. On unmount it refreshes the images
 * when storage is no longer available and write permission is held.
 */
package jp.norvemex.mb.mail.preinstall;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.prefs.ProfileSettingManager;

import mail.util.DecoreImageManager3;
import mail.util.LogUtil;
import mail.util.MailLog;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;
import mail.util.StorageUtil;

import jp.norvemex.mb.mail.DecoreMailApp;

public class PreinstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.traceOut("PreinstallReceiver", "onReceive");
        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.debug("PreinstallReceiver", "Not owner, abort: " + intent);
            LogUtil.traceIn("PreinstallReceiver", "onReceive");
            return;
        }

        String action = intent.getAction();
        LogUtil.debug("PreinstallReceiver", "action : " + action);

        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            LogUtil.debug("PreinstallReceiver", "Received ACTION_MEDIA_MOUNTED Intent: " + intent);

            MailLog.logDebug("DecoreImageManager", "Storage MOUNTED, reset observers.");
            // Stopping before starting resets the watchers, so they attach again after the storage
            // comes back.
            DecoreImageManager3.getInstance(context).stopWatching();
            DecoreImageManager3.getInstance(context).startWatching();

            if (PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ProfileSettingManager profile = new ProfileSettingManager(context);
                boolean preinstallDone = profile.isFinishPreinstall();
                boolean externalPreinstallDone = profile.isFinishExternalContentPreinstall();
                // The preinstall is skipped only when both the internal and the external flag are
                // set; if either is missing, the whole preinstall is requested.
                if (preinstallDone && externalPreinstallDone) {
                    String msg = "Storage MOUNTED, no need preinstall, start to refresh deco image.";
                    LogUtil.debug("DecoreImageManager", msg);
                    DecoreImageManager3.getInstance(context).requestRefresh();
                } else {
                    Intent serviceIntent = new Intent(context, PreinstallService.class);
                    serviceIntent.setAction("jp.norvemex.mb.mail.preinstall.PREINSTALL");
                    // The true extra reaches PreinstallUtil.runPreinstall as its anyaway argument,
                    // carried through the service's message arg2.
                    serviceIntent.putExtra("preinstall_anyaway", true);
                    ServiceStarter.startService2(context, serviceIntent);
                }
            }
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            // The refresh happens only when StorageUtil also reports storage unavailable; the
            // unmount broadcast alone does not trigger it.
            if (!StorageUtil.isStorageAvailable()
                    && PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = "Storage UNMOUNTED, refreshDecoImage.";
                LogUtil.debug("DecoreImageManager", msg);
                DecoreImageManager3.getInstance(context).requestRefresh();
            }
        }

        LogUtil.traceIn("PreinstallReceiver", "onReceive");
    }
}
