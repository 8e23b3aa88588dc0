/*
 * Handles replies and progress broadcasts for a restore or migration. Each result is stored in
 * static state on DecoreMailApp and re-broadcast under a short dot-prefixed action for other parts
 * of the app. onReceive hands each intent to dispatchResponse, which switches on the action. A
 * start-activity reply goes instead to startBackupService, which rebuilds an activity intent from
 * nested extras and launches it. Cases that break out of the switch also store the error-code
 * extra and send the re-broadcast, limited to this app's package on Android 14 or later.
 */
package jp.norvemex.mb.mail.backup.api.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import mail.util.LogUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.ui.PreferenceMailSaveLoadActivity;

import app.prefs.ProfileSettingManager;

public class PlusMessageMigrationReceiver extends BroadcastReceiver {
    /**
     * Null intents and null actions are logged and dropped. An action matching no case still
     * reaches the error-code store and the broadcast below, with no action set on broadCastIntent.
     */
    private void dispatchResponse(Intent intent, Context context) {
        LogUtil.flowOut("PMMigrationReceiver", "plusMessageDumpIntent");
        if (intent == null) {
            LogUtil.debug("PMMigrationReceiver", "intent == null");
            LogUtil.flowIn("PMMigrationReceiver", "plusMessageDumpIntent");
            return;
        }
        long totalDone;
        long totalCount;
        long threadTotalCount;
        Intent broadCastIntent = new Intent();
        String action = intent.getAction();
        LogUtil.debug("PMMigrationReceiver", "action = " + action);
        if (action == null) {
            LogUtil.debug("PMMigrationReceiver", "action == null");
            LogUtil.flowIn("PMMigrationReceiver", "plusMessageDumpIntent");
            return;
        }
        String threadTitle;
        boolean responseStatus;
        ProfileSettingManager profilesetting;
        switch (action) {
            case "jp.norvemex.mb.plusmessage.action.RESPONSE_START_ACTIVITY":
                LogUtil.debug("PMMigrationReceiver", "RESPONSE_START_ACTIVITY");
                startBackupService(context, intent);
                LogUtil.flowIn("PMMigrationReceiver", "plusMessageDumpIntent");
                return;
            case "jp.norvemex.mb.plusmessage.action.RESPONSE_RCS_STATUS":
                LogUtil.debug("PMMigrationReceiver", "RESPONSE_RCS_STATUS");
                // When the sender omits the status, the fallback value is stored unchanged.
                int rcsStatus = intent.getIntExtra("jp.norvemex.mb.plusmessage.EXTRA_RCS_STATUS", 9999);
                LogUtil.debug("PMMigrationReceiver", "EXTRA_RCS_STATUS = " + rcsStatus);
                // The re-broadcast actions have no package prefix, so listeners must register for
                // these exact dot-prefixed strings.
                broadCastIntent.setAction(".action.RESPONSE_RCS_STATUS");
                DecoreMailApp.setRcsStatus(rcsStatus);
                break;
            case "jp.norvemex.mb.plusmessage.action.NOTIFY_PROGRESS":
                LogUtil.debug("PMMigrationReceiver", "NOTIFY_PROGRESS");
                // Of these values only totalDone, taken from the per-thread done extra, is stored;
                // the other counts and the thread name are read only for logging.
                threadTotalCount = intent.getLongExtra("jp.norvemex.mb.plusmessage.EXTRA_THREAD_TOTAL_COUNT", 0);
                totalDone = intent.getLongExtra("jp.norvemex.mb.plusmessage.EXTRA_THREAD_TOTAL_DONE", 0);
                totalCount = intent.getLongExtra("jp.norvemex.mb.plusmessage.EXTRA_TOTAL_COUNT", 0);
                long totalDone2 = intent.getLongExtra("jp.norvemex.mb.plusmessage.EXTRA_TOTAL_DONE", 0);
                threadTitle = intent.getStringExtra("jp.norvemex.mb.plusmessage.EXTRA_THREAD");
                LogUtil.debug("PMMigrationReceiver", "EXTRA_THREAD_TOTAL_COUNT = " + threadTotalCount);
                LogUtil.debug("PMMigrationReceiver", "EXTRA_THREAD_TOTAL_DONE = " + totalDone);
                LogUtil.debug("PMMigrationReceiver", "EXTRA_TOTAL_COUNT = " + totalCount);
                LogUtil.debug("PMMigrationReceiver", "EXTRA_TOTAL_DONE = " + totalDone2);
                LogUtil.debug("PMMigrationReceiver", "EXTRA_THREAD = " + threadTitle);
                broadCastIntent.setAction(".action.NOTIFY_PROGRESS");
                DecoreMailApp.setMigrationProgressDone(totalDone);
                break;
            case "jp.norvemex.mb.plusmessage.action.FINISH_RESTORE":
                LogUtil.debug("PMMigrationReceiver", "ACTION_FINISH_RESTORE");
                responseStatus = intent.getBooleanExtra("jp.norvemex.mb.plusmessage.EXTRA_RESPONSE_STATUS", false);
                int migrationStatus = intent.getIntExtra("jp.norvemex.mb.plusmessage.EXTRA_RESPONSE_ERROR_CODE", 0);
                // A failed finish carrying error code 4003 also calls sendCancelRestoreBroadcast
                // before the status is recorded. Any other failure only records the status.
                if (!responseStatus && migrationStatus == 4003) {
                    PreferenceMailSaveLoadActivity.sendCancelRestoreBroadcast(context);
                }
                LogUtil.debug("PMMigrationReceiver", "EXTRA_RESPONSE_STATUS = " + responseStatus);
                broadCastIntent.setAction(".action.FINISH_RESTORE");
                DecoreMailApp.setFinishRestoreSucceeded(responseStatus);
                break;
            case "jp.norvemex.mb.plusmessage.action.RESPONSE_RESTORE":
                LogUtil.debug("PMMigrationReceiver", "RESPONSE_RESTORE");
                responseStatus = intent.getBooleanExtra("jp.norvemex.mb.plusmessage.EXTRA_RESPONSE_STATUS", false);
                LogUtil.debug("PMMigrationReceiver", "EXTRA_RESPONSE_STATUS = " + responseStatus);
                broadCastIntent.setAction(".action.RESPONSE_RESTORE");
                DecoreMailApp.setRestoreAccepted(responseStatus);
                break;
            case "jp.norvemex.mb.plusmessage.action.RESPONSE_CANCEL_RESTORE":
                LogUtil.debug("PMMigrationReceiver", "ACTION_RESPONSE_CANCEL_RESTORE");
                // If the stored migration status equals the ordinal of
                // SEND_RESTORE_CANCEL_REQUEST_ON_FORCE_STOP, the reply is dropped without updating
                // state or re-broadcasting. The match is by ordinal, so reordering that enum
                // changes which stored value matches.
                profilesetting = new ProfileSettingManager(context);
                if (profilesetting.getMigrationStatus() != PreferenceMailSaveLoadActivity.MigrationStatus.SEND_RESTORE_CANCEL_REQUEST_ON_FORCE_STOP.ordinal()) {
                    responseStatus = intent.getBooleanExtra("jp.norvemex.mb.plusmessage.EXTRA_RESPONSE_STATUS", false);
                    LogUtil.debug("PMMigrationReceiver", "EXTRA_RESPONSE_STATUS = " + responseStatus);
                    broadCastIntent.setAction(".action.RESPONSE_CANCEL_RESTORE");
                    DecoreMailApp.setCancelRestoreSucceeded(responseStatus);
                    break;
                }
                LogUtil.flowIn("PMMigrationReceiver", "plusMessageDumpIntent");
                return;
        }
        // Read for every action that reaches this point, defaulting to 0 when absent; for
        // FINISH_RESTORE this is the same extra checked above.
        int errorCode = intent.getIntExtra("jp.norvemex.mb.plusmessage.EXTRA_RESPONSE_ERROR_CODE", 0);
        DecoreMailApp.setMigrationErrorCode(errorCode);
        // On Android 14 or later the broadcast is made explicit to this package, so only receivers
        // in this app get it; earlier versions send it implicitly.
        if (MessageUtil.isAndroid14OrLater()) {
            broadCastIntent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(broadCastIntent);
        LogUtil.debug("PMMigrationReceiver", "EXTRA_RESPONSE_ERROR_CODE = " + errorCode);
        LogUtil.debug("PMMigrationReceiver", "EXTRA_RESPONSE_ERROR_MSG = " + intent.getStringExtra("jp.norvemex.mb.plusmessage.EXTRA_RESPONSE_ERROR_MSG"));
        LogUtil.flowIn("PMMigrationReceiver", "plusMessageDumpIntent");
    }

    /**
     * Requires extras on the intent. The start-activity action names the activity to launch, and
     * the intent is pinned to the plusmessage package.
     */
    private void startBackupService(Context context, Intent intent) {
        LogUtil.flowOut("PMMigrationReceiver", "startBackupService");
        Bundle bundle = intent.getExtras();
        String actionName = bundle.getString("jp.norvemex.mb.plusmessage.EXTRA_START_ACTIVITY_ACTION");
        LogUtil.debug("PMMigrationReceiver", ".EXTRA_START_ACTIVITY_ACTION = " + actionName);
        Intent backupServiceIntent = new Intent(actionName);
        backupServiceIntent.setPackage("jp.norvemex.mb.plusmessage");
        if (bundle.containsKey("jp.norvemex.mb.plusmessage.EXTRA_START_ACTIVITY_FLAGS")) {
            // The four URI-grant flags are masked out of the sender's flags, so none of these
            // grants can come through this value. For example, NEW_TASK combined with
            // READ_URI_PERMISSION leaves only NEW_TASK.
            int activityFlags = bundle.getInt("jp.norvemex.mb.plusmessage.EXTRA_START_ACTIVITY_FLAGS")
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            LogUtil.debug("PMMigrationReceiver", ".EXTRA_START_ACTIVITY_FLAGS = " + activityFlags);
            backupServiceIntent.addFlags(activityFlags);
        }
        Bundle activityExtra = bundle.getBundle("jp.norvemex.mb.plusmessage.EXTRA_START_ACTIVITY_EXTRAS");
        if (activityExtra != null) {
            LogUtil.debug("PMMigrationReceiver", ".EXTRA_START_ACTIVITY_EXTRAS is not empty.");
            backupServiceIntent.putExtras(activityExtra);
            // After the nested extras are copied, URIs the sender placed under EXTRA_STREAM or
            // MediaStore.EXTRA_OUTPUT are not passed to the launched activity.
            backupServiceIntent.removeExtra(Intent.EXTRA_STREAM);
            backupServiceIntent.removeExtra(MediaStore.EXTRA_OUTPUT);
        }
        context.startActivity(backupServiceIntent);
        LogUtil.flowIn("PMMigrationReceiver", "startBackupService");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dispatchResponse(intent, context);
    }
}
