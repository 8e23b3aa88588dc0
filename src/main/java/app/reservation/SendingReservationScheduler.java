/*
 * Sends messages at a time the user chose. reserve stores the time in retry_at, sets status 7 and
 * records the cached local number as the from address (address_type 0). It then starts
 * SendingReservationService at once or arms an alarm clock for it. sendReserved rechecks status,
 * roaming, permissions and the local number, deletes the stored from address and starts the SMS or
 * mail service; a failed check moves the row to status 8 through markUnsent. restart re-arms
 * stored reservations, and cancelReservation undoes one.
 */
package app.reservation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import app.database.ContentHelper;
import app.database.MessageAddress;

import java.util.ArrayList;
import java.util.Calendar;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.hwentry.HWIntentReceiver;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.transaction.SendingReservationService;
import jp.norvemex.mb.mail.transaction.SmsReceiverService;

import mail.util.AddressUtil;
import mail.util.FlagUtil;
import mail.util.LogUtil;
import mail.util.MailLog;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;
import mail.util.MessageUtil;

public class SendingReservationScheduler {
    /**
     * Projection for isSmsMessage and sendReserved, whose cursor reads rely on this order: index 0
     * is msg_type and index 1 is status.
     */
    private static final String[] columns = new String[]{"msg_type", "status"};
    private static SendingReservationScheduler instance = null;
    private static final String LOG_TAG = "SendingReserving";
    private Context context;
    private ContentResolver contentResolver;
    private ReservationHandler handler;

    /**
     * Request code 0 plus the fixed action, URI and component of createSendIntent, so reserve,
     * restart and cancelReservation produce matching PendingIntents for one message.
     */
    private PendingIntent createSendPendingIntent(Uri uri) {
        LogUtil.flowOut(LOG_TAG, "createAlarmOperation");
        PendingIntent pendingIntent = MessageUtil.isOreoOrLater() ? PendingIntent.getForegroundService(this.context, 0, createSendIntent(uri), FlagUtil.withMutableFlag(1073741824)) : PendingIntent.getService(this.context, 0, createSendIntent(uri), FlagUtil.withMutableFlag(1073741824));
        LogUtil.flowIn(LOG_TAG, "createAlarmOperation");
        return pendingIntent;
    }

    private PendingIntent createViewAlarmClockIntent(Uri uri) {
        LogUtil.flowOut(LOG_TAG, "createViewAlarmClockOperation");
        Intent intent = new Intent(this.context, HWIntentReceiver.class);
        intent.putExtra("jp.norvemex.mb.mail.hwentry_launch_from_alarm_clock", true);
        LogUtil.flowIn(LOG_TAG, "createViewAlarmClockOperation");
        return PendingIntent.getActivity(this.context, uri.hashCode(), intent, FlagUtil.withMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Removes the address_type 0 row that reserve inserted. A result other than 1 is only logged,
     * e.g. 0 when reserve found no cached local number and inserted nothing.
     */
    private void deleteFromAddress(Uri uri) {
        Uri addressUri = ContentUris.withAppendedId(MailContract.Address.allAddressMessageUri, ContentUris.parseId(uri));
        int result = ContentHelper.delete(this.context, this.contentResolver, addressUri, "address_type=0", null);
        if (result != 1) {
            MailLog.logError(LOG_TAG, "failed to delete the from address for reserved message: " + uri + ", result=" + result);
        }
    }

    public static SendingReservationScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new SendingReservationScheduler(context);
        }
        return instance;
    }

    private SendingReservationScheduler(Context context) {
        this.context = context.getApplicationContext();
        this.contentResolver = context.getContentResolver();
        this.handler = new ReservationHandler(this.context.getMainLooper());
    }

    /**
     * All reservations share this action and component and are told apart only by the data URI.
     */
    private Intent createSendIntent(Uri uri) {
        return new Intent("jp.norvemex.mb.decoremail.SEND_RESERVED_MESSAGE", uri, this.context, SendingReservationService.class);
    }

    /**
     * Always an alarm clock, with no permission check of its own; restart checks the exact-alarm
     * permission before calling.
     */
    private void setSendAlarm(Uri uri, long sendAt) {
        LogUtil.flowOut(LOG_TAG, "setSendAlarm");
        ((AlarmManager) this.context.getSystemService("alarm")).setAlarmClock(new AlarmManager.AlarmClockInfo(sendAt, createViewAlarmClockIntent(uri)), createSendPendingIntent(uri));
        LogUtil.flowIn(LOG_TAG, "setSendAlarm");
    }

