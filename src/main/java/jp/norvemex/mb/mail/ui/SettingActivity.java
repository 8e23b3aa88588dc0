/*
 * Top-level settings screen that inflates the preference list and opens a sub-screen for four
 * known preference keys. On finish it reads the thread-mode preference and walks every activity
 * the application records per task. It finishes each one whose exact class is in the list set of
 * the mode not in use. finishIfNotBusy takes a shorter exit that skips this sweep.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import mail.util.MessageUtil;

public class SettingActivity extends PreferenceBaseActivity {
    /**
     * Exact classes matched by isFinishTarget through getClass equality, so subclasses must be
     * listed themselves. SpamMessageListActivity is listed even though it extends
     * InboxMessageListActivity.
     */
    private static final LinkedList<Class> singleMailActivities = new LinkedList<Class>();
    private static final LinkedList<Class> threadActivities = new LinkedList<Class>();
    static {
        singleMailActivities.add(InboxMessageListActivity.class);
        singleMailActivities.add(InboxAllMessageListActivity.class);
        singleMailActivities.add(SentMessageListActivity.class);
        singleMailActivities.add(DraftMessageListActivity.class);
        singleMailActivities.add(SpamMessageListActivity.class);

        threadActivities.add(ThreadMessageListActivity.class);
        threadActivities.add(SpamThreadListActivity.class);
    }

    /**
     * Example: with threadMode true, an open InboxMessageListActivity is a target and
     * ThreadMessageListActivity is not.
     */
    private boolean isFinishTarget(Activity activity, boolean threadMode) {
        return (threadMode ? singleMailActivities : threadActivities).contains(activity.getClass());
    }
    @Override
    public void finish() {
        super.finish();
        // isFinishing is checked after super.finish, so the sweep runs only when this finish was
        // accepted.
        if (isFinishing()) {
            boolean threadMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("message_thread_mode", false);

            LinkedHashMap<Integer, LinkedList<Activity>> activityMap =
                    ((DecoreMailApp)getApplicationContext()).getTaskActivities();
            for (Integer taskId : activityMap.keySet()) {
                LinkedList<Activity> activityList = activityMap.get(taskId);
                if (activityList != null) {
                    int count = activityList.size();
                    for (int i = 0; i < count; ++i) {
                        Activity activity = activityList.get(i);
                        if (activity != null && isFinishTarget(activity, threadMode)) {
                            activity.finish();
                            // The && stops before isInMultiWindowMode unless the version check
                            // passes. The closing transition is suppressed for every closed screen
                            // except one in multi-window mode.
                            if (!(MessageUtil.isNougatOrLater() && activity.isInMultiWindowMode())) {
                                activity.overridePendingTransition(0, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void loadPreferenceValues() {
        // No data loading
    }

    @Override
    protected void setupPreferences() {
        // Reinflate hierarchy
        setPreferenceScreen(null);
        // With the screen cleared first, the resource builds a fresh hierarchy instead of adding
        // to the one already set.
        addPreferencesFromResource(R.xml.preference_setting);
    }

    @Override
    public boolean finishIfNotBusy() {
        if (isBackBlocked()) {
            return false;
        }
        // Calls the superclass finish directly, so the list-screen sweep in this class's finish
        // does not run. It returns false without finishing while back is blocked.
        super.finish();
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        String key = preference.getKey();
        Intent intent = null;
        if ("pref_key_common_setting".equals(key)) {
            intent = new Intent(getApplicationContext(), PreferenceCommonActivity.class);
        } else if ("pref_key_send_receive".equals(key)) {
            intent = new Intent(getApplicationContext(), PreferenceSendRecvActivity.class);
        } else if ("pref_key_mail_group".equals(key)) {
            intent = new Intent(getApplicationContext(), MailGroupListActivity.class);
        } else if ("pref_key_number_address".equals(key)) {
            intent = new Intent(getApplicationContext(), PreferenceMailAddrActivity.class);
        }
        if (intent != null) {
            // SINGLE_TOP reuses the target if it is already at the top of the stack instead of
            // stacking a copy. Keys other than the four leave intent null and only reach the
            // superclass.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    @Override
    protected void setActionBarTitle() {
         actionBar.setTitle(getString(R.string.menu_preferences));
    }

}
