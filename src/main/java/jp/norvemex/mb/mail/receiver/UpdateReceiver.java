/*
 * Clears or sets the hide flags for the migration and support-end banner dialogs in default shared
 * preferences after the app package is replaced, or at boot when MessageUtil reports that a
 * content app update is needed. Either event first clears the migration banner's flag. It then
 * compares the stored version code with the running one. If they differ, the support-end flag is
 * cleared when the upgrade crosses one of four listed codes, and set to true otherwise.
 */
package jp.norvemex.mb.mail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mail.util.LogUtil;
import mail.util.MessageUtil;

import app.migration.MigrationFileConfig;

import app.prefs.ProfileSettingManager;

public class UpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "==UpdateReceiver==";

    /**
     * Writes one of two preference keys, chosen by banner type. MIGRATION maps to the first key
     * and every other type maps to the support-end key.
     */
    private void setCheckedHideBanner(MigrationFileConfig.BannerType type, Context context, boolean isChecked) {
        LogUtil.flowOut(TAG, "setCheckedHideBanner: type = " + type + ", isChecked = " + isChecked);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(type == MigrationFileConfig.BannerType.MIGRATION ? "is_checked_hide_banner_dialog" : "is_checked_hide_sup_end_banner_dialog", isChecked);
        editor.apply();
        LogUtil.flowIn(TAG, "setCheckedHideBanner");
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        boolean hideBanner = false;
        LogUtil.traceOut(TAG, "onReceive");
        String action = intent.getAction();
        LogUtil.debug(TAG, "action : " + action);
        ProfileSettingManager profileSettingManager = new ProfileSettingManager(context);
        // At boot the update check runs only after the action test passes, so a package replace
        // never consults the external APK version.
        if (action.equals("android.intent.action.MY_PACKAGE_REPLACED") || (action.equals("android.intent.action.BOOT_COMPLETED")
                && MessageUtil.isContentAppUpdateNeeded(context, profileSettingManager.getExternalApkVersion()))) {
            setCheckedHideBanner(MigrationFileConfig.BannerType.MIGRATION, context, false);
            // A missing key reads as 0, so any current code of at least 2401414 counts as crossing
            // the first listed code.
            int prevVersionCode = PreferenceManager.getDefaultSharedPreferences(context).getInt("application_version_code", 0);
            int nowVersionCode = MessageUtil.getAppVersionCode(context);
            LogUtil.debug(TAG, "prevVersion = " + prevVersionCode);
            LogUtil.debug(TAG, "nowVersion = " + nowVersionCode);
            // Equal codes leave the support-end flag untouched. The branches below test each
            // listed code in turn, stopping at the first one the upgrade passes over. For example,
            // prev 2401415 and now 2401500 fail the first test and pass the second.
            if (prevVersionCode != nowVersionCode) {
                // Crossing one of these version codes shows the support-end banner again
                boolean crossedVersion = false;
                MigrationFileConfig.BannerType type;
                if (prevVersionCode < 2401414 && nowVersionCode >= 2401414) {
                    crossedVersion = true;
                } else if (prevVersionCode < 2401416 && nowVersionCode >= 2401416) {
                    crossedVersion = true;
                } else if (prevVersionCode < 2401500 && nowVersionCode >= 2401500) {
                    crossedVersion = true;
                } else if (prevVersionCode < 2401502 && nowVersionCode >= 2401502) {
                    crossedVersion = true;
                }
                if (crossedVersion) {
                    type = MigrationFileConfig.BannerType.SUPPORT_END;
                } else {
                    type = MigrationFileConfig.BannerType.SUPPORT_END;
                    hideBanner = true;
                }
                setCheckedHideBanner(type, context, hideBanner);
            }
        }
        LogUtil.traceIn(TAG, "onReceive");
    }
}
