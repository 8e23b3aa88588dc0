/*
 * Handles boot, SIM-state and locale broadcasts, but only while DecoreMailApp.useBackgroundTasks
 * is true. On boot and SIM changes it compares the SIM serial and line number last saved in
 * default SharedPreferences with the ones TelephonyManager reports now. When either differs, it
 * clears the saved number, asks StateReceiverService to move ongoing messages to drafts and calls
 * AddressUtil.saveLocalNumber; on a SIM change it also cancels all RetryScheduler alarms. A boot
 * with no change instead starts the service with the boot action so retries are rescheduled.
 */
package jp.norvemex.mb.mail.transaction;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.reservation.RetryScheduler;

import mail.util.AddressUtil;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;
import mail.util.LogUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.DecoreMailApp;

public class SystemStateReceiver extends BroadcastReceiver {
    private static final String TAG = "==SystemStateReceiver==";

    /**
     * Both are read with an empty default, so a missing entry counts as unknown in the change
     * check.
     */
    private static final String PREF_KEY_LOCAL_PHONE_NUMBER = "pref_key_local_phone_number";
    private static final String PREF_KEY_LOCAL_SIM_SERIAL_NUMBER = "pref_key_local_sim_serial_number";

    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private static final String ACTION_ON_BOOT_COMPLETED = "jp.norvemex.mb.decoremail.transaction.ON_BOOT_COMPLETED";
    private static final String ACTION_MOVE_ONGOING_TO_DRAFT = "jp.norvemex.mb.decoremail.transaction.MOVE_ONGOING_TO_DRAFT";

    /**
     * The line number is read only with permission: READ_PHONE_NUMBERS from R on, READ_PHONE_STATE
     * before R, or READ_SMS on any version. Otherwise it returns null.
     */
    private String getCurPhoneNumber(Context context) {
        LogUtil.flowOut(TAG, "getCurPhoneNumber");
        String phoneNum = null;
        if ((MessageUtil.isAndroidROrLater() && PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_NUMBERS))
                || (!MessageUtil.isAndroidROrLater() && PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
                || PermissionUtil.hasPermission(context, Manifest.permission.READ_SMS)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNum = telephonyManager.getLine1Number();
            LogUtil.flowIn(TAG, "getCurPhoneNumber phoneNum = " + phoneNum);
        }else {
            LogUtil.flowIn(TAG, "getCurPhoneNumber null");
        }
        return phoneNum;
    }

    /**
     * The serial is read only before Q and with READ_PHONE_STATE. Otherwise it stays null, which
     * the change check treats as unknown.
     */
    private String getSimSerialNumber(Context context) {
        String simSerialNumber = null;
        if (!MessageUtil.isAndroidQOrLater() && PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simSerialNumber = telephonyManager.getSimSerialNumber();
        }

        return simSerialNumber;
    }
    
    private String getLocalPhoneNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_LOCAL_PHONE_NUMBER, "");
    }

    private String getLocalSimSerialNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_LOCAL_SIM_SERIAL_NUMBER, "");
    }

    private void sendMoveOngoingToDraft(Context context) {
        Intent intent = new Intent(context, StateReceiverService.class);
        intent.setAction(ACTION_MOVE_ONGOING_TO_DRAFT);

        ServiceStarter.startService2(context, intent);
    }

    /**
     * A change counts only when both the old and the new value are non-empty and differ, for the
     * serial or for the number. For example, saved serial "A" and current "B" count as changed,
     * while a missing saved serial never does.
     */
    private boolean updateSerialAndLocalNumberIfNeed(Context context, String action) {
        LogUtil.flowOut(TAG, "updateSerialAndLocalNumberIfNeed");
        boolean isSerialChanged = false;
        String oldSimSerialNumber = getLocalSimSerialNumber(context);
        String newSimSerialNumber = getSimSerialNumber(context);
        String oldLocalPhoneNumber = getLocalPhoneNumber(context);
        String newLocalPhoneNumber = getCurPhoneNumber(context);
        if ((TextUtils.isEmpty(oldSimSerialNumber) || TextUtils.isEmpty(newSimSerialNumber) || newSimSerialNumber.equals(oldSimSerialNumber))
                && (TextUtils.isEmpty(oldLocalPhoneNumber) || TextUtils.isEmpty(newLocalPhoneNumber) || newLocalPhoneNumber.equals(oldLocalPhoneNumber))) {
            isSerialChanged = false;
        } else {
            isSerialChanged = true;
        }
        boolean isSerialNumberChanged = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A new non-empty serial is saved even when no change was detected, such as the first read
        // after install.
        if (!TextUtils.isEmpty(newSimSerialNumber) && !newSimSerialNumber.equals(oldSimSerialNumber)) {
            isSerialNumberChanged = true;
            editor.putString(PREF_KEY_LOCAL_SIM_SERIAL_NUMBER, newSimSerialNumber);
        }

        // The saved number is removed and the editor committed, which also writes any new serial.
        // Alarms are cancelled only for SIM-state broadcasts, not on boot.
        if (isSerialChanged) {
            editor.remove(PREF_KEY_LOCAL_PHONE_NUMBER);
            editor.commit();
            if (ACTION_SIM_STATE_CHANGED.equals(action)) {
                final RetryScheduler scheduler = RetryScheduler.getInstance(context);
                scheduler.cancelAllAlarms();
            }
            sendMoveOngoingToDraft(context);
            AddressUtil.saveLocalNumber(true, context);
            LogUtil.flowIn(TAG, "updateSerialAndLocalNumberIfNeed: return true");
            return true;
        }

        // Without a detected change, preferences are written only when the serial entry was
        // edited.
        if (isSerialNumberChanged) {
            editor.commit();
        }
        LogUtil.flowIn(TAG, "updateSerialAndLocalNumberIfNeed: return false");
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "onReceive");
        // Every broadcast is ignored while this flag is false.
        if (!DecoreMailApp.useBackgroundTasks) {
            LogUtil.debug(TAG, "Not owner, abort: " + intent);
            LogUtil.traceIn(TAG, "onReceive");
            return;
        }

        String action = intent.getAction();
        LogUtil.debug(TAG, "action : " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // When the SIM or number changed, the boot action is not sent.
            // RetryScheduler.rescheduleOnBoot is then skipped, and the service gets the draft-move
            // request instead.
            boolean isChanged = updateSerialAndLocalNumberIfNeed(context, action);
            if (!isChanged) {
                Intent it = new Intent(context, StateReceiverService.class);
                it.setAction(ACTION_ON_BOOT_COMPLETED);
                ServiceStarter.startService2(context, it);
            }
        } else if (ACTION_SIM_STATE_CHANGED.equals(action)) {
            // The "ss" extra is only logged; the check itself reads current values from
            // TelephonyManager.
            LogUtil.debug(TAG, "ACTION_SIM_STATE_CHANGED called, " + intent.getStringExtra("ss"));
            updateSerialAndLocalNumberIfNeed(context, action);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            // A locale change only calls PermissionUtil.resetMessages; no SIM or number check
            // runs.
            PermissionUtil.resetMessages(context);
        }
        LogUtil.traceIn(TAG, "onReceive");
    }
}
