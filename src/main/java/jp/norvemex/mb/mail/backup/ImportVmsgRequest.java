/*
 * Restores messages from a vMessage file named in an intent and reports progress and outcome to
 * the requesting package through ordered broadcasts that require the backup_data permission. The
 * constructor checks the request and builds a progress poller and a ResultSubscriber only when
 * every check passes; execRequest then starts that subscriber. Its producer, runRestore, waits for
 * pending requests, counts the messages, then parses and writes each one and emits it, so onNext
 * advances totalDone, which the poller reports against totalCount. The completion and error
 * listeners both release the wake lock, remove the request from RestoreHelper and call
 * notifyOnTaskFinished, while execute cancels a restore from outside.
 */
package jp.norvemex.mb.mail.backup;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.prefs.ProfileSettingManager;
import app.reservation.StorageStatusMonitor;
import app.restore.MessageNode;
import app.restore.VMessageCounter;
import app.restore.VMessageParser;

import cache.CacheCleaner;

import mail.io.StreamUtils;

import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;

import errors.BusyError;
import errors.CancelledError;
import errors.ErrorResult;
import errors.FileNotFoundError;
import errors.InvalidUriError;
import errors.MissingPathError;
import errors.StorageLowError;

import errors.ErrorInfo;

import mail.util.LogUtil;
import mail.util.MailAutoDelete;
import mail.util.MessageUtil;