    /**
     * Sets status 8 on all listed ids in one update, using an IN clause built from the list;
     * restart calls it only with a non-empty list.
     */
    private void setStatusForIds(ArrayList<Long> ids) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", (Integer) 8);
        ContentHelper.update(this.context, this.context.getContentResolver(), MailContract.Message2.allMessageUri, contentValues, MessageUtil.buildIdInClause(ids), (String[]) null);
    }

    /**
     * Cancels the alarm, returns the row to status 0 and removes the stored from address, leaving
     * retry_at as written. Returns false only for a null URI.
     */
    public boolean cancelReservation(Uri uri) {
        if (uri == null) {
            return false;
        }
        ((AlarmManager) this.context.getSystemService("alarm")).cancel(createSendPendingIntent(uri));
        MessageDbWrapper.setStatus(this.context, uri, 0);
        deleteFromAddress(uri);
        return true;
    }

    public void markFailed(Uri uri) {
        if (uri != null) {
            MessageDbWrapper.setStatus(this.context, uri, 3);
        }
    }

    /**
     * Counts rows in status 7, the status reserve writes; returns 0 when the query yields null.
     */
    public int countReserved() {
        Cursor cursor = ContentHelper.query(this.context, this.contentResolver, MailContract.Message2.allMessageListUri, new String[]{"_id"}, "status=7", (String[]) null, (String) null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * True only when exactly one row matches and its msg_type is 2.
     */
    public boolean isSmsMessage(Uri uri) {
        if (uri == null) {
            return false;
        }
        Cursor cursor = ContentHelper.query(this.context, this.contentResolver, uri, columns, (String) null, (String[]) null, (String) null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    if (cursor.getInt(0) == 2) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Defaults to true, so roaming is checked until setNeedCheckRoaming(false) is stored.
     */
    public boolean needCheckRoaming() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("need_check_roaming", true);
    }

    /**
     * The row is set to status 7 before any send starts, because sendReserved refuses rows in any
     * other status. A sendAt at or before now starts the service at once; a later one arms an
     * alarm. The from address is stored only when a cached local number exists, and sendReserved
     * compares against it later.
     */
    public boolean reserve(Uri uri, long sendAt) {
        if (uri == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("retry_at", Long.valueOf(sendAt));
        contentValues.put("status", (Integer) 7);
        ContentHelper.update(this.context, this.contentResolver, uri, contentValues, (String) null, (String[]) null);
        String cachedLocalNumber = AddressUtil.getCachedLocalNumber(this.context);
        if (!TextUtils.isEmpty(cachedLocalNumber)) {
            MessageAddress messageAddress = new MessageAddress();
            messageAddress.addressType = 0;
            messageAddress.realAddress = cachedLocalNumber;
            messageAddress.messageId = ContentUris.parseId(uri);
            messageAddress.insert2(this.context);
        }
        if (System.currentTimeMillis() >= sendAt) {
            ServiceStarter.startService2(this.context, createSendIntent(uri));
        } else {
            setSendAlarm(uri, sendAt);
        }
        return true;
    }

    /**
     * Walks every status-7 row. Rows whose time is not before the current minute are re-armed; the
     * rest go to status 8 in one update, followed by one notification. On Android S and later, a
     * missing exact-alarm permission sends every row to status 8, while before S only the time
     * matters. Always returns true.
     */
    public boolean restart() {
        LogUtil.traceOut(LOG_TAG, "restart");
        Cursor cursor = ContentHelper.query(this.context, this.contentResolver, MailContract.Message2.allMessageListUri, new String[]{"_id", "retry_at", "msg_type"}, "status=7", (String[]) null, (String) null);
        Uri messageUri;
        if (cursor != null) {
            try {
                ArrayList<Long> expiredIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Current time truncated to the minute
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(13, 0);
                    calendar.set(14, 0);
                    long sendAt = cursor.getLong(cursor.getColumnIndexOrThrow("retry_at"));
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    if (MessageUtil.isAndroidSOrLater() && PermissionUtil.hasExactAlarmPermission(this.context) && calendar.getTimeInMillis() <= sendAt) {
                        messageUri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id);
                    } else if (MessageUtil.isAndroidSOrLater() || calendar.getTimeInMillis() > sendAt) {
                        expiredIds.add(Long.valueOf(id));
                        continue;
                    } else {
                        messageUri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id);
                    }
                    setSendAlarm(messageUri, sendAt);
                }
                if (expiredIds.size() > 0) {
                    setStatusForIds(expiredIds);
                    MessagingNotification.notifyUnableToSendReservations(this.context);
                }
            } finally {
                cursor.close();
            }
        }
        LogUtil.traceIn(LOG_TAG, "restart: return true");
        return true;
    }

    /**
     * Checks run in this order, and the first one that fails ends the call: exactly one row,
     * status 7, roaming when needCheckRoaming is on, SEND_SMS for type 2, modify-system-settings
     * for type 1, and a from address still matching the local phone. Any failure after the status
     * check calls markUnsent, while a wrong status only returns false. Returns true once a service
     * start is requested.
     */
    public boolean sendReserved(Uri uri) {
        if (uri == null) {
            return false;
        }
        Cursor cursor = ContentHelper.query(this.context, this.contentResolver, uri, columns, (String) null, (String[]) null, (String) null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    if (cursor.getInt(1) != 7) {
                        MailLog.logDebug(LOG_TAG, "message: " + uri + " is not reserved for sending");
                        return false;
                    } else if (needCheckRoaming() && MessageUtil.isNetworkRoaming2(this.context)) {
                        MailLog.logDebug(LOG_TAG, "Unabel to send reserved message: " + uri + " because phone is in roaming!");
                        markUnsent(uri);
                        return false;
                    } else {
                        int type = cursor.getInt(0);
                        if (type == 2 && !PermissionUtil.hasPermission(this.context, "android.permission.SEND_SMS")) {
                            MailLog.logDebug(LOG_TAG, "Unabel to send reserved message: " + uri + " because no SMS permission!");
                            markUnsent(uri);
                            return false;
                        } else if (type == 1 && !PermissionUtil.canModifySystemSettings(this.context)) {
                            MailLog.logDebug(LOG_TAG, "Unabel to send reserved message: " + uri + " because no Modify System settings permission!");
                            markUnsent(uri);
                            return false;
                        } else {
                            MessageAddress[] fromAddr = MessageAddress.queryByMessageAndType(this.context, ContentUris.parseId(uri), 0);
                            String cachedLocalNumber = AddressUtil.getCachedLocalNumber(this.context);
                            // A change is flagged only when the stored address and the cached
                            // number are both non-empty and matchesLocalPhone rejects the stored
                            // one; with no stored from address the send goes ahead.
                            if (fromAddr != null && fromAddr.length > 0 && !TextUtils.isEmpty(fromAddr[0].realAddress) && !TextUtils.isEmpty(cachedLocalNumber) && !AddressUtil.matchesLocalPhone(this.context, fromAddr[0].realAddress)) {
                                MailLog.logDebug(LOG_TAG, "Unabel to send reserved message: " + uri + " because usim changed. old_usim=" + fromAddr[0].realAddress + "new_usim=" + cachedLocalNumber);
                                markUnsent(uri);
                                return false;
                            } else {
                                // When the system reports this app as inactive, a toast is posted
                                // through the handler, and the send still goes ahead.
                                if (((UsageStatsManager) this.context.getSystemService("usagestats")).isAppInactive(this.context.getPackageName())) {
                                    this.handler.sendEmptyMessage(1);
                                }
                                // The from address is removed before the hand-off; the row's
                                // status is not changed here.
                                deleteFromAddress(uri);
                                if (type == 2) {
                                    Intent intent = new Intent("jp.norvemex.mb.decoremail.transaction.SEND_SMS", uri, this.context, SmsReceiverService.class);
                                    intent.putExtra("is_to_send_reserved_message", true);
                                    ServiceStarter.startService2(this.context, intent);
                                } else {
                                    // Any type other than 2 goes to MailService with the row id as
                                    // mail_id.
                                    Intent mailIntent = new Intent("jp.norvemex.mb.decoremail.SEND_MAIL", uri, this.context, MailService.class);
                                    mailIntent.putExtra("mail_id", ContentUris.parseId(uri));
                                    mailIntent.putExtra("is_to_send_reserved_message", true);
                                    ServiceStarter.startService2(this.context, mailIntent);
                                }
                                return true;
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * commit writes synchronously, so needCheckRoaming reads the new value right after this
     * returns.
     */
    public void setNeedCheckRoaming(boolean needCheck) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        editor.putBoolean("need_check_roaming", needCheck);
        editor.commit();
    }

    /**
     * Sets status 8, removes the from address and posts the unable-to-send notification together;
     * a null URI does nothing.
     */
    public void markUnsent(Uri uri) {
        if (uri != null) {
            MessageDbWrapper.setStatus(this.context, uri, 8);
            deleteFromAddress(uri);
            MessagingNotification.notifyUnableToSendReservations(this.context);
        }
    }

    /**
     * Only code 1 is handled, by showing toast_quit_standby_for_send on the main looper; any other
     * code is logged as a warning.
     */
    private final class ReservationHandler extends Handler {
        public ReservationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what != 1) {
                MailLog.logWarn(SendingReservationScheduler.LOG_TAG, "message.what = " + message.what);
            } else {
                MessageUtil.makeToast(SendingReservationScheduler.this.context.getApplicationContext(), R.string.toast_quit_standby_for_send, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
