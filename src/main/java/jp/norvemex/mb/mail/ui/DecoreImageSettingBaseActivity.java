/*
 * An abstract list screen for managing image categories; a subclass supplies the adapter, the data
 * manager and two message ids. onCreate either reuses an adapter carried across a configuration
 * change in RetainedState, or creates a new one and asks for storage permission before the first
 * refresh. Refresh results come back through the CategoryListener callbacks, which switch between
 * the list and the empty text and reload the adapter. The adapter's move mode shows the edit
 * buttons, and back cancels a move before closing the screen. A delete request stores pendingItem
 * and opens dialog 1, which removes the item on confirm.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import mail.util.DecoreImageManager2;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;

public abstract class DecoreImageSettingBaseActivity extends CustomTitleListActivity
        implements DecoreImageManager2.CategoryListener {
    
    /**
     * Connects the adapter's move mode to this screen: the edit bar follows the mode, and moving
     * an item scrolls the list to its new position.
     */
    protected class AdapterListener implements CategoryListAdapter.MoveModeListener {
        
        @Override
        public void onMoveModeChanged(boolean value) {
            editButtons.setVisibility(value ? View.VISIBLE : View.GONE);
        }
        
        @Override
        public void onMovePositionChanged(int position) {
            scrollToPosition(position);
        }
    };
    
    /**
     * pendingItem is set before showDialog because the dialog's delete button reads it.
     */
    protected class DeleteRequestListener implements CategoryListAdapter.OnCategoryDeleteListener {
        
        @Override
        public void onCategoryDelete(DecoreImageManager2.Category data) {
            pendingItem = data;
            showDialog(1); // delete category dialog
        }
    };
    
    private CategoryListAdapter adapter;
    private DecoreImageManager2 dataManager;
    private RetainedState retained;
    private ListView listView;
    private TextView emptyText;
    private View editButtons;
    private boolean showingList;
    private DecoreImageManager2.Category pendingItem;
    /**
     * True while a storage permission request is outstanding; it is saved in the instance state so
     * a recreated activity does not refresh before the result arrives.
     */
    private boolean requestingPermission;
    private OnBackInvokedCallback backCallback;
    
    /**
     * Used only on Android 13 and later, where it is registered in onCreate. It routes back
     * gestures through handleBack, which cancels move mode or finishes.
     */
    private void initBackCallback() {
        backCallback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                DecoreImageSettingBaseActivity.this.handleBack();
            }
        };
    }
    
    /**
     * Confirming removes the pending category with the flag false; onResume uses true. The dismiss
     * listener runs after both buttons, clearing pendingItem and removing dialog 1, so the next
     * showDialog(1) builds a fresh dialog.
     */
    private Dialog createDeleteDialog(Bundle args) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("alert_dialog_icon"));
        builder.setTitle(R.string.alert_dialog_delete_title);
        builder.setMessage(getDeleteMessageId());
        builder.setPositiveButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                adapter.removeCategory(pendingItem, false);
                pendingItem = null;
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        final Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                removeDialog(1);
                pendingItem = null;
            }
        });
        return dialog;
    }
    
    /**
     * The empty text tells apart a truly empty list from one that cannot be read because storage
     * permission is missing.
     */
    private String getEmptyMessage() {
        if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return getString(R.string.category_is_empty);
        } else {
            // Permission is required to show categories
            return PermissionUtil.getPermissionMessage(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtil.PermissionKey.DISPLAYING_CATEGORIES);
        }
    }
    
    private void setupAdapter() {
        adapter = createAdapter();
        setListAdapter(adapter);
    }
    
    private void setInfoText() {
        final TextView infoText = (TextView) findViewById(R.id.info_text_view);
        int messageId = getInfoTextId();
        infoText.setText(messageId);
    }
    
    /**
     * Positions outside the current list are ignored. The scroll is posted 100 ms later on the
     * Handler of the calling thread's looper instead of running immediately.
     */
    private void scrollToPosition(int position) {
        if (position < 0 || position >= listView.getCount()) {
            return;
        }
        
        final Handler handler = new Handler();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(position);
            }
        };
        handler.postDelayed(task, 100);
    }
    
    /**
     * Switches on the manager's category count: with 0 categories the list is hidden and the empty
     * message, chosen by permission, is shown instead.
     */
    private void updateListVisibility() {
        if (dataManager.getCategoryCount() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getEmptyMessage());
        }
    }
    
    private void handleBack() {
        if (this.adapter.isMoveMode()) {
            onMoveActionCancelled(null);
        } else {
            finish();
        }
    }
    
    // ------------------------------------------------------------------------
    @Override
    protected void applyDividerColor() {
        // Paints the root layout and both toolbar buttons with themed drawables from
        // ResourceManager.
        findViewById(R.id.decore_image_setting).setBackgroundDrawable(ResourceManager.getDrawable("list_background"));
        findViewById(R.id.cancel_btn).setBackgroundDrawable(ResourceManager.getDrawable("btn_tool_bar_background"));
        findViewById(R.id.ok_btn).setBackgroundDrawable(ResourceManager.getDrawable("btn_tool_bar_background"));
    }
    
    @Override
    protected void setupListView() {
    }
    
    @Override
    protected View createContentView() {
        final LayoutInflater inflater = LayoutInflater.from(this);
        return inflater.inflate(R.layout.decore_image_setting_list_layout, null);
    }
    
    @Override
    protected void setupTitle() {
        super.setupTitle();
        final ActionBar action = this.getActionBar();
        action.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        action.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
    }
    
    @Override
    protected void onHomeSelected() {
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Same rule as handleBack, except that outside move mode it defers to the default back
        // handling rather than calling finish directly.
        if (this.adapter.isMoveMode()) {
            onMoveActionCancelled(null);
        } else {
            super.onBackPressed();
        }
    }
    
    // ------------------------------------------------------------------------
    // from Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MessageUtil.isAndroid13OrLater()) {
            this.initBackCallback();
            this.getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this.backCallback);
        }
        
        setInfoText();
        
        listView = getListView();
        emptyText = (TextView) findViewById(R.id.empty_list_text);
        editButtons = findViewById(R.id.edit_action_buttons);
        
        dataManager = createDataManager();
        dataManager.addListener(this);
        
        // The flag survives process recreation through the saved bundle; a first launch starts
        // with false.
        requestingPermission = savedInstanceState == null ? false : savedInstanceState.getBoolean("is_requesting_permission", false);
        final Object obj = getLastNonConfigurationInstance();
        if (obj != null && obj instanceof RetainedState) {
            // If screen rotation changed and there is an old instance, we
            // reuse the instance
            retained = (RetainedState) obj;
            showingList = retained.savedShowingList;
            pendingItem = retained.savedPendingItem;
            adapter = retained.adapter;
            adapter.setContext(this);
            setListAdapter(adapter);
            
            // While a permission request is pending, no refresh happens;
            // onRequestPermissionsResult performs it when the answer arrives.
            if (!requestingPermission) {
                // showingList true means the earlier instance never saw onRefreshFinished, so the
                // refresh is repeated; otherwise the current count is shown as is.
                if (showingList) {
                    dataManager.refreshCategories();
                } else {
                    updateListVisibility();
                }
                if (adapter.isMoveMode()) {
                    scrollToPosition(adapter.getMovingPosition());
                }
            }
        } else {
            retained = new RetainedState();
            
            showingList = true;
            setupAdapter();
            // A null bundle means a first launch: the list is refreshed if permission is already
            // held, and otherwise permission is requested with request code 1.
            if (savedInstanceState == null) {
                if (PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    dataManager.refreshCategories();
                } else {
                    requestingPermission = true;
                    PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
                }
            } else {
                // Every other saved value is dropped; only the permission flag is put back when it
                // is set.
                savedInstanceState.clear();
                if (requestingPermission) {
                    // Restore requesting permission flag
                    savedInstanceState.putBoolean("is_requesting_permission", requestingPermission);
                } else {
                    // Recreated without a retained adapter and with no request pending, the
                    // current state is shown at once; onResume then refreshes if permission is
                    // held.
                    showingList = false;
                    updateListVisibility();
                }
            }
        }
        
        // Reattached on every creation because onDestroy detaches them, so a retained adapter
        // never keeps calling back into a destroyed activity.
        adapter.setListView(listView);
        adapter.setIconAdapter(new AdapterListener());
        adapter.setDeleteListener(new DeleteRequestListener());
        
        // Display edit buttons if needed
        editButtons.setVisibility(adapter.isMoveMode() ? View.VISIBLE : View.GONE);
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 1: // delete category dialog
                return createDeleteDialog(args);
        }
        // Ids other than 1 go to the superclass without the args bundle.
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onDestroy() {
        // The adapter can outlive this activity through RetainedState, so each reference it holds
        // to this instance is cleared here.
        dataManager.removeListener(this);
        adapter.setContext(null);
        adapter.setListView(null);
        adapter.setIconAdapter(null);
        adapter.setDeleteListener(null);
        if (MessageUtil.isAndroid13OrLater()) {
            this.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(this.backCallback);
        }
        super.onDestroy();
    }
    
    /**
     * The View argument is not read; handleBack and onBackPressed pass null.
     */
    public void onMoveActionCancelled(View v) {
        adapter.cancelMove();
        editButtons.setVisibility(View.GONE);
    }
    
    public void onMoveActionDone(View v) {
        adapter.saveCategories();
        editButtons.setVisibility(View.GONE);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first, so a recreation after this point no longer blocks the refresh. Request
        // code 1 matches the request made in onCreate.
        requestingPermission = false;
        if (requestCode == 1) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                dataManager.refreshCategories();
            } else {
                showingList = false;
                updateListVisibility();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // If the category picked for deletion is no longer in use when the screen returns, its
        // dialog is removed and the item is removed directly with the flag true.
        if (pendingItem != null && !adapter.isCategoryInUse(pendingItem)) {
            // Check whether category is removed from other places
            removeDialog(1);
            adapter.removeCategory(pendingItem, true);
            pendingItem = null;
        }
        
        // While showingList is false, each resume with permission triggers another refresh.
        if (!showingList && PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            dataManager.refreshCategories();
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Captures the live adapter and state so the next instance's onCreate can take the reuse
        // path.
        retained.adapter = adapter;
        retained.savedShowingList = showingList;
        retained.savedPendingItem = pendingItem;
        return retained;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("is_requesting_permission", requestingPermission);
        super.onSaveInstanceState(outState);
    }
    
    // ------------------------------------------------------------------------
    // from DecoreImageManager2.CategoryListener
    @Override
    public void onCategoriesChanged(boolean corrupted) {
        updateListVisibility();
        adapter.reloadCategories();
    }
    
    /**
     * Marks the refresh as done, which makes onResume and the next recreation refresh again
     * instead of repeating this one.
     */
    @Override
    public void onRefreshFinished() {
        updateListVisibility();
        adapter.reloadCategories();
        showingList = false;
    }
    
    // ------------------------------------------------------------------------
    // Abstract methods for subclass to implement
    protected abstract CategoryListAdapter createAdapter();
    
    protected abstract DecoreImageManager2 createDataManager();
    
    protected abstract int getInfoTextId();
    
    protected abstract int getDeleteMessageId();
    
    // ------------------------------------------------------------------------
    // Inner class
    private static class RetainedState {
        public CategoryListAdapter adapter;
        public boolean savedShowingList;
        private DecoreImageManager2.Category savedPendingItem;
    }
}
