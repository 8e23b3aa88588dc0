/*
 * Lists conversations in a ListView fed by an AsyncQueryHandler query of the thread provider,
 * keeping threads with messages and splitting on thread_type 3 for the spam variant, newest first.
 * initLayout builds the adapter, the selector, the query handler and a content observer once.
 * Loading, refreshing, provider changes and deletes all go through queryThreads, which cancels any
 * pending query before starting a new one. Results replace the adapter's cursor unless the
 * activity is finishing, and onDestroy unregisters the observer and drops the cursor.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.ListMultiSelector;
import mail.util.PermissionUtil;
import theme.ThemeDrawables;

/**
 * The home list in thread mode: one row per conversation (spam conversations in the spam
 * variant), newest first. A row opens the conversation; a long press selects threads to delete.
 */
public class ThreadListActivity extends BaseModeActivity implements AdapterView.OnItemClickListener {

    /** Column order read by ThreadListAdapter: 0 id, 1 date, 3 recipient ids, 5 read, 6 status. */
    static final String[] THREAD_PROJECTION = {"_id", "date", "message_count", "recipient_ids", "snippet",
            "read", "status", "has_attachment", "error", "has_draft", "thread_type"};

    /**
     * Stays null until initLayout runs, which is why initLayout and onDestroy test it.
     */
    protected ThreadListAdapter adapter;
    /**
     * Null until initLayout, so a queryThreads call before that does nothing.
     */
    private ThreadQueryHandler queryHandler;

    /**
     * The Handler is made at field setup, so onChange runs on the thread that built the activity.
     * Any change under the observed URI starts a fresh query.
     */
    private final ContentObserver threadObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            queryThreads();
        }
    };

    private class ThreadQueryHandler extends AsyncQueryHandler {
        ThreadQueryHandler() {
            super(getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A cursor that arrives after the activity is finishing is closed here, because no
            // adapter will take it.
            if (isFinishing() || isDestroyed()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            adapter.changeCursor(cursor);
        }
    }

    /** Deletes the checked threads with all their messages. */
    private class ThreadSelector extends ListMultiSelector {
        ThreadSelector(ListView listView, ThreadListAdapter adapter) {
            super(ThreadListActivity.this, listView, adapter);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // This is the only item, and onActionItemClicked does not check which item was
            // clicked, so any click deletes.
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.delete);
            onActionModeStarted(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework that the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The checked ids are the adapter's row ids, the thread _id values. Each thread is
            // removed with one delete call that matches its messages by threadId.
            long[] ids = listView.getCheckedItemIds();
            for (long threadId : ids) {
                getContentResolver().delete(MailContract.Message2.allMessageUri, "Message.threadId=?",
                        new String[] {String.valueOf(threadId)});
            }
            mode.finish();
            // Requeries at once rather than waiting for the content observer.
            queryThreads();
            return true;
        }
    }

    protected boolean isSpamMode() {
        return false;
    }

    protected boolean isDarkTheme() {
        return ThemeDrawables.isDarkTheme(this);
    }

    @Override
    protected View createContentView() {
        return getLayoutInflater().inflate(R.layout.mode_list_layout, null);
    }

    @Override
    protected void applyDividerColor() {
        //Nothing
    }

    @Override
    protected void initLayout() {
        // Returning early keeps a second call from registering the observer twice or replacing the
        // adapter.
        if (adapter != null) {
            return;
        }
        ListView listView = getListView();
        adapter = new ThreadListAdapter(this, null);
        ThreadSelector selector = new ThreadSelector(listView, adapter);
        adapter.setSelectionModel(selector);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);
        // Modal multiple choice starts the selector's action mode on a long press.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(selector);
        queryHandler = new ThreadQueryHandler();
        // Passing true also reports changes to any URI below the base URI.
        getContentResolver().registerContentObserver(MailContract.baseUri, true, threadObserver);
        setupActionBarNavigation();
    }

    @Override
    protected void loadMailList(Intent intent) {
        // The extra defaults to true, so permission is asked unless the caller passes false. The
        // query below starts without waiting for the answer.
        if (intent.getBooleanExtra("need_request_permission", true)
                && !PermissionUtil.hasPermission(this, "android.permission.READ_CONTACTS")) {
            // Cleared again in onRequestPermissionsResult.
            isRequestingPermissionDialog = true;
            PermissionUtil.requestPermission(this, "android.permission.READ_CONTACTS", 1);
        }
        queryThreads();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        isRequestingPermissionDialog = false;
    }

    @Override
    protected String[] getNavigationItems() {
        return new String[] {getString(R.string.list_thread), getString(R.string.list_folder)};
    }

    @Override
    protected void refreshContent() {
        queryThreads();
    }

    /** The spam variant skips refreshContent on resume, so loads and changes query here. */
    private void queryThreads() {
        if (queryHandler != null) {
            // Token 0 is the only token used, so cancelling it drops a query that has not started
            // yet.
            queryHandler.cancelOperation(0);
            // The normal list selects "message_count>0 AND thread_type!=3". The spam list selects
            // "...thread_type=3".
            queryHandler.startQuery(0, null, MailContract.Thread.threadSecurityUri, THREAD_PROJECTION,
                    "message_count>0 AND thread_type" + (isSpamMode() ? "=3" : "!=3"), null, "date DESC");
        }
    }

    @Override
    protected void onNavigationChanged() {
        DecoreMailApp.switchMessageMode(this, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter returns its cursor moved to this row. Column 3 is recipient_ids in
        // THREAD_PROJECTION.
        Cursor cursor = (Cursor) adapter.getItem(position);
        String recipientIds = cursor.getString(3);
        boolean spam = isSpamMode();
        // A spam thread, or one whose recipient_ids is null or "", opens the plain action bar
        // screen. A thread with ids such as "12 40" opens ThreadMessageListActivity.
        Intent intent = new Intent(this, spam || recipientIds == null || recipientIds.isEmpty()
                ? NormalActionBarThreadMessageListActivity.class : ThreadMessageListActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("recipient_ids", recipientIds);
        intent.putExtra("is_spam_thread", spam);
        // When that screen is already on top, it receives onNewIntent, which reloads only if the
        // _id differs.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Dialog 23 lists the addresses of the thread whose contact photo was tapped.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // args must be non-null here, since it is read without a check.
        if (id == 23) {
            ArrayList<String> addresses = adapter.getRecipientAddresses(
                    args.getLong("contact_info_dialog_thread_id"),
                    args.getString("contact_info_dialog_thread_recipient_ids"));
            Dialog dialog = new AlertDialog.Builder(this)
                    .setItems(addresses.toArray(new String[0]), null)
                    .setPositiveButton(R.string.alert_dialog_ok, null)
                    .create();
            // Removed when closed, so the next thread's addresses build a new dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // removeDialog drops the cached dialog, so the next showDialog(23) calls
                    // onCreateDialog again.
                    removeDialog(23);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(threadObserver);
        if (adapter != null) {
            // Hands the adapter a null cursor so it lets go of the current query result.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
