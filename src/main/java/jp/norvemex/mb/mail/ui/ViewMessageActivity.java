/*
 * Shows one mail message at a time in a ViewPager that pages through the ids of the same folder,
 * or of the same thread when thread mode is on, and hosts that message's action menu, dialogs and
 * permission flows. onCreate restores the id list from a retained object or a serialized bundle.
 * After that, a content observer and each loaded message trigger requeryMessages, whose
 * asynchronous id query replaces messageIds and moves the pager back to the shown message.
 * Selecting a page rewrites messageId, messageUri, currentIndex and currentFragment, and the menu,
 * dialogs and activity results all act on these. Saving attachments copies files into the public
 * download area, through MediaStore on newer platforms and by direct file writes otherwise.
 */
package jp.norvemex.mb.mail.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.database.ContentHelper;
import app.device.SecretManager;
import app.mail.compose.ContactCache;
import app.resources2.ResourceManager;
import app.rule.RuleApplyTask;
import app.rule.RuleManager;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import mail.util.ActivityTaskUtil;
import mail.util.BlockTaskOngoingHelper;
import mail.util.FolderCache;
import mail.util.LogUtil;
import mail.util.MailLog;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;

public class ViewMessageActivity extends CustomTitleActivity
        implements MessageFragment.FragmentListener {
    /**
     * Single-column projection onCreate uses to read the folder of a launched message; column 0 is
     * compared with -3 to reject drafts.
     */
    private static final String[] FOLDER_ID_PROJECTION = new String[] {
            "folderId"
    };

    /**
     * Projection for requeryMessages, so each result row carries only the message id that the
     * query handler reads at column 0.
     */
    private static final String[] ID_PROJECTION = new String[] {
            "_id"
    };

    /**
     * Serializable snapshot put in the instance-state bundle under "saved_state", and only once
     * listLoaded is true. It has no fragment or drawable, and it keeps only the pending flag, not
     * the shared pending-state object.
     */
    private static class SavedState implements Serializable {
        long folderId;
        long threadId;
        long messageId;
        int currentIndex;
        List<Long> messageIds;
        boolean forwardMode;
        long previousFolderId;
        int movedCount;
        ArrayList<String> filteredAddresses;
        boolean pending;
    }

    /**
     * In-memory hand-off across configuration changes through onRetainNonConfigurationInstance.
     * Unlike SavedState it carries the live fragment, the drawable cache and the pendingState
     * object itself, so a rule task that is still running keeps updating the flag the new instance
     * reads.
     */
    private static class RetainedState {
        long folderId;
        long threadId;
        long messageId;
        int currentIndex;
        List<Long> messageIds;
        MessageFragment currentFragment;
        WeakReference<Drawable> cachedDrawable;
        boolean forwardMode;
        long previousFolderId;
        int movedCount;
        ArrayList<String> filteredAddresses;
        ActivityTaskUtil.PendingState pendingState;
    }

    /**
     * Serializable copy of the attachment fields that saving needs, so a selection survives the
     * storage-permission round trip and recreation under "saved_atts_state".
     */
    private static class AttachmentInfo implements Serializable {
        String filePath;
        String displayName;
        String mimeType;
        long size;
    }

    /**
     * Receives the id query that requeryMessages starts with token 0. The query runs off the main
     * thread, and onQueryComplete runs on the thread that created the handler, here the one
     * running onCreate.
     */
    final class MessageQueryHandler extends AsyncQueryHandler {
        public MessageQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor leaves the current id list and pager untouched.
            if (cursor == null) {
                if (Log.isLoggable("ViewMessageActivity", Log.DEBUG)) {
                    Log.d("ViewMessageActivity", "cursor is null, return.");
                }
                return;
            }
            // The query can finish after onDestroy; the cursor is still closed, but the pager of a
            // torn-down activity is not touched.
            if (destroyed) {
                if (Log.isLoggable("ViewMessageActivity", Log.DEBUG)) {
                    Log.d("ViewMessageActivity", "Activity has been destroyed, abort!");
                }
                cursor.close();
                return;
            }
            switch (token) {
                case 0:
                    try {
                        //For Position, keep the order.
                        synchronized (messageIds) {
                            List<Long> ids = new ArrayList<>();
                            while (cursor.moveToNext()) {
                                ids.add(cursor.getLong(0));
                            }
                            // If the fresh ids equal the current list element by element, break
                            // leaves the switch: finally still closes the cursor, but listLoaded,
                            // currentIndex and the pager stay as they were.
                            if (messageIds.equals(ids)) {
                                break;
                            }
                            messageIds.clear();
                            messageIds.addAll(ids);
                            listLoaded = true;
                            // indexOf gives -1 when the shown message is no longer in the result,
                            // for example after it was moved out of the folder; the pager block
                            // below is then skipped.
                            currentIndex = messageIds.indexOf(messageId);
                            if (Log.isLoggable("ViewMessageActivity", Log.DEBUG)) {
                                Log.d("ViewMessageActivity", "mMessageIdsList = " + messageIds + " mCurrentMessageIndex = " + currentIndex);
                            }
                            // initialUpdate starts true and is set again by onNewIntent and by a
                            // move result, so the arrows are refreshed once per new list and not
                            // on every observer-driven change.
                            if (initialUpdate) {
                                initialUpdate = false;
                                updateNavigationArrows();
                            }
                        }

                        // Example: ids [9, 7, 5] with messageId 7 give currentIndex 1. If the
                        // pager still shows item 0 after the adapter gets the new list, it jumps
                        // to item 1 so the same message stays on screen.
                        if (currentIndex >= 0) {
                            pagerAdapter.setMessageIds(messageIds);
                            int curItem = pager.getCurrentItem();
                            if (currentIndex != curItem) {
                                pager.setCurrentItem(currentIndex);
                            }
                        }
                    } finally {
                        cursor.close();
                    }

                    break;
            }
        }
    }

    /**
     * Characters replaced with '_' in attachment names before the names become part of a path in
     * the download directory.
     */
    private static final char[] INVALID_FILE_NAME_CHARS = new char[] {
        '<', '>', ':', '\"', '/', '\\', '|', '?', '*'
    };

    private boolean forwardMode;
    // The message ids in this list are sorted in the same
