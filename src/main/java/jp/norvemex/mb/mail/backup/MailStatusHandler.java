/*
 * Answers a mail-status request with an estimated backup size and message count, broadcast to the
 * requesting package. actionGetMailStatus keeps at most one ResultSubscriber in statusTask,
 * guarded by statusLock; its producer counts the messages, estimates the size, emits one status
 * and completes. On completion or error the task is cleared and, when the context is
 * MailStatusService, the service is stopped with the most recent start id.
 */
package jp.norvemex.mb.mail.backup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.database.ContentHelper;

import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;

import mail.util.LogUtil;

import galsatra.Emitter;

public class MailStatusHandler {
	private static final String TAG = "k";

	/**
	 * Non-null while a query is running; requests arriving then share it instead of starting
	 * another.
	 */
	private static ResultSubscriber<EstimatedMailStatus> statusTask;

	private static final Object statusLock = new Object();

	/**
	 * Overwritten by every request, so stopSelf gets the latest id and the service stops only
	 * after the newest start.
	 */
	private static int lastStartID;

	static void actionGetMailStatus(final Context context, Intent intent, final int startID) {
		LogUtil.traceOut(TAG, "actionGetMailStatus() - intent: " + intent);

		final String PACKAGE_ATTRIBUTE = "jp.norvemex.mb.mail.extra.PACKAGE_NAME";
		final String ACTION_ATTRIBUTE = ".receiver.MailBroadCastReceiver";

		final String packageName = intent.getStringExtra(PACKAGE_ATTRIBUTE);

		synchronized (statusLock) {
		lastStartID = startID;
		// A request that arrives while a task runs only updates the start id, and the answer goes
		// to the package of the request that created the task.
		if (statusTask != null) {
			LogUtil.traceIn(TAG, "actionGetMailStatus()");
			return;
		}

		statusTask = new ResultSubscriber<EstimatedMailStatus>(
			e -> queryMailStatus(context, e),
			new ResultSubscriber.Listener<EstimatedMailStatus>() {
				@Override
				public void onSubscribe() {
					LogUtil.traceOut(TAG, "actionGetMailStatus() - Task#onSubscribe()");
					LogUtil.traceIn(TAG, "actionGetMailStatus() - Task#onSubscribe()");
				}

				@Override
				public void onNext(EstimatedMailStatus status) {
					LogUtil.traceOut(TAG, "actionGetMailStatus() - Task#onNext()");

					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packageName, packageName + ACTION_ATTRIBUTE));
					intent.setAction("jp.norvemex.mb.mail.action.RESPONSE_MAIL_STATUS");
					intent.putExtra("jp.norvemex.mb.mail.extra.ESTIMATED_MBK_SIZE", status.estimatedSize);
					intent.putExtra("jp.norvemex.mb.mail.extra.ESTIMATED_MBK_MAIL_COUNT", status.mailCount);

					context.sendOrderedBroadcast(intent, "jp.norvemex.mb.mail.permission.backup_data");

					LogUtil.traceIn(TAG, "actionGetMailStatus() - Task#onNext()");
				}

				@Override
				public void onComplete() {
					LogUtil.traceOut(TAG, "actionGetMailStatus() - Task#onComplete()");
					synchronized (statusLock) {
						// Clearing under the lock lets the next request build a fresh task.
						statusTask = null;
						if (context instanceof MailStatusService) {
							((MailStatusService) context).stopSelf(lastStartID);
						}
					}
					LogUtil.traceIn(TAG, "actionGetMailStatus() - Task#onComplete()");
				}

				@Override
				public void onError(Throwable t) {
					LogUtil.traceOut(TAG, "actionGetMailStatus() - Task#onError()");
					synchronized (statusLock) {
						statusTask = null;
						if (context instanceof MailStatusService) {
							((MailStatusService) context).stopSelf(lastStartID);
						}
					}
					LogUtil.traceIn(TAG, "actionGetMailStatus() - Task#onError()");
				}
			});
		}
		statusTask.subscribe();

		LogUtil.traceIn(TAG, "actionGetMailStatus()");
	}

	static long calcBackupFileSize(Context context, int mailCount) {
		LogUtil.traceOut(TAG, "calcBackupFileSize() - mailCount: " + mailCount);

		// Attachment bytes are scaled by 4/3 and 300 bytes are added per mail; e.g. 3000
		// attachment bytes and 10 mails give 4000 + 3000 = 7000, plus the database size.
		long estimatedSize = EmailProvider.getAttachmentStorageSize(context) * 4L / 3L + mailCount * 300;
		// With no mails the database size is left out of the estimate.
		if (mailCount > 0) {
			estimatedSize += EmailProvider.getDatabaseSize(context);
		}

		LogUtil.debug(TAG, "ESTIMATED_MBK_SIZE=" + estimatedSize);
		LogUtil.traceIn(TAG, "calcBackupFileSize()");
		return estimatedSize;
	}

	synchronized static int getCurrentMessageCount(final Context context) {
		LogUtil.traceOut(TAG, "getCurrentMessageCount()");

		Cursor cursor = ContentHelper.query(context,
			context.getContentResolver(),
			MailContract.Message2.allMessageListUri,
			MailContract.Message2.idColumns,
			null, null, "Message.timeStamp asc");

		// A null cursor is reported as zero messages.
		if (cursor != null) {
			try {
				int result = cursor.getCount();
				LogUtil.traceIn(TAG, "getCurrentMessageCount() - " + result);
				return result;
			} finally {
				cursor.close();
			}
		}

		LogUtil.traceIn(TAG, "getCurrentMessageCount() - 0");
		return 0;
	}

	private static void queryMailStatus(Context context, Emitter e) {
		// Emits exactly one status, then completes, which triggers the cleanup in onComplete.
		int messageCount = getCurrentMessageCount(context);
		e.onNext(new EstimatedMailStatus(calcBackupFileSize(context, messageCount), messageCount));
		e.onComplete();
	}

	static class EstimatedMailStatus {
		int mailCount;
		long estimatedSize;

		/**
		 * The size comes first and the count second, the reverse of the field order.
		 */
		EstimatedMailStatus(long size, int count) {
			mailCount = count;
			estimatedSize = size;
		}
	}
}
