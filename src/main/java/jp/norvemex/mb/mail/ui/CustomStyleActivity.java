/*
 * Base activity that applies the user's color style as the theme at creation and recreates itself
 * when the stored style has changed while it was in the background. On Android 13 or later it
 * registers a back callback that finishes the activity. Both back paths catch and log
 * IllegalStateException rather than letting it propagate. Dialogs prepared through either legacy
 * onPrepareDialog callback get the app's panel styling.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;

import app.prefs.ProfileSettingManager;

import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.OperatorManager;

import jp.norvemex.mb.mail.R;

public abstract class CustomStyleActivity extends Activity {

    protected String themeName;
    /**
     * Created and registered only on Android 13 or later, and unregistered in onDestroy under the
     * same check.
     */
    private OnBackInvokedCallback backCallback;
    protected boolean recreateOnResume;

    protected void createBackCallback() {
        backCallback = new OnBackInvokedCallback() {
            public void onBackInvoked() {
                finishSafely();
            }
        };
    }

    /**
     * An IllegalStateException from finish is logged at debug level and otherwise ignored.
     */
    private void finishSafely() {
        try {
            finish();
        }
        catch (IllegalStateException e) {
            MailLog.logDebugWithThrowable("Mail", e.getLocalizedMessage(), e);
        }
    }

    public void onBackPressed() {
        try {
            super.onBackPressed();
        }
        catch (IllegalStateException e) {
            MailLog.logDebugWithThrowable("Mail", e.getLocalizedMessage(), e);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MessageUtil.isAndroid13OrLater()) {
            createBackCallback();
            // Priority 0 is the default priority for back callbacks.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, backCallback);
        }

        ProfileSettingManager pfmgr = new ProfileSettingManager(this);
        themeName = pfmgr.getColorStyleName();
        // Applied after super.onCreate but before any content view, which CustomTitleActivity sets
        // only after this returns.
        setTheme(getThemeResId(themeName));
        MessageUtil.applyStatusBarStyle(getWindow());

        MessageUtil.relaunchPendingActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (MessageUtil.isAndroid13OrLater()) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }

        super.onDestroy();
    }

    /**
     * A recreate that onResume asked for is issued once more at pause unless the activity is
     * finishing, and then the flag is cleared.
     */
    protected void onPause() {
        super.onPause();
        if (!isFinishing()) {
            if (recreateOnResume) {
                recreate();
                recreateOnResume = false;
            }
        }
    }

    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        MessageUtil.styleDialogPanels(this, dialog);
    }

    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        MessageUtil.styleDialogPanels(this, dialog);
    }

    /**
     * Compares the stored style with the one applied at creation, treating null safely. For
     * example, a style of null at creation and "white" now triggers a recreate, while two equal
     * names do nothing.
     */
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            ProfileSettingManager pfmgr = new ProfileSettingManager(this);
            String themeName = pfmgr.getColorStyleName();
            if ((this.themeName == null && themeName != null)
                    || (this.themeName != null && !this.themeName.equals(themeName))) {
                recreateOnResume = true;
                recreate();
            }
        }
    }

    /**
     * The saved operator is checked first, then "white" selects the light variant, and any other
     * value, including null, selects the dark ActionMode theme.
     */
    protected int getThemeResId(String theme){
        int themeResId = 0;
        final String operatorId = OperatorManager.getInstance(this).getSavedOperator();

        if("Disney".equals(operatorId)){
            themeResId = R.style.Theme_Disney_Holo_Light_Custom_ActionMode;
        } else if ("white".equals(theme)){
            themeResId = R.style.Theme_Holo_Light_Custom_ActionMode;
        }else{
            themeResId = R.style.Theme_Holo_Custom_ActionMode;
        }
        return themeResId;
    }

}