// order and from the same set as the adapter.
    private List<Long> messageIds;
    private MessagePagerAdapter pagerAdapter;
    /**
     * Position of messageId in messageIds and in the pager; -1 after a requery that no longer
     * contains the message.
     */
    private int currentIndex;
    /**
     * Id of the message on screen. It is parsed from the intent data and then rewritten by
     * onPageSelected, and fragment callbacks compare against it to ignore events from pages that
     * are not shown.
     */
    private long messageId;
    /**
     * 0 until the first message loads, which updateFolderId treats as unset; a move result also
     * replaces it with the destination folder.
     */
    private long folderId;
    private long threadId;
    // True after the first message list query triggered by a change in message id
    private boolean listLoaded;
    private ViewPager pager;
    private boolean initialUpdate = true;
    private View arrow;
    private View leftArrow;
    private View rightArrow;
    private Animation fadeOut;
    /**
     * Sort clause from the intent, defaulted in requeryMessages. Whether it names CanonicalAddress
     * decides which URI the id query uses.
     */
    private String orderBy;
    /**
     * True only outside simple mode with the thread-mode preference set; it selects thread scope
     * or folder scope for the id list.
     */
    private boolean threadMode;
    private MessageFragment currentFragment;
    private Uri messageUri;
    private AsyncQueryHandler queryHandler;
    /**
     * Progress drawable held weakly and passed on through RetainedState, so a recreated activity
     * can reuse it while it is still alive.
     */
    private WeakReference<Drawable> cachedDrawable;
    /**
     * Weak reference to the delete progress dialog 7; isBodyReady reads it.
     */
    private WeakReference<ProgressDialog> progressDialogRef;
    private boolean destroyed;
    /**
     * Captured in onPrepareOptionsMenu. It is disabled when delete is chosen and enabled again
     * when the confirm dialog is dismissed or request 17 returns.
     */
    private MenuItem deleteMenuItem;
    /**
     * Set by onNewIntent so the next loaded message clears and requeries the list even when its
     * folder or thread id is unchanged; requeryMessages clears it.
     */
    private boolean forceReload;
    /**
     * Folder id recorded by openMovePicker before a move; the move result compares it with -1, -2
     * and -5 to decide whether to offer a rule dialog.
     */
    private long previousFolderId;
    private int movedCount;
    private ArrayList<String> filteredAddresses;

    /**
     * Arguments for the spam report. They are kept in instance state so the report can still run
     * when the settings permission screen returns request 22.
     */
    private Bundle declareSpamBundle;
    /**
     * Destination folder of the last move, with -1 when the result carries none; dialogs 20 and
     * the request 24 result use it.
     */
    private long targetFolderId;
    private ArrayList<AttachmentInfo> attachments;
    private int messageType = 0;

    /**
     * Last title set by updateTitle; getAppTitle and the blocking-task dialog 16384 read it.
     */
    private CharSequence title;
    /**
     * Shared flag set while a rule task runs. shouldPreventBack reads it, and it travels by
     * reference through RetainedState.
     */
    private ActivityTaskUtil.PendingState pendingState = new ActivityTaskUtil.PendingState();

    /**
     * Passes the clicked address to dialog 12 in its arguments; onCreateDialog reads it from there
     * to build the address menu.
     */
    private ContactAddressAdapter.AddressClickListener addressClickListener =
            new ContactAddressAdapter.AddressClickListener() {
                @Override
                public void onAddressClick(String address) {
                    Bundle dialogArgs = new Bundle();
                    dialogArgs.putString("address", address);
                    showDialog(12, dialogArgs);
                }
            };

    /**
     * Before Android P, reaches by reflection into the activity's last non-configuration instances
     * and drops retained fragments whose index has no slot in the restored fragment manager state.
     * It is called before super.onCreate, where the fragment manager restores from these
     * instances. Any reflection failure is logged and the list is left as it was.
     */
    private void removeUnsavedFragments(final Bundle savedInstanceState) {
        if (MessageUtil.isAndroidPOrLater()) {
            return;
        }

        // Without a saved fragment manager state there is nothing to compare the retained
        // fragments against.
        if (savedInstanceState == null || null == savedInstanceState.getParcelable("android:fragments")) {
            return;
        }

        // Drop retained fragments whose state was not saved in the restored fragment manager state.
        try {
            // A null value here means the activity is not being recreated from a configuration
            // change, so there are no retained fragments.
            Field field = getAccessibleField(Activity.class, "mLastNonConfigurationInstances");
            final Object fragments = field.get(this);
            if (fragments == null) {
                return;
            }

            field = getAccessibleField(Class.forName("android.app.Activity$NonConfigurationInstances"), "fragments");

            @SuppressWarnings({ "unchecked" })
            final ArrayList<Fragment> list = (ArrayList<Fragment>) field.get(fragments);
            if (list == null) {
                return;
            }

            final Object savedFragmentManagerState = savedInstanceState.getParcelable("android:fragments");

            final Field savedActiveField = getAccessibleField(Class.forName("android.app.FragmentManagerState"), "mActive");
            final Object[] activeFragment = (Object[]) savedActiveField.get(savedFragmentManagerState);
            if (activeFragment == null) {
                return;
            }

            field = getAccessibleField(Fragment.class, "mIndex");
            for (final Iterator<Fragment> it = list.iterator(); it.hasNext();) {
                final Fragment fragment = it.next();
                // mIndex is the fragment's slot in the saved active array that is checked next.
                final int index = field.getInt(fragment);
                // An index of -1, one past the saved array, or an empty slot there means the
                // fragment has no saved state to restore into.
                if (index < 0 || index >= activeFragment.length || activeFragment[index] == null) {
                    Log.w("ViewMessageActivity", "!!!!!!!! State of fragment:" + fragment
                            + " is not saved, removed it.");
                    it.remove();
                }
            }

        } catch (Exception e) {
            Log.w("ViewMessageActivity", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Shows the up affordance, so the action bar home button reaches onHomePressed.
     */
    @Override
    protected void setupTitle() {
        super.setupTitle();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected BlockTaskOngoingHelper createLockHelper() {
        // When initFailed is set, onCreate stops early and no lock helper is created.
        if (initFailed) {
            return null;
        }

        return super.createLockHelper();
    }

    /**
     * Back is blocked while the shown fragment continues a download or runs a task, or while a
     * rule task holds pendingState.pending; with no fragment this returns false.
     */
    @Override
    protected boolean shouldPreventBack() {
        if (null == currentFragment) {
            return false;
        }

        return currentFragment.isContinueDownloading() || currentFragment.isTaskRunning() || pendingState.pending;
    }

    @Override
    protected void cancelAndFinish() {
        // A running continue-download is cancelled through the MailService intent before leaving.
        if (null != currentFragment && currentFragment.isContinueDownloading()) {
            cancelDownloadTask.run();
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Finishes, then, except for messageType 3, opens the list the message belongs to. In thread
     * mode the thread list is chosen by spam flag and recipient ids; otherwise a spam, inbox or
     * sent list is chosen by folder id and type. REORDER_TO_FRONT brings an existing list activity
     * forward instead of stacking another one.
     */
    @Override
    protected void onHomePressed() {
        finish();

        if (messageType == 3) {
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean isThreadMode = prefs.getBoolean("message_thread_mode", false);

        // Null means the id could not be read from the shown message or the database, so no list
        // is opened.
        Long id = getThreadOrFolderId(isThreadMode);
        if (id == null) {
            return;
        }

        Intent intent = null;
        if (isThreadMode) {
            long threadId = id;
            boolean isSpamThread = currentFragment.isSpamMessage();
            String recipientIds = null;
            Cursor c = ContentHelper.query(this, getContentResolver(),
                    ContentUris.withAppendedId(MailContract.Thread.threadUri, threadId),
                    new String[] {
                        "recipient_ids"
                    }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    recipientIds = c.getString(0);
                }

            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // A spam thread, or one whose row has empty recipient ids, opens
            // NormalActionBarThreadMessageListActivity; any other thread opens
            // ThreadMessageListActivity.
            Class<?> cls = (isSpamThread
                    || TextUtils.isEmpty(recipientIds)) ? NormalActionBarThreadMessageListActivity.class
                    : ThreadMessageListActivity.class;
            intent = new Intent(this, cls);
            intent.putExtra("recipient_ids", recipientIds);
            intent.putExtra("_id", threadId);
            intent.putExtra("is_spam_thread", isSpamThread);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        } else {
            final long id2 = id;
            final int type = FolderCache.getFolderType(this, id2);
            // Folder -5 goes to the spam list before the type is looked at; type 1 goes to the
            // inbox list and any other type to the sent list.
            if (id2 == -5L) {
                intent = new Intent(this, SpamMessageListActivity.class);
            } else if (type == 1) {
                intent = new Intent(this, InboxMessageListActivity.class);
            } else {
                intent = new Intent(this, SentMessageListActivity.class);
            }

            intent.putExtra("folderId", id2);
        }

        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected View createContentView() {
        setContentView(R.layout.view_receive_message_activity);
        return null;
    }

    @Override
    protected void setupViews() {
        findViewById(R.id.left_arrow).setBackgroundDrawable(ResourceManager.getDrawable("flick_left_arrow"));
        findViewById(R.id.right_arrow).setBackgroundDrawable(ResourceManager.getDrawable("flick_right_arrow"));
    }

    @Override
    protected void setupListeners() {
    }

    /**
     * finish and finishAnimated both go through finishWithResult, which hands the caller the uri
     * of the last shown message; this one then plays the slide-right exit.
     */
    @Override
    public void finish() {
        finishWithResult();
        overridePendingTransition(R.anim.hold, R.anim.slide_right);
    }

    /**
     * Same result as finish, but with no exit animation, except on Nougat and later in
     * multi-window mode, where the default transition is kept.
     */
    public void finishAnimated() {
        finishWithResult();

        if (MessageUtil.isNougatOrLater()) {
            if (!isInMultiWindowMode()) {
                overridePendingTransition(0, 0);
            }
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void setLoading(boolean loading, long messageId) {
        // Fragments report loading for their own message; only the one on screen drives the
        // progress indicator.
        if (messageId == this.messageId) {
            setProgressVisible(loading);
        }
    }

    @Override
    public boolean isBodyReady() {
        // True unless the delete progress dialog exists and is showing. A null reference and a
        // collected dialog both count as ready.
        return progressDialogRef == null
                ||
                progressDialogRef.get() == null
                ||
                !progressDialogRef.get().isShowing();
    }

    @Override
    public boolean finishIfNotBusy() {
        if (initFailed) {
            finish();
            return true;
        }

        return super.finishIfNotBusy();
    }

    /**
     * clearLastStartState runs first for every result. Requests 18 and 19 come back from the
     * settings screen of dialogs 15 and 16 and retry delete or continue-download whatever the
     * result code; 22 retries the spam report. The remaining codes need RESULT_OK and handle
     * delete (17), move (16), add rule (23) and dispatch folder (24).
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        clearLastStartState();

        if (18 == requestCode || 19 == requestCode) {
            if (!isFinishing() && !destroyed) {
                if (18 == requestCode) {
                    currentFragment.completeDelete(true, false);
                } else {
                    continueDownload();
                }
            }

            return;
        }

        if (22 == requestCode) {
            if (!isFinishing()) {
                declareSpam();
            }

            return;
        }

        // The delete item was disabled when chosen; it is re-enabled for any result of request 17,
        // so a cancelled delete leaves it usable.
        if (17 == requestCode && null != deleteMenuItem) {
            deleteMenuItem.setEnabled(true);
        }

        if (Activity.RESULT_OK != resultCode) {
            // A cancelled dispatch-folder dialog still reports a move that already happened and
            // then leaves.
            if (requestCode == 24) {
                if (movedCount > 0) {
                    MessageUtil.showMoveToast(this, targetFolderId, movedCount);
                    finish();
                }
            }

            return;
        }

        switch (requestCode) {
            case 17:
                // The observer is unregistered before completing the delete, so the content change
                // from the delete does not start requeryMessages.
                boolean listbackflag = data.getBooleanExtra("delete_server_mail", false);
                unregisterMailObserver();
                currentFragment.completeDelete(listbackflag, true);
                return;

            case 16:
                // The returned folder becomes folderId, here and on the fragment's message, so
                // later requeries list the destination folder. targetFolderId reads the same extra
                // but falls back to -1 instead of the old folder.
                long curFolderId = data.getLongExtra("folderId", folderId);
                long[] deleteIds = data.getLongArrayExtra("message_id_array");
                folderId = curFolderId;
                movedCount = data.getIntExtra("moved_message_count", 0);
                targetFolderId = data.getLongExtra("folderId", -1l);
                currentFragment.getMessage().folderId = curFolderId;

                // In thread mode the thread's id list does not depend on the folder, so no requery
                // or rule prompt follows.
                if (threadMode) {
                    return;
                }

                initialUpdate = true;
                requeryMessages();

                filteredAddresses = MessageUtil.getFilteredAddresses(this, deleteIds, folderId);
                // A move from folder -1 or -2 into a folder with id above 0 offers dialog 18 to
                // add a rule, but only when the moved messages yield filtered addresses and the
                // target has fewer than 20 rules; otherwise only a toast. Example:
                // previousFolderId -1, folderId 12 with 3 rules and one address shows dialog 18.
                if (folderId > 0 && (previousFolderId == -1L || previousFolderId == -2L)) {
                    if (filteredAddresses.size() > 0 && RuleManager.getInstance(this).getRulesByFolder(folderId).size() < 20) {
                        showDialog(18);
                        return;
                    }

                    MessageUtil.showMoveToast(this, folderId, movedCount);
                    return;
                }

                // Past this check only moves from folder -5 into a folder above 0 remain; they
                // offer dialog 20 under the same address and rule-count conditions.
                if (folderId <= 0 || previousFolderId != -5L) {
                    MessageUtil.showMoveToast(this, folderId, movedCount);
                    return;
                }

                if (filteredAddresses.size() > 0 && RuleManager.getInstance(this).getRulesByFolder(folderId).size() < 20) {
                    showDialog(20);
                    return;
                }

                MessageUtil.showMoveToast(this, folderId, movedCount);
                // Only this path reaches finish() below; the returns above keep the activity open
                // behind their dialog or toast.
                break;

            case 23:
                // With no rules for the folder there is nothing to apply.
                if (RuleManager.getInstance(this).getRulesByFolder(folderId).size() == 0) {
                    return;
                }

                // onPreExecute and onPostExecute run on the main thread. pendingState.pending
                // blocks back while sort progress dialog 19 shows. The dialog is removed through
                // the task's activity field and skipped when that is null.
                final RuleApplyTask ruleApplyTask = new RuleApplyTask(this, folderId) {
                    @Override
                    protected void onPreExecute() {
                        pendingState.pending = true;
                        showDialog(19);
                    }

                    @Override
                    protected void onPostExecute(Integer movedMessageCount) {
                        Activity a = activity;
                        if (a != null) {
                            a.removeDialog(19);
                        }
                        MessageUtil.showMoveFromMainFolderToast(ViewMessageActivity.this, movedMessageCount, folderId);
                        pendingState.pending = false;
                    }
                };

                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of
                // queueing it on the serial default executor.
                ruleApplyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;

            case 24:
                if (movedCount > 0) {
                    MessageUtil.showMoveToSpamBoxToast(this, movedCount, targetFolderId);
                }

                break;

            default:
                return;
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // traceOut here pairs with traceIn at each exit. The steps run in order: stale fragments
        // are pruned before super.onCreate, ACTION_VIEW launches of missing or draft messages are
        // rejected, state is restored from the retained object or else the bundle, and only then
        // are the pager and observer set up.
        LogUtil.traceOut("ViewMessageActivity", "onCreate");

        if (DecoreMailApp.enableLaunchTracing) {
            if (Log.isLoggable("Mail:view_message", Log.VERBOSE)) {
                Debug.startMethodTracing("smail_view_message" + System.currentTimeMillis());
                Log.d("Mail", "start tracing smail_view_message");
            }
        }

        removeUnsavedFragments(savedInstanceState);

        super.onCreate(savedInstanceState);

        // initFailed is decided inside super.onCreate. When it is set, none of the fields below
        // are initialised, which is why most callbacks return early on it.
        if (initFailed) {
            LogUtil.debug("ViewMessageActivity", "No need to create a ViewMessageActivity.");
            LogUtil.traceIn("ViewMessageActivity", "onCreate");
            return;
        }

        messageUri = getIntent().getData();
        // ContentUris.parseId reads the numeric last path segment of the intent data.
        messageId = ContentUris.parseId(messageUri);
        messageType = getIntent().getIntExtra("message_type", 0);
        // On Android S and later, the notification id in the extras selects one follow-up call:
        // 203 and 230 each trigger their own MessageUtil call, and other ids trigger none.
        if (MessageUtil.isAndroidSOrLater()) {
            int dialogId = getIntent().getIntExtra("extra_notification_id", -1);
            LogUtil.debug("ViewMessageActivity", "notificationId = " + dialogId);
            switch (dialogId) {
                case 203:
                    MessageUtil.clearAllNewArrivedFlags(this);
                    break;

                case 230:
                    MessageUtil.sendDialogFinishWithTypeTwo(this);
                    break;
            }
        }

        // Only ACTION_VIEW launches are checked against the database. A message in folder -3 gets
        // the draft toast and a missing row gets the not-existing toast; either ends the activity
        // before any state is set up.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Cursor cursor = null;

            try {
                cursor = getContentResolver().query(messageUri, FOLDER_ID_PROJECTION, null, null,
                        null);

                String toastText = "";

                if (cursor != null && cursor.moveToFirst()) {
                    if (-3L == cursor.getLong(0)) {
                        toastText = ResourceManager.getString("cannot_view_draft_message");
                    }
                } else {
                    toastText = ResourceManager.getString("cannot_view_no_existed_message");
                }

                if (toastText.length() > 0) {
                    MessageUtil.makeToast(this, toastText, Toast.LENGTH_SHORT).show();

                    markNotReady();
                    finish();

                    LogUtil.debug("ViewMessageActivity", "Non-existent messages and message drafts cannot be displayed.");
                    LogUtil.traceIn("ViewMessageActivity", "onCreate");
                    return;
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Retore the state
        RetainedState retainedState = (RetainedState) getLastNonConfigurationInstance();
        destroyed = false;

        // Retained state wins over the bundle because it also carries the live fragment.
        // listLoaded is true because retained state is produced only after the list has loaded.
        if (retainedState != null) {
            folderId = retainedState.folderId;
            threadId = retainedState.threadId;
            currentIndex = retainedState.currentIndex;
            messageId = retainedState.messageId;
            messageIds = retainedState.messageIds;
            currentFragment = retainedState.currentFragment;
            listLoaded = true;
            cachedDrawable = retainedState.cachedDrawable;
            forwardMode = retainedState.forwardMode;
            previousFolderId = retainedState.previousFolderId;
            movedCount = retainedState.movedCount;
            filteredAddresses = retainedState.filteredAddresses;
            pendingState = retainedState.pendingState;
            if (savedInstanceState != null) {
                attachments = (ArrayList<AttachmentInfo>) savedInstanceState.getSerializable("saved_atts_state");
            }

            // When secret mode is not blocked, the secret type is applied again. If that turns
            // blocking on while a secret message is shown and not downloading, the activity closes
            // instead of showing it.
            if (!SecretManager.isSecretBlocked()) {
                SecretManager.reapplySecretType();

                if (null != currentFragment && SecretManager.isSecretBlocked()
                        && currentFragment.isSecretMessage()
                        && !currentFragment.isContinueDownloading()) {
                    markNotReady();
                    finishActivityOnRequest();
                    finish();
                    LogUtil.debug("ViewMessageActivity", "When switching secret mode form off to on, if current message is secret, finish it here.");
                    LogUtil.traceIn("ViewMessageActivity", "onCreate");
                    return;
                }
            }
        } else {
            SavedState savedState = null;

            if (savedInstanceState != null) {
                savedState = (SavedState) savedInstanceState.getSerializable("saved_state");
                attachments = (ArrayList<AttachmentInfo>) savedInstanceState.getSerializable("saved_atts_state");
            }

            // With no saved state the list holds only the launched message, so the pager has one
            // page until the first requery fills it.
            if (savedState == null) {
                messageIds = new ArrayList<>();
                // Initialize the list with the current message id.
                messageIds.add(messageId);
            } else {
                folderId = savedState.folderId;
                threadId = savedState.threadId;
                currentIndex = savedState.currentIndex;
                messageId = savedState.messageId;
                messageIds = savedState.messageIds;
                listLoaded = true;
                forwardMode = savedState.forwardMode;
                previousFolderId = savedState.previousFolderId;
                movedCount = savedState.movedCount;
                filteredAddresses = savedState.filteredAddresses;
                pendingState.pending = savedState.pending;
            }
        }

        // Save the input sort order
        orderBy = getIntent().getStringExtra("order_by");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Simple mode always uses folder scope, whatever the thread-mode preference says.
        threadMode = !isSimpleMode() && prefs.getBoolean("message_thread_mode", false);
        queryHandler = new MessageQueryHandler(getContentResolver());

        deleteMenuItem = null;
        // The query handler and pager exist before the observer is registered, because its
        // callback requeries and the result drives the pager.
        initPagerViews();
        setupPagerAdapter();
        forceReload = false;
        registerMailObserver();

        // Contacts permission is requested only on a fresh start, not on recreation;
        // onRequestPermissionsResult handles request code 21.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.READ_CONTACTS)
                && null == savedInstanceState) {
            PermissionUtil.requestPermission(this, Manifest.permission.READ_CONTACTS, 21);
        }

        LogUtil.traceIn("ViewMessageActivity", "onCreate");
    }

    /**
     * Builds dialogs by id. Dialogs 10, 11 and 12 remove themselves on dismiss so the next show
     * rebuilds them with fresh arguments; ids not listed fall through to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        switch (id) {
            case 1:
                return new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()))
                        .setTitle(R.string.alert_dialog_title)
                        .setMessage(R.string.alert_unselected_attachments_delete)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (null != currentFragment) {
                                            // When the settings permission is still needed, dialog
                                            // 16 leads to the settings screen, and request 19
                                            // resumes the download on return.
                                            if (PermissionUtil.needsSettingsPermission(ViewMessageActivity.this)) {
                                                showDialog(16);
                                            } else {
                                                continueDownload();
                                            }
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(
                                R.string.alert_dialog_Cancel, null)
                        .create();

            case 2: {
                Dialog dlg =  new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()))
                        .setTitle(R.string.alert_dialog_delete_title)
                        .setMessage(R.string.alert_dialog_delete_current_msg)
                        .setPositiveButton(R.string.alert_dialog_delete,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (null != currentFragment) {
                                            currentFragment.deleteMessage();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_Cancel, null)
                        .create();

                // Whether the user deletes or cancels, dismissal re-enables the delete item that
                // onOptionsItemSelected disabled.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (null != deleteMenuItem) {
                            deleteMenuItem.setEnabled(true);
                        }
                    }
                });

                return dlg;
            }

            case 3:
                if (null == currentFragment) {
                    return null;
                }

                return new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("ic_dialog_menu_generic", isSimpleMode()))
                        .setTitle(R.string.show_contacts)
                        .setAdapter(currentFragment.createContactsAdapter(addressClickListener),
                                null)
                        .create();

            case 4:
                if (null == currentFragment) {
                    return null;
                }

                // The title shows the adapter's total size; the selection is read only when Save
                // is pressed.
                final AttachmentSaveAdapter adapter = currentFragment.getAttachmentSaveAdapter();
                final long sizeSum = adapter.getTotalSize();

                return new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("ic_dialog_attach", isSimpleMode()))
                        .setTitle(getString(R.string.attachment_save_dialog_header, MessageUtil.formatFileSize(sizeSum)))
                        .setAdapter(adapter, null)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<Attachment> atts = adapter.getSelectedItems();
                                // The selection stays in attachments so it can be copied after the
                                // storage permission result, request 20, and it is saved in
                                // instance state meanwhile. Android 13 and later skip the storage
                                // permission.
                                attachments = toAttachmentInfos(atts);

                                if (atts.size() > 0) {
                                    if (MessageUtil.isAndroid13OrLater() || PermissionUtil.hasPermission(ViewMessageActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        copyAttachments(attachments);
                                    } else {
                                        PermissionUtil.requestPermission(ViewMessageActivity.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE, 20);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_Cancel, null)
                        .create();

            case 5:
                return MessageUtil.createSendingDialog(this, false, isSimpleMode(),
                        R.string.continue_download_progress_dialog_message, getDefaultDrawable(), cancelDownloadTask);

            // The confirmation leads to the reply-all or the reply picker depending on
            // forwardMode, which the last reply menu choice set.
            case 6:
                return MessageUtil.createNoQuoteDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int pos) {
                        if (null != currentFragment) {
                            if (forwardMode) {
                                showReplyAllPickerFor(false);
                            } else {
                                showToPickerFor(false);
                            }
                        }
                    }
                }, isSimpleMode());

            case 7: {
                ProgressDialog d = new ProgressDialog(this);
                // Held weakly so isBodyReady can check the dialog without keeping it alive.
                progressDialogRef = new WeakReference<ProgressDialog>(d);
                d.setIcon(ResourceManager.getDrawableId("ic_dialog_processing", isSimpleMode()));
                d.setTitle(R.string.delete);
                d.setMessage(getString(R.string.delete_progressbar_info));
                d.setCancelable(false);
                d.setCanceledOnTouchOutside(false);
                return d;
            }

            // Cancelling and OK both finish the activity.
            case 8:
                return new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode()))
                        .setTitle(R.string.delete)
                        .setMessage(getString(R.string.delete_server_mails_failed))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();

            case 9:
                return MessageUtil.createAutoReceivingDialog(this, isSimpleMode());

            // Confirming removes the dialog, then either opens settings dialog 17, which resumes
            // through request 22, or reports the spam at once.
            case 10:
                Dialog dlg = MessageUtil.createConfirmSpamDialog(this, isSimpleMode(), new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(10);

                        if (PermissionUtil.needsSettingsPermission(ViewMessageActivity.this)) {
                            showDialog(17);
                        } else {
                            declareSpam();
                        }
                    }
                });
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(10);
                    }
                });
                return dlg;

            case 11:
                // Dialog 11 needs args holding "link_uris"; without them no dialog is created.
                final ArrayList<String> links = args.getStringArrayList("link_uris");
                final int caution = args.getInt("link_caution", 0);
                if (null == links) {
                    return null;
                }

                dlg = MessageUtil.createLinkDialog(this, links, isSimpleMode(), caution);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(11);
                    }
                });

                return dlg;

            case 12:
                if (null == currentFragment) {
                    return null;
                }

                // The address comes from addressClickListener through args.
                dlg = ContactAddressAdapter.createContextMenu(this,
                        currentFragment.createAddressMenuAdapter(args.getString("address")));
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(12);
                        if (null != currentFragment) {
                            currentFragment.onAddressMenuDismissed();
                        }
                    }
                });

                return dlg;

            // Cancelling or confirming clears the fragment's pending dialog id so onPostCreate
            // will not show it again; OK also starts the main activity.
            case 13:
                return new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("ic_dialog_info"))
                        .setTitle(R.string.wifi_account_not_acquire_dialog_title)
                        .setMessage(
                                ResourceManager
                                        .getString("wifi_account_not_acquire_dialog_message"))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (null != currentFragment) {
                                    currentFragment.setPendingDialogId(-1);
                                }
                            }
                        })
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (null != currentFragment) {
                                            currentFragment.setPendingDialogId(-1);
                                            getBaseContext()
                                                    .startActivity(
                                                            MessageUtil
                                                                    .getMainActivityIntent(getBaseContext()));
                                        }
                                    }
                                }
                        )
                        .create();

            // Unlike dialog 13, cancelling finishes this activity, and OK only opens the main
            // activity.
            case 14:
                return new AlertDialog.Builder(this)
                        .setIcon(ResourceManager.getDrawableId("ic_dialog_info"))
                        .setTitle(R.string.wifi_account_not_acquire_dialog_title)
                        .setMessage(
                                ResourceManager
                                        .getString("wifi_account_not_acquire_dialog_message"))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getBaseContext().startActivity(
                                        MessageUtil.getMainActivityIntent(getBaseContext()));
                            }
                        })
                        .create();

            // Dialogs 15, 16 and 17 share one settings flow. They differ only in the toast's
            // permission key and in the request code, 18, 19 or 22, that comes back to
            // onActivityResult.
            case 15:
                return PermissionUtil.createSettingsDialog(this, null, new Runnable() {

                    @Override
                    public void run() {
                        PermissionUtil.makePermissionToast(ViewMessageActivity.this, "Modify_system_settings",
                                PermissionUtil.PermissionKey.DELETE_SERVER_MAIL).show();
                    }
                }, 18);

            case 16:
                return PermissionUtil.createSettingsDialog(this, null, new Runnable() {

                    @Override
                    public void run() {
                        PermissionUtil.makePermissionToast(ViewMessageActivity.this, "Modify_system_settings",
                                PermissionUtil.PermissionKey.CONTINUE_DOWNLOADING).show();
                    }
                }, 19);

            case 17:
                return PermissionUtil.createSettingsDialog(this, null, new Runnable() {

                    @Override
                    public void run() {
                        PermissionUtil.makePermissionToast(ViewMessageActivity.this, "Modify_system_settings",
                                PermissionUtil.PermissionKey.DECLARE_SPAM_MAIL).show();
                    }
                }, 22);

            // Dialogs 18 and 20 read movedCount, folderId, targetFolderId and filteredAddresses as
            // set by the move result; their own results return as requests 23 and 24.
            case 18:
                return MessageUtil.createAddRuleDialog(this, 18, 23,
                        movedCount, folderId, FolderCache.getFolderType(this, folderId),
                        filteredAddresses, isSimpleMode());

            case 20:
                return MessageUtil.createDispatchFolderDialog(this, 20, 24,
                        targetFolderId, filteredAddresses, movedCount, isSimpleMode());

            case 19:
                return MessageUtil.createSortProgressDialog(this, isSimpleMode());

            // When the blocking task is in the foreground, a Wi-Fi setup dialog is returned.
            // Otherwise a progress dialog titled with the current title is returned, and its
            // button cancels and finishes.
            case 16384:
                if (BlockTaskOngoingHelper.isActivityTaskInForeground(this)) {
                    return BlockTaskOngoingHelper.createWifiSetupDialog(this);
                }

                CharSequence t = null != title ? title : "";
                ProgressDialog progressDialog = (ProgressDialog) BlockTaskOngoingHelper.createProgressDialog(this, t, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                // While a continue-download runs, the message gets an extra line naming the title.
                if (null != currentFragment && currentFragment.isContinueDownloading()) {
                    progressDialog.setMessage(
                            ResourceManager.getString("third_part_blocking_task_ongoing_dialog_message")
                                    + getString(R.string.third_part_blocking_task_ongoing_viewer_extra_message, t));
                }

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    private void registerMailObserver() {
        // notifyForDescendants is true, so a change under any uri below this root starts a
        // requery.
        getContentResolver().registerContentObserver(MailContract.Message2.allSecurityMessageUri,
                true, mailObserver);
    }

    private void unregisterMailObserver() {
        getContentResolver().unregisterContentObserver(mailObserver);
    }

    @Override
    protected void onDestroy() {
        if (!initFailed) {
            destroyed = true;
            releaseDrawable();
            unregisterMailObserver();

            if (isFinishing()) {
                // Only a real finish closes child activities started with request codes 16 to 19;
                // a configuration change leaves them open.
                finishActivityOnRequest();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onMessageChanged(MessageDbWrapper msg) {
        // The menu depends on the message's lock, type and delivery flags, so only a change to the
        // shown message rebuilds it.
        if (msg.recordId == messageId) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void registerFragment(MessageFragment f) {
        // Only the registering fragment whose id matches the shown message becomes
        // currentFragment.
        if (null != f && f.getMessageId() == messageId) {
            currentFragment = f;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (!initFailed && uri != null && !uri.equals(messageUri)) {
            messageUri = uri;
            messageId = ContentUris.parseId(messageUri);
            messageType = intent.getIntExtra("message_type", 0);
            synchronized (messageIds) {
                messageIds.clear();
                messageIds.add(messageId);
                listLoaded = false;
            }

            orderBy = intent.getStringExtra("order_by");
            initialUpdate = true;
            forceReload = true;
            reloadPager();
            setIntent(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (initFailed || null == currentFragment || null == currentFragment.getMessage()) {
            return false;
        }

        if (currentFragment.isEditableMessage()) {
            menu.add(0, 4, 4,
                    R.string.menu_edit).setIcon(ResourceManager.getDrawable("ic_actionbar_compose_edit"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 5, 5,
                    R.string.delete).setIcon(ResourceManager.getDrawable("ic_actionbar_delete")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, 7,
                    7, R.string.delivery_reports);

            menu.add(0, 10,
                    10, "");

            menu.add(0, 11,
                    11, R.string.move_message_to_subfolder);
        } else {
            if (currentFragment.isSpamMessage()) {
                menu.add(0, 5,
                        5, R.string.delete).setIcon(ResourceManager.getDrawable("ic_actionbar_delete")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.add(0, 6,
                        6,
                        R.string.move_spam_mail).setIcon(ResourceManager.getDrawable("ic_actionbar_move_to_folder"))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.add(0, 1, 1,
                        R.string.menu_reply);
                if (currentFragment.getMessage().msgType == 1) {
                    menu.add(0, 2,
                            2, R.string.menu_reply_all);
                    menu.add(0, 8,
                                8, R.string.message_context_menu_quote_reply);
                    menu.add(0, 9,
                        9, R.string.message_context_menu_quote_reply_all);
                }

                menu.add(0, 3,
                        3, R.string.menu_forward);

            } else {
                menu.add(0, 1, 1,
                        R.string.menu_reply).setIcon(ResourceManager.getDrawable("ic_actionbar_reply")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                menu.add(0, 3,
                        3, R.string.menu_forward).setIcon(ResourceManager.getDrawable("ic_actionbar_forward")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                int showAsActionFlag = MenuItem.SHOW_AS_ACTION_IF_ROOM;
                // The condition reduces to msgType 1, where reply-all also asks for action bar
                // room, so MessageUtil.zeroIfSmallScreen decides the delete item's flag.
                if (currentFragment.getMessage().msgType != 3
                        && currentFragment.getMessage().msgType == 1) {
                    showAsActionFlag = MessageUtil.zeroIfSmallScreen(this, showAsActionFlag);
                }

                menu.add(0, 5,
                        5, R.string.delete).setIcon(ResourceManager.getDrawable("ic_actionbar_delete")).setShowAsAction(showAsActionFlag);

                // msgType 3 messages stop here, without the lock, move or spam items.
                if (currentFragment.getMessage().msgType == 3) {
                    return true;
                }

                if (currentFragment.getMessage().msgType == 1) {
                    menu.add(0, 8,
                            8, R.string.message_context_menu_quote_reply).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    menu.add(0, 2,
                            2, R.string.menu_reply_all).setIcon(ResourceManager.getDrawable("ic_actionbar_reply_all")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(0, 9,
                            9, R.string.message_context_menu_quote_reply_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }

                menu.add(0, 10,
                        10, "");

                menu.add(0, 11,
                        11, R.string.move_message_to_subfolder);
            }

            menu.add(0, 12,
                    12, R.string.declare_spam_mail);
        }

        return true;
    }

    private void deleteCurrentMessage() {
        currentFragment.confirmDelete();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                if (DecoreMailApp.enableLaunchTracing) {
                    if (Log.isLoggable("Mail:quote_reply", Log.VERBOSE)) {
                        Debug.startMethodTracing("smail_app_start_quote_reply"
                                + System.currentTimeMillis());
                        Log.d("Mail", "start tracing smail_app_start_quote_reply");
                    }
                }

                replyToMessage(false);
                return true;

            case 2:
                forwardMessage(false);
                return true;

            case 4:
                openComposeWithCurrentUri();
                return true;

            case 3:
                openComposeFromMenu();
                return true;

            case 5:
                // Stays disabled until the confirm dialog is dismissed or request 17 returns, so
                // repeated taps cannot start several deletes.
                item.setEnabled(false);
                deleteCurrentMessage();
                return true;

            case 7:
                MessageUtil.openDeliveryReport(this, currentFragment.getMessageId(),
                        currentFragment.getMessage().msgType);
                return true;

            case 6:
                openMovePicker();
                return true;

            case 9:
                forwardMessage(true);
                return true;

            case 8:
                replyToMessage(true);
                return true;

            case 10:
                refreshViewsFromMenu();
                return true;

            case 11:
                openMovePicker();
                return true;

            case 12:
                // Kept in a field and not only passed to the dialog, because declareSpam reads it
                // later, possibly after a settings round trip.
                declareSpamBundle = new Bundle();
                declareSpamBundle.putParcelable("mail_uri", currentFragment.getMailUri());
                declareSpamBundle.putBoolean("is_simple_mode", isSimpleMode());
                showDialog(10, declareSpamBundle);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (initFailed) {
            return;
        }

        // The retain flag is set on pause and when saving state, and cleared again in onResume.
        pagerAdapter.setRetainFragments(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (initFailed) {
            return;
        }

        if (null != currentFragment && !currentFragment.isContinueDownloading()) {
            removeDialog(5);
        }

        if (null != currentFragment) {
            int pendingDialogId = currentFragment.getPendingDialogId();
            if (pendingDialogId != 7) {
                removeDialog(7);
            }

            if (pendingDialogId != -1) {
                showDialog(pendingDialogId);
            }
        }

        if (savedInstanceState != null && getLastNonConfigurationInstance() == null) {
            MailLog.logDebug("ViewMessageActivity", "!!!!!!!! dismiss all dialog for the recreated activity.");
            dismissAllDialogs();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (initFailed || null == currentFragment || null == currentFragment.getMessage()) {
            return false;
        }

        boolean locked = isCurrentMessageLocked();
        int id = locked ? R.string.message_context_menu_unlock : R.string.message_context_menu_lock;
        deleteMenuItem = menu.findItem(5);

        if (currentFragment.isEditableMessage()) {
            menu.findItem(7).setVisible(
                    currentFragment.getMessage().flagDeliveryReport
                            && MessageUtil.hasDeliveryReportStatus(this, currentFragment.getMessage().recordId));
            menu.findItem(10).setTitle(id);
            menu.findItem(11).setVisible(
                    MessageUtil.getFolderMessageCount(this, 2) > 0);
            deleteMenuItem.setVisible(!locked);

        } else {
            if (currentFragment.getMessage().msgType != 3) {
                if (!currentFragment.isSpamMessage()) {
                    menu.findItem(10).setTitle(id);
                    menu.findItem(11).setVisible(
                            MessageUtil.getFolderMessageCount(this, 1) > 0);
                }

                deleteMenuItem.setVisible(!locked);
            }

            if (currentFragment.getMessage().msgType == 1) {
                menu.findItem(3).setVisible(
                        1 == currentFragment.getMessage().flagLoaded
                                || 1 == currentFragment.getMessage().msgType);
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The attachments kept from dialog 4 are copied or refused, and dropped either way; code
        // 21 sets up the contact cache and observers once contacts are granted.
        if (requestCode == 20) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                copyAttachments(attachments);
            } else {
                PermissionUtil.makePermissionToast(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    PermissionUtil.PermissionKey.SAVING_ATTACHMENTS)
                    .show();
            }

            attachments = null;

        } else if (requestCode == 21) {
            if (PermissionUtil.isAllGranted(grantResults)) {
                ContactCache.init(this);
                DecoreMailApp.registerContactObservers();
                onContactsPermissionChecked();
            } else {
                PermissionUtil.makePermissionToast(this, Manifest.permission.READ_CONTACTS,
                        PermissionUtil.PermissionKey.READ_CONTACTS).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (initFailed) {
            return;
        }

        // Restore the recorded current index
        ((MessageViewPager) pager).setRecordCurItem(currentIndex);
        super.onRestoreInstanceState(state);

        int curItem = pager.getCurrentItem();
        if (curItem != currentIndex) {
            // Force restore the current item.
            Log.d("ViewMessageActivity", "retore to position: " + currentIndex);
            pager.setCurrentItem(currentIndex, false);
        }

        // Brings back the spam-report arguments so a request 22 result after recreation can still
        // report.
        declareSpamBundle = (Bundle) state.getParcelable("declare_spam_bundle");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (initFailed) {
            return;
        }

        pagerAdapter.setRetainFragments(false);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (initFailed) {
            return null;
        }

        RetainedState retainedState = null;

        if (listLoaded) {
            retainedState = new RetainedState();
            retainedState.folderId = folderId;
            retainedState.threadId = threadId;
            retainedState.messageIds = messageIds;
            retainedState.currentIndex = currentIndex;
            retainedState.messageId = messageId;
            retainedState.currentFragment = currentFragment;
            retainedState.cachedDrawable = cachedDrawable;
            retainedState.forwardMode = forwardMode;
            retainedState.previousFolderId = previousFolderId;
            retainedState.movedCount = movedCount;
            retainedState.filteredAddresses = filteredAddresses;
            retainedState.pendingState = pendingState;
        }

        return retainedState;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (initFailed) {
            return;
        }

        pagerAdapter.setRetainFragments(true);

        // Only a loaded list is saved; otherwise a restored activity starts with just the launched
        // id.
        if (listLoaded) {
            SavedState savedState = new SavedState();
            savedState.folderId = folderId;
            savedState.threadId = threadId;
            savedState.messageIds = messageIds;
            savedState.currentIndex = currentIndex;
            savedState.messageId = messageId;
            savedState.forwardMode = forwardMode;
            savedState.previousFolderId = previousFolderId;
            savedState.movedCount = movedCount;
            savedState.filteredAddresses = filteredAddresses;
            savedState.pending = pendingState.pending;
            outState.putSerializable("saved_state", savedState);
        }

        // Saved even when null, so a storage permission result that arrives after recreation can
        // still copy the selection.
        outState.putSerializable("saved_atts_state", attachments);

        if (null != declareSpamBundle) {
            outState.putParcelable("declare_spam_bundle", declareSpamBundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        onContactsPermissionChecked();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (DecoreMailApp.enableLaunchTracing) {
            if (Log.isLoggable("Mail:view_message", Log.VERBOSE)) {
                Log.d("Mail", "stop tracing smail_view_message");
                Debug.stopMethodTracing();
            }
        }
    }

    @Override
    public boolean isMessageVisible(long id) {
        // Only the page whose id equals messageId counts as visible.
        return id == messageId;
    }

    @Override
    public boolean onMessageLoaded(MessageDbWrapper msg) {
        boolean canceled = handleMessageLoaded(msg);

        if (msg.recordId == messageId) {
            updateTitle(msg);
        }

        return canceled;
    }

    private void showToPickerFor(final boolean forwardMode) {
        currentFragment.reply(forwardMode);
    }

    private void showReplyAllPickerFor(final boolean forwardMode) {
        currentFragment.replyAll(forwardMode);
    }

    private void openComposeWithCurrentUri() {
        MessageUtil.openComposeWithUri(this, messageUri, currentFragment.getMessage().msgType, true);
    }

    /**
     * setFillAfter keeps the navigation arrows in their faded state after the animation ends.
     */
    private void initPagerViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        arrow = findViewById(R.id.arrow);
        leftArrow = findViewById(R.id.left_arrow);
        rightArrow = findViewById(R.id.right_arrow);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setFillAfter(true);
    }

    /**
     * The caller gets RESULT_OK with the last shown message uri. With initFailed no result is set,
     * because messageUri was never read.
     */
    private void finishWithResult() {
        if (!initFailed) {
            Intent data = new Intent();
            data.putExtra("need_focuse_message_uri", messageUri);
            setResult(RESULT_OK, data);
        }

        super.finish();
    }

    /**
     * Closes the child activity started for the request code from getRequestCode when it is 16 to
     * 19; other codes are left alone.
     */
    private void finishActivityOnRequest() {
        final int requestCode = getRequestCode();

        switch (requestCode) {
            case 16:
            case 17:
            case 18:
            case 19:
                finishActivity(requestCode);
                break;
        }
    }

    private static String sanitizeFileName(String fileName)
    {
        if (null == fileName) {
            return "unnamed";
        }

        final char[] chars = fileName.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            if (isInvalidFileChar(chars[i])) {
                chars[i] = '_';
            }
        }

        return new String(chars);
    }

    private void openComposeFromMenu() {
        currentFragment.forward();
    }

    /**
     * Each pager child view carries its fragment as a tag; the one whose "message_id" argument
     * matches messageId is returned, or null when that page is not attached.
     */
    private MessageFragment findCurrentFragment() {
        for (int i=0; i < pager.getChildCount(); i++) {
            MessageFragment fragment = (MessageFragment)(pager.getChildAt(i).getTag());
            Bundle args = fragment.getArguments();
            long id = args.getLong("message_id");
            if (id == messageId) {
                return fragment;
            }
        }

        return null;
    }

    /**
     * getDeclaredField finds only fields declared by that exact class, so callers name the
     * declaring class, including the nested and hidden framework classes.
     */
    private static Field getAccessibleField(Class cls, String fieldName) throws NoSuchFieldException {
        final Field declaredField = cls.getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        return declaredField;
    }

    /**
     * Reuses the cached progress drawable while it is still alive; otherwise it loads one and
     * caches a new weak reference.
     */
    private Drawable getDefaultDrawable() {
        Drawable d;

        if (cachedDrawable != null && cachedDrawable.get() != null) {
            d = cachedDrawable.get();
        } else {
            d = MessageUtil.loadProgressDrawable(this, false, isSimpleMode());
            cachedDrawable = new WeakReference<Drawable>(d);
        }

        return d;
    }

    /**
     * When the requested scope matches the activity's mode, the tracked threadId or folderId is
     * returned. Otherwise the id comes from the shown message, or, before that has loaded, from a
     * query on its row. Example: asking for the thread while threadMode is off returns
     * msg.threadId. Null only when that query finds no row.
     */
    private Long getThreadOrFolderId(boolean isThread) {
        long id;

        if (isThread && threadMode) {
            id = threadId;

        } else {
            if (!isThread && !threadMode) {
                id = folderId;

            } else {
                MessageDbWrapper msg = currentFragment.getMessage();
                if (msg != null) {
                    return isThread ? msg.threadId : msg.folderId;
                }

                Cursor cursor = ContentHelper.query(this, getContentResolver(),
                        MailContract.Message2.allMessageListUri, new String[] {
                                isThread ? "threadId"
                                        : "folderId"
                        }, "_id = " + messageId, null, null);

                Long result = null;

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getLong(0);
                    }

                    return result;

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        return id;
    }

    /**
     * The first call creates the adapter and hooks the page listener; later calls, from
     * onNewIntent through reloadPager, only hand over the current list.
     */
    private void setupPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new MessagePagerAdapter(getFragmentManager(), messageIds, messageType, isSimpleMode());
            pager.setAdapter(pagerAdapter);
            pager.setOnPageChangeListener(pageChangeListener);
        } else {
            pagerAdapter.setMessageIds(messageIds);
        }
    }

    /**
     * Null input gives an empty list, which copyAttachments reports as a full success.
     */
    private static ArrayList<AttachmentInfo> toAttachmentInfos(ArrayList<Attachment> atts) {
        final ArrayList<AttachmentInfo> result = new ArrayList<AttachmentInfo>();

        if (null != atts) {
            for (final Attachment att : atts) {
                final AttachmentInfo info = new AttachmentInfo();
                info.filePath = att.filePath;
                info.displayName = att.displayName;
                info.mimeType = att.mimeType;
                info.size = att.size;
                result.add(info);
            }
        }

        return result;
    }

    private static boolean isInvalidFileChar(char ch) {
        for (final char cch : INVALID_FILE_NAME_CHARS) {
            if (ch == cch) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies one attachment from the provider's storage into the shared download area. The
     * decoded, sanitized name is split into base and extension, and an extension in the name wins
     * over one from the mime type. On R and later the bytes go through a pending MediaStore
     * Downloads row; otherwise they go to a unique file under the download directory. Any
     * IOException, including on close, returns false.
     */
    private boolean copyAttachment(AttachmentInfo att) {
        LogUtil.flowOut("ViewMessageActivity", "copyAttachment");

        // An attachment with no stored path but a nonzero size cannot be copied; a zero-size one
        // without a path continues but copies no bytes.
        if (null == att.filePath && 0 != att.size) {
            LogUtil.debug("ViewMessageActivity", "att.mData == null && att.mSize != 0");
            LogUtil.flowIn("ViewMessageActivity", "copyAttachment : return false");
            return false;
        }

        FileInputStream is = null;
        FileOutputStream os = null;

        try {
            final File attachmentPath = EmailProvider.getAttachmentDbFile(this);
            if (!attachmentPath.exists()) {
                attachmentPath.mkdirs();
            }

            String attachmentName = sanitizeFileName(PictogramManager.decodeCarrierString(att.displayName));

            final String baseDir = Environment.getExternalStorageDirectory().getPath() + "/download/";
            String ext = att.mimeType;
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(ext);
            // Example: "report.pdf" becomes base "report" with extension "pdf". "notes." keeps its
            // whole name because nothing follows the dot, and the mime-derived extension is used.
            final int pos = attachmentName.lastIndexOf(".");
            if (-1 != pos && pos + 1 < attachmentName.length()) {
                ext = attachmentName.substring(pos + 1);
                attachmentName = attachmentName.substring(0, pos);
            }

            final File dst = MessageUtil.createUniqueFile(baseDir + attachmentName, ext);
            final File parent = dst.getParentFile();

            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    LogUtil.error("ViewMessageActivity", "[MMS] copyPart: mkdirs for " + parent.getPath()
                            + " failed!");
                    LogUtil.flowIn("ViewMessageActivity", "copyAttachment : return false");
                    return false;
                }
            }

            if (MessageUtil.isAndroidROrLater()) {
                LogUtil.debug("ViewMessageActivity", "Save using MediaStore");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, att.displayName);
                values.put(MediaStore.Downloads.MIME_TYPE, att.mimeType);
                // IS_PENDING hides the new row from other apps until the finally block clears it
                // after writing.
                values.put(MediaStore.Downloads.IS_PENDING, true);

                // Get the root contentURI of external storage on a specific volume.
                Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

                // Insert into database of external storage and create empty contents.
                ContentResolver resolver = getApplicationContext().getContentResolver();
                Uri file = resolver.insert(collection, values);

                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(file, "w")) {
                    if (att.filePath != null) {
                        File in = EmailProvider.getFileForPath(this, att.filePath);
                        is = new FileInputStream(in);
                        os = new FileOutputStream(pfd.getFileDescriptor());
                        int count;
                        // Copies in 8000-byte chunks until read returns -1.
                        byte[] buf = new byte[8000];
                        while ((count = is.read(buf)) != -1) {
                            os.write(buf, 0, count);
                        }
                    }
                } catch (IOException e) {
                    LogUtil.errorWithThrowable("ViewMessageActivity", "Failed to write data via MediaStore : ", e);
                    LogUtil.flowIn("ViewMessageActivity", "copyAttachment : return false");
                    return false;
                } finally {
                    ContentValues pendingValues = new ContentValues();
                    pendingValues.put(MediaStore.Downloads.IS_PENDING, false);

                    try {
                        // Clear IS_PENDING flag after writing over.
                        resolver.update(file, pendingValues, null, null);
                    } catch (NullPointerException e) {
                        LogUtil.errorWithThrowable("ViewMessageActivity", "The record cannot be updated:", e);
                    }
                }
            } else {
                LogUtil.debug("ViewMessageActivity", "Save using getExternalStorageDirectory");
                if (att.filePath != null) {
                    File in = EmailProvider.getFileForPath(this, att.filePath);
                    is = new FileInputStream(in);

                    os = new FileOutputStream(dst);
                    int count;
                    byte[] buf = new byte[8000];
                    while ((count = is.read(buf)) != -1) {
                        os.write(buf, 0, count);
                    }
                }
            }

            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst)));
        } catch (IOException e) {
            LogUtil.errorWithThrowable("ViewMessageActivity", "IOException caught while opening or reading stream", e);
            LogUtil.flowIn("ViewMessageActivity", "copyAttachment : return false");
            return false;

        } finally {
            try {
                if (null != is) {
                    is.close();
                }
                if (null != os) {
                    os.close();
                }
            } catch (IOException e) {
                LogUtil.errorWithThrowable("ViewMessageActivity", "IOException caught while closing stream", e);
                LogUtil.flowIn("ViewMessageActivity", "copyAttachment : return false");
                return false;
            }
        }

        LogUtil.flowIn("ViewMessageActivity", "copyAttachment : return true");
        return true;
    }

    private void copyAttachments(ArrayList<AttachmentInfo> atts) {
        // Clears the kept selection first, copies each item, then shows one toast: success when
        // all items copied, otherwise the success and failure counts. Example: 2 of 3 copied shows
        // the fail message with 2 and 1.
        attachments = null;

        int successCount = 0;
        int errorCount = 0;

        for (final AttachmentInfo att : atts) {
            if (copyAttachment(att)) {
                ++successCount;
            } else {
                ++errorCount;
            }
        }

        String msg = successCount == atts.size() ? getString(R.string.copy_to_sdcard_success)
                : getString(R.string.copy_to_sdcard_fail, successCount, errorCount);
        MessageUtil.makeToast(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the async id query for the current scope and clears forceReload first; the result
     * arrives in MessageQueryHandler. For messageType 3 no query runs: the current id is added if
     * missing and the fragment is looked up directly.
     */
    private void requeryMessages() {
        if (initFailed) {
            return;
        }

        needsReloadReset();

        if (3 == messageType) {
            // Initialize the list with the current message id.
            synchronized (messageIds) {
                if (!messageIds.contains(messageId)) messageIds.add(messageId);
                listLoaded = true;
            }

            currentFragment = findCurrentFragment();
            return;
        }

        String selection;

        // Thread scope leaves out folder -3, the folder onCreate rejects as drafts; folder scope
        // is that folder alone. Example: threadId 42 gives "threadId = 42 AND folderId != -3".
        if (threadMode) {
            selection = "threadId = " + threadId + " AND "
                    + "folderId" + " != "
                    + -3L;
        } else {
            selection = "folderId = " + folderId;
        }

        // Query messages with the given sort order
        final Uri uri;
        // Defaults to newest first, with the message id breaking ties on equal timestamps.
        if (null == orderBy) {
            orderBy = "timeStamp desc, Message._id desc";
        }

        if (orderBy.contains("CanonicalAddress")) {
            uri = MailContract.Message2.allSecurityMessageUri;
        } else {
            uri = MailContract.Message2.allSecurityMessageListUri;
        }

        queryHandler.startQuery(0, null, uri, ID_PROJECTION,
                selection, null, orderBy);
    }

    private void needsReloadReset() {
        forceReload = false;
    }

    /**
     * Dialogs tied to the old message are dismissed before the adapter gets the one-id list.
     */
    private void reloadPager() {
        dismissAllDialogs();
        setupPagerAdapter();
    }

    private void onContactsPermissionChecked() {
        PermissionUtil.onContactsGranted(this);
    }

    private void continueDownload() {
        // Only with the system settings permission are unselected attachments removed and the
        // download continued; otherwise a toast explains the missing permission.
        if (PermissionUtil.canModifySystemSettings(this)) {
            currentFragment.removeUnselectedAttachments();
            currentFragment.continueDownload();
        } else {
            PermissionUtil.makePermissionToast(this, "Modify_system_settings",
                    PermissionUtil.PermissionKey.CONTINUE_DOWNLOADING).show();
        }
    }

    /**
     * The Handler binds to the thread that creates the activity, so onChange runs there and
     * requeries.
     */
    private final ContentObserver mailObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            requeryMessages();
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // When a drag starts, off-screen pages scroll back to the top and dialogs of the
            // current page are dismissed.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    MessageFragment fragment = (MessageFragment)(pager.getChildAt(i).getTag());
                    Bundle args = fragment.getArguments();
                    long id = args.getLong("message_id");
                    if (id != messageId) {
                        pager.getChildAt(i).scrollTo(0, 0);
                    }
                }
                dismissAllDialogs();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // position indexes messageIds, which must keep the same order as the adapter's list.
            messageId = messageIds.get(position);

            messageUri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId);
            currentIndex = position;
            MessageFragment old = currentFragment;
            currentFragment = findCurrentFragment();
            // The previous fragment is hidden and told about deselection only when the page
            // actually changed.
            if (null != old && old != currentFragment) {
                old.setPageHidden(true);
                old.onPageDeselected();
            }

            // Title, page callback and menu update wait until the fragment has its message;
            // otherwise onMessageLoaded sets the title later.
            if (null != currentFragment && null != currentFragment.getMessage() && currentFragment != old) {
                updateTitle(currentFragment.getMessage());
                currentFragment.onPageSelected();
                invalidateOptionsMenu();
            }

            if (Log.isLoggable("ViewMessageActivity", Log.DEBUG)) {
                Log.d("ViewMessageActivity", "onPageSelected mCurrentFragment = " + currentFragment + " mCurrentMessageIndex = " + currentIndex);
            }

            updateNavigationArrows();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    };

    private void updateNavigationArrows() {
        // Arrows show only for lists of two or more: the first page hides the left one, the last
        // page hides the right one, then all fade. Example: 3 messages at index 2 hides the right
        // arrow. A currentIndex of -1 counts as the first page.
        final int numMessages = messageIds.size();
        if (numMessages > 1) {
            arrow.setVisibility(View.VISIBLE);
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);

            // Adjust the arrows in case they are on the first page or last page
            if (currentIndex <= 0) {
                leftArrow.setVisibility(View.GONE);
            } else if (currentIndex == numMessages - 1) {
                rightArrow.setVisibility(View.GONE);
            }

            arrow.startAnimation(fadeOut);
        } else {
            arrow.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the folder was unset (0) or changed, meaning the list must be reloaded; 0
     * to 7 gives true, and 7 to 7 gives false.
     */
    private boolean updateFolderId(long id) {
        if (folderId == 0) {
            folderId = id;
            return true;
        }

        if (folderId == id) {
            return false;
        }

        folderId = id;
        return true;
    }

    /**
     * Returns true only when the thread id actually changed, meaning the list must be reloaded.
     */
    private boolean updateThreadId(long id) {
        if (threadId != id) {
            threadId = id;
            return true;
        }

        return false;
    }

    private boolean isCurrentMessageLocked() {
        return currentFragment.getMessage().locked;
    }

    private void refreshViewsFromMenu() {
        currentFragment.toggleLock();
    }

    private boolean handleMessageLoaded(MessageDbWrapper msg) {
        // Runs for every loaded message. When its thread, in thread mode, or its folder differs
        // from the tracked one, or forceReload is set, the list is cleared and requeried. Clearing
        // under the lock keeps the query handler from filling the list at the same time.
        boolean threadChanged = true;

        if (threadMode) {
            if (updateThreadId(msg.threadId) || forceReload) {
                synchronized (messageIds) {
                    messageIds.clear();
                    listLoaded = false;
                }
            } else
                threadChanged = false;

        } else {
            if (updateFolderId(msg.folderId) || forceReload) {
                synchronized (messageIds) {
                    messageIds.clear();
                    listLoaded = false;
                }
            } else
                threadChanged = false;
        }

        if (threadChanged) {
            requeryMessages();
        }

        return threadChanged;
    }

    private void openMovePicker() {
        // The current folder is recorded so the move result can tell where the messages came from.
        previousFolderId = folderId;
        currentFragment.showMoveFolderPicker();
    }

    private void replyToMessage(boolean isQuoted) {
        // forwardMode false makes the no-quote dialog 6 continue to the reply picker.
        forwardMode = false;
        currentFragment.requestReply(isQuoted);
    }

    private void forwardMessage(boolean forwardMode) {
        // The field is set to true so dialog 6 continues to reply-all; the parameter, despite its
        // name, carries the quote flag from menu items 2 and 9.
        this.forwardMode = true;
        currentFragment.requestReplyAll(forwardMode);
    }

    /**
     * The title of the shown message once one is loaded.
     */
    @Override
    protected CharSequence getAppTitle() {
        // The two leading spaces match the title that updateTitle sets.
        return null == title ? super.getAppTitle() : "  " + title;
    }

    /**
     * The title comes from the folder type: 2 uses the sent strings, 1 the received strings and
     * any other type the spam strings, each in a simple or normal form.
     */
    private void updateTitle(MessageDbWrapper msg) {
        if (null == title) {
            title = getAppTitle();
        }

        String missedCall = "";
        final int folderType = FolderCache.getFolderType(this, msg.folderId);
        switch (folderType) {
            case 2:
                missedCall = getString(isSimpleMode() ? R.string.sent_message_simple : R.string.sent_message);
                break;

            case 1:
                missedCall = getString(isSimpleMode() ? R.string.received_message_simple : R.string.received_message);
                break;

            default:
                missedCall = getString(isSimpleMode() ? R.string.spam_message_simple : R.string.spam_message);
                break;
        }

        title = missedCall;
        setActionBarTitle("  " + title);

        if (null != lockHelper) {
            setupTitle();
            lockHelper.onActivityResume(this);
        }
    }

    private void declareSpam() {
        // The bundle is cleared after each attempt, whether the report was sent or refused for
        // lack of permission.
        if (PermissionUtil.canModifySystemSettings(this)) {
            MessageUtil.reportSpamFromBundle(this, declareSpamBundle);
        } else {
            PermissionUtil.makePermissionToast(this, "Modify_system_settings",
                    PermissionUtil.PermissionKey.DECLARE_SPAM_MAIL).show();
        }

        declareSpamBundle = null;
    }

    /**
     * Dismisses dialogs tied to the current page and removes 3 and 4 so the contacts and
     * attachment lists are rebuilt for the next message. It also clears the fragment's pending
     * dialog so onPostCreate will not reopen one.
     */
    private void dismissAllDialogs() {
        dismissDialogSafely(1);
        dismissDialogSafely(2);
        dismissDialogSafely(4);
        dismissDialogSafely(5);
        dismissDialogSafely(6);

        dismissDialogSafely(7);
        dismissDialogSafely(8);
        dismissDialogSafely(14);
        dismissDialogSafely(9);
        dismissDialogSafely(10);
        dismissDialogSafely(15);

        dismissDialogSafely(16);
        dismissDialogSafely(17);
        removeDialog(3);
        removeDialog(4);

        if (currentFragment != null) {
            currentFragment.setPendingDialogId(-1);
        }
    }

    private void dismissDialogSafely(int id) {
        try {
            dismissDialog(id);
        } catch (IllegalArgumentException e) {
            // This is expected in the case where a dialog hasn't been shown yet
        }
    }

    /**
     * Clearing the callback detaches the drawable from this activity's views while the weakly held
     * drawable may still be reused.
     */
    private void releaseDrawable() {
        if (cachedDrawable != null && cachedDrawable.get() != null) {
            cachedDrawable.get().setCallback(null);
        }
    }

    /**
     * Asks MailService to stop continuing the download of messageId as read at run time, so it
     * targets the message shown then.
     */
    private Runnable cancelDownloadTask = new Runnable() {

        @Override
        public void run() {
            removeDialog(5);

            Intent intent = new Intent(getApplicationContext(), MailService.class);
            intent.setAction("jp.norvemex.mb.decoremail.CANCEL_CONTINUE_RETRIEVE_MAIL");
            intent.putExtra("mail_id", messageId);
            ServiceStarter.startService2(ViewMessageActivity.this, intent);
            MessageUtil.makeToast(getApplicationContext(), R.string.toast_continue_download_canceled, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * View click handler that opens contacts dialog 3; that dialog is built only when a current
     * fragment exists.
     */
    public void showContacts(View view) {
        showDialog(3);
    }
}
