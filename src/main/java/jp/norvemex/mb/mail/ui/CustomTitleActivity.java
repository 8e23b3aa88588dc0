/*
 * Base class for the app's activities. It adds a per-task simple-mode flag, an action-bar title,
 * tracking of startActivityForResult so the launched activity can be relaunched or finished, and a
 * blocking dialog driven by BlockTaskOngoingHelper. onCreate restores or initialises this state
 * before calling super.onCreate. Unless background tasks are off, it then runs setupContent,
 * setupTitle, setupViews and setupListeners in that order and creates the lock helper last. Dialog
 * id 16384 is the blocking dialog and 16385 is the not-allowed notice shown from onResume.
 * Activities brought forward with REORDER_TO_FRONT move their task to the front when they finish.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;

import mail.util.ActivityTaskUtil;
import mail.util.BlockTaskOngoingHelper;
import mail.util.IntentUtil;
import mail.util.MessageUtil;
import util.AppLog;

public abstract class CustomTitleActivity extends CustomStyleActivity implements
        BlockTaskOngoingHelper.BlockTaskCallback, AppLog, NavigationAware {

    /**
     * A copy of the last intent started for result with a code other than -1, with
     * REORDER_TO_FRONT added; it is kept across recreation.
     */
    private Intent lastStartIntent;
    protected BlockTaskOngoingHelper lockHelper;

    /**
     * -1 means no launched activity is outstanding.
     */
    private int requestCode = -1;
    private boolean simpleMode;
    protected boolean initFailed;
    private boolean reorderedToTop = false;
    protected boolean started = false;

    private void hideKeyboardFromWindow() {
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * A task's root activity always writes the profile default. Other activities write it only
     * when the task has no flag yet, so they inherit the mode already stored for their task id.
     */
    private void initSimpleMode() {
        Integer taskId = getTaskId();

        if (isTaskRoot()) {
            saveSimpleMode(taskId);
        }
        if (DecoreMailApp.getStateFlag(taskId) == null) {
            saveSimpleMode(taskId);
        }
        simpleMode = DecoreMailApp.getStateFlag(taskId);
    }

    private void saveSimpleMode(Integer taskId) {
        DecoreMailApp.setStateFlag(taskId, getDefaultSimpleMode());
    }

    /**
     * Takes the saved value and writes it back to the task-keyed store, so other activities in the
     * same task read the same mode.
     */
    private void restoreSimpleMode(Bundle savedInstanceState) {
        Integer taskId = getTaskId();
        simpleMode = savedInstanceState.getBoolean("pref_key_simple_mode");
        DecoreMailApp.setStateFlag(taskId, simpleMode);
    }

    protected boolean showTitleWhenEmpty() {
        return false;
    }

    protected abstract View createContentView();

    /**
     * The window feature is requested before setContentView, because Android rejects feature
     * requests after content has been added.
     */
    protected void setupContent() {
        requestProgressFeature();
        View contentView = createContentView();

        if(contentView != null) {
            setContentView(contentView);
        }
    }

    /**
     * Finishes the activity started for result under the recorded request code, if any.
     */
    public void finishLaunchedActivity() {
        if (requestCode != -1) {
            finishActivity(requestCode);
        }
    }

    protected BlockTaskOngoingHelper createLockHelper() {
        return new BlockTaskOngoingHelper(this, this);
    }

    protected CharSequence getAppTitle() {
        return getString(R.string.app_label);
    }

    protected Boolean getDefaultSimpleMode() {
        return new ProfileSettingManager(this).isSimpleMode();
    }

    public int getRequestCode() {
        return requestCode;
    }

    protected void hideKeyboard(View windowToken) {
        if (null != windowToken) {
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    windowToken.getWindowToken(), 0);
        }
    }

    protected void hideKeyboardAndFinish(View windowToken) {
        hideKeyboard(windowToken);
        finish();
    }

    protected void setupTitle() {
        setActionBarTitle(getAppTitle());
    }

    protected boolean shouldPreventBack() {
        return false;
    }

    protected abstract void setupViews();

    protected final boolean isSimpleMode() {
        return simpleMode;
    }

    protected abstract void setupListeners();

    protected void markNotReady() {
        initFailed = true;
    }

    protected void clearLastStartState() {
        requestCode = -1;
        lastStartIntent = null;
    }

    protected void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void onHomePressed() {

    }

    protected void requestProgressFeature() {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    /**
     * Does nothing without an action bar. An empty title is shown only when showTitleWhenEmpty
     * allows it.
     */
    protected final void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            if (showTitleWhenEmpty() || !TextUtils.isEmpty(title)) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE,
                        ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * With checkCtsTest set, a failed safe start returns false and records nothing. Otherwise the
     * parent's startActivityForResult is called directly, which keeps the overridden method below
     * from calling back into this one. The launch is recorded only when requestCode is not -1.
     */
    public boolean startActivityWithCheck(Intent intent, int requestCode, boolean checkCtsTest) {
        if (checkCtsTest) {
            if (!IntentUtil.startActivityForResultSafely(this, intent, requestCode)) {
                return false;
            }
        }
        else {
            super.startActivityForResult(intent, requestCode);
        }
        if (-1 != requestCode) {
            this.requestCode = requestCode;
            lastStartIntent = new Intent(intent);
            lastStartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        return true;
    }

    protected final void setProgressVisible(boolean visible) {
        setProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public boolean isBlockingSuppressed() {
        return false;
    }

    /**
     * Goes through the overridden startActivityForResult, so the relaunch is recorded again.
     */
    public void relaunchLastIntent() {
        startActivityForResult(lastStartIntent, requestCode);
    }

    @Override
    public void showBlockingDialog() {
        showDialog(16384);
    }

    /**
     * An activity brought forward by REORDER_TO_FRONT that is started and not its task's root also
     * moves its task to the front after finishing.
     */
    public void finish() {
        super.finish();
        if (reorderedToTop && started && !isTaskRoot()) {
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    @Override
    public void dismissBlockingDialog() {
        removeDialog(16384);
    }

    /**
     * Refuses to finish while shouldPreventBack is true.
     */
    @Override
    public boolean finishIfNotBusy() {
        if (shouldPreventBack()) {
            return false;
        }
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ResourceManager.checkCurrentSkin();
        // A fresh start initialises the simple mode and reads the reorder flag from the launching
        // intent; a recreation restores all of these from the bundle instead.
        if (null == savedInstanceState) {
            initSimpleMode();
            reorderedToTop =
                    (getIntent().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        }
        else {
            restoreSimpleMode(savedInstanceState);
            lastStartIntent = savedInstanceState.getParcelable("LastStartActivityForResultIntent");
            requestCode = savedInstanceState
                    .getInt("LastStartActivityRequestCode", -1);
            reorderedToTop = savedInstanceState.getBoolean("IsReorderedToTop");
        }
        super.onCreate(savedInstanceState);

        // With background tasks disabled, no content or helper is set up, and onResume shows the
        // non-cancelable notice whose OK finishes the activity.
        if (!DecoreMailApp.useBackgroundTasks) {
            markNotReady();
            return;
        }
        setupContent();
        setupTitle();
        setupViews();
        setupListeners();
        setProgressVisible(false);
        lockHelper = createLockHelper();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 16384) {
            return BlockTaskOngoingHelper.createBlockingDialog(this,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelAndFinish();
                        }
                    });
        }
        else if (id == 16385) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) leaves OK as the only way to close the notice.
            AlertDialog dialog =
                    builder.setIcon(
                            ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode()))
                            .setTitle(R.string.alert_dialog_title).setMessage(
                                    R.string.not_allow_to_use_app).setPositiveButton(
                                    R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            finish();
                                        }
                                    }).setCancelable(false).create();
            return dialog;
        }
        else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Being brought forward again marks the activity as reordered so that finish later moves
        // its task to the front.
        boolean flag = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        if (flag) {
            reorderedToTop = true;
            IntentUtil.startTrickActivity(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ActionBar actionBar = getActionBar();
        // Home is handled here only when home-as-up is enabled; other items go to the default
        // handling.
        if (((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) > 0)
                && (item.getItemId() == android.R.id.home)) {
            hideKeyboardFromWindow();
            onHomePressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checked for null because subclasses can clear the helper or it may never have been
        // created.
        if (lockHelper != null) {
            lockHelper.stopBlocking();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        started = true;

        // With no outstanding launched activity, a restart goes through finishAndRestore, passing
        // whether back is currently prevented.
        if (lastStartIntent == null) {
            ActivityTaskUtil.finishAndRestore(this, shouldPreventBack());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!DecoreMailApp.useBackgroundTasks) {
            showDialog(16385);
            return;
        }
        // This may finish the activity when the task's simple mode differs from the one it was
        // created with, so the following steps run only if it is not finishing.
        MessageUtil.finishIfTaskModeChanged(this, simpleMode);
        if (!isFinishing()) {
            ActivityTaskUtil.finishAndRestore(this, shouldPreventBack());
            if (lockHelper != null) {
                lockHelper.onActivityResume(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones onCreate reads on recreation.
        outState.putBoolean("pref_key_simple_mode", simpleMode);
        outState.putParcelable("LastStartActivityForResultIntent", lastStartIntent);
        outState.putInt("LastStartActivityRequestCode", requestCode);
        outState.putBoolean("IsReorderedToTop", reorderedToTop);
   }

    @Override
    protected void onStart() {
        // Set before super.onStart, so the flag is already true while the superclass starts.
        started = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Routing every call here means each startActivityForResult is recorded for later relaunch
        // or finishing.
        startActivityWithCheck(intent, requestCode, false);
    }

    public void onBlockingCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
