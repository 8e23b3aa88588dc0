/*
 * Shows a received-mail folder and supplies its action mode, shortcut bars and options menu on top
 * of MessageListActivity. The number of user folders is read once in onCreate and decides whether
 * moving is offered in the action mode and the shortcut bar. Action-mode items act on the list's
 * checked rows, and the lock and read items toggle according to the message that getDbWrapper
 * returns. Opening a row starts ViewMessageActivity with the row's URI and the current sort order.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.AddressUtil;
import mail.util.MessageUtil;

/**
 * A received-mail folder: the inbox (-1) or a user folder of type 1. Its action mode deletes,
 * moves, locks, marks read or unread and reports spam; its menu searches, sorts by the rules
 * and marks everything read.
 */
public class InboxMessageListActivity extends MessageListActivity implements AddressUtil.LocalNumberListener {

    /** Number of user folders messages can be moved into. */
    protected int folderCount;
    protected int lockBoxMessageCount;
    protected boolean isGuestUser;
    /**
     * Captured on each onPrepareActionMode, so the activity can reach the delete item of the
     * current mode.
     */
    protected MenuItem deleteMenuItem;

    /**
     * The action mode of the received-mail lists. Items: 4 lock, 5 move, 6 read or unread,
     * 8 delete, 9 report as spam (up to ten messages).
     */
    public class ListActionCallback extends MessageListAdapter.ListSelectionCallback {

