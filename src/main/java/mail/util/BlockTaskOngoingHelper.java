/*
 * Keeps an activity behind a non-cancelable spinner dialog while a long job runs, and lifts the
 * dialog when the job's preference flag clears. The jobs are Wi-Fi user setup, backup, restore or
 * export, and import. On resume, onActivityResume checks the job state through
 * ProfileSettingManager, registers prefListener on the default SharedPreferences and asks the
 * BlockTaskCallback to show the dialog. The listener later calls stopBlocking, which unregisters
 * it and asks the callback to dismiss. The static fields blocking, paused and taskId are shared by
 * every instance and are set from outside through setBlockingState and setPaused. The static
 * factories build two dialogs: one with a quit button labelled with the screen title, and one with
 * no button whose message depends on which job reports ongoing.
 */
package mail.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.ui.BlockingProgressDialog;
import jp.norvemex.mb.mail.ui.ComposeActivity;

public class BlockTaskOngoingHelper {
  /**
   * Hooks into the hosting screen. isBlockingSuppressed opts the screen out of both showing and
   * listener-driven dismissal, finishIfNotBusy is called on resume during an export in the same
   * task, and the show/dismiss pair drive the dialog.
   */
  public interface BlockTaskCallback {
    boolean isBlockingSuppressed();
    boolean finishIfNotBusy();
    void showBlockingDialog();
    void dismissBlockingDialog();
  }

  /**
   * Process-wide and shared by all instances; taskId -1 means no task is recorded, and isSameTask
   * never matches it.
   */
  private static boolean blocking = false;
  /**
   * While true, preference changes are ignored, so the dialog stays up even if a flag clears.
   */
  private static boolean paused = false;
  private static int taskId = -1;

  private BlockTaskCallback callback;
  private ProfileSettingManager prefHelper;
  private SharedPreferences prefs;
  private Context context;

  /**
   * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
   * anonymous listener passed directly could be garbage collected and stop firing.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener prefListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
          LogUtil.traceOut("==BlockTaskOngoingHelper==", "onSharedPreferenceChanged");
          // Returns before looking at the key when blocking is suppressed or paused, so in those
          // states the dialog is never dismissed from here.
          if (callback.isBlockingSuppressed() || paused) {
            return;
          }
          // stop blocking once one of the ongoing flags has been cleared and no other is still set
          if (TextUtils.isEmpty(key)) {
            LogUtil.debug("==BlockTaskOngoingHelper==", "key is empty.");
          } else if (key.equals("is_wifi_user_set_up_ongoing")
              && !prefs.getBoolean("is_wifi_user_set_up_ongoing", false)
              || key.equals("is_import_from_stdmsgapp_ongoing")
              && !prefs.getBoolean("is_import_from_stdmsgapp_ongoing", false)
              || key.equals("is_backup_restore_ongoing")
              && !prefs.getBoolean("is_backup_restore_ongoing", false)
              || key.equals("is_export_ongoing") && !prefs.getBoolean("is_export_ongoing", false)) {
            // Reached only when the changed key is one of the four flags and that same flag now
            // reads false, because && binds tighter than ||; for example, writing
            // is_export_ongoing as true does not get here.
            if (!isBlocked(context)) {
              stopBlocking();
            }
          }
          LogUtil.traceIn("==BlockTaskOngoingHelper==", "onSharedPreferenceChanged");
        }
      };

  /**
   * Uses the default SharedPreferences of the given context, the same store prefListener is
   * registered on; nothing is registered until onActivityResume finds a job running.
   */
  public BlockTaskOngoingHelper(Context context, BlockTaskCallback callback) {
    this.context = context;
    this.callback = callback;
    prefHelper = new ProfileSettingManager(this.context);
    prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
  }

