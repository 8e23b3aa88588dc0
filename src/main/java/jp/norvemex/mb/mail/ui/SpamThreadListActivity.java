/*
 * Shows the thread list in spam mode. It reuses ThreadListActivity, reports isSpamMode as true,
 * and turns off the automatic banner. It shows a plain titled action bar with an up button, sends
 * home presses to ActivityTaskUtil.navigateHome, and supplies a spam-specific list background.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;
import mail.util.ActivityTaskUtil;
import mail.util.LogUtil;

public class SpamThreadListActivity extends ThreadListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.traceOut("==SpamThreadListActivity==", "onCreate");
        // This is set after super.onCreate returns, so any code inside the base onCreate still
        // sees the inherited value.
        autoShowBanner = false;
        LogUtil.traceIn("==SpamThreadListActivity==", "onCreate");
    }

    @Override
    protected void setupActionBarNavigation() {
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.spam_mail_threads);
    }

    /**
     * This override does nothing, so refresh requests dispatched to this activity have no effect.
     */
    @Override
    protected void refreshContent() {
    }

    @Override
    protected void onHomeSelected() {
        ActivityTaskUtil.navigateHome(this);
    }

    @Override
    protected boolean isSpamMode() {
        return true;
    }

    @Override
    protected Drawable createListBackgroundDrawable() {
        return ResourceManager.getDrawable("spam_list_background", isDarkTheme());
    }
}
