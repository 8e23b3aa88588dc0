/*
 * Gathers the Wi-Fi subscriber authentication state kept in ProfileSettingManager behind static
 * helpers, together with service requests and a setup dialog launch that drive that flow. One
 * settings manager built from the application context is cached statically and reused on every
 * call. Predicates such as needsAuthentication and shouldShowSetupDialog combine the stored flags
 * with the device subscriber id or local number, and they go by the stored values the code reads
 * rather than by their method names.
 */
package mail.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import app.prefs.ProfileSettingManager;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.ui.SetWifiDialogActivity;
import v4.MessageUris;

public class SubscriberHelper {

    private static ProfileSettingManager prefs;

    /**
     * Created lazily on first use; the application context keeps the static field from holding an
     * Activity.
     */
    private static ProfileSettingManager getPrefs(Context context) {
        if(prefs==null) {
           prefs = new ProfileSettingManager(context.getApplicationContext());
        }
        return prefs;
    }

    public static void clearSubscriberState(Context context) {
        getPrefs(context).clearSubscriberAuthAckErr();
    }

    public static void clearSubscriberPrefs(Context context) {
        getPrefs(context).clearWifiAccount();
    }

    public static boolean matchesSavedAccount(Context context, String loadMsisdn) {
        String wifiMsisdn = getPrefs(context).getWifiUserMsisdn();
        // Empty values on either side never match, so two empty strings give false.
        return !TextUtils.isEmpty(wifiMsisdn) && !TextUtils.isEmpty(loadMsisdn)
                && TextUtils.equals(wifiMsisdn, loadMsisdn);
    }

    public static void beginSubscriberAuth(Context context) {
        // The ongoing flag is set and the stored ack error cleared before the service is asked to
        // start authentication.
        SubscriberHelper.setWifiFlag(context, true);
        clearSubscriberState(context);

        Intent intent = new Intent(context.getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.SUBSCRIBER_AUTHENTICATION");
        ServiceStarter.startService2(context, intent);
    }

    public static void completeSubscriberAuth(Context context) {
        getPrefs(context).markWifiUserSetUp();
    }

    public static void sendEndAuthentication(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.END_SUBSCRIBER_AUTHENTICATION");
        ServiceStarter.startService2(context, intent);
    }

    public static boolean matchesSavedAddress(Context context, String loadAddress) {
        String wifiAddress = getPrefs(context).getWifiUserImsi();
        return !TextUtils.isEmpty(wifiAddress) && !TextUtils.isEmpty(loadAddress)
                && TextUtils.equals(wifiAddress, loadAddress);
    }

    public static void showSetWifiDialog(Context context) {
        Intent intent = new Intent(context, SetWifiDialogActivity.class);
        // NEW_TASK is needed when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int queryStatusCode(Context context) {
        String COLUMNS[] = { "status" };
        Cursor cursor = null;
        try {
            // Reads status from the first row matching the type filter; no cursor or no row gives
            // -1, and the finally block closes the cursor even after the early return.
            cursor = context.getContentResolver().query(
                    MessageUris.CONTENT_URI, COLUMNS, "type=8", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public static int getStoredInt(Context context) {
        return getPrefs(context).getSubscriberAuthAckErr();
    }

    public static String getStoredString(Context context) {
        return getPrefs(context).getWifiUserPassword();
    }

    public static String getStoredAddress(Context context) {
        return getPrefs(context).getWifiUserImsi();
    }

    public static boolean isSubscribed(Context context) {
        return getPrefs(context).hasWifiUserAccount();
    }

    public static boolean needsAuthentication(Context context) {
        String subscriberId2 = MessageUtil.getSubscriberId2(context);
        // True only when the setup flag is on, no Wi-Fi account is saved, and the subscriber id is
        // empty or equals the saved value.
        return isAuthenticationRequired(context)
                && !isSubscribed(context)
                && (TextUtils.isEmpty(subscriberId2) || matchesSavedAddress(context,
                        subscriberId2));
    }

    /**
     * Reads the "set-up ongoing" flag that beginSubscriberAuth sets.
     */
    public static boolean isAuthenticated(Context context) {
        return getPrefs(context).isWifiUserSetUpOngoing();
    }

    public static boolean isAuthenticationRequired(Context context) {
        return getPrefs(context).isWifiUserSetUp();
    }

    public static boolean shouldShowSetupDialog(Context context) {
        String userSetup2 = MessageUtil.getSubscriberId2(context);
        String loadMsisdn = AddressUtil.getCachedLocalNumber(context);

        boolean authenticationRequired = isAuthenticationRequired(context);

        // When the setup flag is off, the dialog is always shown, before airplane mode is checked.
        if (!authenticationRequired) {
            return true;
        }

        boolean airplaneModeOn = MessageUtil.isAirplaneModeOn(context);
        if (airplaneModeOn) {
            return false;
        }

        // From Android Q on, the cached local number is compared with the saved MSISDN: an empty
        // number or a match hides the dialog, and only a known, differing number shows it. Older
        // versions compare the subscriber id with the saved value in the same way.
        if(MessageUtil.isAndroidQOrLater()) {
            return  (TextUtils.isEmpty(loadMsisdn) || matchesSavedAccount(context, loadMsisdn)) ? false : true;
        }

        boolean result = (TextUtils.isEmpty(userSetup2) || matchesSavedAddress(context, userSetup2)) ? false
                : true;

        return result;
    }

    public static boolean updateSubscriberInfo(Context context, String userName, String password, String imsi) {
        return getPrefs(context).saveWifiAccount(userName, password, imsi);
    }

    public static void setWifiFlag(Context context, boolean flag) {
        getPrefs(context).setWifiUserSetUpOngoing(flag);
    }

    public static void setStoredInt(Context context, int val) {
        getPrefs(context).setSubscriberAuthAckErr(val);
    }
}