  /**
   * Returns a non-cancelable spinner dialog with one button. The button text is formatted from
   * quit_third_part_blocking_activity with the given title, or with an empty string when the title
   * is null.
   */
  public static Dialog createProgressDialog(Activity activity, CharSequence title, DialogInterface.OnClickListener positiveButtonOnclickClistener) {
    final BlockingProgressDialog builder = new BlockingProgressDialog(activity);

    builder.setIcon(ResourceManager.getDrawableId("ic_dialog_processing"));
    builder.setTitle(R.string.third_part_blocking_task_ongoing_dialog_title);
    builder.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    builder.setMessage(ResourceManager.getString("third_part_blocking_task_ongoing_dialog_message"));
    builder.setCancelable(false);
    builder.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // On show, moves the standard message view into a new ScrollView added as the parent's
        // last child, so a long message can scroll; if no view with android.R.id.message exists,
        // nothing changes.
        TextView msgView = (TextView) ((ProgressDialog) dialog).findViewById(android.R.id.message);
        if (msgView != null) {
          ViewGroup parent = (ViewGroup) msgView.getParent();
          parent.removeView(msgView);
          ScrollView sv = new ScrollView(((ProgressDialog) dialog).getContext());
          sv.addView(msgView);
          parent.addView(sv);
        }
      }
    });
    builder.setButton(ResourceManager.getFormattedString("quit_third_part_blocking_activity", false, title == null ? "" : title), positiveButtonOnclickClistener);
    return builder;
  }

  public static Dialog createBlockingDialog(Activity activity, DialogInterface.OnClickListener positiveButtonOnclickClistener) {
    // When isActivityTaskInForeground is true, the job-specific dialog with no button is returned
    // and the click listener is ignored; otherwise the quit dialog is built with the screen's
    // title.
    if (isActivityTaskInForeground(activity)) {
      return createWifiSetupDialog(activity);
    }
    CharSequence title;
    // ComposeActivity supplies its own title. Other activities use their window title, unless the
    // action bar is set to show a title, in which case the action bar's title is used.
    if (activity instanceof ComposeActivity) {
      title = ((ComposeActivity) activity).getScreenTitle();
    } else {
      title = activity.getTitle();
      if (activity.getActionBar() != null && (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) == ActionBar.DISPLAY_SHOW_TITLE) {
        title = activity.getActionBar().getTitle();
      }
    }
    return createProgressDialog(activity, title, positiveButtonOnclickClistener);
  }

  public static Dialog createWifiSetupDialog(Activity activity) {
    final BlockingProgressDialog builder = new BlockingProgressDialog(activity);
    builder.setIcon(ResourceManager.getDrawableId("ic_dialog_processing"));
    builder.setTitle(R.string.smail_blocking_task_ongoing_dialog_title);
    builder.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    ProfileSettingManager profileSetting = new ProfileSettingManager(activity);
    int resId;
    // Checked in this order, so when Wi-Fi setup and a backup both report ongoing, the Wi-Fi setup
    // text wins; the import text is the fallback whenever neither of the first two reports
    // ongoing.
    if (profileSetting.isWifiUserSetUpOngoing()) {
      resId = R.string.smail_blocking_on_wifi_setup;
    } else if (profileSetting.isBackupOrExportOngoing()) {
      resId = R.string.smail_blocking_on_backup_restore_import_export;
    } else {
      resId = R.string.smail_blocking_on_import_std_message;
    }
    builder.setMessage(activity.getString(resId));
    builder.setCancelable(false);
    return builder;
  }


  public static boolean isBlocking() {
    return blocking;
  }

  private static boolean isSameTask(int taskId) {
    return taskId != -1 && taskId == BlockTaskOngoingHelper.taskId;
  }

  /**
   * Asks ActivityManager for at most 10 running tasks and finds the one whose id equals the
   * activity's task id. Returns true only when that task is listed and its base activity's package
   * equals this activity's package, ignoring case; a task missing from the 10 gives false.
   */
  public static boolean isActivityTaskInForeground(Activity activity) {
    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(10);
    boolean flage = false;
    for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
      if (taskInfo.id == activity.getTaskId()) {
        flage = taskInfo.baseActivity.getPackageName().equalsIgnoreCase(activity.getPackageName());
        break;
      }
    }
    return flage;
  }

  /**
   * Overwrites both shared fields together; here blocking is read back only through isBlocking,
   * while taskId feeds the export check in onActivityResume.
   */
  public static void setBlockingState(boolean blocking, int taskId) {
    BlockTaskOngoingHelper.blocking = blocking;
    BlockTaskOngoingHelper.taskId = taskId;
  }

  /** True while Wi-Fi setup, a backup, restore or export, or an import is ongoing. */
  public static boolean isBlocked(Context context) {
    ProfileSettingManager p = new ProfileSettingManager(context);
    return p.isBackupOrExportOngoing() || p.isImportFromStdMsgAppOngoing() || p.isWifiUserSetUpOngoing();
  }

  public static void setPaused(boolean paused) {
    BlockTaskOngoingHelper.paused = paused;
  }

  /**
   * A failure while unregistering, including for a listener that was never registered, is
   * swallowed so the dismiss still runs.
   */
  public void stopBlocking() {
    try {
      prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    } catch (Exception e) {}
    callback.dismissBlockingDialog();
  }

  /**
   * A suppressed callback skips everything. During an export, if this activity's task passes
   * isActivityTaskInForeground and matches the recorded taskId, the screen is asked to finish
   * instead of being blocked. Otherwise any running job registers the listener before the dialog
   * is shown, so a flag cleared afterwards dismisses it.
   */
  public void onActivityResume(Activity activity) {
    if (callback.isBlockingSuppressed()) {
      return;
    }

    if (prefHelper.isExportOngoing() && isActivityTaskInForeground(activity) && isSameTask(activity.getTaskId())) {
      callback.finishIfNotBusy();
      return;
    }
    if (isBlocked(activity)) {
      prefs.registerOnSharedPreferenceChangeListener(prefListener);
      callback.showBlockingDialog();
    }
  }
}
