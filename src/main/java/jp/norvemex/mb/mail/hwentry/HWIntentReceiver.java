/*
 * A trampoline activity that shows nothing. It reads the launching intent's extras, picks a target
 * intent, starts it and finishes at once. Launches from a widget clear the new-arrival flags, and
 * other launches send the dialog-finish signal instead. While the app is preparing or a blocking
 * task is running, it opens the launcher intent. Otherwise it opens the inbox entry intent and
 * copies over the origin flag (widget or alarm clock) or the composer flag.
 */
package jp.norvemex.mb.mail.hwentry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mail.util.BlockTaskOngoingHelper;
import mail.util.IntentUtil;
import mail.util.MessageUtil;

import app.prefs.ProfileSettingManager;

public class HWIntentReceiver extends Activity {

    @Override
    public void finish() {
        super.finish();
        // The transition animation is turned off, except in multi-window mode. The version check
        // runs first, so isInMultiWindowMode is only queried once it passes.
        if (!MessageUtil.isNougatOrLater() || !isInMultiWindowMode())
            overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MessageUtil.isNougatOrLater() && isInMultiWindowMode())
            IntentUtil.startTrickActivity(this);

        // Either widget extra counts here, but only the launch extra below marks the forwarded
        // intent as coming from the widget.
        if (getIntent().getBooleanExtra("jp.norvemex.mb.mail.hwentry_launch_from_widget", false) ||
            getIntent().getBooleanExtra("jp.norvemex.mb.mail.hwentry_view_from_widget", false)) {

            MessageUtil.clearAllNewArrivedFlags(this);
        } else {
            MessageUtil.sendDialogFinishWithTypeMinusOne(this);
        }

        Intent intent = null;

        ProfileSettingManager manager = new ProfileSettingManager(this);
        // The launcher intent in this branch never gets FLAG_ACTIVITY_NEW_TASK; only the inbox and
        // blocking paths below add it.
        if (manager.isPreparingApp()) {
            intent = MessageUtil.createLauncherIntent(this);
        } else {
            if (BlockTaskOngoingHelper.isBlocking()) {
                intent = MessageUtil.createLauncherIntent(this);
            } else if (getIntent().getBooleanExtra("jp.norvemex.mb.mail.hwentry_launch_from_widget", false)) {
                intent = MessageUtil.getInboxEntryIntent(this);
                intent.putExtra("jp.norvemex.mb.mail.hwentry_launch_from_widget", true);
            } else if (getIntent().getBooleanExtra("jp.norvemex.mb.mail.hwentry_launch_from_alarm_clock", false)) {
                intent = MessageUtil.getInboxEntryIntent(this);
                intent.putExtra("jp.norvemex.mb.mail.hwentry_launch_from_alarm_clock", true);
            } else {
                intent = MessageUtil.getInboxEntryIntent(this);
                boolean isLaunchComposer = getIntent().getBooleanExtra(
                        "jp.norvemex.mb.mail.hwentry_launch_composer", false);
                // The composer flag is always written, as false when absent, so the inbox entry
                // intent gets an explicit value.
                intent.putExtra("jp.norvemex.mb.mail.hwentry_launch_composer", isLaunchComposer);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);

        // Finishing right after startActivity keeps this trampoline out of the back stack.
        finish();
    }
}
