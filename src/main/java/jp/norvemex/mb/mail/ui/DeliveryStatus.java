/*
 * Holds one recipient's delivery result and maps raw status codes to an icon resource and a label
 * string resource. SMS codes are matched one by one. MMS codes fall into ranges: from 64 failed,
 * 32 to 63 pending, and below 32 delivered, with -1 meaning no status. getStatusLabel picks the
 * scheme from the mms flag.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;

import mail.util.OperatorManager;

import jp.norvemex.mb.mail.R;

public class DeliveryStatus {
    String address;
    int status;
    boolean mms;

    public DeliveryStatus(String addr, int s, boolean isMms) {
        address = addr;
        status = s;
        mms = isMms;
    }

    /**
     * Return proper icon for SMS delivery status, or -1 when none is shown.
     */
    public static int getStatusIcon(Context context, int status) {
        // Icons are resolved by name through OperatorManager for the given context. Codes 128 and
        // 130 through 133 deliberately get no icon.
        switch(status) {
            case 129:
            case 134:
                return OperatorManager.getInstance(context).getIconResId("ic_sms_mms_delivered");
            case 0:
                return OperatorManager.getInstance(context).getIconResId("ic_sms_mms_pending");
            case 135:
                return OperatorManager.getInstance(context).getIconResId("ic_sms_mms_not_delivered");
            case 128:
            case 130:
            case 131:
            case 132:
            case 133:
                return -1;
        }
        // Any unlisted code, such as 200, falls back to the not-delivered icon, the same as 135.
        return OperatorManager.getInstance(context).getIconResId("ic_sms_mms_not_delivered");
    }

    public static int getStatusText(int status) {
        switch (status) {
            case 0:
                return R.string.status_pending;
            case 129:
            case 134:
                return R.string.status_delivered;
            case 135:
                return R.string.status_unreachable;
            case 128:
                return R.string.status_expired;
            case 131:
                return R.string.status_deferred;
            case 130:
            case 132:
            case 133:
                return R.string.status_unknown;
        }
        // Unlisted codes, such as 136, read as failed. By contrast, 128 through 133 each get a
        // specific or unknown label while showing no icon.
        return R.string.status_failed;
    }


    /**
     * Return proper icon for MMS delivery status, or -1 when none is shown.
     */
    public static int getMmsStatusIcon(Context context, int status) {
        if (status == -1) {
            return -1;
        }
        // Ranges are checked from the top down, so 70 gives not delivered, 40 pending, and 5 or 0
        // delivered.
        if (status >= 64) {
            return OperatorManager.getInstance(context).getIconResId("ic_sms_mms_not_delivered");
        } else if (status >= 32) {
            return OperatorManager.getInstance(context).getIconResId ("ic_sms_mms_pending");
        } else {
            return OperatorManager.getInstance(context).getIconResId("ic_sms_mms_delivered");
        }
    }

    public static int getMmsStatusText(int status) {
        if (status == -1) {
            return R.string.status_none;
        }

        if (status >= 64) {
            return R.string.status_failed;
        } else if (status >= 32) {
            return R.string.status_pending;
        } else {
            return R.string.status_delivered;
        }
    }


    public int getStatus() {
        return status;
    }

    /**
     * SMS entries use the exact-code table and MMS entries use the range table.
     */
    public int getStatusLabel() {
        return mms ? getMmsStatusText(status) : getStatusText(status);
    }

    public boolean isMms() {
        return mms;
    }
}
