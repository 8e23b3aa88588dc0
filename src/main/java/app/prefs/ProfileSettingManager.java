package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Typed reader and writer of the app settings in the default shared preferences. The keys are
 * the ones the preference screens, PreferenceInitializationActivity, BackupManager,
 * BlockTaskOngoingHelper and TestConfig use for the same values. Instances are cheap; every
 * writer commits before returning.
 */
public class ProfileSettingManager {

    private static final String FLASH_MESSAGE_URI = "pref_key_flash_message_uri";

    /** Font scale tables: set 1 and set 2 are older versions of set 3, level by level. */
    private static final float[] SCALE_SET_1 = {0.85f, 1f, 1.15f, 1.3f};
    private static final float[] SCALE_SET_2 = {0.9f, 1f, 1.1f, 1.2f};
    private static final float[] SCALE_SET_3 = {0.8f, 1f, 1.2f, 1.4f};

    private static Context appContext;
    private static ProfileSettingManager instance;
    private static SharedPreferences.OnSharedPreferenceChangeListener widgetListener;

    private final Context context;
    private final SharedPreferences prefs;

    public ProfileSettingManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public static synchronized ProfileSettingManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileSettingManager(context);
        }
        return instance;
    }

    /** Keeps the application context for the static helpers. */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void releaseInstance() {
        unregisterPrefsListener();
        instance = null;
        appContext = null;
    }

    /**
     * While a detail-mode widget exists, a change of a display setting refreshes it.
     */
    public static synchronized void registerPrefsListener() {
        if (appContext == null || widgetListener != null) {
            return;
        }
        final Context ctx = appContext;
        widgetListener = (sharedPreferences, key) -> {
            if ("pref_key_color_style_name".equals(key) || "pref_key_font_scale".equals(key)
                    || "message_thread_mode".equals(key) || "pref_key_simple_mode".equals(key)) {
                Intent intent = new Intent("jp.norvemex.mb.decoremail.ACTION_REFRESH_DETAIL_MODE");
                intent.setClassName(ctx, "jp.norvemex.mb.mail.appwidget.AppWidgetUpdateService");
                try {
                    ctx.startService(intent);
                } catch (IllegalStateException e) {
                    // not allowed from the background; the widget refreshes on its next update
                }
            }
        };
        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(widgetListener);
    }

    public static synchronized void unregisterPrefsListener() {
        if (appContext != null && widgetListener != null) {
            PreferenceManager.getDefaultSharedPreferences(appContext)
                    .unregisterOnSharedPreferenceChangeListener(widgetListener);
        }
        widgetListener = null;
    }

    // ---- class-0 (flash) SMS URIs, kept as a comma-separated list

    private static ArrayList<String> flashUris(SharedPreferences prefs) {
        String value = prefs.getString(FLASH_MESSAGE_URI, "");
        ArrayList<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(value)) {
            list.addAll(Arrays.asList(value.split(",")));
        }
        return list;
    }

    private static SharedPreferences staticPrefs() {
        return appContext == null ? null : PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public static synchronized void addFlashMessageUri(String uri) {
        SharedPreferences prefs = staticPrefs();
        if (prefs == null || uri == null) {
            return;
        }
        ArrayList<String> list = flashUris(prefs);
        if (!list.contains(uri)) {
            list.add(uri);
            prefs.edit().putString(FLASH_MESSAGE_URI, TextUtils.join(",", list)).commit();
        }
    }

    public static synchronized void removeFlashMessageUri(String uri) {
        SharedPreferences prefs = staticPrefs();
        if (prefs == null || uri == null) {
            return;
        }
        ArrayList<String> list = flashUris(prefs);
        if (list.remove(uri)) {
            prefs.edit().putString(FLASH_MESSAGE_URI, TextUtils.join(",", list)).commit();
        }
    }

    public static synchronized boolean isFlashMessageUri(Uri uri) {
        SharedPreferences prefs = staticPrefs();
        return prefs != null && uri != null && flashUris(prefs).contains(uri.toString());
    }

    /** Package of the external content (settings and preset) application. */
    public static String getSettingsPackage(Context context) {
        return context.getPackageName() + ".content";
    }

    // ---- font scale

    public static float getScaleSet1Min() {
        return SCALE_SET_1[0];
    }

    public static float getScaleSet3Min() {
        return SCALE_SET_3[0];
    }

    public static float getScaleSet3Level4() {
        return SCALE_SET_3[3];
    }

    /** Maps a scale of set 2 to the same level of set 3; other values are kept. */
    public float getScaleForScaleSet2(float scale) {
        for (int i = 0; i < SCALE_SET_2.length; i++) {
            if (SCALE_SET_2[i] == scale) {
                return SCALE_SET_3[i];
            }
        }
        return scale;
    }

    public float getFontScaleSetting() {
        try {
            return Float.parseFloat(prefs.getString("pref_key_font_scale", "1"));
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    // ---- helpers

    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    private int getIntString(String key, String defValue) {
        try {
            return Integer.parseInt(prefs.getString(key, defValue));
        } catch (NumberFormatException e) {
            return Integer.parseInt(defValue);
        }
    }

    // ---- display

    public String getColorStyleName() {
        return prefs.getString("pref_key_color_style_name", "black");
    }

    public String getTheme() {
        return getColorStyleName();
    }

    public String getSkinName() {
        return prefs.getString("pref_key_skin_name", null);
    }

    /** null clears the saved skin. */
    public void setSkinName(String skinName) {
        if (skinName == null) {
            prefs.edit().remove("pref_key_skin_name").commit();
        } else {
            prefs.edit().putString("pref_key_skin_name", skinName).commit();
        }
    }

    public boolean isSimpleMode() {
        return getBoolean("pref_key_simple_mode", false);
    }

    public boolean isNewComposerUi() {
        return getBoolean("pref_key_new_composer_ui", true);
    }

    public boolean isDoubleEnlargeImage() {
        return getBoolean("pref_key_double_enlarge_image", false);
    }

    public boolean isSimpleDoubleEnlargeImage() {
        return getBoolean("pref_key_simple_double_enlarge_image", false);
    }

    public boolean isAdsDisplay() {
        return getBoolean("pref_key_is_ads_display", true);
    }

    public void setAdsDisplay(boolean display) {
        putBoolean("pref_key_is_ads_display", display);
    }

    public boolean getAdsDisplayNotificationFlag() {
        return getBoolean("pref_key_ads_display_notification_flag", false);
    }

    public void setAdsDisplayNotificationFlag(boolean flag) {
        putBoolean("pref_key_ads_display_notification_flag", flag);
    }

    public boolean hasInboxSubfolderFoldStatus() {
        return prefs.contains("pref_inbox_subfolder_fold_status");
    }

    public void setInboxSubfolderFolded(boolean folded) {
        putBoolean("pref_inbox_subfolder_fold_status", folded);
    }

    public boolean hasSentboxSubfolderFoldStatus() {
        return prefs.contains("pref_sentbox_subfolder_fold_status");
    }

    public void setSentboxSubfolderFolded(boolean folded) {
        putBoolean("pref_sentbox_subfolder_fold_status", folded);
    }

    public boolean isSpamMailFolder() {
        return getBoolean("pref_key_spam_mail_folder", false);
    }

    public boolean isSpamConfirmDialog() {
        return getBoolean("pref_key_spam_confirm_dialog", true);
    }

    public void setSpamConfirmDialog(boolean show) {
        putBoolean("pref_key_spam_confirm_dialog", show);
    }

    // ---- sending and receiving

    /** "pref_key_compose_charset" holds an index: 0 is Shift_JIS, 1 is UTF-8. */
    public String getComposeCharset() {
        return "0".equals(prefs.getString("pref_key_compose_charset", getDefaultComposeCharset()))
                ? "Shift_JIS" : "UTF-8";
    }

    public String getDefaultComposeCharset() {
        return "1";
    }

    public int getImageLimitation() {
        return getIntString("pref_key_image_limitation", "1048576");
    }

    /** 0 shows the message, 2 and 3 hide its content. */
    public int getMessageNoticeMode() {
        return getIntString("pref_key_message_notice_mode", "0");
    }

    public int getReceiveScope() {
        return getIntString("receive_scope", getDefaultReceiveScope());
    }

    public String getDefaultReceiveScope() {
        return "3";
    }

    /** Until the receive screen stores it, auto retrieval follows the scope: on for scope 3. */
    public boolean isMailAutoRetrieval() {
        return getBoolean("pref_key_mail_auto_retrieval", getReceiveScope() == 3);
    }

    public int getAutoRetrievalMode() {
        return prefs.getInt("pref_key_auto_retrieval_mode", 0);
    }

    /** 1 leaves retrieval of a pushed mail to the user, 0 retrieves it at once. */
    public int getSendMode() {
        return isMailAutoRetrieval() ? 0 : 1;
    }

    /** 1 offers the retrieve options on a manual receive; 0 receives with the stored option. */
    public int getReceiveMode() {
        return getIntString("pref_key_receive_mode", "0");
    }

    public boolean isAlwaysAskRetrieveOption() {
        return getBoolean("pref_key_always_ask_retrieve_option", false);
    }

    /** 0 asks, 1 and 2 are the retrieve types handed to the mail service. */
    public int getRetrieveOption() {
        return getIntString("pref_key_retrieve_option", "0");
    }

    /** Manual receives report progress through the status cursor instead of a notification. */
    public boolean usesRetrieveStatusCursor() {
        return getBoolean("pref_key_retrieve_status_cursor", false);
    }

    public String getRingtone() {
        return prefs.getString("pref_key_ringtone", null);
    }

    public void setRingtone(Uri uri) {
        prefs.edit().putString("pref_key_ringtone", uri == null ? "" : uri.toString()).commit();
    }

    public String getNotificationSoundUri() {
        return "content://settings/system/notification_sound";
    }

    public void setLocalPhoneNumber(String number) {
        prefs.edit().putString("pref_key_local_phone_number", number).commit();
    }

    public long getForegroundThreadId() {
        return prefs.getLong("pref_key_foreground_thread_id", -1L);
    }

    public void clearForegroundThreadId() {
        prefs.edit().remove("pref_key_foreground_thread_id").commit();
    }

    // ---- mail servers (written by TestConfig)

    public String getSmtpHost() {
        return prefs.getString("smtp_host", "andsmtp.carrier.example");
    }

    public String getSmtpPort() {
        return prefs.getString("smtp_port", "587");
    }

    public String getImapHost() {
        return prefs.getString("imap_host", "andimap.carrier.example");
    }

    public String getImapPort() {
        return prefs.getString("imap_port", "143");
    }

    public String getWifiSmtpHost() {
        return prefs.getString("wifi_smtp_host", "wandsmtp.carrier.example");
    }

    public String getWifiSmtpPort() {
        return prefs.getString("wifi_smtp_port", "465");
    }

    public String getWifiImapHost() {
        return prefs.getString("wifi_imap_host", "wandimap.carrier.example");
    }

    public String getWifiImapPort() {
        return prefs.getString("wifi_imap_port", "993");
    }

    /** Milliseconds. */
    public int getWifiDnsTimeout() {
        return prefs.getInt("wifi_dns_timeout", 10000);
    }

    /** Milliseconds. */
    public int getWifiSslHandshakeTimeout() {
        return prefs.getInt("wifi_ssl_handshake_timeout", 30000);
    }

    // ---- Wi-Fi subscriber account and auth server

    public boolean saveWifiAccount(String user, String password, String imsi) {
        return prefs.edit().putString("wifi_user_mail_address", user)
                .putString("wifi_user_password", password)
                .putString("wifi_user_imsi", imsi).putBoolean("pref_key_wifi_user_set_up", true).commit();
    }

    public void clearWifiAccount() {
        prefs.edit().remove("wifi_user_mail_address").remove("wifi_user_password")
                .remove("wifi_user_imsi").commit();
    }

    public boolean hasWifiUserAccount() {
        return !TextUtils.isEmpty(prefs.getString("wifi_user_mail_address", null))
                && !TextUtils.isEmpty(getWifiUserPassword());
    }

    /** An account saved without its password cannot sign in: it is dropped. */
    public void checkWifiPasswordOrClear() {
        if (!TextUtils.isEmpty(prefs.getString("wifi_user_mail_address", null))
                && TextUtils.isEmpty(getWifiUserPassword())) {
            clearWifiAccount();
        }
    }

    public String getWifiUserImsi() {
        return prefs.getString("wifi_user_imsi", null);
    }

    public String getWifiUserPassword() {
        return prefs.getString("wifi_user_password", null);
    }

    public String getWifiUserMsisdn() {
        return prefs.getString("wifi_user_msisdn", null);
    }

    public void setWifiUserMsisdn(String msisdn) {
        prefs.edit().putString("wifi_user_msisdn", msisdn).commit();
    }

    public boolean isWifiUserSetUp() {
        return getBoolean("pref_key_wifi_user_set_up", false);
    }

    public void markWifiUserSetUp() {
        putBoolean("pref_key_wifi_user_set_up", true);
    }

    public boolean isWifiUserSetUpOngoing() {
        return getBoolean("is_wifi_user_set_up_ongoing", false);
    }

    public void setWifiUserSetUpOngoing(boolean ongoing) {
        putBoolean("is_wifi_user_set_up_ongoing", ongoing);
    }

    public int getSubscriberAuthAckErr() {
        return prefs.getInt("subscriber_auth_ack_err", 0);
    }

    public void setSubscriberAuthAckErr(int err) {
        prefs.edit().putInt("subscriber_auth_ack_err", err).commit();
    }

    public void clearSubscriberAuthAckErr() {
        prefs.edit().remove("subscriber_auth_ack_err").commit();
    }

    public String getAuthServerHost() {
        return prefs.getString("auth_server_host", "localhost");
    }

    public String getAuthServerPort() {
        return prefs.getString("auth_server_port", "8080");
    }

    public String[] getAuthProxyHosts() {
        return new String[] {prefs.getString("auth_proxy_host", ""),
                prefs.getString("auth_proxy_host_2", "")};
    }

    public String[] getAuthProxyPorts() {
        return new String[] {prefs.getString("auth_proxy_port", ""),
                prefs.getString("auth_proxy_port_2", "")};
    }

    public boolean isAuthProxyEnabled() {
        return getBoolean("auth_proxy_enable", false);
    }

    // ---- long-running task flags

    public boolean isBackupRestoreOngoing() {
        return getBoolean("is_backup_restore_ongoing", false);
    }

    public void setBackupRestoreOngoing(boolean ongoing) {
        putBoolean("is_backup_restore_ongoing", ongoing);
    }

    public boolean isExportOngoing() {
        return getBoolean("is_export_ongoing", false);
    }

    public void setExportOngoing(boolean ongoing) {
        putBoolean("is_export_ongoing", ongoing);
    }

    public boolean isBackupOrExportOngoing() {
        return isBackupRestoreOngoing() || isExportOngoing();
    }

    public boolean isImportFromStdMsgAppOngoing() {
        return getBoolean("is_import_from_stdmsgapp_ongoing", false);
    }

    public void setImportFromStdMsgAppOngoing(boolean ongoing) {
        putBoolean("is_import_from_stdmsgapp_ongoing", ongoing);
    }

    public void setHadCompleteImportFromStdMsgApp(boolean complete) {
        putBoolean("had_complete_import_from_stdmsgapp", complete);
    }

    public boolean isMigrationOngoing() {
        return getBoolean("is_migration_ongoing", false);
    }

    public void setMigrationOngoing(boolean ongoing) {
        putBoolean("is_migration_ongoing", ongoing);
    }

    public boolean isFinishMigration() {
        return getBoolean("is_finished_restore", true);
    }

    public int getMigrationStatus() {
        return prefs.getInt("migration_status", 0);
    }

    public void setMigrationStatus(int status) {
        prefs.edit().putInt("migration_status", status).commit();
    }

    public boolean isPreparingApp() {
        return getBoolean("is_preparing_app", false);
    }

    public void setPreparingApp(boolean preparing) {
        putBoolean("is_preparing_app", preparing);
    }

    // ---- preinstall and presets

    public boolean isFinishPreinstall() {
        return getBoolean("finish_preinstall", false);
    }

    public void setFinishPreinstall(boolean finish) {
        putBoolean("finish_preinstall", finish);
    }

    public boolean isFinishResetPreinstallDefault() {
        return getBoolean("finish_reset_preinstall", true);
    }

    public void setFinishResetPreinstall(boolean finish) {
        putBoolean("finish_reset_preinstall", finish);
    }

    public boolean isFinishExternalContentPreinstall() {
        return getBoolean("finish_preinstall_external_content", false);
    }

    public void setFinishExternalContentPreinstall(boolean finish) {
        putBoolean("finish_preinstall_external_content", finish);
    }

    public boolean isFinishResetExternalContentPreinstall() {
        return getBoolean("finish_reset_preinstall_external_content", true);
    }

    public void setFinishResetExternalContentPreinstall(boolean finish) {
        putBoolean("finish_reset_preinstall_external_content", finish);
    }

    /** The preinstall-finished flag of a skin, under the key the skin names. */
    public boolean isHostAllowed(String key) {
        return getBoolean(key, false);
    }

    /** The preinstall-reset-finished flag of a skin, under the key the skin names. */
    public boolean isMailAddressAllowed(String key) {
        return getBoolean(key, true);
    }

    public int getExternalApkVersion() {
        return prefs.getInt("pref_key_external_apk_version", 0);
    }

    public void setExternalApkVersion(int version) {
        prefs.edit().putInt("pref_key_external_apk_version", version).commit();
    }

    public int getInstalledPresetMessageVersionCode() {
        return prefs.getInt("pref_key_installed_preset_message_version_code", 0);
    }

    public void setInstalledPresetMessageVersionCode(int versionCode) {
        prefs.edit().putInt("pref_key_installed_preset_message_version_code", versionCode).commit();
    }

    public int getInstalledExternalMsgIndex() {
        return prefs.getInt("pref_key_installed_external_msg_index", -1);
    }

    public void setInstalledExternalMsgIndex(int index) {
        prefs.edit().putInt("pref_key_installed_external_msg_index", index).commit();
    }

    public long getInstalledExternalMsgTime() {
        return prefs.getLong("pref_key_installed_external_msg_time", -1L);
    }

    public void setInstalledExternalMsgTime(long time) {
        prefs.edit().putLong("pref_key_installed_external_msg_time", time).commit();
    }

    /**
     * After a preset run: the operator's reinstall request is done, and after a run from a new
     * external content version its file index starts again for the next version.
     */
    public void resetExternalMsgInstallState(boolean readUsbSettings) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_key_need_reinstall_messages", false);
        if (readUsbSettings) {
            editor.putInt("pref_key_installed_external_msg_index", -1);
        }
        editor.commit();
    }

    public boolean isNosdcardNotified() {
        return getBoolean("pref_key_nosdcard_notified", false);
    }

    public void setNosdcardNotified() {
        putBoolean("pref_key_nosdcard_notified", true);
    }

    /** The initial setup (the terms of service agreement) has not been done. */
    public boolean isProfileSetupRequired() {
        return !getBoolean("pref_key_terms_of_service_agreed_flag", false);
    }
}