        public ListActionCallback(Context context, ListView listView, MessageListAdapter adapter) {
            super(context, listView, adapter);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            onActionModeStarted(mode);
            menu.add(Menu.NONE, 8, 0, R.string.alert_dialog_delete)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_delete_icon"));
            menu.add(Menu.NONE, 5, 1, R.string.move_selected_to_folder)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_move_to_folder_icon"));
            menu.add(Menu.NONE, 4, 2, R.string.message_context_menu_lock)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_lock_icon"));
            menu.add(Menu.NONE, 6, 3, R.string.menu_read)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_read_icon"));
            menu.add(Menu.NONE, 9, 4, R.string.declare_spam_mail)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_declare_spam_mail"));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Every item needs at least one checked row. Move is hidden when there is no user
            // folder, and spam reporting shows only for 1 to 10 checked rows, so 11 checked rows
            // hide it.
            int checked = listView.getCheckedItemCount();
            boolean enabled = checked > 0;
            deleteMenuItem = menu.findItem(8);
            deleteMenuItem.setEnabled(enabled);
            menu.findItem(4).setEnabled(enabled);
            menu.findItem(5).setEnabled(enabled).setVisible(folderCount > 0);
            menu.findItem(6).setEnabled(enabled);
            menu.findItem(9).setVisible(enabled && checked <= 10);
            MessageDbWrapper msg = getDbWrapper();
            // Without a message the titles keep their old text, and false reports the menu
            // unchanged; the enabled states set above are already applied.
            if (msg == null) {
                return false;
            }
            // A locked message offers unlock and a read one offers unread, matching the toggles in
            // onActionItemClicked.
            menu.findItem(4).setTitle(msg.locked ? R.string.message_context_menu_unlock : R.string.message_context_menu_lock);
            menu.findItem(6).setTitle(msg.flagRead ? R.string.menu_unread : R.string.menu_read);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            MessageDbWrapper msg = getDbWrapper();
            switch (item.getItemId()) {
                case 4:
                    showDialog(29);
                    // Locks unless the message is already locked; with no message it locks.
                    updateLockSelection(msg == null || !msg.locked);
                    mode.finish();
                    return true;
                case 5:
                    moveSelectedToFolder();
                    return true;
                case 6:
                    // Marks read unless the message is already read; with no message it marks
                    // read.
                    markSelectedRead(msg == null || !msg.flagRead);
                    mode.finish();
                    return true;
                // Unlike lock and read, move and delete do not finish the mode here.
                case 8:
                    deleteCheckedMessages();
                    return true;
                case 9:
                    // Sends one spam report per checked id; each bundle holds the message's
                    // content URI and the simple-mode flag.
                    for (long id : listView.getCheckedItemIds()) {
                        Bundle data = new Bundle();
                        data.putParcelable("mail_uri", ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id));
                        data.putBoolean("is_simple_mode", isSimpleMode());
                        MessageUtil.reportSpamFromBundle(InboxMessageListActivity.this, data);
                    }
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    protected MessageListAdapter.ListSelectionCallback createSelectionCallback() {
        return new ListActionCallback(this, getListView(), getAdapter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the overrides here that use folderCount already see it if
        // they are called during that call.
        folderCount = MessageUtil.getFolderMessageCount(this, 1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void applyDividerColor() {
        //Nothing
    }

    @Override
    protected void prepareShortcutBars(int position, ShortcutActionBar leftBar, ShortcutActionBar rightBar) {
        // The move shortcut is offered only when at least one user folder exists.
        if (folderCount > 0) {
            rightBar.addShortcut(ShortcutActionBar.SHORTCUT_MOVE);
        }
        super.prepareShortcutBars(position, leftBar, rightBar);
    }

    @Override
    protected void recordClickedUri(int position) {
        super.recordClickedUri(position);
        // Hook for subclasses, called with selectedItemId after super.recordClickedUri has run.
        onItemIdChanged(selectedItemId);
        Intent intent = new Intent(this, ViewMessageActivity.class);
        intent.setData(listAdapter.getItemUri(position));
        // The viewer receives the list's current sort order under order_by.
        intent.putExtra("order_by", getSortOrder());
        startActivityForResult(intent, REQUEST_VIEW_MESSAGE);
        overridePendingTransition(R.anim.slide_left, R.anim.hold);
    }

    protected void onItemIdChanged(long id) {
    }

    protected void moveSelectedToFolder() {
        moveSelected();
    }

    /**
     * Deletes every message of the list that is not locked.
     */
    protected void performDeleteAll() {
        // Checking every row first lets deleteCheckedMessages handle the whole list in one call.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            getListView().setItemChecked(i, true);
        }
        deleteCheckedMessages();
    }

    private void markAllRead() {
        ContentValues values = new ContentValues();
        values.put("flagRead", 1);
        // Sends one provider update per unread row and skips rows already read, so a list that is
        // all read sends no update.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            if (!listAdapter.isRead(i)) {
                getContentResolver().update(listAdapter.getItemUri(i), values, null, null);
            }
        }
    }

    public void gotoSpamFolder(View view) {
        Intent intent = new Intent(this, SpamMessageListActivity.class);
        // The spam list is opened with folder id -5.
        intent.putExtra("folderId", -5L);
        startActivity(intent);
    }

    protected void refreshFolder() {
        setTitleText(getTitleText());
    }

    /** Search results are built for one theme; other lists follow a theme change on resume. */
    protected void applyTheme() {
    }

    @Override
    public void onLocalNumberChanged() {
        reloadList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshFolder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // In simple mode only the mark-all-read item is added. Otherwise compose, search, sort and
        // preferences are added too, ordered so that preferences comes after mark-all-read.
        if (!isSimpleMode()) {
            menu.add(Menu.NONE, 0, 0, ResourceManager.getString("menu_compose_new_mail"))
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_compose_smail"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, 4, 1, R.string.search_message)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_search"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(Menu.NONE, 5, 2, R.string.menu_sort_message);
            menu.add(Menu.NONE, 3, 4, R.string.menu_preferences);
        }
        menu.add(Menu.NONE, 6, 3, R.string.menu_read);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // These ids belong to the options menu and differ from the action-mode ids: here 4 is
        // search, there it is lock. Ids 0 (compose) and 3 fall through to the superclass.
        switch (item.getItemId()) {
            case 4:
                openSearch();
                return true;
            case 5:
                sort(null);
                return true;
            case 6:
                markAllRead();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
