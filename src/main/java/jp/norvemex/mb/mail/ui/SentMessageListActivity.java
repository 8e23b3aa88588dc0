/*
 * Specializes the message list for sent mail. It counts the messages in folder 2 before base
 * creation and offers swipe shortcuts (3 to move, 4 to delete). It builds compose, refresh, search
 * and preference menu items unless simple mode is on, and provides an action mode to delete, move
 * or lock checked messages. It also watches delivery-report changes, opens tapped messages in
 * ViewMessageActivity, and restarts itself when a new intent names a different folder.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.MessageUtil;

public class SentMessageListActivity extends MessageListActivity {
    /**
     * Set each time the options menu is built outside simple mode; it stays null while only simple
     * mode has been used.
     */
    protected MenuItem preferencesItem;

    @Override
    protected CharSequence getTitleText() {
        return isSimpleMode() ? getString(R.string.sentbox_label_simple) : getString(R.string.sentbox_label);
    }

    @Override
    protected void applyDividerColor() {
        //Nothing
    }

    @Override
    protected void prepareShortcutBars(int position,
            final ShortcutActionBar leftShortcutBar,
            final ShortcutActionBar rightShortcutBar) {
        // The move shortcut appears only when the folder held messages when the activity was
        // created.
        if(folderMessageCount > 0){
            rightShortcutBar.addShortcut(3);
        }

        // The adapter returns its cursor moved to this row, and column 14 is read by index, so it
        // depends on the projection's column order.
        Cursor cursor = (Cursor)listAdapter.getItem(position);

        // Offer the delete shortcut unless the message status (column 14) is 1
        if (cursor.getInt(14) != 1) {
            rightShortcutBar.addShortcut(4);
        }
    }

    @Override
    protected void registerObservers() {
        super.registerObservers();

        ContentResolver contentResolver = getContentResolver();

        // Passing true also matches descendant URIs, and changes reach the same contentObserver
        // the base class registers.
        contentResolver.registerContentObserver(
                MailContract.DeliveryReport.contentUri, true, contentObserver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the count is already set during the base class's
        // creation steps.
        folderMessageCount = MessageUtil.getFolderMessageCount(this, 2);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isBusy() {
        // Mode 4099 counts as busy on top of the base conditions; updateSelectionAfterChange also
        // finishes the activity after a delay in that mode.
        return getCurrentMode() == 4099 || super.isBusy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // In simple mode only the base class's items are added.
        if (! isSimpleMode()) {
            // The new composer UI gets one compose item; otherwise separate email and SMS compose
            // items are added.
            if (isNewComposerUi()) {
                menu.add(0, 0, 0,
                        ResourceManager.getString("menu_compose_new_mail"))
                        .setIcon(ResourceManager.getDrawable("ic_actionbar_compose_smail"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menu.add(0, 0, 0,
                        ResourceManager.getString("menu_compose_new_email"))
                        .setIcon(ResourceManager.getDrawable("ic_actionbar_compose_mail"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                menu.add(0, 1, 1,
                        getString(R.string.menu_compose_new_sms))
                        .setIcon(ResourceManager.getDrawable("ic_actionbar_compose_sms"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            mRefreshItem = menu.add(0, 2, 2, R.string.toolbar_new_mail);
            boolean hasNewMail = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("has_new_mail", false);
            // The refresh item's icon reflects the stored has_new_mail flag.
            updateNewMailIcon(hasNewMail);
            mRefreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem searchItem = menu.add(0, 4, 3,
                    R.string.search_message)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_search"));
            // With the new composer, search is always shown as an action. Otherwise
            // MessageUtil.zeroIfSmallScreen decides, and a result of 0 equals
            // SHOW_AS_ACTION_NEVER. The preferences item below uses the reverse arrangement.
            searchItem.setShowAsAction(
                    isNewComposerUi() ?
                    android.view.MenuItem.SHOW_AS_ACTION_ALWAYS :
                    (MessageUtil.zeroIfSmallScreen(this, android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)));

            preferencesItem = menu.add(0, 3, 4,
                    R.string.menu_preferences)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_preferences"));

            preferencesItem.setShowAsAction(
                    isNewComposerUi() ?
                            (MessageUtil.zeroIfSmallScreen(this, android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)) :
                                android.view.MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A missing extra reads as -2. A different folder finishes this instance and starts a
        // fresh one for that folder, so creation-time state such as the message count is rebuilt;
        // the same folder is left to the base class.
        long folderId = intent.getLongExtra("folderId", -2L);

        if (folderId != getFolderId()) {
            finish();

            Intent i = new Intent(this, SentMessageListActivity.class);
            i.putExtra("folderId", folderId);
            startActivity(i);
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Only search (id 4) is handled here; compose, refresh and preferences ids go to the base
        // class.
        switch (itemId) {
        case 4:
            openSearch();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the menu on each resume makes the new-mail icon follow the current preference
        // value.
        invalidateOptionsMenu();
    }

    @Override
    protected MessageListAdapter.ListSelectionCallback createSelectionCallback() {
        return new MessageListAdapter.ListSelectionCallback(
                this, getListView(), getAdapter()) {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Captured before the delayed task, which sets every checked message's lock to the
                // opposite of dbWrapper.locked.
                final MessageDbWrapper dbWrapper = getDbWrapper();

                switch (item.getItemId()) {
                case 0:
                    SentMessageListActivity.this.deleteCheckedMessages();
                    return true;

                case 1:
                    SentMessageListActivity.this.moveSelected();
                    return true;

                case 2:
                    // Dialog 29 is shown first, and the lock update is posted 10 ms later on the
                    // main thread rather than run inline. The action mode closes only after the
                    // update.
                    SentMessageListActivity.this.showDialog(29);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SentMessageListActivity.this.updateLockSelection(! dbWrapper.locked);
                            mode.finish();
                        }
                    }, 10L);
                    return true;

                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                onActionModeStarted(mode);
                menu.add(0, 0, 0, R.string.alert_dialog_delete)
                        .setIcon(ResourceManager.getDrawable("ic_actionbar_delete_icon"));
                menu.add(0, 1, 1, R.string.move_selected_to_folder)
                        .setIcon(ResourceManager.getDrawable("ic_actionbar_move_to_folder_icon"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add(0, 2, 2, R.string.message_context_menu_lock)
                        .setIcon(ResourceManager.getDrawable("ic_actionbar_lock_icon"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Move is hidden for an empty folder, and all three actions are disabled until at
                // least one item is checked.
                boolean notEmpty = folderMessageCount > 0;
                menu.findItem(1).setVisible(notEmpty);

                boolean hasCheckedOrSelected = (listView.getCheckedItemCount() > 0);
                menu.findItem(0).setEnabled(hasCheckedOrSelected);
                menu.findItem(1).setEnabled(hasCheckedOrSelected);
                menu.findItem(2).setEnabled(hasCheckedOrSelected);

                return true;
            }
        };
    }

    @Override
    protected void recordClickedUri(int position) {
        super.recordClickedUri(position);

        Uri uri = listAdapter.getItemUri(position);

        Intent intent = new Intent(this, ViewMessageActivity.class);
        intent.setData(uri);
        // The message opens for a result under request code 4096 with a custom slide transition.
        startActivityForResult(intent, 4096);
        overridePendingTransition(R.anim.slide_left, R.anim.hold);
    }

    @Override
    protected void onShortcutAction(int shortcutId, int position) {
        // Shortcut ids match those added in prepareShortcutBars, and the swipe state is reset
        // whichever id arrives.
        switch(shortcutId){
        case 3:
            moveSingle(listAdapter.getItemId(position));
            break;

        case 4:
            deleteMessageAt(position);
            break;

        default:
            break;
        }

        resetSwipeState();
    }

    @Override
    protected void updateSelectionAfterChange() {
        if (selectionCallback == null) return;

        // The selection is saved before the base update, which may change selectedItemId.
        Long lastSelected = selectedItemId;

        super.updateSelectionAfterChange();

        boolean lastSelectedIsExists = false;
        // The saved id is searched for among the current rows, and if it is not found the
        // selection is cleared. For example, if selected id 42 was deleted, no row matches and
        // selectedItemId becomes null.
        if(listAdapter.getCount() == 0 || lastSelected != null){
            for(int i=0;i<listAdapter.getCount();i++) {
                if(listAdapter.getItemId(i) == lastSelected){
                    lastSelectedIsExists = true;
                    break;
                }
            }

            if(! lastSelectedIsExists) selectedItemId = null;
        }

        // With nothing selected and no action mode, dialog 17 is discarded, and in mode 4099 the
        // activity finishes after a delay.
        if (selectedItemId == null && ! selectionCallback.isActionModeActive()) {
            removeDialog(17);

            if (getCurrentMode() == 4099) {
                finishActivityDelayed(4099);
            }
        }

        restoreSelectionAfterLayout();
    }
}
