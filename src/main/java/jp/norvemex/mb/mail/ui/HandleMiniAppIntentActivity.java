/*
 * A pass-through activity that forwards "send add" intents to an open compose or thread-list
 * screen of this app, then finishes itself. It walks the running tasks, skips tasks from other
 * packages and the task where it is itself on top, and asks the application object for each task's
 * top activity. The first task whose top activity is a ComposeActivity that canAcceptAddIntent
 * receives the intent, retargeted at the class named as the task's top. When no task matches, the
 * intent is dropped. The finish transition is suppressed except in multi-window mode on Nougat or
 * later.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import jp.norvemex.mb.mail.DecoreMailApp;
import mail.util.MessageUtil;

public class HandleMiniAppIntentActivity extends Activity {
    /**
     * Two action strings are accepted for each kind; a null action matches neither.
     */
    public static boolean isSendAddAction(String action) {
        return TextUtils.equals("jp.norvemex.mb.mail.ACTION_SEND_ADD", action) ||
                TextUtils.equals("jp.co.sharp.android.ACTION_SEND_ADD", action);
    }

    public static boolean isSendMultipleAddAction(String action) {
        return TextUtils.equals("jp.norvemex.mb.mail.ACTION_SEND_MULTIPLE_ADD", action) ||
                TextUtils.equals("jp.co.sharp.android.ACTION_SEND_MULTIPLE_ADD", action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (isSendAddAction(action) || isSendMultipleAddAction(action)) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> recentTasks =
                    am.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo taskInfo : recentTasks) {
                if (!taskInfo.baseActivity.getPackageName().equals(getPackageName())) {
                    continue;
                }

                String className = taskInfo.topActivity.getClassName();
                if (TextUtils.equals(HandleMiniAppIntentActivity.class.getName(), className)) {
                    continue;
                }

                // The top activity comes from the application's own per-task record, while the
                // target class comes from the task's top component name; both must agree for the
                // intent to be forwarded.
                Activity activity = ((DecoreMailApp) getApplicationContext())
                        .getTopActivity(taskInfo.id);
                if ((activity instanceof ComposeActivity)
                        && ((ComposeActivity) activity).canAcceptAddIntent()) {
                    if (TextUtils.equals(ComposeActivity.class.getName(), className)) {
                        intent.setClass(getApplicationContext(), ComposeActivity.class);
                    } else if (TextUtils.equals(ThreadMessageListActivity.class.getName(),
                            className)) {
                        intent.setClass(getApplicationContext(), ThreadMessageListActivity.class);
                        // setFlags replaces any incoming flags with SINGLE_TOP, and NEW_TASK is
                        // then added on top for both targets.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else {
                        continue;
                    }
                    
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Only the first matching task receives the intent.
                    break;
                }
            }
        }

        // The activity finishes whether or not the intent was forwarded.
        finish();
        
        if (!MessageUtil.isNougatOrLater() || !isInMultiWindowMode()) {
            overridePendingTransition(0, 0);
        }
    }
}
