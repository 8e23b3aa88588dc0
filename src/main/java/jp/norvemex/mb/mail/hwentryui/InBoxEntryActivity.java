/*
 * An invisible entry activity that works out which screen to open from its launching intent and
 * then hands off. createLaunchIntent maps extras to a target in a fixed priority order. For
 * ordinary launches, onCreate jumps directly only to ViewMessageActivity or SettingActivity. Every
 * other ordinary launch first starts MessageMainActivity for result with request code 4096. A
 * non-cancelled result then re-routes through startTargetAndFinish, carrying the permission flag.
 * Notification and alarm-clock launches skip that round trip. When this activity is the task root
 * in lock task mode, it is not finished. Instead the target intent carries this class under
 * EXTRA_need_reorder_and_finish.
 */
package jp.norvemex.mb.mail.hwentryui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import mail.util.ActivityTaskUtil;
import mail.util.BlockTaskOngoingHelper;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.simpleui.SimpleSettingTabsActivity;
import jp.norvemex.mb.mail.ui.CustomTitleActivity;
import jp.norvemex.mb.mail.ui.FontSizeSettingActivity;
import jp.norvemex.mb.mail.ui.MailGroupListActivity;
import jp.norvemex.mb.mail.ui.MessageMainActivity;
import jp.norvemex.mb.mail.ui.PreferenceAdvancedSettingActivity;
import jp.norvemex.mb.mail.ui.PreferenceCommonActivity;
import jp.norvemex.mb.mail.ui.PreferenceIndividualRingtoneSetting;
import jp.norvemex.mb.mail.ui.PreferenceInitializationActivity;
import jp.norvemex.mb.mail.ui.PreferenceMailAddrActivity;
import jp.norvemex.mb.mail.ui.PreferenceMailSaveLoadActivity;
import jp.norvemex.mb.mail.ui.PreferenceReceiveSettingActivity;
import jp.norvemex.mb.mail.ui.PreferenceSendRecvActivity;
import jp.norvemex.mb.mail.ui.PreferenceSendSettingActivity;
import jp.norvemex.mb.mail.ui.PreferenceSoundVibrationSetting;
import jp.norvemex.mb.mail.ui.SettingActivity;
import jp.norvemex.mb.mail.ui.ThreadListActivity;
import jp.norvemex.mb.mail.ui.ViewMessageActivity;

public class InBoxEntryActivity extends CustomTitleActivity {

    /**
     * Starts as true and is overwritten only by a 4096 result that has data. A null data intent
     * keeps the previous value.
     */
    private boolean needRequestPermission = true;

    /**
     * In locked task-root mode the entry activity stays alive, so the locked task keeps its root.
     */
    private static void finishUnlessLocked(Activity action, boolean locked) {
        if (!locked)
            action.finish();
    }

