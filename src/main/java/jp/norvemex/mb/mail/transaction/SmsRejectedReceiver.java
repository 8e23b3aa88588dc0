/*
 * Posts a notification when the system rejects an incoming SMS because message storage is full. It
 * acts only when background tasks are allowed, the device has finished setup and the action is
 * SMS_REJECTED; tapping the notification opens the message folder list.
 */
package jp.norvemex.mb.mail.transaction;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Telephony.Sms.Intents;

import mail.util.FlagUtil;
import mail.util.LogUtil;
import mail.util.OperatorManager;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.MessageFolderListActivity;

public class SmsRejectedReceiver extends BroadcastReceiver {
	private static final String TAG = "SmsRejectedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.traceOut(TAG, "onReceive");

		final String action = intent.getAction();
		LogUtil.debug(TAG, "action : " + action);
		if (!DecoreMailApp.useBackgroundTasks) {
			LogUtil.traceIn(TAG, "onReceive: Not owner, abort: " + intent);
			return;
		}

		// A missing setting reads as 0 and counts as not yet provisioned.
		final boolean isAfterSetupWizard = Settings.Secure.getInt(
				context.getContentResolver(),
				Settings.Secure.DEVICE_PROVISIONED, 0) == 1;

		if (!((isAfterSetupWizard)
				&& (Intents.SMS_REJECTED_ACTION.equals(action)))) {
			return;
		}

		// A missing "result" extra reads as -1, which is not the out-of-memory code.
		boolean outOfMemory = intent.getIntExtra("result", -1) == Intents.RESULT_SMS_OUT_OF_MEMORY;
		if (!outOfMemory) {
			/* Not out of memory. */
			LogUtil.traceIn(TAG, "onReceive: not out of memory.");
			return;
		}

		Intent messageFoldListIntent = new Intent(context, MessageFolderListActivity.class);
		messageFoldListIntent.setAction(Intent.ACTION_VIEW);
		// These flags start the list in a new task if needed and reuse an existing instance
		// instead of stacking another.
		messageFoldListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent clickIntent = PendingIntent.getActivity(context, 0, messageFoldListIntent,
				FlagUtil.withImmutableFlag(0));

		int titleId;
		int bodyId;

		if (outOfMemory) {
			titleId = R.string.sms_full_title;
			bodyId = R.string.sms_full_body;
		} else {
			titleId = R.string.sms_rejected_title;
			bodyId = R.string.sms_rejected_body;
		}

		Notification.Builder noticeBuilder = new Notification.Builder(context);
		noticeBuilder.setSmallIcon(OperatorManager.getInstance(context)
				.getIconResId("stat_sys_no_sim"));
		noticeBuilder.setContentTitle(context.getString(titleId));
		noticeBuilder.setContentText(context.getString(bodyId));
		noticeBuilder.setContentIntent(clickIntent);
		noticeBuilder.setTicker(context.getString(titleId));
		// Uses the default sound, vibration and lights.
		noticeBuilder.setDefaults(Notification.DEFAULT_ALL);

		MessagingNotification.notifyNotification(context,
				239,
				noticeBuilder.getNotification());

		LogUtil.traceIn(TAG, "onReceive");
	}
}
