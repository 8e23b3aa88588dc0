/*
 * Shows one folder's messages as a list that loads in the background and reloads whenever anything
 * under the mail provider changes, and lets the user open, select, move, delete, lock, mark,
 * search and rule-sort them. onCreate reads the folder id, builds the adapter and gesture
 * handling, and picks up any saved state; onPostCreate starts the first query. ListQueryHandler
 * hands the cursor to onQueryComplete2, which swaps it into the adapter and then re-applies
 * pending checks and scroll position once the rows are laid out. selectedItemId and pendingState
 * carry the focused message and restored selection across reloads and recreation.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.rule.RuleApplyTask;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.MessageUtil;
import theme.ThemeDrawables;

/**
 * One folder's messages (extra "folderId"), newest first, through MessageListAdapter. A tap
 * opens the message, a long press selects messages for the action mode of
 * createSelectionCallback(), and a sideways swipe over a row offers its shortcut bars.
 */
public abstract class MessageListActivity extends BaseMailOperateListActivity
        implements ShortcutActionBar.ShortcutActionBarListener {

    /** Request codes of the screens this list starts. */
    static final int REQUEST_VIEW_MESSAGE = 4096;
    static final int REQUEST_MOVE = 4097;
    static final int REQUEST_SEARCH = 4098;

    protected MessageListAdapter listAdapter;
    protected MessageListAdapter.ListSelectionCallback selectionCallback;
    /** The message last opened or focused, kept across list changes while it still exists. */
    protected Long selectedItemId;
    protected int folderMessageCount;
    protected ContentObserver contentObserver;
    protected AsyncQueryHandler queryHandler;
    protected TextView emptyView;

    /**
     * Read once in onCreate from the "folderId" extra, or -1 when the extra is absent; every
     * query, move and sort below is scoped to it.
     */
    private long folderId;
    private int currentMode;
    /**
     * Gates the sideways-swipe shortcuts; while false, onFling ignores every gesture.
     */
    private boolean scrolling = true;
    private PopupWindow shortcutPopup;
    /**
     * State from a configuration change or saved bundle, waiting for the first query result before
     * it can be applied; cleared as soon as it is used.
     */
    private MessageListState pendingState;

    /**
     * Runs the list query off the main thread and delivers its result back on it.
     */
    private final class ListQueryHandler extends AsyncQueryHandler {
        ListQueryHandler() {
            super(getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A result can arrive after the screen has begun closing; its cursor is closed here
            // because nothing else would take ownership of it.
            if (isFinishing() || isDestroyed()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            onQueryComplete2(token, cookie, cursor);
        }
    }

    protected abstract MessageListAdapter.ListSelectionCallback createSelectionCallback();

    public MessageListAdapter getAdapter() {
        return listAdapter;
    }

    public long getFolderId() {
        return folderId;
    }

    protected long getIntentFolderId() {
        return getIntent().getLongExtra("folderId", -1L);
    }

    protected CharSequence getFolderTitle() {
        return FolderManager.getInstance(this).getFolderName(folderId);
    }

    @Override
    protected CharSequence getTitleText() {
        return getFolderTitle();
    }

    protected boolean isDarkTheme() {
        return ThemeDrawables.isDarkTheme(this);
    }

    protected int getCurrentMode() {
        return currentMode;
    }

    protected boolean isBusy() {
        return hasPendingOperation();
    }

    protected String getSortOrder() {
        return "timeStamp desc, Message._id desc";
    }

    protected void showLoading(boolean loading) {
        setProgressBarIndeterminateVisibility(loading);
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    protected View createContentView() {
        FrameLayout frame = new FrameLayout(this);
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        frame.addView(listView);
        emptyView = new TextView(this);
        emptyView.setId(android.R.id.empty);
        emptyView.setGravity(android.view.Gravity.CENTER);
        frame.addView(emptyView);
        return frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate so getFolderTitle, and through it getTitleText, already
        // resolve this folder during the base class setup.
        folderId = getIntentFolderId();
        super.onCreate(savedInstanceState);
        // When the base setup failed, no adapter, handler or observer is created, so later
        // callbacks check listAdapter or initFailed before using them.
        if (initFailed) {
            return;
        }
        listAdapter = new MessageListAdapter(this);
        listAdapter.setSimpleMode(isSimpleMode());
        setListAdapter(listAdapter);
        ListView listView = getListView();
        listView.setEmptyView(emptyView);
        selectionCallback = createSelectionCallback();
        listAdapter.setSelectionModel(selectionCallback);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(selectionCallback);
        // A fling counts only when its horizontal speed is larger than its vertical one; for
        // example velocityX -1200 with velocityY 300 opens the bars for the row under the fling's
        // starting point, while 300 against 1200 is left to the list as a scroll.
        final GestureDetector swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || !scrolling || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                int position = getListView().pointToPosition((int) e1.getX(), (int) e1.getY());
                if (position == ListView.INVALID_POSITION) {
                    return false;
                }
                showShortcutBars(position);
                return true;
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the fling so the list does not also act on it; every
                // other event returns false and reaches the list's normal scrolling and clicks.
                return swipeDetector.onTouchEvent(event);
            }
        });
        queryHandler = new ListQueryHandler();

        // The in-memory state from a configuration change is preferred; the parcel in the bundle
        // is used only after the process was recreated.
        Object saved = getLastNonConfigurationInstance();
        if (saved == null && savedInstanceState != null) {
            saved = savedInstanceState.getParcelable("message_list_state");
        }
        if (saved instanceof MessageListState) {
            pendingState = (MessageListState) saved;
            // -1 in the saved state stands for no focused message, matching saveState.
            if (pendingState.selectedItemId != -1L) {
                selectedItemId = pendingState.selectedItemId;
            }
        }
        initFolderHeader();
        registerObservers();
    }

    /**
     * The first load runs once the subclass's onCreate has read its intent.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A sort dialog restored on recreation has no task in this instance to close it.
        removeDialog(16);
        if (!initFailed) {
            reloadList();
        }
    }

    /** The header of the folder: outside simple mode, the folder spinner of the action bar. */
    protected void initFolderHeader() {
        if (!isSimpleMode() && getActionBar() != null) {
            setupNavigation(folderId);
        }
    }

    protected void registerObservers() {
        // The Handler is created on the main thread, so onChange and the reload it triggers run
        // there.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                reloadList();
            }
        };
        // Passing true also watches every descendant URI, so a change to any message or folder
        // under the base URI reloads this list.
        getContentResolver().registerContentObserver(MailContract.baseUri, true, contentObserver);
    }

    protected void reloadList() {
        showLoading(true);
        // Cancels a token-0 query that has not started yet, so a burst of provider changes does
        // not pile up queries.
        queryHandler.cancelOperation(0);
        queryHandler.startQuery(0, null, MailContract.Message2.allSecurityMessageUri,
                MailContract.Message2.messageColumns, "folderId=?",
                new String[] {String.valueOf(folderId)}, getSortOrder());
    }

    /**
     * Token 0 carries the folder's messages.
     */
    protected void onQueryComplete2(int token, Object cookie, Cursor cursor) {
        // The spinner is turned off for any token, including ones that are discarded.
        showLoading(false);
        if (token != 0) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // Results with token 0 are the only ones the list takes; after the swap the focus and
        // action mode are checked against the new rows.
        listAdapter.changeCursor(cursor);
        updateSelectionAfterChange();
        if (pendingState != null) {
            restoreSelectionAfterLayout();
        }
    }

    /**
     * Drops the focused message when it left the list, and ends an action mode left with nothing
     * to select.
     */
    protected void updateSelectionAfterChange() {
        // findPositionForId returns -1 when the id is no longer among the rows, for example after
        // the focused message was deleted or moved.
        if (selectedItemId != null && listAdapter.findPositionForId(selectedItemId) == -1) {
            selectedItemId = null;
        }
        if (listAdapter.getCount() == 0 && selectionCallback != null && selectionCallback.isActionModeActive()) {
            selectionCallback.finishActionMode();
        }
    }

    /**
     * Re-applies a restored state once the rows are there, else scrolls to the focused message.
     */
    protected void restoreSelectionAfterLayout() {
        final ListView listView = getListView();
        final MessageListState state = pendingState;
        // Cleared before posting so a later reload does not re-apply the same checks and scroll
        // position over what the user has done since.
        pendingState = null;
        // Posting defers the work until the list has laid out the rows of the new cursor, so
        // positions found here exist in the view.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (state != null) {
                    // Ids that left the list since the state was saved get -1 and are skipped.
                    for (long id : state.checkedIds) {
                        int position = listAdapter.findPositionForId(id);
                        if (position != -1) {
                            listView.setItemChecked(position, true);
                        }
                    }
                    // Restores the same row at the same pixel offset from the top, not just the
                    // same first row.
                    listView.setSelectionFromTop(state.firstVisiblePosition, state.firstVisibleTop);
                } else if (selectedItemId != null) {
                    int position = listAdapter.findPositionForId(selectedItemId);
                    if (position != -1) {
                        listView.setSelection(position);
                    }
                }
            }
        });
    }

    /**
     * Captures checked ids, the focused id, the first visible row and its top offset; with
     * stopWatching true it also unregisters the observer, since the instance is being replaced and
     * must not reload anymore.
     */
    protected MessageListState saveState(boolean stopWatching) {
        MessageListState state = new MessageListState();
        ListView listView = getListView();
        state.checkedIds = listView.getCheckedItemIds();
        state.selectedItemId = selectedItemId == null ? -1L : selectedItemId;
        state.firstVisiblePosition = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        // The top offset is the pixel position of the first visible child, usually zero or
        // negative when that row is partly scrolled off; with no children it falls back to 0.
        state.firstVisibleTop = first == null ? 0 : first.getTop();
        if (stopWatching && contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            // Nulled so onDestroy does not unregister the same observer a second time.
            contentObserver = null;
        }
        return state;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return saveState(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // listAdapter is null when onCreate stopped early, and getListView would have no usable
        // list to read.
        if (listAdapter != null) {
            outState.putParcelable("message_list_state", saveState(false));
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        recordClickedUri(position);
    }

    /**
     * A tap on a row focuses its message; subclasses open it.
     */
    protected void recordClickedUri(int position) {
        selectedItemId = listAdapter.getItemId(position);
    }

    // ---- swipe shortcuts

    /**
     * Shows the row's shortcut bars over it, as prepareShortcutBars fills them.
     */
    private void showShortcutBars(int position) {
        // Only one popup is kept; any bars still open from an earlier swipe are dismissed first.
        resetSwipeState();
        ShortcutActionBar leftBar = new ShortcutActionBar(this);
        ShortcutActionBar rightBar = new ShortcutActionBar(this);
        prepareShortcutBars(position, leftBar, rightBar);
        LinearLayout bars = new LinearLayout(this);
        for (ShortcutActionBar bar : new ShortcutActionBar[] {leftBar, rightBar}) {
            bar.setPosition(position);
            bar.setShortcutActionBarListener(this);
            // Width 0 with weight 1 each splits the row evenly between the left and right bars.
            bars.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // The view index is the adapter position minus the first visible position; position 12
        // with row 10 at the top gives child 2.
        View row = getListView().getChildAt(position - getListView().getFirstVisiblePosition());
        // Without the row view the popup falls back to full width, and it is never shown.
        shortcutPopup = new PopupWindow(bars, row == null ? ViewGroup.LayoutParams.MATCH_PARENT : row.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        shortcutPopup.setBackgroundDrawable(new ColorDrawable(0xFF888888));
        shortcutPopup.setOutsideTouchable(true);
        if (row != null) {
            // A drop-down is placed below its anchor, so moving it up by the row's height lays the
            // bars over the row itself.
            shortcutPopup.showAsDropDown(row, 0, -row.getHeight());
        }
    }

    /**
     * Offers delete for a message that is not locked.
     */
    protected void prepareShortcutBars(int position, ShortcutActionBar leftBar, ShortcutActionBar rightBar) {
        // The base list puts only delete on the right bar, and only when column 14 of the row is
        // not 1; the left bar stays empty unless a subclass fills it.
        if (((Cursor) listAdapter.getItem(position)).getInt(14) != 1) {
            rightBar.addShortcut(ShortcutActionBar.SHORTCUT_DELETE);
        }
    }

    protected void onShortcutAction(int shortcutId, int position) {
        switch (shortcutId) {
            case ShortcutActionBar.SHORTCUT_MOVE:
                moveSingle(listAdapter.getItemId(position));
                break;
            case ShortcutActionBar.SHORTCUT_DELETE:
                deleteMessageAt(position);
                break;
            default:
                break;
        }
        // The popup is closed after every shortcut, including ids this switch does not handle.
        resetSwipeState();
    }

    @Override
    public void onShortcutClick(int buttonCode, int position) {
        onShortcutAction(buttonCode, position);
    }

    @Override
    public void onShortcutTouch(ShortcutActionBar view, MotionEvent ev) {
        // Any touch on a bar dismisses the popup; onShortcutClick still receives the position the
        // bar was given in showShortcutBars.
        resetSwipeState();
    }

    protected void resetSwipeState() {
        if (shortcutPopup != null) {
            shortcutPopup.dismiss();
            shortcutPopup = null;
        }
    }

    // ---- operations on messages

    private Uri messageUri(long id) {
        return ContentUris.withAppendedId(MailContract.Message2.allMessageUri, id);
    }

    protected void deleteMessageAt(int position) {
        deleteMessages(new long[] {listAdapter.getItemId(position)});
    }

    protected void deleteCheckedMessages() {
        // The checked ids are taken before the action mode is ended.
        deleteMessages(getListView().getCheckedItemIds());
        if (selectionCallback != null) {
            selectionCallback.finishActionMode();
        }
    }

    /**
     * Deletes the messages that are not locked; those the server still holds are deleted there
     * too when needsServerDelete says so.
     */
    private void deleteMessages(long[] ids) {
        ArrayList<Long> idList = new ArrayList<Long>();
        ArrayList<String> serverIds = new ArrayList<String>();
        for (long id : ids) {
            // Each id is looked up on its own to read its lock and sync columns; a message the
            // provider no longer returns is skipped.
            Cursor c = getContentResolver().query(messageUri(id), new String[] {"locked", "syncServerId"},
                    null, null, null);
            if (c == null) {
                continue;
            }
            try {
                // Locked rows (value 1) are left untouched; an empty or null syncServerId is not
                // sent to the server. For ids 5, 6 and 7 with 6 locked, 5 holding server id "a"
                // and 7 none, idList is 5 and 7 and serverIds holds "a".
                if (c.moveToFirst() && c.getInt(0) != 1) {
                    idList.add(id);
                    if (c.getString(1) != null && c.getString(1).length() > 0) {
                        serverIds.add(c.getString(1));
                    }
                }
            } finally {
                c.close();
            }
        }
        // needsServerDelete is asked before any row is removed, and is skipped when no collected
        // message has a server id.
        boolean serverDelete = !serverIds.isEmpty() && needsServerDelete(idList);
        for (long id : idList) {
            getContentResolver().delete(messageUri(id), null, null);
        }
        if (serverDelete) {
            // The server delete runs after the local rows are gone and is given only the server
            // ids collected above.
            MessageUtil.deleteServerMails(this, serverIds);
        }
    }

    /**
     * Messages still held on the server are deleted there as well.
     */
    protected boolean needsServerDelete(ArrayList<Long> ids) {
        // Subclasses override this to skip the server delete, for example by asking the user; the
        // base class always deletes there too.
        return true;
    }

    protected void moveSingle(long id) {
        startMove(new long[] {id});
    }

    protected void moveSelected() {
        startMove(getListView().getCheckedItemIds());
    }

    private void startMove(long[] ids) {
        Intent intent = new Intent(this, ListUserFolderDialogActivity.class);
        intent.putExtra("message_id_array", ids);
        intent.putExtra("folder_id", folderId);
        // The spam flag is true only when this list is the folder with id -5.
        intent.putExtra("move_spam_message", folderId == -5L);
        startActivityForResult(intent, REQUEST_MOVE);
    }

    /**
     * Locks or unlocks the checked messages, then closes the lock progress dialog 29.
     */
    protected void updateLockSelection(boolean lock) {
        ContentValues values = new ContentValues();
        values.put("locked", lock ? 1 : 0);
        for (long id : getListView().getCheckedItemIds()) {
            getContentResolver().update(messageUri(id), values, null, null);
        }
        // Runs on the calling thread after every update has returned, so the dialog closes only
        // when all rows are written.
        removeDialog(29);
    }

    protected void markSelectedRead(boolean read) {
        ContentValues values = new ContentValues();
        values.put("flagRead", read ? 1 : 0);
        for (long id : getListView().getCheckedItemIds()) {
            getContentResolver().update(messageUri(id), values, null, null);
        }
    }

    protected void finishActivityDelayed(int mode) {
        // Posting delays finish until the current message on the main thread has been handled.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    // ---- search and sort

    /**
     * Asks whether to search by name or by text (dialog 30); the answer opens the search box.
     */
    protected void openSearch() {
        showDialog(30);
    }

    private void startSearchDialog(int searchMode) {
        Bundle appData = new Bundle();
        appData.putLong("key_search_folder_id", folderId);
        // searchMode is the item index picked in dialog 30: 0 for search by name, 1 for subject
        // and body text.
        appData.putInt("key_search_mode", searchMode);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        Intent intent = new Intent(this, SearchDialogActivity.class);
        intent.putExtra("app_data", appData);
        intent.putExtra("EXTRA_KEY_SEARCHABLE_INFO",
                searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    public void sort(View view) {
        // The progress dialog is shown before the task starts; the task's onPostExecute removes
        // it.
        showDialog(16);
        startSort();
    }

    /**
     * Sorts the folder's messages into the user folders by their rules: a main folder's list (any
     * id below 0) by every rule (folder 0 to RuleApplyTask), a user folder by its own.
     */
    private void startSort() {
        // Any negative folder id is turned into 0 for RuleApplyTask, so every rule is applied.
        new RuleApplyTask(this, folderId < 0 ? 0 : folderId) {
            @Override
            protected void onPostExecute(Integer movedCount) {
                removeDialog(16);
                // For folder 0 the toast reports just the moved count; otherwise the count and
                // folderId go to showMoveFromMainFolderToast.
                if (folderId == 0) {
                    MessageUtil.makeToast(MessageListActivity.this, getString(R.string.toast_for_msg_sort, movedCount), Toast.LENGTH_LONG).show();
                } else {
                    MessageUtil.showMoveFromMainFolderToast(MessageListActivity.this, movedCount, folderId);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Three dialog ids are built here: 16 for sort progress, 29 for lock progress and 30 for
        // the search-mode choice; any other id goes to the base class.
        switch (id) {
            case 16:
                return MessageUtil.createSortProgressDialog(this, isSimpleMode());
            case 29: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.message_context_menu_lock));
                return dialog;
            }
            case 30:
                return new AlertDialog.Builder(this).setTitle(R.string.search_message)
                        .setItems(new CharSequence[] {getString(R.string.search_by_name),
                                getString(R.string.search_by_subject_body_text)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startSearchDialog(which);
                                    }
                                }).create();
            default:
                return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_VIEW_MESSAGE:
                // Each request code clears the remembered start intent before looking at the
                // result, whatever resultCode came back.
                clearLastStartIntent();
                Uri focus = data == null ? null : (Uri) data.getParcelableExtra("need_focuse_message_uri");
                if (focus != null) {
                    // parseId takes the trailing numeric segment of the returned URI as the
                    // message id; with pendingState null, restoreSelectionAfterLayout then scrolls
                    // to it.
                    selectedItemId = ContentUris.parseId(focus);
                    restoreSelectionAfterLayout();
                }
                break;
            case REQUEST_MOVE:
                clearLastStartIntent();
                // Only a successful move ends the action mode, since the checked messages have
                // left this folder; a cancelled move keeps the selection.
                if (resultCode == RESULT_OK && data != null) {
                    if (selectionCallback != null) {
                        selectionCallback.finishActionMode();
                    }
                    MessageUtil.showMoveToast(this, data.getLongExtra("folderId", -1L),
                            data.getIntExtra("moved_message_count", 0));
                }
                break;
            case REQUEST_SEARCH:
                clearLastStartIntent();
                if (resultCode == RESULT_OK && data != null) {
                    Intent search = new Intent(this, SearchActivity.class);
                    search.setAction(Intent.ACTION_SEARCH);
                    // The search box's result extras are passed on unchanged to SearchActivity as
                    // an ACTION_SEARCH request.
                    search.putExtras(data);
                    startActivity(search);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed first so no window stays attached to the destroyed activity.
        resetSwipeState();
        if (contentObserver != null) {
            // contentObserver is already null when saveState(true) unregistered it for a
            // configuration change.
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        if (listAdapter != null) {
            // Swapping in null detaches the adapter from the last query's cursor as the activity
            // goes away.
            listAdapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