    @Override
    protected View createContentView() {
        return null;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    public boolean isNavigationEnabled() {
        return false;
    }

    @Override
    protected BlockTaskOngoingHelper createLockHelper() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This runs for every result, before the request code is examined.
        clearLastStartState();

        // Only request 4096, the MessageMainActivity launch from onCreate, is handled here.
        // Cancelling it ends the entry. Any other result code re-resolves the target from the
        // original launching intent.
        if (requestCode != 4096)
            super.onActivityResult(requestCode, resultCode, data);
        else if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else {
            if (data != null)
                needRequestPermission = data.getBooleanExtra("need_request_permission", true);

            relaunchAfterPermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No routing at all when initFailed is set.
        if (initFailed)
            return;

        // Only a task root records its task id, so entries opened inside another task leave these
        // values alone.
        if (isTaskRoot()) {
            DecoreMailApp.setEnabledFlag(getTaskId());
            ActivityTaskUtil.setMainTaskId(getTaskId());
        }

        // The intent is resolved before the origin checks and may be null. The non-notification
        // path tolerates a null intent by falling through to MessageMainActivity.
        Intent intent = createLaunchIntent(this, isSimpleMode());

        Intent currentIntent = getIntent();
        Boolean isFromNotification = currentIntent
                .getBooleanExtra("jp.norvemex.mb.mail.transaction_launch_from_notification", false);
        Boolean isFromAlarmClock = currentIntent
                .getBooleanExtra("jp.norvemex.mb.mail.hwentry_launch_from_alarm_clock", false);

        if ((!isFromNotification) && (!isFromAlarmClock)) {

            if ((intent != null) && (intent.getComponent() != null)) {

                String cls_name = intent.getComponent().getClassName();

                // For example, a launch_to_set of "setting" resolves to SettingActivity and is
                // started directly. "SOUND_SETTING" instead goes through MessageMainActivity
                // first.
                if (cls_name.equals(ViewMessageActivity.class.getName())
                        || cls_name.equals(SettingActivity.class.getName())) {

                    startIntentAndFinish(intent);
                    return;
                }
            }

            Intent messageMain = new Intent(this, MessageMainActivity.class);
            messageMain.putExtra("not_launch_from_main_entry", true);
            startActivityForResult(messageMain, 4096);
            return;
        }

        startIntentAndFinish(intent);
    }

    private void relaunchAfterPermission() {
        startTargetAndFinish(this, isSimpleMode(), needRequestPermission);
    }

    /**
     * Finish and start follow the same ordering rule as startTargetAndFinish, but with an intent
     * already resolved by onCreate.
     */
    private void startIntentAndFinish(Intent intent) {

        boolean locked = isTaskRootLocked(this);

        if (locked)
            intent.putExtra("EXTRA_need_reorder_and_finish", this.getClass());

        // Without FLAG_ACTIVITY_REORDER_TO_FRONT this activity finishes before starting the
        // target. With the flag, the target starts first and this activity finishes afterwards.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) {
            finishUnlessLocked(this, locked);
            startActivity(intent);
        } else {
            startActivity(intent);
            finishUnlessLocked(this, locked);
        }

        if (!MessageUtil.isNougatOrLater() || !isInMultiWindowMode())
            overridePendingTransition(0, 0);
    }

