/*
 * Chooses operator-specific icon and layout resources and a resource suffix. The operator ID is
 * detected once in the static initializer by reading a system property through reflection. Any
 * value outside a fixed set, or any reflection failure, becomes the default ID. The singleton
 * compares that detected ID, or a fixed ID on special devices, with the one saved in preferences.
 * refreshOperator stores a changed ID, sets the reinstall flags, reselects the skin and may then
 * start preset-message updates and a storage notification. getIconResId and getOperatorSuffix read
 * only the saved ID, so they follow a change only after refreshOperator has stored it.
 */
package mail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;

/**
 * manages the phone's current operator.
 * <p>
 * some operators need specific icons and skins. 管理手机运营商
 * </p>
 */
public class OperatorManager {
    /**
     * Every map holds the same ten keys; values mix drawable and layout ids, and the maps differ
     * only in which resource a key points to.
     */
    private static final HashMap<String, Integer> defaultIcons = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> whiteIcons;
    private static final HashMap<String, Integer> willcomIcons;
    private static final HashMap<String, Integer> emobileIcons;
    private static final HashMap<String, Integer> disneyIcons;
    /**
     * Replaced in the static initializer and returned by getCurrentOperator unless the device
     * check overrides it.
     */
    private static String operatorId = "SoftBank"; // default operator ID
    private static OperatorManager instance = null;

    static {
        defaultIcons.put("ic_sending_ongoing", R.drawable.ic_pict_sending);
        defaultIcons.put("ic_receiving_ongoing", R.drawable.ic_receiving_ongoing);
        defaultIcons.put("ic_sms_mms_delivered", R.drawable.ic_sms_mms_delivered);
        defaultIcons.put("ic_sms_mms_not_delivered",
                R.drawable.ic_sms_mms_not_delivered);
        defaultIcons.put("ic_sms_mms_pending", R.drawable.ic_sms_mms_pending);
        defaultIcons.put("stat_notify_email", R.drawable.stat_notify_email);
        defaultIcons.put("stat_notify_email_failed", R.drawable.stat_notify_email_failed);
        defaultIcons.put("stat_sys_no_sim", R.drawable.stat_sys_no_sim);
        defaultIcons.put("appwidget_detail_mode", R.layout.appwidget_detail_mode);
        defaultIcons.put("appwidget_easy_mode", R.layout.appwidget_easy_mode);

        whiteIcons = new HashMap<String, Integer>();
        whiteIcons.put("ic_sending_ongoing", R.drawable.ic_pict_sending);
        whiteIcons.put("ic_receiving_ongoing", R.drawable.ic_receiving_ongoing);
        whiteIcons.put("ic_sms_mms_delivered",
                R.drawable.ic_sms_mms_delivered);
        whiteIcons.put("ic_sms_mms_not_delivered",
                R.drawable.ic_sms_mms_not_delivered);
        whiteIcons.put("ic_sms_mms_pending",
                R.drawable.ic_sms_mms_pending);
        whiteIcons.put("stat_notify_email", R.drawable.stat_notify_email);
        whiteIcons.put("stat_notify_email_failed", R.drawable.stat_notify_email_failed);
        whiteIcons.put("stat_sys_no_sim", R.drawable.stat_sys_no_sim);
        whiteIcons.put("appwidget_detail_mode", R.layout.white_appwidget_detail_mode);
        whiteIcons.put("appwidget_easy_mode", R.layout.appwidget_easy_mode);

        willcomIcons = new HashMap<String, Integer>();
        willcomIcons.put("ic_sending_ongoing", R.drawable.ic_pict_sending);
        willcomIcons.put("ic_receiving_ongoing", R.drawable.willcom_ic_sending_ongoing);
        willcomIcons.put("ic_sms_mms_delivered",
                R.drawable.willcom_ic_sms_mms_delivered);
        willcomIcons.put("ic_sms_mms_not_delivered",
                R.drawable.willcom_ic_sms_mms_not_delivered);
        willcomIcons.put("ic_sms_mms_pending",
                R.drawable.willcom_ic_sms_mms_pending);
        willcomIcons.put("stat_notify_email", R.drawable.stat_notify_email);
        willcomIcons.put("stat_notify_email_failed", R.drawable.stat_notify_email_failed);
        willcomIcons.put("stat_sys_no_sim", R.drawable.stat_sys_no_sim);
        willcomIcons.put("appwidget_detail_mode", R.layout.appwidget_detail_mode);
        willcomIcons.put("appwidget_easy_mode", R.layout.appwidget_easy_mode);

        disneyIcons = new HashMap<String, Integer>();
        disneyIcons.put("ic_sending_ongoing", R.drawable.ic_pict_sending);
        disneyIcons.put("ic_receiving_ongoing", R.drawable.disney_ic_receiving_ongoing);
        disneyIcons.put("ic_sms_mms_delivered",
                R.drawable.disney_ic_sms_mms_delivered);
        disneyIcons.put("ic_sms_mms_not_delivered",
                R.drawable.disney_ic_sms_mms_not_delivered);
        disneyIcons.put("ic_sms_mms_pending",
                R.drawable.disney_ic_sms_mms_pending);
        disneyIcons.put("stat_notify_email", R.drawable.stat_notify_email);
        disneyIcons.put("stat_notify_email_failed", R.drawable.stat_notify_email_failed);
        disneyIcons.put("stat_sys_no_sim", R.drawable.disney_stat_sys_no_sim);
        disneyIcons.put("appwidget_detail_mode", R.layout.disney_appwidget_detail_mode);
        disneyIcons.put("appwidget_easy_mode", R.layout.disney_appwidget_easy_mode);

        emobileIcons = new HashMap<String, Integer>();
        emobileIcons.put("ic_sending_ongoing", R.drawable.ic_pict_sending);
        emobileIcons.put("ic_receiving_ongoing", R.drawable.emobile_ic_sending_ongoing);
        emobileIcons.put("ic_sms_mms_delivered",
                R.drawable.emobile_ic_sms_mms_delivered);
        emobileIcons.put("ic_sms_mms_not_delivered",
                R.drawable.emobile_ic_sms_mms_not_delivered);
        emobileIcons.put("ic_sms_mms_pending",
                R.drawable.emobile_ic_sms_mms_pending);
        emobileIcons.put("stat_notify_email", R.drawable.stat_notify_email);
        emobileIcons.put("stat_notify_email_failed", R.drawable.stat_notify_email_failed);
        emobileIcons.put("stat_sys_no_sim", R.drawable.stat_sys_no_sim);
        emobileIcons.put("appwidget_detail_mode", R.layout.appwidget_detail_mode);
        emobileIcons.put("appwidget_easy_mode", R.layout.appwidget_easy_mode);

        // get operator information
        try {
            // The system property class is reached by reflection; the static get method ignores
            // the receiver passed to invoke.
            Class<?> c = Class.forName("android.os.SystemProperties");

            Method getId = c.getMethod("get", String.class);
            operatorId = (String) getId.invoke(c, "ro.cdma.home.operator.alpha");
            // unknown operator IDs are treated as the default operator
            if (!"WILLCOM".equals(operatorId)
                    && !"Disney".equals(operatorId)
                    && !"EMOBILE".equals(operatorId)
                    && !"Ymobile".equals(operatorId)
                    && !"Chameleon".equals(operatorId)) {
                // An unset or unrecognised property value ends up here, so operatorId is always
                // one of the accepted IDs.
                operatorId = "SoftBank";
            }
            MailLog.logDebug("OperatorManager", "get the new Operator ID is: " + operatorId);
        } catch (Exception e) {
            // Any reflection failure also falls back to the default ID.
            operatorId = "SoftBank";
            MailLog.logDebug("OperatorManager",
                    "Exception occur when get new Operator ID, " +
                    "treat as do not support Chameleon");
        }
    }

