/*
 * Static helpers for Android permissions: runtime checks and requests, the write-system-settings
 * grant and its settings screen, exact-alarm scheduling, the app details screen, and the denial
 * text to show for each feature. All state is process-wide. isAndroid6 is fixed once from the
 * release string, and canChangeNetworkMethod is looked up by reflection when needed.
 * readContactsGranted remembers whether contacts access has already been seen, and messageMap is
 * filled lazily from string resources. getPermissionMessage and makePermissionToast read that map,
 * which initMessages fills on first use and resetMessages rebuilds.
 */
package mail.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.mail.compose.ContactCache;
import jp.norvemex.mb.mail.R;

public abstract class PermissionUtil {
  /**
   * Set by loadCanChangeNetworkMethod and invoked only from canModifySystemSettings; null until
   * the first successful lookup.
   */
  private static Method canChangeNetworkMethod;
  private static boolean isAndroid6;
  /**
   * False until refreshContactsPermission or onContactsGranted sets it, and static, so it lasts
   * for the process.
   */
  private static boolean readContactsGranted;

  static {
    String version = Build.VERSION.RELEASE;
    // Exact string match on the release name: "6", "6.0" and "6.0.0" count, but "6.0.1" or "7.0"
    // do not, and then canModifySystemSettings returns true without any check.
    isAndroid6 = "6".equals(version) || "6.0".equals(version) || "6.0.0".equals(version);
  }

  /**
   * For each key, index 0 holds the text used when a rationale applies and index 1 the never_ask
   * variant; getPermissionMessage picks between them.
   */
  private static final Map<PermissionKey, String[]> messageMap = new HashMap<PermissionKey, String[]>();

  /**
   * Names the feature that needed a permission; initMessages puts a message pair for every value.
   */
  public static enum PermissionKey {
    REQUEST_LOCATION,
    DISPLAYING_CATEGORIES,
    USING_TEMPLATE,
    RESETTING_CONTENTS,
    BACKUP_MBK,
    RESTORE_MBK,
    IMPORT_EMG,
    SAVING_ATTACHMENTS,
    CAPTURE_PICTURE,
    TAKE_PICTURE,
    CAPTURE_VIDEO,
    SELECT_FILE,
    DISPLAY_DECO,
    PHONE_WIFI_SETUP,
    COPY_MESSAGE,
    SEND_SMS,
    SEND_MAIL,
    RESERVE_SMS,
    RESERVE_MAIL,
    READ_CONTACTS,
    MSS_WIFI_SETUP,
    RECEIVE_NEW_MAIL,
    RECEIVE_SERVER_MAIL,
    DELETE_SERVER_MAIL,
    CHECK_SERVER_STORAGE,
    CONTINUE_DOWNLOADING,
    DECLARE_SPAM_MAIL,
    SETTING_RINGTONE,
    MIGRATION
  }

