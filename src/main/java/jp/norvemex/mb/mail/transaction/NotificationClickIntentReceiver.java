/*
 * Handles a tap on an app notification. First it runs a side effect chosen by
 * extra_notification_id, then it opens an activity. While the app is preparing or
 * BlockTaskOngoingHelper reports blocking, only the launcher intent is opened. Otherwise target
 * type 4 without data stops with no activity, and type 5 with update state 2 shows a storage-full
 * toast and stops. Any other case starts the notification's expected intent, or the inbox entry
 * intent if there is none.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.prefs.ProfileSettingManager;

import mail.util.BlockTaskOngoingHelper;
import mail.util.IntentUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.R;

public class NotificationClickIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        int notificationId = intent.getIntExtra("extra_notification_id", -1);
        // Only ids 230 and 203 have a side effect. A missing id reads as -1 and falls to default.
        switch (notificationId) {
            case 230:
                MessageUtil.sendDialogFinishWithTypeTwo(context);
                break;
            case 203:
                MessageUtil.clearAllNewArrivedFlags(context);
                break;
            default:
                break;
        }

        IntentUtil.startTrickActivity(context);

        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        if (profileSettingManager.isPreparingApp()) {
            Intent i = MessageUtil.createLauncherIntent(context);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return;
        }
        if (BlockTaskOngoingHelper.isBlocking()) {
            Intent i = MessageUtil.createLauncherIntent(context);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return;
        }

        int targetIntentType = intent.getIntExtra("extra_target_intent_type", -1);

        // A missing target type reads as -1 and skips both checks.
        if (targetIntentType == 4) {
            Uri uri = intent.getData();
            if (uri == null) {
                // no data to open
                return;
            }
        } else if (targetIntentType == 5) {
            if (MessageUtil.getUpdateState(context) == 2) {
                MessageUtil.makeToast(context, R.string.storage_full_warning, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent i = MessageUtil.getExpectedIntentForNotification(context, intent, true);
        if (i == null) {
            // The fallback carries every extra of the click intent. It adds the data URI only for
            // type 4 and marks the launch as coming from a notification.
            i = MessageUtil.getInboxEntryIntent(context);
            i.putExtras(intent);

            if (4 == targetIntentType) {
                i.setData(intent.getData());
            }

            i.putExtra("jp.norvemex.mb.mail.transaction_launch_from_notification", true);
        }
        // Needed because a receiver context has no activity task to start into.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
