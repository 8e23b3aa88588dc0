/*
 * Tunes the list's action-mode menu for search results. After the inherited preparation, it reads
 * the search activity's folder id and search mode. For folder id -2 or a folder whose cached type
 * is 2, item 5 shows only while lockBoxMessageCount is positive, and items 6 and 9 are hidden. In
 * search mode 2, item 8 is hidden.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.ListView;

import mail.util.FolderCache;

class SearchActionModeCallback extends InboxMessageListActivity.ListActionCallback {
    final SearchActivity searchActivity;

    SearchActionModeCallback(SearchActivity activity, Context context, ListView listView, MessageListAdapter adapter) {
        // ListActionCallback is an inner class of InboxMessageListActivity, so the qualified super
        // call binds the search activity as its enclosing instance.
        activity.super(context, listView, adapter);
        searchActivity = activity;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean onPrepareActionMode = super.onPrepareActionMode(mode, menu);
        // The folder type is looked up on each prepare, so the menu follows the current cache.
        int folderType = FolderCache.getFolderType(searchActivity.getApplicationContext(), searchActivity.folderId2);
        if (-2L == searchActivity.folderId2 || 2 == folderType) {
            menu.findItem(5).setVisible(searchActivity.lockBoxMessageCount > 0);
            menu.findItem(6).setVisible(false);
            menu.findItem(9).setVisible(false);
        }
        if (searchActivity.searchMode == 2) {
            menu.findItem(8).setVisible(false);
        }
        return onPrepareActionMode;
    }
}
