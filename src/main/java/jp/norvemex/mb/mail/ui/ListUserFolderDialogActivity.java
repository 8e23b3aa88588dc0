/*
 * Shows a dialog listing folders the selected messages can be moved to, and performs the move in
 * the background. The activity reads the message ids, source folder and spam flag from its intent,
 * builds a folder query in loadFolders, and FolderQueryHandler feeds the result, sometimes with an
 * extra leading row, into the list adapter. Tapping a row stores its id in RetainedFragment and
 * calls startMove, whose AsyncTask shows a progress dialog, moves or counts the messages, returns
 * the outcome with setResult and finishes. Move state is kept in the retained fragment rather than
 * the activity, so it survives configuration restarts while the task runs.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import app.resources2.ResourceManager;
import mail.util.FolderCache;
import mail.util.MessageUtil;
import mail.util.ActivityTaskUtil;

public class ListUserFolderDialogActivity extends CustomDialogActivity {
    private static final String TAG = "ListUserFolderDialogActivity";

    /**
     * Columns used both for the provider query and for the MatrixCursor rows built locally, so
     * both cursor kinds fit the same adapter.
     */
    public static final String[] PROJECTION = {
            "_id",
            "folderName",
    };

    /**
     * Dialog id for the progress dialog; shown in onPreExecute and removed in onPostExecute.
     */
    private static final int PROGRESS_DIALOG_ID = 1;

    private FolderListAdapter adapter;

    private int folderType;
    /**
     * Source folder from the intent; -100 means the extra was missing, which isFolderIdValid
     * rejects.
     */
    private long folderId;

    private boolean fromSpamThread;
    private RetainedFragment retainedFragment;

    protected AsyncQueryHandler queryHandler;

    private final class FolderQueryHandler extends AsyncQueryHandler {

        public FolderQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            int count;
            int rowId;
            int folderNameCol;
            // The activity is going away and the adapter will not take this cursor, so it is
            // closed here.
            if (isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                // For type-2 folders other than -2 and -5, when not moving spam, loadFolders
                // excluded folder -2 from the query, so it is added back here as the first row,
                // with a null name. Example: a query returning 3 folders yields a 4-row cursor
                // with -2 at position 0.
                if ((2 == folderType) && (-2L != folderId)
                        && !retainedFragment.moveSpamMessage && (-5L != folderId)
                        && (null != cursor)) {
                    try {
                        count = cursor.getCount();
                        // Prepend an entry for folder -2 to the queried folders
                        MatrixCursor outbox = new MatrixCursor(PROJECTION, count + 1);
                        outbox.addRow(new Object[] {
                                -2L, null
                        });
                        rowId = cursor.getColumnIndex("_id");
                        folderNameCol = cursor.getColumnIndex("folderName");
                        while (cursor.moveToNext()) {
                            outbox.addRow(new Object[] {
                                    cursor.getInt(rowId), cursor.getString(folderNameCol),
                            });
                        }
                        // The copied cursor is positioned on its first row before the adapter
                        // takes it.
                        outbox.moveToFirst();
                        adapter.changeCursor(outbox);
                    } finally {
                        // Only the copy is handed to the adapter, so the provider cursor is closed
                        // here whether or not copying succeeded.
                        cursor.close();
                    }
                } else {
                    // Here the adapter takes the provider cursor itself and becomes responsible
                    // for it.
                    adapter.changeCursor(cursor);
                }
                setProgressBarIndeterminateVisibility(false);
            }
        }
    }

    private boolean isFolderIdValid() {
        return (-100L != folderId);
    }

    /**
     * With a missing folder id nothing is loaded and the list stays empty.
     */
    private void loadFolders() {
        if (isFolderIdValid()) {
            // Moving spam from a spam thread or in simple mode skips the query: a single row with
            // id -1 plus a notice text becomes the only choice.
            if (retainedFragment.moveSpamMessage && (fromSpamThread || isSimpleMode())) {
                MatrixCursor cursor = new MatrixCursor(PROJECTION);
                cursor.addRow(new Object[] { -1L, "" });
                adapter.setNoticeText(getString(R.string.exclude_spam_message));
                adapter.changeCursor(cursor);
            } else {
                // By default, list the folders of the source folder's type, leaving out the source
                // folder itself.
                String selection = "folderType = ? AND _id != ?";
                String[] selectionArgs = new String[] {
                        String.valueOf(folderType), String.valueOf(folderId),
                };
                if (!retainedFragment.moveSpamMessage && folderId != -5L) {
                    if (2 == folderType && -2L != folderId) {
                        // Folder -2 is left out of the query because the query handler prepends it
                        // as the first row.
                        selection += " AND _id != -2";
                    }
                } else {
                    // When moving spam, or when the source is folder -5, the list becomes every
                    // type-1 folder with an id of -1 or above.
                    selection = "folderType = 1 AND _id >= ?";
                    selectionArgs = new String[] {
                        String.valueOf(-1L),
                    };
                }
                // Runs off the main thread; the result arrives in
                // FolderQueryHandler.onQueryComplete, sorted by the folders' sortOrder column.
                queryHandler.startQuery(0, null, MailContract.Folder.contentUri, PROJECTION, selection,
                        selectionArgs, "sortOrder asc");
            }
        }
    }

    @Override
    protected boolean shouldPreventBack() {
        return true;
    }

    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_menu_generic",
                isSimpleMode()));
        builder.setTitle(R.string.move_message_to_subfolder);
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.list_user_folder_dialog_layout, null);
        builder.setView(dialogView);
        // Cancelling the folder dialog ends the activity without setting a result.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "ListUserFolderDialogActivity onCancel finish()");
                finish();
            }
        });
        return builder.create();
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        ListView listView = (ListView) dialog.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's id is the destination, including the -1 or -2 ids of locally
                // built rows.
                retainedFragment.targetFolderId = id;
                retainedFragment.startMove();
            }
        });
    }

    @Override
    public boolean finishIfNotBusy() {
        // While a move is running, the activity refuses to finish so the result can still be
        // delivered.
        if (retainedFragment.busyFlag.pending) {
            return false;
        } else {
            Log.d(TAG, "ListUserFolderDialogActivity onLowMemory finish()");
            finish();
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When request code 2 returns, the move is retried, whatever the result code.
        clearLastStartState();
        if (requestCode == 2) {
            retainedFragment.startMove();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ListUserFolderDialogActivity onCreate");
        super.onCreate(savedInstanceState);

        // A saved state with no retained marker means the activity is being recreated after its
        // process was lost, not after a configuration change. If it was opened from a message
        // view, it then just closes.
        if (savedInstanceState != null && getIntent().getBooleanExtra("from_view_message", false)
                && (null == getLastNonConfigurationInstance())) {
            Log.d(TAG, "ListUserFolderDialogActivity oncreate finish()");
            finish();
            return;
        }

        FragmentManager fm = getFragmentManager();

        // Find the retained fragment on activity restarts
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("state");

        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            // The fragment keeps its instance across restarts, so a move in progress and its data
            // outlive the activity that started it.
            fm.beginTransaction().add(retainedFragment, "state").commit();
        }

        queryHandler = new FolderQueryHandler(getContentResolver());

        // Only when the fragment itself was lost is the target folder taken from the saved state.
        if (savedInstanceState != null && (null == getLastNonConfigurationInstance())) {
            retainedFragment.targetFolderId = savedInstanceState.getLong("key_move_folder_id");
        }
        // Message ids and the spam flag are read from the intent on every creation, overwriting
        // what the fragment held.
        retainedFragment.messageIds = getIntent().getLongArrayExtra("message_id_array");

        folderId = getIntent().getLongExtra("folder_id", -100L);
        folderType = FolderCache.getFolderType(this, folderId);

        retainedFragment.moveSpamMessage = getIntent().getBooleanExtra("move_spam_message", false);
        fromSpamThread = getIntent().getBooleanExtra("from_spam_thread", false);

        adapter = new FolderListAdapter(this);

        loadFolders();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIcon(ResourceManager.getDrawableId(
                        "ic_dialog_processing", isSimpleMode()));
                progressDialog.setTitle(R.string.moving_dialog_title);
                progressDialog.setMessage(getString(R.string.message_move_wait));
                // Not cancelable, so the dialog stays up until onPostExecute removes it.
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy : isFinishing" + isFinishing());
        // This adapter is not reused after a configuration change, so its cursor is always
        // released. The launched activity is released only when really finishing.
        MessageUtil.clearAdapterCursor(adapter);
        if (isFinishing()) {
            finishLaunchedActivity();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacement ids are also written into this activity's own intent, so a later onCreate
        // reads the updated ids.
        if (intent.getBooleanExtra("update_messages_ids", false)) {
            retainedFragment.messageIds = intent.getLongArrayExtra("message_id_array");
            getIntent().putExtra("message_id_array", retainedFragment.messageIds);
        }
        super.onNewIntent(intent);
        // If a launch with request code 2 was outstanding, it is started again.
        if (getRequestCode() == 2) {
            relaunchLastIntent();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Any non-null object works: onCreate only checks getLastNonConfigurationInstance for null
        // to tell a configuration change from process recreation.
        return new Object();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("key_move_folder_id", retainedFragment.targetFolderId);
    }

    public static class RetainedFragment extends Fragment {
        /**
         * Set in onAttach and cleared in onDetach, so it is null while no activity is attached,
         * for example between a configuration change's destroy and the next create.
         */
        private ListUserFolderDialogActivity activity;

        public long[] messageIds;
        public long targetFolderId;
        public boolean moveSpamMessage;
        /**
         * pending is true from onPreExecute until onPostExecute, and finishIfNotBusy checks it.
         */
        public ActivityTaskUtil.PendingState busyFlag = new ActivityTaskUtil.PendingState();

        private void startMove() {
            final Context appContext = activity.getApplicationContext();
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // For spam moves the messages are counted rather than moved; either way the
                    // integer becomes moved_message_count in the result.
                    if (moveSpamMessage) {
                        return MessageUtil.countMessagesById(
                                appContext,
                                targetFolderId,
                                MessageUtil.toLongList(messageIds));
                    } else {
                        return MessageUtil.moveMessagesToFolder(
                                appContext,
                                targetFolderId,
                                MessageUtil.toLongList(messageIds));
                    }
                }

                protected void onPostExecute(Integer result) {
                    busyFlag.pending = false;
                    // The activity may be between configuration restarts; with none attached, the
                    // result is dropped.
                    if (RetainedFragment.this.activity == null) {
                        // nothing to do
                    } else {
                        RetainedFragment.this.activity.removeDialog(PROGRESS_DIALOG_ID);

                        Intent intent = new Intent();
                        intent.putExtra("clear_check_status", true);
                        intent.putExtra("move_spam_message", moveSpamMessage);
                        intent.putExtra("message_id_array", messageIds);
                        intent.putExtra("folderId", targetFolderId);
                        intent.putExtra("moved_message_count", result);
                        RetainedFragment.this.activity.setResult(RESULT_OK, intent);

                        Log.d(TAG, "moveToFolder finish()");
                        RetainedFragment.this.activity.finish();
                    }
                }

                protected void onPreExecute() {
                    busyFlag.pending = true;
                    // The progress dialog is shown on the currently attached activity before the
                    // background work starts.
                    getActivity().showDialog(PROGRESS_DIALOG_ID);
                }
            }.execute();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = (ListUserFolderDialogActivity) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }
    }
}
