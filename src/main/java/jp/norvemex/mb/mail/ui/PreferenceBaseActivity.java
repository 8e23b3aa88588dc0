/*
 * Provides the shared behavior of the app's preference screens, while subclasses supply
 * setupPreferences, loadPreferenceValues and the action bar title. onCreate applies the color
 * theme before the window is built, fixes the per-task simple mode, builds the preferences and
 * action bar, and attaches a BlockTaskOngoingHelper. onResume recreates the activity if the theme
 * changed; otherwise it reloads values and runs the task checks. Activities started for a result
 * are remembered as a pending request, so they can be restarted when a new intent arrives or
 * closed when this screen finishes. Dialogs go through showDialogSafely, which by default drops
 * the previous instance so each show builds a new one.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import mail.util.ActivityTaskUtil;
import mail.util.BlockTaskOngoingHelper;
import mail.util.IntentUtil;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.OperatorManager;
import util.AppLog;

public abstract class PreferenceBaseActivity extends PreferenceActivity implements BlockTaskOngoingHelper.BlockTaskCallback, AppLog {
    /**
     * Goes through the same onCreateDialog dispatch as subclass dialog ids, so subclasses must not
     * use this value.
     */
    private static final int BLOCK_TASK_CLOSE_DIALOG_ID = 16384;

    /**
     * -1 means no pending request. Otherwise this holds the code, and pendingIntent the intent, of
     * the last activity started for a result.
     */
    private int pendingRequestCode = -1;
    private Intent pendingIntent;
    /**
     * Set when the screen was brought forward by an intent with FLAG_ACTIVITY_REORDER_TO_FRONT. It
     * is kept in the saved state and read by finish.
     */
    private boolean reorderedToTop = false;
    private BlockTaskOngoingHelper helper;
    protected ActionBar actionBar;
    /**
     * Set when onResume sees a theme change; the next onPause that is not finishing recreates
     * again and clears it.
     */
    protected boolean needsRecreate;
    protected String themeName;
    protected boolean simpleMode;
    /**
     * True between onStart and onStop; finish reads it.
     */
    protected boolean started = false;
    private OnBackInvokedCallback backCallback;

    /**
     * With resultExpected the launch goes through IntentUtil and its result is returned. Otherwise
     * the platform starts the activity and true is returned.
     */
    public boolean startActivitySafely(final Intent intent, boolean resultExpected) {
        if (resultExpected) {
            return IntentUtil.startActivitySafely(this, intent);
        } else {
            super.startActivity(intent);
            return true;
        }
    }

    /**
     * A failed IntentUtil start returns false and records nothing. After a start, any code other
     * than -1 is remembered with a copy of the intent flagged REORDER_TO_FRONT, so a restart
     * brings a running instance forward rather than stacking a new one.
     */
    public boolean startActivityForResultSafely(final Intent intent, final int requestCode, boolean resultExpected) {
        if (resultExpected) {
            if (!IntentUtil.startActivityForResultSafely(this, intent, requestCode)) {
                return false;
            }
        } else {
            super.startActivityForResult(intent, requestCode);
        }

        if (-1 != requestCode) {
            pendingRequestCode = requestCode;
            pendingIntent = new Intent(intent);
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        return true;
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        startActivityForResultSafely(intent, requestCode, false);
    }

    public void restartPendingActivity() {
        startActivityForResult(pendingIntent, pendingRequestCode);
    }

    public void finishPendingActivity() {
        // Does nothing when no request is pending.
        if (pendingRequestCode != -1) finishActivity(pendingRequestCode);
    }

    @Override
    public boolean isBlockingSuppressed() {
        return false;
    }

    @Override
    public void showBlockingDialog() {
        showDialog(BLOCK_TASK_CLOSE_DIALOG_ID);
    }

    @Override
    public void dismissBlockingDialog() {
        removeDialog(BLOCK_TASK_CLOSE_DIALOG_ID);
    }

    /**
     * An IllegalStateException from the platform's back handling is logged instead of propagating.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            MailLog.logWarnWithThrowable("Mail", e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean finishIfNotBusy() {
        if (isBackBlocked()) return false;

        finish();
        return true;
    }

    protected abstract void setActionBarTitle();

    private void finishSafely() {
        try {
            finish();
        } catch (IllegalStateException e) {
            MailLog.logWarnWithThrowable("Mail", e.getLocalizedMessage(), e);
        }
    }

    public void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Shows the up arrow that onOptionsItemSelected checks before treating home as close.
     */
    private void setupActionBar() {
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        setActionBarTitle();
    }

    protected void closeActivity() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity keeps the mode it started with; see restoreSimpleMode.
        outState.putBoolean("pref_key_simple_mode", simpleMode);
        outState.putBoolean(REORDERED_TO_TOP, reorderedToTop);
    }

    /**
     * Stores simple mode per task in DecoreMailApp, keyed by task id. The task root always writes
     * the current setting, other activities write it only if the task has no flag yet, and the
     * activity then adopts the task's flag. A screen opened in an existing task therefore follows
     * the mode the root recorded.
     */
    private void registerTaskMode() {
        Integer taskId = getTaskId();
        if (isTaskRoot()) {
            saveTaskMode(taskId);
        }
        if (DecoreMailApp.getStateFlag(taskId) == null) {
            saveTaskMode(taskId);
        }
        simpleMode = DecoreMailApp.getStateFlag(taskId);
    }

    private void saveTaskMode(Integer taskId) {
        DecoreMailApp.setStateFlag(taskId, readSimpleModeSetting());
    }

    /**
     * On recreation the saved mode wins and is written back for the task.
     */
    private void restoreSimpleMode(Bundle savedInstanceState) {
        final int taskId = getTaskId();
        simpleMode = savedInstanceState.getBoolean("pref_key_simple_mode");
        DecoreMailApp.setStateFlag(taskId, simpleMode);
    }

    /**
     * Back callback for Android 13 or later that finishes the activity and logs any
     * IllegalStateException.
     */
    private void createBackCallback() {
        backCallback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                PreferenceBaseActivity.this.finishSafely();
            }
        };
    }

    /**
     * One particular saved operator value forces its own theme regardless of mode. Otherwise
     * "white" selects the light theme, and any other value, including null, selects the dark one.
     */
    protected int getThemeResource(String mode) {
        if ("Disney".equals(OperatorManager.getInstance(this).getSavedOperator())) {
            return R.style.Theme_Disney_Holo_Light_Custom_ActionMode;
        }
        if ("white".equals(mode)) {
            return R.style.Theme_Holo_Light_Custom_ActionMode;
        } else {
            return R.style.Theme_Holo_Custom_ActionMode;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (MessageUtil.isAndroid13OrLater()) {
            createBackCallback();
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        ResourceManager.checkCurrentSkin();
        themeName = new ProfileSettingManager(this).getColorStyleName();
        setTheme(getThemeResource(themeName));
        MessageUtil.applyStatusBarStyle(getWindow());
        super.onCreate(savedInstanceState);

        // A fresh start reads the task's simple mode. A recreation restores that mode and the
        // reordered flag from the bundle.
        if (savedInstanceState == null) {
            registerTaskMode();
        } else {
            restoreSimpleMode(savedInstanceState);
            reorderedToTop = savedInstanceState.getBoolean(REORDERED_TO_TOP);
        }

        // setupPreferences runs after simpleMode is set, because subclasses call isSimpleMode
        // while building entries.
        setupPreferences();
        setupActionBar();

        Integer preferenceSettingBackground = ResourceManager.getColor("preference_setting_background");
        if (preferenceSettingBackground != null) {
            getListView().setBackgroundColor(preferenceSettingBackground);
            // When a skin background is present, specific device models also get list padding in
            // pixels: 43 by 10 or 50 by 0 (left-right by top-bottom). The parent's padding is
            // cleared and the scrollbar is drawn outside.
            if (MessageUtil.isModelSMT231Or403SC() || MessageUtil.isNexus6P()) {
                int paddingLR = 0;
                int paddingTB = 0;
                if (MessageUtil.isModelSMT231Or403SC()) {
                    paddingLR = 43;
                    paddingTB = 10;
                } else if (MessageUtil.isNexus6P()) {
                    paddingLR = 50;
                } else {
                    paddingLR = 20;
                    paddingTB = 5;
                }

                ((ViewGroup) getListView().getParent()).setPadding(0, 0, 0, 0);
                getListView().setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
                getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            }
        }

        final Drawable dividerSetting = ResourceManager.getDrawable("divider_setting");
        if (dividerSetting != null) {
            getListView().setDivider(dividerSetting);
        }

        // Created last, before the first onResume and onPause, which both use it.
        helper = new BlockTaskOngoingHelper(this, this);
        MessageUtil.relaunchPendingActivity(this);
    }

    protected boolean isSimpleMode() {
        return simpleMode;
    }

    protected abstract void setupPreferences();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent while a child started for a result is pending restarts that child.
        // REORDER_TO_FRONT brings it forward if it is still alive.
        if (pendingRequestCode != -1) {
            restartPendingActivity();
        }

        // The reorder flag is remembered for finish, and IntentUtil.startTrickActivity is called.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            reorderedToTop = true;
            IntentUtil.startTrickActivity(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int displayOptions = getActionBar().getDisplayOptions();
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home closes the screen only when the up arrow is shown, hiding the keyboard
                // first.
                if ((displayOptions & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                    hideKeyboard();
                    closeActivity();
                    return true;
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Set before super.onStart and cleared after super.onStop, so it is true across the whole
        // started period.
        started = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy() {
        // The Android 13 or later back callback is unregistered. A finishing activity also closes
        // its pending child.
        if (MessageUtil.isAndroid13OrLater()) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        super.onDestroy();
        if (isFinishing()) {
            finishPendingActivity();
        }
    }

    protected Boolean readSimpleModeSetting() {
        ProfileSettingManager manager = new ProfileSettingManager(this);
        return manager.isSimpleMode();
    }

    protected void resetPendingState() {
        pendingRequestCode = -1;
        pendingIntent = null;
    }

    @Override
    public void finish() {
        super.finish();
        // When a screen that was reordered to the front finishes while still started and not the
        // task root, its task is moved to the front again.
        if (reorderedToTop
                && started
                && !isTaskRoot()) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    protected void showDialogSafely(int id) {
        // Removing first makes showDialog call onCreateDialog again instead of reusing the managed
        // instance. Subclasses can keep an instance by overriding canRemoveDialog.
        if (canRemoveDialog(id)) {
            removeDialog(id);
        }
        showDialog(id);
    }

    protected boolean canRemoveDialog(int id) {
        return true;
    }

    protected void showDialogSafely(int id, Bundle args) {
        if (canRemoveDialog(id)) {
            removeDialog(id);
        }
        showDialog(id, args);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The blocking dialog's button finishes the activity; other ids fall through to the
            // platform.
            case BLOCK_TASK_CLOSE_DIALOG_ID: {
                return BlockTaskOngoingHelper.createBlockingDialog(this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Both onPrepareDialog overloads apply MessageUtil panel styling after the platform
        // prepare step.
        MessageUtil.styleDialogPanels(this, dialog);
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        MessageUtil.styleDialogPanels(this, dialog);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blocking stops on pause. A pending theme recreate runs here unless the activity is
        // finishing.
        helper.stopBlocking();
        if (!isFinishing() && needsRecreate) {
            recreate();
            needsRecreate = false;
        }
    }

    protected boolean isBackBlocked() {
        return false;
    }

    private static final String REORDERED_TO_TOP = "IsReorderedToTop";

    protected abstract void loadPreferenceValues();

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            String currentThemeName = new ProfileSettingManager(this).getColorStyleName();
            // A theme change since onCreate, including a change to or from null, recreates the
            // activity at once and skips the rest. This way loadPreferenceValues only runs on a
            // screen built with the current theme.
            if ((themeName == null && currentThemeName != null)
                    || (themeName != null && !themeName.equals(currentThemeName))) {
                needsRecreate = true;
                recreate();
                return;
            }
        }

        // Subclass values load first. MessageUtil may then finish the screen if the task's simple
        // mode changed, and ActivityTaskUtil receives isBackBlocked. The helper resumes only if
        // none of these finished the activity.
        loadPreferenceValues();
        MessageUtil.finishIfTaskModeChanged(this, simpleMode);
        ActivityTaskUtil.finishAndRestore(this, isBackBlocked());
        if (!isFinishing()) helper.onActivityResume(this);
    }
}
