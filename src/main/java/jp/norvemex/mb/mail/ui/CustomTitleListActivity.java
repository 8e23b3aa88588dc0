/*
 * Base list screen that seeds or restores the per-task simple-mode flag, applies a theme chosen
 * from the profile's colour style, and then builds its UI through the subclass hooks
 * createContentView, setupListView and applyDividerColor. It remembers the last intent started for
 * a result, so relaunchLastIntent can repeat it and finishLaunchedActivity can close it. That
 * intent, its request code, the simple-mode flag and the reorder-to-front flag are saved across
 * recreation. Lifecycle callbacks recreate the screen when the colour style changes and drive a
 * blocking dialog through BlockTaskOngoingHelper. Action bar home and folder spinner choices go to
 * the subclass or to other message lists.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;

import mail.util.ActivityTaskUtil;
import mail.util.BlockTaskOngoingHelper;
import mail.util.IntentUtil;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.OperatorManager;

import java.util.ArrayList;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import util.AppLog;

public abstract class CustomTitleListActivity extends ListActivity
		implements BlockTaskOngoingHelper.BlockTaskCallback, AppLog, NavigationAware {
	/**
	 * Set by markInitFailed when background tasks are disabled in onCreate; onPause then returns
	 * early, because the UI and lockHelper were never set up.
	 */
	protected boolean    initFailed;
	/**
	 * Copy of the last intent started with a request code other than -1, with reorder-to-front
	 * added; while it is null, onRestart calls finishAndRestore.
	 */
	private Intent       lastStartIntent;
	private boolean      simpleMode;
	protected String     themeName;
	/**
	 * -1 means no pending result request; launchForResult and finishLaunchedActivity both treat -1
	 * as none.
	 */
	private int          requestCode         = -1;
	private BlockTaskOngoingHelper lockHelper;
	/**
	 * True when a reorder-to-front intent brought this instance forward; finish then moves the
	 * task to the front again.
	 */
	private boolean      reorderedToTop      = false;
	protected ProfileSettingManager profileSettings;
	/**
	 * Set by onResume when the colour style changed; onPause recreates once more if it is still
	 * set and not finishing, then clears it.
	 */
	protected boolean    recreateOnResume;
	/**
	 * True from onStart or onRestart until onStop completes, so finish can tell whether the screen
	 * is started.
	 */
	protected boolean    started             = false;
	private OnBackInvokedCallback backCallback;

	/**
	 * Seeds the task's flag with the profile default, so profileSettings must already exist.
	 */
	private void applyStateFlag(Integer taskId){
		DecoreMailApp.setStateFlag(taskId, getDefaultSimpleMode());
	}

	/**
	 * Writes the restored value back into the app-wide per-task flag, so the task state matches
	 * this instance after recreation.
	 */
	private void restoreSimpleMode(Bundle savedInstanceState){
		simpleMode = savedInstanceState.getBoolean("pref_key_simple_mode");
		DecoreMailApp.setStateFlag(getTaskId(), simpleMode);
	}

	/**
	 * On Android 13 and later onCreate registers this callback, so back gestures finish through
	 * finishSafely rather than onBackPressed.
	 */
	protected void createBackCallback() {
		backCallback = new OnBackInvokedCallback() {
			@Override
			public void onBackInvoked() {
				finishSafely();
			}
		};
	}

	/**
	 * Reorder-to-front reuses an existing instance of the target list in this task instead of
	 * stacking a new one; that instance sees the flag in onNewIntent.
	 */
	private void startFolderActivity(Class<?> cls, long folderId){
		Intent intent = new Intent(this, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("folderId", folderId);
		startActivity(intent);
	}

	/**
	 * Built-in ids are checked before folder.type, so id -4 opens the inbox list with folder id -1
	 * whatever its type. Other folders open the inbox list for type 1 and the sent list for type
	 * 2; any other type does nothing.
	 */
	protected final void navigateToFolder(FolderManager.FolderInfo folder){
		long folderId        = folder.id;

		// Negative ids denote the built-in folders
		if(-2L == folderId) {
			startFolderActivity(SentMessageListActivity.class, -2L);
			return;
		}

		if(-3L == folderId) {
			startFolderActivity(DraftMessageListActivity.class, -3L);
			return;
		}

		if(-4L == folderId) {
			startFolderActivity(InboxMessageListActivity.class, -1L);
			return;
		}

		if(-5L == folderId){
			startFolderActivity(SpamMessageListActivity.class, -5L);
			return;
		}

		if(folder.type == 1){
			startFolderActivity(InboxMessageListActivity.class, folderId);
			return;
		}

		if(folder.type == 2){
			startFolderActivity(SentMessageListActivity.class, folder.id);
			return;
		}
	}

	/**
	 * Logs an IllegalStateException thrown by finish at debug level instead of letting it
	 * propagate.
	 */
	private void finishSafely() {
		try {
			finish();
		} catch (IllegalStateException e) {
			MailLog.logDebugWithThrowable("Mail", e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Uses the decor view's window token, so the soft keyboard closes whichever view has focus.
	 */
	private void hideKeyboardFromWindow(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	/**
	 * The task root always resets the task's flag to the profile default, while other screens seed
	 * it only when it is absent. For example, if the root stored false, a later screen keeps false
	 * even when the profile now says true.
	 */
	private void initTaskState(){
		Integer taskId = getTaskId();
		if(isTaskRoot()) {
			applyStateFlag(taskId);
		}
		if(DecoreMailApp.getStateFlag(taskId) == null) {
			applyStateFlag(taskId);
		}
		simpleMode = DecoreMailApp.getStateFlag(taskId);
	}

	protected void clearLastStartIntent(){
		requestCode         = -1;
		lastStartIntent     = null;
	}
	protected void onHomeSelected(){}
	protected void onPrepareContent(){}

	/**
	 * Null or empty text is ignored, leaving the current title.
	 */
	protected void setTitleText(CharSequence text){
		ActionBar actionBar = getActionBar();
		if(actionBar != null && !TextUtils.isEmpty(text)){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setTitle(text);
		}
	}

	protected abstract void setupListView();

	protected abstract void applyDividerColor();

	/**
	 * With safeAccess, a failed start returns false and records nothing. Only request codes other
	 * than -1 are remembered, since -1 means no result is expected.
	 */
	public boolean launchForResult(Intent intent, int requestCode, boolean safeAccess){
		if(safeAccess){
			if(!IntentUtil.startActivityForResultSafely(this, intent, requestCode)){
				return false;
			}
		}else{
			super.startActivityForResult(intent, requestCode);
		}
		if(-1 != requestCode){
			this.requestCode      = requestCode;
			lastStartIntent       = new Intent(intent);
			lastStartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		return true;
	}

	/**
	 * Goes through this class's startActivityForResult, so the intent and code are recorded again.
	 */
	public void relaunchLastIntent(){
		startActivityForResult(lastStartIntent, requestCode);
	}
	@Override
	public boolean isBlockingSuppressed(){
		return false;
	}
	@Override
	public void showBlockingDialog(){
		// Id 16384 is built in onCreateDialog as the blocking dialog, whose button cancels the
		// result and finishes.
		showDialog(16384);
	}

	@Override
	public void finish(){
		super.finish();
		if(reorderedToTop && started && !isTaskRoot()){
			((ActivityManager)getSystemService(ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(),
					ActivityManager.MOVE_TASK_NO_USER_ACTION);
		}
	}

	@Override
	public void dismissBlockingDialog(){
		removeDialog(16384);
	}

	public void finishLaunchedActivity(){
		if(requestCode != -1){
			finishActivity(requestCode);
		}
	}

	/**
	 * The saved operator check comes first and overrides the profile. Otherwise "white" picks the
	 * light theme, and any other name, including null, picks the dark one.
	 */
	protected int themeFor(final String profileName){
		final OperatorManager operatorManager = OperatorManager.getInstance(this);
		if ("Disney".equals(operatorManager.getSavedOperator())) {
			return R.style.Theme_Disney_Holo_Light_Custom_ActionMode;
		}
		if("white".equals(profileName)){
			return R.style.Theme_Holo_Light_Custom_ActionMode;
		}
		return R.style.Theme_Holo_Custom_ActionMode;
	}
	protected CharSequence getTitleText(){
		return getString(R.string.app_label);
	}
	protected Boolean getDefaultSimpleMode(){
		return profileSettings.isSimpleMode();
	}
	public int getRequestCode() {
		return requestCode;
	}

	@Override
	public boolean finishIfNotBusy(){
		if( shouldPreventBack() ){
			return false;
		}
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {
			MailLog.logDebugWithThrowable("Mail", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Task and restore state are read before super.onCreate. The theme is set before any content
	 * view exists. A null bundle takes the flags from the task and the launching intent; otherwise
	 * they come from the saved keys.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		profileSettings = new ProfileSettingManager(this);
		ResourceManager.checkCurrentSkin();
		if(savedInstanceState == null){
			initTaskState();
			reorderedToTop = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
		}else{
			restoreSimpleMode(savedInstanceState);
			lastStartIntent = savedInstanceState.getParcelable("LastStartActivityForResultIntent");
			requestCode     = savedInstanceState.getInt("LastStartActivityRequestCode", -1);
			reorderedToTop  = savedInstanceState.getBoolean("IsReorderedToTop");
		}
		super.onCreate(savedInstanceState);

		themeName = profileSettings.getColorStyleName();
		setTheme(themeFor(themeName));

		MessageUtil.applyStatusBarStyle(getWindow());

		// Without background tasks the UI is never built; onResume then shows dialog 16385, whose
		// OK finishes the screen, and onPause skips its work.
		if(!DecoreMailApp.useBackgroundTasks){
			markInitFailed();
			return;
		}
		if (MessageUtil.isAndroid13OrLater()) {
			createBackCallback();
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
		}

		// The content view from setupContent must exist before the list view is set up and
		// getListView is used below.
		setupContent();
		setupTitle();
		setupListView();
		applyDividerColor();

		// If the "transparent" drawable is missing, the default list selector stays.
		Drawable topItemSelection = ResourceManager.getDrawable("transparent");
		if (topItemSelection != null) {
			getListView().setSelector(topItemSelection);
		}

		// onResume uses the helper only when background tasks are enabled, which is the same path
		// that creates it here.
		lockHelper = new BlockTaskOngoingHelper(this, this);

		MessageUtil.relaunchPendingActivity(this);
	}

	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		if(id == 16384){
			dialog = BlockTaskOngoingHelper.createBlockingDialog(this, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		} else if (id == 16385) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode()))
					.setTitle(R.string.alert_dialog_title)
					.setMessage(R.string.not_allow_to_use_app)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setCancelable(false);
			dialog = builder.create();
		} else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	protected abstract View createContentView();

	@Override
	protected void onDestroy(){
		if (MessageUtil.isAndroid13OrLater()) {
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0){
			reorderedToTop = true;
			IntentUtil.startTrickActivity(this);
		}
	}

	/**
	 * The action bar must exist here. The spinner lists FolderManager's folders ordered for
	 * folderId, and choosing position 0 never navigates.
	 */
	protected void setupNavigation(long folderId) {

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		final ArrayList<FolderManager.FolderInfo> folders = FolderManager.getInstance(this)
				.getOrderedFolders(folderId);

		final ActionBarSpinnerAdapter spinnerAdapter = new ActionBarSpinnerAdapter(this, folders, themeName);
		spinnerAdapter.setSelectionListener(new ActionBarSpinnerAdapter.OnSpinnerItemSelectedListener(){
			@Override
			public void onItemSelected(int itemPosition, long itemId) {
				if( itemPosition == 0){
					return;
				}
				final FolderManager.FolderInfo folder = folders.get(itemPosition);
				navigateToFolder(folder);
			}
		});
		spinnerAdapter.attachToActionBar(actionBar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled only while home-as-up is shown; the keyboard is hidden before the
		// subclass's onHomeSelected runs.
		if(( getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP ) > 0 && item.getItemId() == android.R.id.home){
			hideKeyboardFromWindow();
			onHomeSelected();
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		if(initFailed){
			return;
		}

		if(!isFinishing()){
			if(recreateOnResume){
				recreate();
				recreateOnResume = false;
			}
		}
		if(null != lockHelper){
			lockHelper.stopBlocking();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		MessageUtil.styleDialogPanels(this, dialog);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		MessageUtil.styleDialogPanels(this, dialog);
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		started = true;
		if(lastStartIntent == null) {
			ActivityTaskUtil.finishAndRestore(this, shouldPreventBack());
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(!DecoreMailApp.useBackgroundTasks){
			showDialog(16385);
			return;
		}
		if(!isFinishing()){
			final String currentProfile = profileSettings.getColorStyleName();
			if((themeName == null && currentProfile != null)
					|| (themeName != null && !themeName.equals(currentProfile))){
				//Recreating Activity
				recreateOnResume = true;
				recreate();
			}
		}
		MessageUtil.finishIfTaskModeChanged(this, simpleMode);

		if(!isFinishing()){
			ActivityTaskUtil.finishAndRestore(this, shouldPreventBack());
			lockHelper.onActivityResume(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("pref_key_simple_mode", simpleMode);
		outState.putParcelable("LastStartActivityForResultIntent", lastStartIntent);
		outState.putInt("LastStartActivityRequestCode", requestCode);
		outState.putBoolean("IsReorderedToTop", reorderedToTop);
	}

	@Override
	protected void onStart() {
		started = true;
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode){
		launchForResult(intent, requestCode, false);
	}
	/**
	 * onPrepareContent runs before createContentView, so subclass preparation happens before the
	 * view is built.
	 */
	protected void setupContent(){
		onPrepareContent();
		setContentView(createContentView());
	}
	protected void setupTitle(){
		setTitleText(getTitleText());
	}
	public void cancelAndFinish(){
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * Returning true stops finishIfNotBusy from finishing; the value is also passed to
	 * finishAndRestore.
	 */
	protected boolean shouldPreventBack(){
		return false;
	}

	protected final boolean isSimpleMode(){
		return simpleMode;
	}
	protected final void setShowTitle(boolean showTitle){
	}
	protected void markInitFailed(){
		initFailed = true;
	}

}
