/*
 * Schedules resends for messages, using a retry_count stored in each message row and a
 * BackoffPolicy to choose the delay. scheduleRetry does the core work. It reads the row and checks
 * the exact-alarm permission and the permission for the message type. It then either sets status 3
 * and posts a failure notification, or sets status 4 and arms an AlarmManager alarm or starts the
 * send service at once. Alarms are set and cancelled with PendingIntents from createSendIntent, so
 * both sides must build them the same way. Toasts go through a Handler on the main looper, and one
 * shared instance holds the application context and an in-memory set of pending URIs.
 */
package app.reservation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.database.ContentHelper;

import java.util.HashSet;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.hwentry.HWIntentReceiver;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;
import jp.norvemex.mb.mail.ui.ConfirmResendDialogActivity;

import mail.util.FlagUtil;
import mail.util.LogUtil;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;
import mail.util.MessageUtil;

public class RetryScheduler {
    /**
     * Lazily created by getInstance and kept in a static field, so it lasts as long as the
     * process.
     */
    private static RetryScheduler instance = null;
    private final ContentResolver contentResolver;
    private final Context context;
    private RetryHandler retryHandler;
    /**
     * In-memory only and changed only through addPending and removePending, so its contents are
     * lost when the process ends; scheduling never reads or writes it.
     */
    private HashSet<Uri> pendingUris = new HashSet<>();

    /**
     * Type 2 targets SmsReceiverService and any other type targets MailService with the row id as
     * mail_id. The request code is 0 for every message, and extras do not count in PendingIntent
     * matching. Intents therefore differ only by action, data URI and component, which lets
     * cancelRetryAlarm and cancelAllAlarms rebuild an equal intent to cancel an armed alarm.
     */
    private PendingIntent createSendIntent(Uri uri, int type) {
        Intent intent;
        LogUtil.flowOut("RetryScheduler", "createOperation");
        if (type == 2) {
            intent = new Intent("jp.norvemex.mb.decoremail.transaction.SEND_SMS", uri, this.context, SmsReceiverService.class);
        } else {
            intent = new Intent("jp.norvemex.mb.decoremail.SEND_MAIL", uri, this.context, MailService.class);
            intent.putExtra("mail_id", ContentUris.parseId(uri));
        }
        // Set on both branches; as an extra it plays no part in matching the PendingIntent for
        // cancellation.
        intent.putExtra("is_retrying", true);
        PendingIntent pendingIntent = MessageUtil.isOreoOrLater() ? PendingIntent.getForegroundService(this.context, 0, intent, FlagUtil.withMutableFlag(1073741824)) : PendingIntent.getService(this.context, 0, intent, FlagUtil.withMutableFlag(1073741824));
        LogUtil.flowIn("RetryScheduler", "createOperation");
        return pendingIntent;
    }

    /**
     * The show intent of the alarm-clock entry opens HWIntentReceiver as an activity flagged as
     * launched from the alarm clock. The URI's hashCode is the request code, so each message gets
     * its own entry, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private PendingIntent createViewAlarmClockIntent(Uri uri) {
        LogUtil.flowOut("RetryScheduler", "createViewAlarmClockOperation");
        Intent intent = new Intent(this.context, HWIntentReceiver.class);
        intent.putExtra("jp.norvemex.mb.mail.hwentry_launch_from_alarm_clock", true);
        LogUtil.flowIn("RetryScheduler", "createViewAlarmClockOperation");
        return PendingIntent.getActivity(this.context, uri.hashCode(), intent, FlagUtil.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static RetryScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new RetryScheduler(context);
        }
        return instance;
    }

    /**
     * Only the application context is kept in the singleton. The handler is bound to the main
     * looper so background callers can still request toasts.
     */
    private RetryScheduler(Context context) {
        this.context = context.getApplicationContext();
        this.contentResolver = context.getContentResolver();
        this.retryHandler = new RetryHandler(this.context.getMainLooper());
    }

