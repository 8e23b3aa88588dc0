/*
 * Restarts the app when it receives the parameter-updated broadcast. restartApp kills this
 * package's background processes. If the application still tracks at least one activity, it
 * schedules an activity launch by alarm 10 ms ahead. It then kills its own process, so that launch
 * starts from a new process. The launcher intent is used when this package is at the top of the
 * first running task, and a cleanup activity otherwise.
 */
package jp.norvemex.mb.mail;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import mail.util.FlagUtil;
import mail.util.LogUtil;
import mail.util.MessageUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class OperatorChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "OperatorChangeReceiver";
    private static final String CHAMELEON_PARAM_UPDATED = "chameleon.intent.action.PARAM_UPDATEED";

    private String operatorTag = "o";

    /**
     * Returns true at the first task whose activity list is non-empty. A null or empty map, or
     * lists that are all null or empty, give false. The application context must be a
     * DecoreMailApp, or the cast throws ClassCastException.
     */
    private boolean hasActivities(Context context) {
        boolean hasActivities = false;
        LinkedHashMap<Integer, LinkedList<Activity>> taskActivities = ((DecoreMailApp) context
                .getApplicationContext()).getTaskActivities();
        if (taskActivities != null && taskActivities.size() > 0) {
            Iterator<Integer> iter = taskActivities.keySet().iterator();
            while (iter.hasNext()) {
                LinkedList<Activity> activities = taskActivities.get(iter.next());
                if (activities != null && activities.size() > 0) {
                    hasActivities = true;
                    break;
                }
            }
        }
        return hasActivities;
    }

    /**
     *
     * <P>
     * アプリの強制再起動を行います。
     * </P>
     *
     * @param context
     *            コンテキスト
     */
    private void restartApp(final Context context) {
        LogUtil.flowOut(TAG, "restartApp");

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(context.getPackageName());
        // アクティビティがある場合、スタックトップがアプリ内部か確認
        if (hasActivities(context)) {
            String topPkgName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
            Intent nextintent;
            // A null top package name makes equals return false, which selects the cleanup branch.
            if (context.getPackageName().equals(topPkgName)) {
                // スタックトップがアプリ内部の場合、メインから再起動
                nextintent = MessageUtil.createLauncherIntent(context);
            } else {
                // スタックトップがアプリ外部の場合、クリーンアップ
                nextintent = new Intent();
                nextintent.setClass(context, CleanTaskActivity.class);
            }
            // アプリ側のタスクを解体するようにフラグを立てておく
            nextintent.addFlags(0x00008000 | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The alarm uses RTC at the current wall-clock time plus 10 ms. The PendingIntent is
            // held by the system, so it still fires after killProcess ends this process.
            PendingIntent nextpintent = PendingIntent.getActivity(context.getApplicationContext(), 0, nextintent,
                    FlagUtil.withMutableFlag(0));
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                    System.currentTimeMillis() + 10L, nextpintent);
        }
        // VM内のプロセスを強制停止
        Process.killProcess(Process.myPid());

        LogUtil.flowIn(TAG, "restartApp");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.traceOut(TAG, "onReceive");
        String action = intent.getAction();
        LogUtil.debug(TAG, "action : " + action);
        // Calling equals on the constant means a null action does not throw. Any other action is
        // only logged.
        if (CHAMELEON_PARAM_UPDATED.equals(action)) {
            restartApp(context);
        }
        LogUtil.traceIn(TAG, "onReceive");
    }
}