import galsatra.Emitter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class ImportVmsgRequest extends BackupRestoreServiceBase.TransactionTask {
	private static final String TAG = "j";

	private final Context context;

	private final String restoreFilePath;
	private final String requestPackage;

	/**
	 * Stays -1 until runRestore has counted the file, so progress broadcasts sent before then
	 * carry -1 as the total.
	 */
	private int totalCount = -1;
	/**
	 * Advanced only in onNext, once for each message that runRestore has written and emitted.
	 */
	private int totalDone;

	private BackupRestoreServiceBase.ProgressPoller progress;

	private ResultSubscriber<MessageNode> restoreTask;

	/**
	 * Called at most once: notifyOnTaskFinished clears it after invoking it.
	 */
	private OnTaskFinishedListener taskFinishedListener;

	/**
	 * 요청된 파일 경로를 확인한다.
	 */
	ImportVmsgRequest(Context context, Intent intent) {
		LogUtil.traceOut(TAG, "ImportVmsgRequest()");
		this.context = context;

		final String ACTION_ATTRIBUTE = ".receiver.MailBroadCastReceiver";

		restoreFilePath = intent.getStringExtra("jp.norvemex.mb.mail.extra.URI_FILE");
		requestPackage = intent.getStringExtra("jp.norvemex.mb.mail.extra.PACKAGE_NAME");
		// Without a package there is nobody to reply to, so the constructor returns with progress
		// and restoreTask still null; execRequest then returns false.
		if (requestPackage == null) {
			LogUtil.traceIn(TAG, "ImportVmsgRequest() - mReqPackage == null");
			return;
		}

		// From here on, a rejected request gets an error broadcast, but progress and restoreTask
		// are still left null.
		if (restoreFilePath == null) {
			RestoreHelper.sendErrorFinishIntent(context, requestPackage, new MissingPathError());
			LogUtil.traceIn(TAG, "ImportVmsgRequest() - mRestoreFilePath == null");
			return;
		}

		ProfileSettingManager psm = new ProfileSettingManager(context);
		// A restore is refused while a backup, export or migration is running.
		if (psm.isBackupOrExportOngoing() || psm.isMigrationOngoing()) {
			RestoreHelper.sendErrorFinishIntent(context, requestPackage, new BusyError());
			LogUtil.traceIn(TAG, "ImportVmsgRequest() - Busy now.");
			return;
		}

		// Each poll sends NOTIFY_PROGRESS to the requester's component, named by the package plus
		// ".receiver.MailBroadCastReceiver", with the current totals; it returns false on every
		// call.
		progress = new BackupRestoreServiceBase.ProgressPoller() {
			@Override
			boolean isDone() {
				LogUtil.traceOut(TAG, "BackupRestoreServiceBase.Progress#progress()");

				Intent intent = new Intent();
				intent.setComponent(new ComponentName(requestPackage, requestPackage + ACTION_ATTRIBUTE));
				intent.setAction("jp.norvemex.mb.mail.action.NOTIFY_PROGRESS");
				intent.putExtra("jp.norvemex.mb.mail.extra.TOTAL_COUNT", totalCount);
				intent.putExtra("jp.norvemex.mb.mail.extra.TOTAL_DONE", totalDone);
				context.sendOrderedBroadcast(intent, "jp.norvemex.mb.mail.permission.backup_data");

				LogUtil.traceIn(TAG, "BackupRestoreServiceBase.Progress#progress()");
				return false;
			}
		};

		restoreTask = new ResultSubscriber<>(
			emitter -> runRestore(psm, context, emitter),
			new ResultSubscriber.Listener<MessageNode>() {
				@Override
				public void onComplete() {
					LogUtil.traceOut(TAG, "restoreTask - onComplete()");
					// Reached only after runRestore has already cleared the backup/restore flag,
					// so unlike onError this path does not reset it.
					progress.stopPolling();
					RestoreHelper.broadcastRestoreMessageFinish(context);
					MailPauseController.cancelPauseMailTransaction(context);
					MailPauseController.cancelPauseSMSTransaction(context);
					MailPauseController.checkSMSDelayIntent(context);
					MailPauseController.checkMailDelayIntent(context);
					MailPauseController.releaseWakeLock();
					RestoreHelper.removeRequest(self());

					Intent intent = new Intent();
					intent.setComponent(new ComponentName(requestPackage, requestPackage + ACTION_ATTRIBUTE));
					intent.setAction("jp.norvemex.mb.mail.action.FINISH_RESTORE_VMSG");
					// RESPONSE_STATUS true marks success; failures reach the requester through
					// sendErrorFinishIntent instead.
					intent.putExtra("jp.norvemex.mb.mail.extra.RESPONSE_STATUS", true);
					context.sendOrderedBroadcast(intent, "jp.norvemex.mb.mail.permission.backup_data");
					LogUtil.debug(TAG, "Restore onComplete");

					notifyOnTaskFinished();
					LogUtil.traceIn(TAG, "restoreTask - onComplete()");
				}

				@Override
				public void onSubscribe() {
					LogUtil.traceOut(TAG, "restoreTask - onSubscribe()");
					progress.startPolling();
					LogUtil.traceOut(TAG, "restoreTask - onSubscribe()");
				}

				@Override
				public void onNext(MessageNode messageNode) {
					LogUtil.traceOut(TAG, "restoreTask - onNext()");
					++totalDone;
					LogUtil.traceIn(TAG, "restoreTask - onNext()");
				}

				@Override
				public void onError(Throwable t) {
					LogUtil.traceOut(TAG, "restoreTask - onError()");
					progress.stopPolling();
					RestoreHelper.broadcastRestoreMessageFinish(context);
					MailPauseController.cancelPauseMailTransaction(context);
					MailPauseController.cancelPauseSMSTransaction(context);

					if (restoreTask != null) {
						restoreTask.dispose();
					}
					new ProfileSettingManager(context).setBackupRestoreOngoing(false);
					MailPauseController.releaseWakeLock();
					RestoreHelper.removeRequest(self());

					ErrorInfo e;
					// Throwables that are not ErrorInfo, such as the plain Throwable from a zero
					// count, are wrapped in ErrorResult with the original kept as the cause.
					if (t instanceof ErrorInfo) {
						e = (ErrorInfo) t;
					} else {
						e = new ErrorResult();
						e.initCause(t);
					}
					RestoreHelper.sendErrorFinishIntent(context, requestPackage, e);
					LogUtil.debug(TAG, "Restore onError:" + t.getMessage());

					notifyOnTaskFinished();
					LogUtil.traceIn(TAG, "restoreTask - onError()");
				}
			});

		LogUtil.traceIn(TAG, "ImportVmsgRequest()");
	}

	/**
	 * Runs as the subscriber's producer and reports only through the emitter, except on
	 * cancellation, where it removes the request and notifies the listener itself, so no error
	 * broadcast is sent.
	 */
	private void runRestore(ProfileSettingManager psm, Context context, Emitter e) {
		LogUtil.traceOut(TAG, "restoreTask - subscribe()");
		MailPauseController.acquireWakeLock(this.context);
		psm.setBackupRestoreOngoing(true);
		RestoreHelper.broadcastStartRestoreMessage(this.context);

		// Wait while requests are pending and the preset messages are not installed yet
		for (int i = 0; MailPauseController.isWaitRequests() && psm.getInstalledPresetMessageVersionCode() == 0; ) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// An interrupt caused by cancellation ends quietly; any other interrupt is
				// reported as an error.
				if (e.isCancelled()) {
					progress.stopPolling();
					RestoreHelper.removeRequest(self());
					notifyOnTaskFinished();
					LogUtil.traceIn(TAG, "restoreTask - subscribe() - interrupted.");
				} else {
					e.onError(ex);
					LogUtil.traceIn(TAG, "restoreTask - subscribe() - interrupted and error.");
				}
				return;
			}
			if (++i > 10) {
				e.onError(new ErrorResult());
				LogUtil.traceIn(TAG, "restoreTask - subscribe() - waitCount > 10");
				return;
			}
		}

		try {
			Uri fileUri = Uri.parse(restoreFilePath);
			if (fileUri.getScheme() == null || fileUri.getPath().isEmpty()) {
				e.onError(new InvalidUriError());
				LogUtil.traceIn(TAG, "restoreTask vmg - subscribe() InvalidUriError");
				return;
			}

			// Closed quietly in the finally below, whichever way the inner block exits.
			InputStream source = context.getContentResolver().openInputStream(fileUri);
			try {
				CacheCleaner.clean(context.getCacheDir());

				// The total is counted by reading the URI separately before parsing, and a cancel
				// during counting ends without an error broadcast.
				totalCount = VMessageCounter.countMessagesInUri(context, fileUri);
				if (e.isCancelled()) {
					RestoreHelper.removeRequest(self());
					notifyOnTaskFinished();
					LogUtil.traceIn(TAG, "restoreTask - subscribe()");
					return;
				}
				RestoreHelper.broadcastStartRestoreMessage(context);
				// An empty file counts as a failure, not as a successful restore of nothing.
				if (totalCount == 0) {
					e.onError(new Throwable("mMaxRestoreCount == 0"));
					LogUtil.traceIn(TAG, "restoreTask - subscribe() - mMaxRestoreCount == 0");
					return;
				}

				int progress = 0;
                RestoreHelper.RestoreWriter mailWriter = new RestoreHelper.RestoreWriter() {
                    // Messages already stored, which are then extended with each insert so that a
                    // repeat later in the same file is also skipped.
                    private ArrayList existedMessages;

                    @Override
                    public Uri insertMessage(MessageDbWrapper msg) {
                        LogUtil.traceOut(TAG, "restoreTask - onSaveMessage()");

                        Context appContext = context.getApplicationContext();
                        // -1 means no strict match; a duplicate is not inserted and yields null.
                        if (MessageUtil.findMatchingMessageIndexStrict(appContext, existedMessages, msg) == -1) {
                            msg.updateThreadId(appContext);
                            Uri msgUri = msg.insert2(appContext);
                            if (existedMessages != null) {
                                existedMessages.add(msg);
                            }
                            LogUtil.traceIn(TAG, "restoreTask - onSaveMessage() - url: " + msgUri);
                            return msgUri;
                        }
                        LogUtil.traceIn(TAG, "restoreTask - onSaveMessage() - null");
                        return null;
                    }

                    @Override
                    public void setExistedMessage(ArrayList<MessageDbWrapper> messages) {
                        LogUtil.traceOut(TAG, "restoreTask - setExistedMessage()");
                        existedMessages = messages;
                        LogUtil.traceIn(TAG, "restoreTask - setExistedMessage()");
                    }

                    @Override
                    public void writeDeliveryReport(ContentValues deliveryReport) {
                        LogUtil.traceOut(TAG, "restoreTask - onSaveDeliveryReport()");
                        context.getApplicationContext().getContentResolver().insert(MailContract.DeliveryReport.contentUri, deliveryReport);
                        LogUtil.traceIn(TAG, "restoreTask - onSaveDeliveryReport()");
                    }
                };
				// The writer must get the existing list before the first message is parsed, or
				// duplicate checks run against null.
				mailWriter.setExistedMessage(RestoreHelper.getExistedMessageList(context));

				VMessageParser parser = new VMessageParser(source, context);
				MessageNode messageNode;
				// Storage and cancellation are checked before each write, so a message is counted
				// and emitted only after restoreMessageFromVmsg returns.
				while ((messageNode = parser.readNextMessage()) != null) {
					if (StorageStatusMonitor.isStorageLow(context)) {
						e.onError(new StorageLowError());
						LogUtil.traceIn(TAG, "restoreTask - subscribe() - isStorageLowStatus()");
						return;
					}
					if (e.isCancelled()) {
						RestoreHelper.removeRequest(self());
						notifyOnTaskFinished();
						LogUtil.traceIn(TAG, "restoreTask - subscribe() - emitter.isDisposed()");
						return;
					}

					RestoreHelper.restoreMessageFromVmsg(context, mailWriter, messageNode, false);

					++progress;
					e.onNext(messageNode);
				}
				// The parser returned fewer messages than were counted, e.g. 3 read of 5 counted,
				// so the restore is treated as failed.
				if (progress < totalCount) {
					e.onError(new Throwable("progress < mMaxRestoreCount"));
					LogUtil.traceIn(TAG, "restoreTask - subscribe() - progress < mMaxRestoreCount");
					return;
				}

				// Cleared before onComplete, which does not reset the flag itself.
				psm.setBackupRestoreOngoing(false);
				e.onComplete();
			} catch (FileNotFoundException ex1) {
				e.onError(new FileNotFoundError());
			} catch (IOException ex1) {
				// An I/O failure after cancellation is treated as the cancel, not as an error.
				if (e.isCancelled()) {
					RestoreHelper.removeRequest(self());
					notifyOnTaskFinished();
				} else {
					e.onError(ex1);
				}
			} catch (SecurityException ex1) {
				e.onError(ex1);
			} finally {
				StreamUtils.closeQuietly(source);
			}
			e.onComplete();
			MailAutoDelete.getInstance(context).queryMessagesToDelete();
			new VMessageParser(source, context);
		} catch (FileNotFoundException ex1) {
			e.onError(new FileNotFoundError());
		} catch (Exception ex1) {
			if (e.isCancelled()) {
				RestoreHelper.removeRequest(self());
				notifyOnTaskFinished();
			} else {
				e.onError(ex1);
			}
		}
		LogUtil.traceIn(TAG, "restoreTask - subscribe()");
	}

	/**
	 * Releases the wake lock on every call, but fires and forgets the listener so it runs once.
	 */
	private void notifyOnTaskFinished() {
		LogUtil.flowOut(TAG, "notifyOnTaskFinished()");
		MailPauseController.releaseWakeLock();
		if (taskFinishedListener != null) {
			taskFinishedListener.onTaskFinished();
			taskFinishedListener = null;
		}
		LogUtil.flowIn(TAG, "notifyOnTaskFinished()");
	}

	@Override
	void execute() {
		LogUtil.traceOut(TAG, "cancelRequest()");
		if (progress != null) {
			progress.stopPolling();
		}

		if (restoreTask != null) {
			restoreTask.dispose();
		}

		RestoreHelper.broadcastRestoreMessageFinish(context);
		new ProfileSettingManager(context).setBackupRestoreOngoing(false);
		RestoreHelper.sendErrorFinishIntent(context, describe(), new CancelledError());
		LogUtil.traceIn(TAG, "cancelRequest()");
	}

	@Override
	String describe() {
		LogUtil.traceOut(TAG, "getRequester()");
		LogUtil.traceIn(TAG, "getRequester() - mReqPackage: " + requestPackage);
		return requestPackage;
	}

	/**
	 * Returns false when the constructor rejected the request, since restoreTask was never built;
	 * otherwise it starts runRestore through the subscriber.
	 */
	boolean execRequest() {
		LogUtil.traceOut(TAG, "execRequest()");
		if (restoreTask == null) {
			LogUtil.traceIn(TAG, "execRequest() - restoreTask == null");
			return false;
		}

		restoreTask.subscribe();
		LogUtil.traceIn(TAG, "execRequest() - true");
		return true;
	}

	void setOnTaskFinishedListener(OnTaskFinishedListener l) {
		LogUtil.traceOut(TAG, "setOnTaskFinishedListener()");
		taskFinishedListener = l;
		LogUtil.traceIn(TAG, "setOnTaskFinishedListener()");
	}

	interface OnTaskFinishedListener {
		void onTaskFinished();
	}

}
