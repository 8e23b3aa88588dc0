/*
 * Routes a launch to another screen and then closes itself without a transition animation. When
 * profile setup is needed and BlockTaskOngoingHelper reports no block, the launcher intent is
 * started in a new task. Otherwise, unless a block is both set and ongoing, a non-empty
 * launch_to_set extra opens the inbox entry with all incoming extras. When neither case applies,
 * no intent is started.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.prefs.ProfileSettingManager;
import mail.util.BlockTaskOngoingHelper;
import mail.util.LogUtil;
import mail.util.MessageUtil;

public class MailSettingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.traceOut("MailSettingActivity", "onCreate");
        super.onCreate(savedInstanceState);
        ProfileSettingManager mProfileSettingManager = new ProfileSettingManager(this);
        Intent intent = null;
        boolean BlockTaskFlg = BlockTaskOngoingHelper.isBlocked(this);

        String launch_to_set = getIntent().getStringExtra("jp.norvemex.mb.mail.launch_to_set");

        if (mProfileSettingManager.isProfileSetupRequired()) {
            if (!BlockTaskFlg) {
                intent = MessageUtil.createLauncherIntent(this);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if (!(BlockTaskFlg && BlockTaskOngoingHelper.isBlocking())
                && !TextUtils.isEmpty(launch_to_set)) {
            intent = MessageUtil.getInboxEntryIntent(this);
            // A non-empty launch_to_set implies that getExtras() is non-null here.
            intent.putExtras(getIntent().getExtras());
        }

        if (intent != null) {
            startActivity(intent);
        }
        // On Nougat or later in multi-window mode, finishing is delayed by 1000 ms; in every other
        // case the activity finishes immediately.
        if (mail.util.MessageUtil.isNougatOrLater() && isInMultiWindowMode()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    overridePendingTransition(0, 0);
                }
            }, 1000);
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
        LogUtil.traceIn("MailSettingActivity", "onCreate");
    }

}