    /**
     * Maps message codes to short toasts on the main thread: 1 shows message_queued, 2 the
     * SMS-permission notice, 3 the modify-system-settings notice and 4 the alarm-permission
     * notice. Any other code is only logged.
     */
    private final class RetryHandler extends Handler {
        public RetryHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message message) {
            Context applicationContext;
            // i first holds the message code and is then reused for the string resource id passed
            // to makeToast.
            int i = message.what;
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            Log.w("RetryScheduler", "message.what = " + message.what);
                            return;
                        }
                        applicationContext = RetryScheduler.this.context.getApplicationContext();
                        i = R.string.alarm_permission_for_resend_mail;
                    } else {
                        applicationContext = RetryScheduler.this.context.getApplicationContext();
                        i = R.string.no_modify_system_settings_permission_for_resend_mail;
                    }
                } else {
                    applicationContext = RetryScheduler.this.context.getApplicationContext();
                    i = R.string.no_sms_permission_for_resend_sms;
                }
            } else {
                applicationContext = RetryScheduler.this.context.getApplicationContext();
                i = R.string.message_queued;
            }
            MessageUtil.makeToast(applicationContext, i, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For type 1 this returns shouldShowUpgradeNotice. For type 2 it is true only when airplane
     * mode is off and isNoAccountSet holds, and any other type gives false. scheduleRetry uses it
     * to choose an immediate send over an alarm.
     */
    private boolean canSendByType(int type) {
        if (type == 1) {
            return MessageUtil.shouldShowUpgradeNotice(this.context);
        }
        if (type == 2) {
            return !MessageUtil.isAirplaneModeOn(this.context) && MessageUtil.isNoAccountSet();
        }
        return false;
    }

    /**
     * increaseRetryIndex adds one to the stored retry_count before use, toast asks for
     * message_queued when an alarm is armed, and needReminder asks for a permission toast when a
     * check fails. Returns true when the row was rescheduled or sent at once. Returns false for a
     * null URI, a missing or ambiguous row, a failed permission check or exhausted steps. Example:
     * retry_count 2 with increaseRetryIndex gives retryIndex 3; with a 3-step policy, 3 >= 3 sets
     * status 3 and returns false.
     */
    private boolean scheduleRetry(Uri uri, boolean increaseRetryIndex, boolean toast, boolean needReminder) {
        if (uri == null) {
            return false;
        }
        Cursor cursor = ContentHelper.query(this.context, this.contentResolver, uri, null, null, null, null);
        if (cursor != null) {
            try {
                // Only a single matching row is acted on; zero or several rows fall through to the
                // final return false.
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    int retryIndex = cursor.getInt(cursor.getColumnIndexOrThrow("retry_count"));
                    if (increaseRetryIndex) {
                        retryIndex++;
                    }
                    Log.d("RetryScheduler", "start scheduleRetry: retryIndex=" + retryIndex + ",uri=" + uri + " increaseRetryIndex=" + increaseRetryIndex);
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
                    // Ends up holding the result of the permission checks below; false makes any
                    // retry impossible regardless of the step count.
                    boolean hasAccount = true;
                    // Before Android S no exact-alarm permission is needed; from S on it must be
                    // granted before the type check runs. Type 1 then needs modify-system-settings
                    // and every other type needs READ_SMS.
                    if (!MessageUtil.isAndroidSOrLater() || PermissionUtil.hasExactAlarmPermission(this.context)) {
                        if (1 == type) {
                            hasAccount = PermissionUtil.canModifySystemSettings(this.context);
                            if (!hasAccount) {
                                Log.d("RetryScheduler", "ScheduleRetry: Skip, no Modify system settings permission");
                                if (needReminder) {
                                    this.retryHandler.sendEmptyMessage(3);
                                }
                            }
                        } else {
                            hasAccount = PermissionUtil.hasPermission(this.context, "android.permission.READ_SMS");
                            if (!hasAccount) {
                                Log.d("RetryScheduler", "ScheduleRetry: Skip, no sms permission");
                                if (needReminder) {
                                    this.retryHandler.sendEmptyMessage(2);
                                }
                            }
                        }
                    } else {
                        hasAccount = false;
                        LogUtil.debug("RetryScheduler", "ScheduleRetry: Skip, no alarm permission or not ignore battery optimizations");
                        if (needReminder) {
                            this.retryHandler.sendEmptyMessage(4);
                        }
                    }
                    // Built with the new index. getStepCount bounds the number of retries and
                    // getDelay supplies the wait used for the alarm below.
                    BackoffPolicy backoffPolicy = new BackoffPolicy(this.context, retryIndex);
                    if (!hasAccount || retryIndex >= backoffPolicy.getStepCount()) {
                        // Retrying is not possible: mark the message as failed
                        MessageDbWrapper.setStatus(this.context, uri, 3);
                        // Notification 220 is the same id that cancelRetryAlarm clears.
                        MessagingNotification.notifySendFailedDefault(this.context, true, null);
                        MessagingNotification.cancelNotification(this.context, 220);
                        return false;
                    } else {
                        // cancelAllAlarms and rescheduleOnBoot select rows by status 4, so every
                        // row scheduled here is given it, whether by alarm or by immediate send.
                        MessageDbWrapper.setStatus(this.context, uri, 4);
                        ContentValues contentValues = new ContentValues(2);
                        long currentTimeMillis = System.currentTimeMillis();
                        contentValues.put("retry_count", Integer.valueOf(retryIndex));
                        // The send runs at once only when all of these hold: the index was
                        // increased, the send-confirm preference is on (default true),
                        // canSendByType allows it and isNoAccountSet is true. Otherwise an alarm
                        // is armed. A call with increaseRetryIndex false, as from checkRetry,
                        // therefore always takes the alarm path.
                        if (!increaseRetryIndex || !PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("pref_key_smail_send_confirm", true) || !canSendByType(type) || !MessageUtil.isNoAccountSet()) {
                            // Absolute wall-clock time; e.g. a 60000 ms delay at time T gives T +
                            // 60000, stored in retry_at and used for the alarm.
                            long delay = backoffPolicy.getDelay() + currentTimeMillis;
                            contentValues.put("retry_at", Long.valueOf(delay));
                            setRetryAlarm(uri, delay, type);
                            if (toast) {
                                this.retryHandler.sendEmptyMessage(1);
                            }
                        } else {
                            Log.d("RetryScheduler", "ScheduleRetry immediately:isNetworkAvailable:" + true + ", isInService:" + MessageUtil.isNoAccountSet());
                            // retry_at records the attempt time so the row still has a value after
                            // a restart, where rescheduleOnBoot moves any row with a past retry_at
                            // to status 3.
                            contentValues.put("retry_at", Long.valueOf(currentTimeMillis));
                            MessagingNotification.notifyOngoing(this.context);
                            if (type == 2) {
                                ServiceStarter.startService2(this.context, new Intent("jp.norvemex.mb.decoremail.transaction.SEND_SMS", uri, this.context, SmsReceiverService.class));
                            } else {
                                Intent intent = new Intent("jp.norvemex.mb.decoremail.SEND_MAIL", uri, this.context, MailService.class);
                                intent.putExtra("mail_id", ContentUris.parseId(uri));
                                ServiceStarter.startService2(this.context, intent);
                            }
                        }
                        // retry_count and retry_at are written in one update after the status
                        // change; the URI names the single row, so no selection is given.
                        ContentHelper.update(this.context, this.contentResolver, uri, contentValues, (String) null, (String[]) null);
                    }
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Every caller in this class checks the exact-alarm permission on Android S and later before
     * calling, so this method does not check it again.
     */
    @SuppressLint({"ScheduleExactAlarm"})
    private void setRetryAlarm(Uri uri, long triggerAt, int type) {
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
        // When isEnabled holds, an alarm clock is used, which also exposes
        // createViewAlarmClockIntent to the user; otherwise a plain AlarmManager.set is used,
        // which the system may deliver late.
        if (MessageUtil.isEnabled()) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, createViewAlarmClockIntent(uri)), createSendIntent(uri, type));
        } else {
            alarmManager.set(1, triggerAt, createSendIntent(uri, type));
        }
        if (Log.isLoggable("Mail.transaction", 2)) {
            Log.v("Mail.transaction", "Next retry is scheduled at " + (triggerAt - System.currentTimeMillis()) + "ms from now");
        }
        // Called after each alarm is armed, from every path that reaches this method.
        MessagingNotification.notifyOngoing(this.context);
    }

    /**
     * Rebuilds the send PendingIntent of every status-4 row from its _id and msg_type and cancels
     * it. The rows themselves are not updated and stay in status 4.
     */
    public void cancelAllAlarms() {
        String[] selectionArgs = {String.valueOf(4)};
        Cursor cursor = ContentHelper.query(this.context, this.context.getContentResolver(), MailContract.Message2.allMessageListUri, new String[]{"_id", "msg_type"}, "status=?", selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    AlarmManager alarmManager = (AlarmManager) this.context.getSystemService("alarm");
                    while (cursor.moveToNext()) {
                        // The URI is built on allMessageUri, as in rescheduleOnBoot; the rebuilt
                        // intent matches an armed alarm only if its data URI is equal to the one
                        // used when arming.
                        alarmManager.cancel(createSendIntent(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, cursor.getLong(0)), cursor.getInt(1)));
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    public void cancelRetry(Uri uri, int type) {
        cancelRetryAlarm(uri, type, true);
    }

    /**
     * The same URI and type used when arming are needed, because type selects the action and
     * component of the intent. clearNotification also removes notification 220.
     */
    public void cancelRetryAlarm(Uri uri, int type, boolean clearNotification) {
        ((AlarmManager) this.context.getSystemService("alarm")).cancel(createSendIntent(uri, type));
        if (clearNotification) {
            MessagingNotification.cancelNotification(this.context, 220);
        }
    }

    /**
     * Returns retry_count for a single matching row, and 0 when the query yields null or does not
     * return exactly one row.
     */
    public int getRetryCount(Uri uri) {
        Cursor cursor = ContentHelper.query(this.context, this.contentResolver, uri, new String[]{"retry_count"}, (String) null, (String[]) null, (String) null);
        if (cursor == null) {
            return 0;
        }
        try {
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            cursor.close();
        }
    }

    public boolean isPending(Uri uri) {
        return this.pendingUris.contains(uri);
    }

    public void removePending(Uri uri) {
        this.pendingUris.remove(uri);
    }

    public void addPending(Uri uri) {
        this.pendingUris.add(uri);
    }

    /**
     * AlarmManager alarms do not survive a reboot, so status-4 rows are re-armed for their stored
     * retry_at, not for a fresh backoff delay. Example: a retry_at 5 minutes ahead is re-armed for
     * that same instant, while a retry_at already passed turns the row to status 3.
     */
    public void rescheduleOnBoot() {
        LogUtil.traceOut("RetryScheduler", "scheduleByBootComplete");
        Cursor query = ContentHelper.query(this.context, this.contentResolver, MailContract.Message2.allMessageListUri, new String[]{"_id", "retry_at", "msg_type"}, "status=4", (String[]) null, (String) null);
        Uri messageUri;
        if (query != null) {
            try {
                while (query.moveToNext()) {
                    // Taken inside the loop so each row is compared with the time at which it is
                    // read.
                    long currentTimeMillis = System.currentTimeMillis();
                    long retryAt = query.getLong(query.getColumnIndexOrThrow("retry_at"));
                    long id = query.getLong(query.getColumnIndexOrThrow("_id"));
                    messageUri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id);
                    if (currentTimeMillis < retryAt) {
                        int type = query.getInt(query.getColumnIndexOrThrow("msg_type"));
                        // Without permission, each future row is marked 3 and gets no alarm.
                        if (!MessageUtil.isAndroidSOrLater() || PermissionUtil.hasExactAlarmPermission(this.context)) {
                            setRetryAlarm(messageUri, retryAt, type);
                        } else {
                            LogUtil.debug("RetryScheduler", "setRetryAlarm: Skip, no alarm permission or not ignore battery optimizations");
                            MessageDbWrapper.setStatus(this.context, messageUri, 3);
                            MessagingNotification.notifyResendFailed(this.context);
                            continue;
                        }
                    } else {
                        // A past retry_at gets status 3 with no notification, unlike the
                        // permission case above.
                        MessageDbWrapper.setStatus(this.context, messageUri, 3);
                    }
                }
            } finally {
                query.close();
            }
        }
        LogUtil.traceIn("RetryScheduler", "scheduleByBootComplete");
    }

    /**
     * Arms a retry 10000 ms (10 seconds) from now, without touching retry_count or retry_at.
     * Without exact-alarm permission on Android S and later, it sets status 3 and posts a
     * resend-failed notification instead.
     */
    public void scheduleInBackground(Uri uri, int type) {
        LogUtil.traceOut("RetryScheduler", "scheduleFireByBackground");
        if (MessageUtil.isAndroidSOrLater() && !PermissionUtil.hasExactAlarmPermission(this.context)) {
            LogUtil.debug("RetryScheduler", "setRetryAlarm: Skip, no alarm permission or not ignore battery optimizations");
            MessageDbWrapper.setStatus(this.context, uri, 3);
            MessagingNotification.notifyResendFailed(this.context);
        } else {
            setRetryAlarm(uri, System.currentTimeMillis() + 10000L, type);
        }
        LogUtil.traceIn("RetryScheduler", "scheduleFireByBackground");
    }

    /**
     * Counts a new attempt, so retry_count rises by one before the step limit is checked.
     */
    public boolean retryMessage(Uri uri, boolean toast, boolean needReminder) {
        return scheduleRetry(uri, true, toast, needReminder);
    }

    /**
     * A first resend (retry_count 0) asks for confirmation when the send-confirm preference is on
     * (default true); with the preference off it retries with toast and reminders. Later resends
     * retry with neither.
     */
    public void resendMessage(Uri messageUri) {
        if (getRetryCount(messageUri) == 0) {
            if (PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("pref_key_smail_send_confirm", true)) {
                Intent intent = new Intent(this.context, ConfirmResendDialogActivity.class);
                intent.setData(messageUri);
                // Required to start an activity from the application context, which has no task of
                // its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
                return;
            }
            retryMessage(messageUri, true, true);
            return;
        }
        retryMessage(messageUri, false, false);
    }

    /**
     * Re-evaluates the row without raising retry_count and without toasts or reminders; when
     * scheduling succeeds it always arms an alarm.
     */
    public boolean checkRetry(Uri uri) {
        return scheduleRetry(uri, false, false, false);
    }
}