    private Context context = null;
    private SharedPreferences prefs = null;

    private OperatorManager(Context context) {
        // The application context is stored so the process-wide singleton does not hold the
        // caller's context.
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public static synchronized OperatorManager getInstance(Context context) {
        // Synchronized lazy creation; the first caller's context supplies the application context.
        if (instance == null) {
            instance = new OperatorManager(context);
        }
        return instance;
    }

    /**
     * get the current operator's icon or layout.
     */
    public synchronized int getIconResId(String type) {
        // Before the first save the value is empty, so the default or white map is used.
        String currentOperator = getSavedOperator();
        HashMap<String, Integer> iconMap;
        if (TextUtils.equals("EMOBILE", currentOperator)) {
            iconMap = emobileIcons;
        } else if (TextUtils.equals("WILLCOM", currentOperator)) {
            iconMap = willcomIcons;
        } else if (TextUtils.equals("Disney", currentOperator)) {
            iconMap = disneyIcons;
        } else if ("white"
                .equals(new ProfileSettingManager(context).getColorStyleName())) {
            iconMap = whiteIcons;
        } else {
            iconMap = defaultIcons;
        }
        // Unknown keys return -1 rather than a resource id.
        Integer icon = iconMap.get(type);
        return (icon != null) ? icon : -1;
    }

    /**
     * get the suffix of the saved operator.
     */
    public synchronized String getOperatorSuffix() {
        // Two accepted IDs have no suffix branch and, like an empty saved value, get "sbm".
        String currentOperator = getSavedOperator();
        String suffix;
        if (TextUtils.equals("EMOBILE", currentOperator)) {
            suffix = "emobile";
        } else if (TextUtils.equals("WILLCOM", currentOperator)) {
            suffix = "willcom";
        } else if (TextUtils.equals("Disney", currentOperator)) {
            suffix = "disney";
        } else if (TextUtils.equals("Ymobile", currentOperator)) {
            suffix = "ymobile";
        } else {
            suffix = "sbm";
        }
        return suffix;
    }

    /**
     * update the current operator. some resources must be reinstalled because
     * of the operator change. 刷新运营商对应的各种资源。
     */
    public synchronized void refreshOperator() {
        String savedOperator = getSavedOperator();
        String currentOperator = getCurrentOperator();
        // This ID clears both reinstall flags instead of setting them, is saved and reselects the
        // skin, then returns before any update checks.
        if ("Chameleon".equals(currentOperator)) {
            setNeedsReinstallResources(false);
            setNeedsReinstallMessages(false);
            saveOperator(currentOperator);
            ResourceManager.reselectSkin();
            return;
        }
        // need to update the resources if they're using a different operator
        // than the
        // current one
        if (!TextUtils.isEmpty(currentOperator) && !TextUtils.equals(savedOperator, currentOperator)) {
            // Reached only when a non-empty detected ID differs from the saved one; the flags stay
            // set until something calls the setters with false.
            setNeedsReinstallResources(true);
            setNeedsReinstallMessages(true);
            saveOperator(currentOperator);
            ResourceManager.reselectSkin();

        }
        // The version and update checks below run only when background tasks are enabled and the
        // platform is older than Android R.
        if (!DecoreMailApp.useBackgroundTasks) {
            return;
        }
        if (MessageUtil.isAndroidROrLater() == true) {
            return;
        }

        String localVersionKey = "application_version_code";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        ProfileSettingManager prefs = new ProfileSettingManager(context);

        // A missing stored version code reads as 0 before the comparison.
        boolean newLocalVersion = MessageUtil.isVersionNewer(context, sharedPrefs.getInt(
                localVersionKey, 0));
        boolean newContentVersion = MessageUtil.isContentAppUpdateNeeded(
                context, prefs.getExternalApkVersion());
        // Read after the flags may have been set above, so an operator change detected in this
        // call already triggers the preset update.
        boolean reinstallMessages = needsReinstallMessages();

        if (newLocalVersion == true || newContentVersion == true || reinstallMessages == true) {
            PresetMessageManager pmMgr = PresetMessageManager.getInstance(context);
            pmMgr.startAsyncUpdate(newLocalVersion, newContentVersion);
        }

        // Runs whether or not an update was started, with the last argument fixed to false.
        SdcardNotifier notifier = SdcardNotifier.getInstance(context);
        notifier.onStorageChanged(newLocalVersion, newContentVersion, false);
    }

    /**
     * get the operator saved in preference.
     */
    public synchronized String getSavedOperator() {
        // Empty string until refreshOperator saves an ID for the first time.
        return prefs.getString("pref_key_current_operator", "");
    }

    public synchronized void onOperatorChanged(String newOperator) {
    }

    /**
     * get the detected current operator ID.
     */
    public synchronized String getCurrentOperator() {
        // Special devices always report the same fixed ID, whatever the system property says.
        if (MessageUtil.isSpecialDevice() == true) {
            return "Ymobile";
        }
        return operatorId;
    }

    public boolean isDisney() {
        return "Disney".equals(getSavedOperator());
    }

    public boolean isDefaultOperator() {
        // False before the first save, because the saved value is then empty.
        return "SoftBank".equals(getSavedOperator());
    }

    public synchronized boolean needsReinstallMessages() {
        return prefs.getBoolean("pref_key_need_reinstall_messages", false);
    }

    public synchronized boolean needsReinstallResources() {
        return prefs.getBoolean("pref_key_need_reinstall_resources", false);
    }

    public synchronized void setNeedsReinstallMessages(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_key_need_reinstall_messages", value);
        // commit writes synchronously, so the flag is stored before refreshOperator continues.
        editor.commit();
    }

    public synchronized void setNeedsReinstallResources(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_key_need_reinstall_resources", value);
        editor.commit();
    }

    /**
     * save the passed operator ID to prefenence.
     */
    private synchronized void saveOperator(String currentOperator) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_key_current_operator", currentOperator);
        // Written with commit, so a later getSavedOperator in the same call already sees the new
        // ID.
        editor.commit();
    }

}