    /**
     * Priority order: widget, restore, notification, alarm clock, then the launch_to_set name. The
     * first extra that is true wins. A null activity yields null. An empty or missing name returns
     * the compose intent directly, without the reorder flag. An unrecognised name yields null.
     */
    static Intent createLaunchIntent(Activity activity, boolean isSimple) {

        if (activity == null)
            return null;

        Intent ret = null;
        Intent intentLauncher = activity.getIntent();

        if (intentLauncher.getBooleanExtra("jp.norvemex.mb.mail.hwentry_launch_from_widget", false)) {
            ret = MessageUtil.getMessageListIntent(activity, false);
        } else if (intentLauncher.getBooleanExtra("jp.norvemex.mb.mail.launch_to_restore", false)) {
            // In simple mode, restore opens the simple settings tabs instead of the save/load
            // preference screen.
            ret = isSimple ? new Intent(activity, SimpleSettingTabsActivity.class) :
                    new Intent(activity, PreferenceMailSaveLoadActivity.class);
            ret.putExtra("jp.norvemex.mb.mail.launch_to_restore", true);
            ret.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else if (intentLauncher.getBooleanExtra("jp.norvemex.mb.mail.transaction_launch_from_notification", false)) {
            ret = MessageUtil.getExpectedIntentForNotification(activity, intentLauncher, false);
        } else if (intentLauncher.getBooleanExtra("jp.norvemex.mb.mail.hwentry_launch_from_alarm_clock", false)) {
            ret = MessageUtil.createMessageListIntent(activity,
                    MessageUtil.MessageListType.RESERVED_LIST, false);
        } else {
            String launch_name = intentLauncher
                    .getStringExtra("jp.norvemex.mb.mail.launch_to_set");

            if (TextUtils.isEmpty(launch_name)) {
                boolean isLaunchComposer = intentLauncher.getBooleanExtra(
                        "jp.norvemex.mb.mail.hwentry_launch_composer", false);
                return MessageUtil.getComposeIntent(activity, isSimple, isLaunchComposer);
            }

            // Names are matched case-insensitively, so "sound_setting" and "SOUND_SETTING" both
            // open PreferenceSoundVibrationSetting.
            if (launch_name.equalsIgnoreCase("SETTING"))
                ret = new Intent(activity, SettingActivity.class);
            else if (launch_name.equalsIgnoreCase("COMMON_SETTING"))
                ret = new Intent(activity, PreferenceCommonActivity.class);
            else if (launch_name.equalsIgnoreCase("SEND_RECV_SETTING"))
                ret = new Intent(activity, PreferenceSendRecvActivity.class);
            else if (launch_name.equalsIgnoreCase("SAVE_LOAD_SETTING"))
                ret = new Intent(activity, PreferenceMailSaveLoadActivity.class);
            else if (launch_name.equalsIgnoreCase("INITIALIZATION_SETTING"))
                ret = new Intent(activity, PreferenceInitializationActivity.class);
            else if (launch_name.equalsIgnoreCase("ADVANCED_SETTING"))
                ret = new Intent(activity, PreferenceAdvancedSettingActivity.class);
            else if (launch_name.equalsIgnoreCase("MAIL_ADDRESS_SETTING"))
                ret = new Intent(activity, PreferenceMailAddrActivity.class);
            else if (launch_name.equalsIgnoreCase("RECEIVE_SETTING"))
                ret = new Intent(activity, PreferenceReceiveSettingActivity.class);
            else if (launch_name.equalsIgnoreCase("SEND_SETTING"))
                ret = new Intent(activity, PreferenceSendSettingActivity.class);
            else if (launch_name.equalsIgnoreCase("FONT_SIZE_SETTING"))
                ret = new Intent(activity, FontSizeSettingActivity.class);
            else if (launch_name.equalsIgnoreCase("MAIL_GROUP_SETTING"))
                ret = new Intent(activity, MailGroupListActivity.class);
            else if (launch_name.equalsIgnoreCase("SOUND_SETTING"))
                ret = new Intent(activity, PreferenceSoundVibrationSetting.class);
            else if (launch_name.equalsIgnoreCase("INDIVIDUAL_RINGTONE_SETTING")) {
                ret = new Intent(activity, PreferenceIndividualRingtoneSetting.class);
                // Only this target receives a copy of all the launcher's extras.
                ret.putExtras(intentLauncher.getExtras());
            }

            if (ret != null)
                ret.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        return ret;
    }

    private static boolean isTaskRootLocked(Activity action) {
        ActivityManager am = (ActivityManager) action.getSystemService(Context.ACTIVITY_SERVICE);
        // Any lock task state other than NONE counts as locked.
        boolean locked = am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        // The result is true only when both hold: this activity is the task root and some lock
        // task mode is active.
        return action.isTaskRoot() && locked;
    }

    /**
     * Shared with InBoxEntryActivity2. The target is resolved from the caller's own launching
     * intent. When no target resolves, the caller is only finished, and only when it is not
     * locked.
     */
    static void startTargetAndFinish(Activity action, boolean isSimple, boolean needRequestPermission) {

        boolean locked = isTaskRootLocked(action);
        Intent intent = createLaunchIntent(action, isSimple);

        // In lock task mode the task root is kept alive; the target is told which
        // activity to reorder and finish instead.
        if (intent != null) {

            if (locked)
                intent.putExtra("EXTRA_need_reorder_and_finish", action.getClass());

            // Only ThreadListActivity receives the permission flag. For example, a false value
            // from a 4096 result is passed on here.
            if (intent.getComponent().getClassName().equals(ThreadListActivity.class.getName()))
                intent.putExtra("need_request_permission", needRequestPermission);

            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) {
                finishUnlessLocked(action, locked);
                action.startActivity(intent);
            } else {
                action.startActivity(intent);
                finishUnlessLocked(action, locked);
            }
        } else
            finishUnlessLocked(action, locked);

        // The transition animation is turned off, except in multi-window mode.
        if (!MessageUtil.isNougatOrLater() || !action.isInMultiWindowMode())
            action.overridePendingTransition(0, 0);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A true boolean under this key finishes the already-running instance.
        boolean needReorderAndFinish = intent.getBooleanExtra("EXTRA_need_reorder_and_finish", false);
        if (needReorderAndFinish)
            finish();
    }
}
