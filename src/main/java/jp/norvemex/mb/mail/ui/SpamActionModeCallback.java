/*
 * Multi-select action mode for the spam folder list. It builds a five-item menu and keeps item
 * states in step with the number of checked rows. It handles only the move item itself and passes
 * every other item to the inbox callback it extends. It reads folderCount from the spam activity
 * and hands the delete item back to it each time the mode is prepared.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import app.resources2.ResourceManager;

class SpamActionModeCallback extends InboxMessageListActivity.ListActionCallback {
    final SpamMessageListActivity spamActivity;

    SpamActionModeCallback(SpamMessageListActivity spamActivity, Context context, ListView list, MessageListAdapter adapter) {
        // The superclass is an inner class of InboxMessageListActivity, so it needs an enclosing
        // instance; the spam activity serves as one.
        spamActivity.super(context, list, adapter);
        this.spamActivity = spamActivity;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only id 5 (move to folder) is handled here; ids 8, 9, 4 and 6 go to the superclass.
        if (item.getItemId() != 5) {
            return super.onActionItemClicked(mode, item);
        }
        spamActivity.moveSelectedToFolder();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        onActionModeStarted(mode);
        menu.add(Menu.NONE, 8, 0, spamActivity.getString(R.string.alert_dialog_delete));
        menu.add(Menu.NONE, 9, 1, R.string.declare_spam_mail)
            .setIcon(ResourceManager.getDrawable("ic_actionbar_declare_spam_mail"))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 5, 2, R.string.move_selected_to_folder)
            .setIcon(ResourceManager.getDrawable("ic_actionbar_move_to_folder_icon"));
        menu.add(Menu.NONE, 4, 3, R.string.message_context_menu_lock)
            .setIcon(ResourceManager.getDrawable("ic_actionbar_lock_icon"))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, 6, 4, R.string.menu_unread)
            .setIcon(ResourceManager.getDrawable("ic_actionbar_unread_icon"));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean enabled = listView.getCheckedItemCount() > 0;
        MenuItem item = menu.findItem(8);
        item.setEnabled(enabled);
        item.setIcon(ResourceManager.getDrawable(enabled ? "ic_actionbar_delete" : "ic_actionbar_delete_icon"));
        // The declare-spam item is shown only for 1 to 10 checked rows. For example, 11 checked
        // rows hide it even though delete stays enabled.
        if (enabled && listView.getCheckedItemCount() <= 10) {
            menu.findItem(9).setVisible(true);
            menu.findItem(9).setEnabled(true);
        } else {
            menu.findItem(9).setEnabled(false);
            menu.findItem(9).setVisible(false);
        }
        menu.findItem(4).setEnabled(enabled);
        menu.findItem(5).setEnabled(enabled);
        menu.findItem(6).setEnabled(enabled);
        MessageDbWrapper msg = getDbWrapper();
        // With no current message the method stops after setting the enabled states. The move
        // item's visibility and the read toggle stay as they were, and the delete item is not
        // passed to the activity.
        if (null == msg) {
            return false;
        }
        menu.findItem(5).setVisible(spamActivity.folderCount > 0);
        // If the message is already read the item offers "unread", otherwise "read".
        menu.findItem(6).setTitle(msg.flagRead ? R.string.menu_unread : R.string.menu_read)
            .setIcon(ResourceManager.getDrawable(msg.flagRead ? "ic_actionbar_unread_icon" : "ic_actionbar_read_icon"));
        spamActivity.deleteMenuItem = item;
        return true;
    }
}
