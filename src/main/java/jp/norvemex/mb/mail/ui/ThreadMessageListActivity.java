/*
 * Joins the reply composer to a list of one thread's messages, loaded oldest first on a background
 * task and scrolled to the newest. loadThread is the only reload path. It runs on setup, when
 * onNewIntent brings a different thread id, after checked messages are deleted, and after each
 * send. The loading flag, set by onLoadStart and cleared by onLoadFinished, is what
 * isPositionLoaded and isRendering report to the adapter's listeners. handleIntent fills the
 * recipients from the CanonicalAddress rows named in recipient_ids, and defers to the composer's
 * own handling only when that extra is empty.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;

/**
 * One thread's messages above a reply composer. Extras: _id (thread id), recipient_ids (space-
 * separated CanonicalAddress ids, the reply's recipients), is_spam_thread, optional message data.
 */
public class ThreadMessageListActivity extends ComposeActivity implements ThreadListAdapter2.ThreadLoadListener,
        ThreadListAdapter2.PositionListener, ThreadListAdapter2.ItemSelectListener {

    protected ListView listView;
    protected ThreadListAdapter2 listAdapter;
    private long threadId;
    private boolean loading;

    @Override
    protected int getComposeType() {
        // The extra defaults to 2, and any value other than 1 also gives 2.
        return getIntent().getIntExtra("message_type", 2) == 1 ? 1 : 2;
    }

    public long getThreadId() {
        return threadId;
    }

    @Override
    protected void setupViews() {
        // Runs the composer's own setup first, then hides the parts a reply does not use.
        super.setupViews();
        // The reply goes as SMS or mail by what it holds (WorkingMessage.requiresMms with forceDraft).
        workingMessage.setForceDraft(true);
        boolean showSubject = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_key_thread_message_list_subject", false);
        subjectEditor.setVisibility(showSubject ? View.VISIBLE : View.GONE);
        // Hides panels 1 and 2. Panel 0 stays, the one handleIntent fills.
        for (int type = 1; type < 3; type++) {
            recipientPanels[type].setVisibility(View.GONE);
        }
        listView = (ListView) findViewById(R.id.thread_message_list);
        listView.setVisibility(View.VISIBLE);
        listAdapter = new ThreadListAdapter2(this);
        listAdapter.setLoadListener(this);
        listAdapter.setPositionListener(this);
        listAdapter.setItemSelectListener(this);
        // A long press checks messages of the thread; the action mode deletes the checked ones.
        listAdapter.setSelectionModel(new MessageListAdapter.ListSelectionCallback(this, listView, listAdapter) {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                onActionModeStarted(mode);
                menu.add(Menu.NONE, 0, Menu.NONE, R.string.alert_dialog_delete);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Here the checked ids are message _id values, deleted one call per message.
                for (long id : listView.getCheckedItemIds()) {
                    getContentResolver().delete(MailContract.Message2.allMessageUri, "Message._id=?",
                            new String[] {String.valueOf(id)});
                }
                mode.finish();
                // Reloads from the current intent, so the list shows the same thread without the
                // deleted rows.
                loadThread(getIntent());
                return true;
            }
        });
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(listAdapter);
        // The first load uses the launch intent's _id.
        loadThread(getIntent());
    }

    @Override
    protected void handleIntent(Intent intent) {
        String recipientIds = intent.getStringExtra("recipient_ids");
        if (TextUtils.isEmpty(recipientIds)) {
            super.handleIntent(intent);
            return;
        }
        // Ids are split on single spaces after trimming, so "12 40" runs two lookups.
        for (String id : recipientIds.trim().split(" ")) {
            Cursor cursor = getContentResolver().query(MailContract.CanonicalAddress.contentUri,
                    new String[] {"address"}, "_id=?", new String[] {id}, null);
            // An id with no matching row adds no recipient.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        addRecipient(0, cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only a new thread id replaces the intent and reloads. The same id, or no _id extra,
        // skips straight to super.
        if (intent.hasExtra("_id") && intent.getLongExtra("_id", -1) != threadId) {
            setIntent(intent);
            loadThread(intent);
        }
        super.onNewIntent(intent);
    }

    protected void loadThread(Intent intent) {
        // Becomes -1 when the intent has no _id, and that value is also what onNewIntent compares
        // against.
        threadId = intent.getLongExtra("_id", -1);
        onLoadStart();
        // Expanded rows are reset before the new thread's rows arrive.
        listAdapter.clearExpandedStates();
        new AsyncTask<Long, Void, Cursor>() {
            // The query runs off the main thread, and only onPostExecute touches the views.
            protected Cursor doInBackground(Long... ids) {
                return getContentResolver().query(MailContract.Message2.allMessageUri, ThreadListAdapter2.projection,
                        "Message.threadId=?", new String[] {String.valueOf(ids[0])}, "Message.timeStamp ASC");
            }

            protected void onPostExecute(Cursor cursor) {
                // A cursor that arrives while finishing is closed instead of being handed to the
                // adapter.
                if (isFinishing()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                listAdapter.changeCursor(cursor);
                // Jumps to the last, newest row. Math.max keeps an empty list at 0 instead of -1.
                listView.setSelection(Math.max(0, listAdapter.getCount() - 1));
                onLoadFinished();
            }
        }.execute(threadId);
    }

    @Override
    protected void onSendResult(boolean succeeded, boolean viaSms) {
        // The reply joins the thread, a failed one with its status.
        loadThread(getIntent());
        // A failed send is left to the composer's own handling after the reload.
        if (!succeeded) {
            super.onSendResult(succeeded, viaSms);
            return;
        }
        // The composer is cleared for the next one.
        bodyEditor.setText("");
        subjectEditor.setText("");
        workingMessage.setEditable(true);
    }

    public void onLoadStart() {
        loading = true;
    }

    public void onRenderStart() {
    }

    public void onLoadFinished() {
        loading = false;
    }

    public void setScrollable(boolean scrollable) {
        // Disabling the list is how scrolling is turned off.
        listView.setEnabled(scrollable);
    }

    public void flushDeferred() {
        listAdapter.notifyDataSetChanged();
    }

    public boolean isPositionLoaded(int position) {
        // While loading, every position reports false. Otherwise, with 5 rows, positions 0 to 4
        // are true and 5 is false.
        return !loading && position < listAdapter.getCount();
    }

    public boolean isRendering() {
        return loading;
    }

    /**
     * Always false, so no attachment wait is reported.
     */
    public boolean isAttachmentLoading() {
        return false;
    }

    public void onPositionChanged(int position) {
        listView.setSelection(position);
    }

    public void onItemSelected(int position) {
    }
}