  /**
   * Returns true without checking on any release not matched by isAndroid6, or when the reflective
   * lookup fails. Otherwise the reflected call decides first, and Settings.System.canWrite decides
   * only when that call reports false.
   */
  public static boolean canModifySystemSettings(Context context) {
    if (!isAndroid6 || !loadCanChangeNetworkMethod()) {
      return true;
    }

    Object[] args = new Object[1];
    args[0] = context;
    boolean ret = false;
    try {
      // Invoked with a null target, so only a static method can succeed. Any exception, including
      // a null result failing to unbox inside the try, makes the method return true.
      ret = (Boolean) canChangeNetworkMethod.invoke(null, args);
    } catch (Exception e) {
      MailLog.logDebug("Mail.app", e.getLocalizedMessage());
      return true;
    }
    if (ret) {
      return true;
    }
    if (canWriteSettings(context)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Repeats the lookup on every call instead of reusing canChangeNetworkMethod. getDeclaredMethod
   * throws rather than returning null, so ret is true exactly when the method exists; a failure is
   * only logged.
   */
  private static boolean loadCanChangeNetworkMethod() {
    boolean ret = false;
    try {
      Class settingsClass = Class.forName("android.provider.Settings");
      canChangeNetworkMethod = settingsClass.getDeclaredMethod(
          "canChangeNetworkState",
          new Class[] { Context.class });
      if (canChangeNetworkMethod != null) {
        ret = true;
      }
    } catch (Exception e) {
      MailLog.logDebug("Mail.app", e.getLocalizedMessage());
    }
    return ret;
  }

  public static boolean canWriteSettings(Context context) {
    // Settings.System.canWrite exists from API 23.
    return Settings.System.canWrite(context);
  }

  public static boolean hasExactAlarmPermission(Context context) {
      LogUtil.traceOut("PermissionUtil", "canScheduleExactAlarms");
      // Asks AlarmManager.canScheduleExactAlarms and logs both the call and its result.
      boolean flage = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
      LogUtil.traceOut("PermissionUtil", "canScheduleExactAlarms: return " + flage);
      return flage;
  }

  public static boolean needsSettingsPermission(Context context) {
    // Both conditions must hold: the grant is missing and a screen to grant it resolves, so no
    // prompt points at a screen that cannot open.
    if (!canModifySystemSettings(context) && getWriteSettingsIntent(context) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Builds, but does not show, a non-cancelable dialog asking for the write-settings grant, with
   * its message parsed as HTML. The positive button runs runnable when one is given; otherwise it
   * opens the grant screen for a result under requestCode, and does nothing if that screen does
   * not resolve. The negative button runs cancel if one is given.
   */
  public static AlertDialog createSettingsDialog(final Activity activity,
                                                 final Runnable runnable,
                                                 final Runnable cancel,
                                                 final int requestCode) {
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.allow_modify_system_setting_title)
        .setMessage(Html.fromHtml(activity.getString(R.string.allow_modify_system_setting_message)))
        .setCancelable(false)
        .setPositiveButton(activity.getString(R.string.set),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (runnable != null) {
                  runnable.run();
                } else {
                  Intent intent = getWriteSettingsIntent(activity);
                  if (intent != null) {
                    activity.startActivityForResult(intent, requestCode);
                  }
                }
              }
            })
        .setNegativeButton(activity.getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (cancel != null) {
                  cancel.run();
                }
              }
            })
        .create();
    return dialog;
  }

  public static Intent getWriteSettingsIntent(Context context) {
    // The package: URI scopes the screen to this app's own entry. Null is returned when
    // IntentUtil.canResolveIntent rejects the intent, and needsSettingsPermission and
    // getPermissionMessage read null as the screen being unavailable.
    Uri selfPackageUri = Uri.parse("package:" + context.getApplicationContext().getPackageName());
    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, selfPackageUri);
    if (!IntentUtil.canResolveIntent(context, intent)) {
      intent = null;
    }
    return intent;
  }

  public static void refreshContactsPermission(Context context) {
    // Overwrites the flag with the current grant state; calling it before onContactsGranted keeps
    // an already-granted permission from being treated as newly granted.
    readContactsGranted = hasPermission(context, "android.permission.READ_CONTACTS");
  }

  /**
   * to record read_contacts permission is granted for updating widget or not
   */
  public static void onContactsGranted(Context context) {
    // Acts only on the first call that sees the permission granted while the flag is false: it
    // records the grant, clears ContactCache and calls MessageUtil.updateWidgetMode with false.
    // Later calls, and calls while the permission is still denied, return here.
    if (readContactsGranted || !hasPermission(context, "android.permission.READ_CONTACTS")) {
      return;
    }
    readContactsGranted = true;
    ContactCache.reset();
    MessageUtil.updateWidgetMode(context, false);
  }

  public static boolean hasPermission(Context context, String permission) {
    // Context.checkSelfPermission reports this app's own grant.
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasUriPermission(Context context, Uri uri, int mode) {
    // A null uri is reported as not granted instead of being passed on. Otherwise the grant for
    // mode counts if it is held by the calling process or by this app.
    if (uri == null) {
      return false;
    }

    return context.checkCallingOrSelfUriPermission(uri, mode) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean registerContactsObserver(Context context, String permission,
                                                 Uri uri, boolean notifyForDescendants, ContentObserver observer) {
    // Registers the observer only when the permission is granted, and returns whether it did; on
    // false nothing was registered, so there is nothing to unregister.
    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
      context.getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Opens this app's page in system settings; when no activity handles that intent, a long toast
   * with the enable_other_permission_step text is shown instead.
   */
  public static void openAppSettings(Activity activity) {
    Uri selfPackage  = Uri.parse("package:" + activity.getApplicationContext().getPackageName());
    Intent  intent   = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, selfPackage);
    if (IntentUtil.canResolveIntent(activity, intent)) {
      activity.startActivity(intent);
    } else {
      MessageUtil.makeToast(activity,
          activity.getResources().getString(R.string.enable_other_permission_step),
          Toast.LENGTH_LONG).show();
    }
  }

  public static Toast makePermissionToast(Activity activity, String permission, PermissionKey key) {
    // Returns the toast without showing it; the text comes from getPermissionMessage, so it is
    // empty for a key without a two-string entry.
    return MessageUtil.makeToast(activity, getPermissionMessage(activity, permission, key), Toast.LENGTH_LONG);
  }

  public static void resetMessages(Context context) {
    // Clearing first gets initMessages past its empty check, so every string is re-read from the
    // given context's resources.
    if(!messageMap.isEmpty()) {
      messageMap.clear();
    }
    initMessages(context);
  }

  private static void initMessages(Context context) {
    // Fills the map only when it is empty, so the first caller's context fixes all texts until
    // resetMessages runs.
    if (!messageMap.isEmpty()) {
      return;
    }

    // Each put stores two strings resolved now, not resource ids.
    messageMap.put(PermissionKey.REQUEST_LOCATION,
        new String[]{context.getString(R.string.toast_no_location_permission),
                     context.getString(R.string.toast_no_location_permission_never_ask)});

    // The storage texts share one format, with the feature name inserted as its argument, for
    // example no_storage_permission with displaying_categories.
    messageMap.put(PermissionKey.DISPLAYING_CATEGORIES,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.displaying_categories)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.displaying_categories))});

    messageMap.put(PermissionKey.USING_TEMPLATE,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.using_template)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.using_template))});

    messageMap.put(PermissionKey.RESETTING_CONTENTS,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.resetting_contents)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.resetting_contents))});

    messageMap.put(PermissionKey.BACKUP_MBK,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.backup_mbk)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.backup_mbk))});

    messageMap.put(PermissionKey.RESTORE_MBK,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.restore_mbk)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.restore_mbk))});

    // Both slots hold the same string, so the choice in getPermissionMessage makes no difference
    // for MIGRATION.
    messageMap.put(PermissionKey.MIGRATION,
        new String[]{context.getString(R.string.no_storage_permission_migrate),
                     context.getString(R.string.no_storage_permission_migrate)});

    messageMap.put(PermissionKey.IMPORT_EMG,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.import_emg)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.import_emg))});

    messageMap.put(PermissionKey.SAVING_ATTACHMENTS,
        new String[]{context.getString(R.string.no_storage_permission, context.getString(R.string.saving_attachments)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.saving_attachments))});

    messageMap.put(PermissionKey.CAPTURE_PICTURE,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.capture_picture)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.capture_picture))});

    messageMap.put(PermissionKey.TAKE_PICTURE,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.take_picture)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.take_picture))});

    messageMap.put(PermissionKey.CAPTURE_VIDEO,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.capture_video)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.capture_video))});

    messageMap.put(PermissionKey.SELECT_FILE,
        new String[]{context.getString(R.string.no_storage_permission,  context.getString(R.string.select_file)),
                     context.getString(R.string.no_storage_permission_never_ask, context.getString(R.string.select_file))});

    messageMap.put(PermissionKey.DISPLAY_DECO,
        new String[]{context.getString(R.string.dialog_no_storage_permission_for_deco),
                     context.getString(R.string.dialog_no_storage_permission_for_deco_never_ask)});

    messageMap.put(PermissionKey.PHONE_WIFI_SETUP,
        new String[]{context.getString(R.string.dialog_no_phone_permission_for_wifi_account_setup),
                     context.getString(R.string.dialog_no_phone_permission_for_wifi_account_setup_never_ask)});

    messageMap.put(PermissionKey.COPY_MESSAGE,
        new String[]{context.getString(R.string.no_sms_permission_for_copy_message),
                     context.getString(R.string.no_sms_permission_for_copy_message_never_ask)});

    messageMap.put(PermissionKey.SEND_SMS,
        new String[]{context.getString(R.string.no_sms_permission_for_send_sms),
                     context.getString(R.string.no_sms_permission_for_send_sms_never_ask)});

    // SEND_MAIL and the server-mail keys below format the modify-system-settings texts with the
    // action name.
    messageMap.put(PermissionKey.SEND_MAIL,
        new String[]{context.getString(R.string.no_modify_system_settings_permission, context.getString(R.string.send_mail)),
                     context.getString(R.string.no_modify_system_settings_permission_never_ask, context.getString(R.string.send_mail))});

    messageMap.put(PermissionKey.RESERVE_SMS,
        new String[]{context.getString(R.string.no_sms_permission_for_reserve_sms),
                     context.getString(R.string.no_sms_permission_for_reserve_sms_never_ask)});

    messageMap.put(PermissionKey.RESERVE_MAIL,
        new String[]{context.getString(R.string.no_modify_system_settings_permission_for_reserve_mail),
                     context.getString(R.string.no_modify_system_settings_permission_for_reserve_mail_never_ask)});

    messageMap.put(PermissionKey.READ_CONTACTS,
        new String[]{context.getString(R.string.toast_no_read_contacts_permission),
                     context.getString(R.string.toast_no_read_contacts_permission_never_ask)});

    // Both slots hold the same string here as well.
    messageMap.put(PermissionKey.MSS_WIFI_SETUP,
        new String[]{context.getString(R.string.dialog_no_modify_system_settings_permission_for_wifi_account_setup),
                     context.getString(R.string.dialog_no_modify_system_settings_permission_for_wifi_account_setup)});

    messageMap.put(PermissionKey.RECEIVE_NEW_MAIL,
        new String[]{context.getString(R.string.no_modify_system_settings_permission, context.getString(R.string.receive_new_mail)),
                     context.getString(R.string.no_modify_system_settings_permission_never_ask, context.getString(R.string.receive_new_mail))});

    messageMap.put(PermissionKey.RECEIVE_SERVER_MAIL,
        new String[]{context.getString(R.string.no_modify_system_settings_permission, context.getString(R.string.receive_server_mail)),
                     context.getString(R.string.no_modify_system_settings_permission_never_ask, context.getString(R.string.receive_server_mail))});

    messageMap.put(PermissionKey.DELETE_SERVER_MAIL,
        new String[]{context.getString(R.string.no_modify_system_settings_permission, context.getString(R.string.delete_server_mail)),
                     context.getString(R.string.no_modify_system_settings_permission_never_ask, context.getString(R.string.delete_server_mail))});

    messageMap.put(PermissionKey.CHECK_SERVER_STORAGE,
        new String[]{context.getString(R.string.no_modify_system_settings_permission, context.getString(R.string.check_server_storage)),
                     context.getString(R.string.no_modify_system_settings_permission_never_ask, context.getString(R.string.check_server_storage))});

    messageMap.put(PermissionKey.CONTINUE_DOWNLOADING,
        new String[]{context.getString(R.string.no_modify_system_settings_permission, context.getString(R.string.continue_downloading)),
                     context.getString(R.string.no_modify_system_settings_permission_never_ask, context.getString(R.string.continue_downloading))});

    messageMap.put(PermissionKey.DECLARE_SPAM_MAIL,
        new String[]{context.getString(R.string.no_modify_system_settings_permission, context.getString(R.string.declare_spam_message)),
                     context.getString(R.string.no_modify_system_settings_permission_never_ask, context.getString(R.string.declare_spam_message))});

    messageMap.put(PermissionKey.SETTING_RINGTONE,
        new String[]{context.getString(R.string.toast_no_storage_permission),
                     context.getString(R.string.toast_no_storage_permission_never_ask)});
  }

  /**
   * Returns an empty string when the key has no two-element entry, for example a null key. For the
   * permission string Modify_system_settings, index 0 is chosen whenever the write-settings screen
   * resolves. For a runtime permission, index 0 is chosen when a rationale should be shown, and
   * index 1 otherwise.
   */
  public static String getPermissionMessage(Activity activity, String permission, PermissionKey key) {
    initMessages(activity);
    String[] msgs = messageMap.get(key);
    String msg = "";
    if (msgs == null || msgs.length != 2) {
      return msg;
    }

    boolean useFirst = false;
    if ("Modify_system_settings".equals(permission)) {
      useFirst = getWriteSettingsIntent(activity) != null;
    } else {
      useFirst = PermissionUtil.shouldShowRationale(activity, permission);
    }
    msg = useFirst ? msgs[0] : msgs[1];
    return msg;
  }

  public static void requestPermission(Activity activity, String permission, int requestCode) {
    // Wraps the single permission in a one-element array; the result arrives in the activity's
    // onRequestPermissionsResult under requestCode.
    String[] permissions = new String[1];
    permissions[0] = permission;
    requestPermissions(activity, permissions, requestCode);
  }

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    activity.requestPermissions(permissions, requestCode);
  }

  public static boolean shouldShowRationale(Activity activity, String permission) {
    // Android returns false both before the first request and after the user chose not to be asked
    // again, and true after an ordinary denial, which is why getPermissionMessage maps false to
    // the never_ask text.
    return activity.shouldShowRequestPermissionRationale(permission);
  }

  public static boolean isAllGranted(int[] grantResults) {
    // An empty results array, which Android delivers when the request was interrupted, counts as
    // not granted; otherwise a single denied entry makes the whole result false.
    if (grantResults.length < 1) {
      return false;
    }
    for (int grantResult : grantResults) {
      if (grantResult != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
