/*
 * Lists the messages stored on the SIM through EmailProvider.ICC_URI and lets the user open one,
 * copy the selected ones into the phone's message store, or delete them after confirmation.
 * Queries run on an AsyncQueryHandler whose completion feeds the adapter and moves a three-state
 * display that switches the list, the empty text, the title and the progress indicator. A content
 * observer, registered only while resumed, reloads on any change under that URI. Across
 * configuration changes a retained, view-less fragment carries the handler, cursor, item count and
 * pending check-all into the new instance.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.database.ContentHelper;
import app.database.MessageAddress;
import app.resources2.ResourceManager;

import mail.util.AddressUtil;
import mail.util.ListMultiSelector;
import mail.util.MessageUtil;
import mail.util.OperatorManager;

import java.util.ArrayList;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.transaction.MessagingNotification;

public class ManageSimMessages extends CustomTitleActivity {

    private ContentResolver resolver;
    private View rootView;
    private ListView listView;
    private TextView emptyView;
    private MessageListAdapter adapter = null;
    /**
     * Drives multi-select action mode and check-all. The same instance is also the adapter's
     * selection model, so both views of the selection agree.
     */
    private ListMultiSelector multiChoiceListener;
    /**
     * Either created in onCreate or taken over from retainedState. onCreate casts it to
     * SimQueryHandler to attach this activity.
     */
    private AsyncQueryHandler queryHandler = null;
    private OperatorManager operatorManager;

    /**
     * The Handler is made on the thread that constructs the activity, so onChange runs there. The
     * observer shows the refreshing state before requerying, and is unregistered in onPause and
     * around deletions.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            setState(State.REFRESHING);
            reloadMessages();
        }
    };

    /**
     * Found by the tag "state" in onCreate, and filled in onRetainNonConfigurationInstance.
     */
    RetainedFragment retainedState;

    /**
     * Static, so its only link to an activity is the one given by setActivity. Results that arrive
     * before any activity is set are ignored.
     */
    private static final class SimQueryHandler extends AsyncQueryHandler {

        private ManageSimMessages activity;

        public SimQueryHandler(ContentResolver cr) {
            super(cr);
        }

        public void setActivity(ManageSimMessages activity) {
            this.activity = activity;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (activity != null) {
                final ManageSimMessages context = activity;
                // A non-empty cursor shows the list and, while a check-all is running, calls
                // setWaitEnabled(true) on the selector. An empty cursor ends action mode and
                // removes any open delete dialog, since nothing is left to select.
                if (cursor != null) {
                    context.adapter.changeCursor(cursor);
                    if (cursor.moveToFirst()) {
                        context.setState(State.DISPLAY);
                        if (context.multiChoiceListener.isCheckingAll()) {
                            context.multiChoiceListener.setWaitEnabled(true);
                        }
                    } else {
                        context.multiChoiceListener.finishActionMode();
                        context.removeDialog(DIALOG_DELETE_CONFIRM);
                        context.setState(State.NO_MESSAGES);
                    }
                } else {
                    // A null cursor shows the empty state, and the adapter keeps its previous
                    // cursor.
                    context.setState(State.NO_MESSAGES);
                }
            }
        }
    }

    /**
     * A non-ui fragment that keeps the query state across configuration changes.
     */
    public static class RetainedFragment extends Fragment {

        /**
         * Whether a check-all was running at teardown. onCreate restarts it with startCheckAll.
         */
        public boolean refreshing;
        /**
         * Adapter item count at teardown, passed to the selector as its baseline.
         */
        public int count;
        /**
         * Handed to the new instance's adapter so it has rows before the fresh query completes.
         */
        public Cursor cursor;

        private AsyncQueryHandler queryHandler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment, and so the fields above, alive when the activity is recreated.
            setRetainInstance(true);
        }
    }

    /**
     * Shared id for showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_DELETE_CONFIRM = 1;

    /**
     * Creates a confirmation dialog.
     *
     * @param listener The click listener
     * @param msgid The message resource id
     */
    private Dialog createConfirmDialog(DialogInterface.OnClickListener listener, int msgid) {
        // The positive button runs the given listener. The negative button has no listener and
        // only closes the dialog.
        Dialog result = new AlertDialog.Builder(this).setTitle(R.string.confirm_dialog_title)
                .setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode())).setCancelable(true)
                .setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, null)
                .setMessage(msgid).create();
        // Any dismissal clears the selection listener that onPrepareDialog installs.
        result.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                multiChoiceListener.clearListener();
            }
        });
        return result;
    }

    private void deleteSelectedSimMessages() {
        // The checked positions are copied before action mode ends, so ending it cannot change the
        // set iterated below.
        final SparseBooleanArray checkedCopy = listView.getCheckedItemPositions().clone();
        multiChoiceListener.finishActionMode();
        setState(State.REFRESHING);
        // The observer is off while rows are removed, so the deletions themselves do not each
        // start a reload.
        unregisterObserver();
        int selectedSize = 0;
        int successSize = 0;
        // Only positions mapped to true count as selected. Example: 3 selected and 2 deleted gives
        // the partial-failure toast and a reload. 3 selected and 0 deleted gives the failure toast
        // and shows the list again without a requery.
        for (int i = 0; i < checkedCopy.size(); ++i) {
            int pos = checkedCopy.keyAt(i);
            if (checkedCopy.get(pos)) {
                ++selectedSize;
                successSize += deleteSimMessage((Cursor) adapter.getItem(pos));
            }
        }
        registerObserver();
        if (selectedSize > 0) {
            if (successSize == 0) {
                MessageUtil.makeToast(this, R.string.toast_delete_sim_message_failed, Toast.LENGTH_LONG).show();
            } else if (successSize < selectedSize) {
                MessageUtil.makeToast(this, R.string.toast_delete_some_sim_messages_failed, Toast.LENGTH_LONG).show();
            }
            if (successSize > 0) {
                reloadMessages();
            } else {
                setState(State.DISPLAY);
            }
        }
    }

    /**
     * Deletes the row by its index_on_icc value appended to the SIM URI. Returns 1 if at least one
     * row was removed, else 0, so the caller can sum successes.
     */
    private int deleteSimMessage(Cursor cursor) {
        String index = cursor.getString(cursor.getColumnIndexOrThrow("index_on_icc"));
        Uri deleteUri = EmailProvider.ICC_URI.buildUpon().appendPath(index).build();
        if (ContentHelper.deleteRows(this, resolver, deleteUri, null, null) < 1) {
            return 0;
        }
        return 1;
    }

    private void copySelectedToPhone() {
        final SparseBooleanArray checkedCopy = listView.getCheckedItemPositions().clone();
        multiChoiceListener.finishActionMode();
        setState(State.REFRESHING);
        // Keys come from a SparseBooleanArray, so rows are copied in ascending position order. The
        // display returns to DISPLAY after the loop.
        for (int i = 0; i < checkedCopy.size(); ++i) {
            int pos = checkedCopy.keyAt(i);
            if (checkedCopy.get(pos)) {
                copyMessageToPhone((Cursor) adapter.getItem(pos));
            }
        }
        setState(State.DISPLAY);
    }

    /**
     * Builds a read message from the row's address, body and date, then inserts it. A row with
     * status 5 (see isNotFailed) goes to folder -2 with the address as an inline part of type 1.
     * Any other row goes to folder -1 with the address as the primary part of type 0. With an
     * empty address only the folder is chosen.
     */
    private void copyMessageToPhone(Cursor cursor) {
        String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        String content = cursor.getString(cursor.getColumnIndexOrThrow("body"));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        MessageDbWrapper message = new MessageDbWrapper();
        message.textContent = content;
        message.timeStamp = date;
        message.flagRead = true;
        message.msgType = 2;
        if (!TextUtils.isEmpty(address)) {
            MessageAddress part = new MessageAddress();
            part.resolveAddress(address);
            if (!isNotFailed(cursor)) {
                part.addressType = 1;
                message.inlineParts = new ArrayList<MessageAddress>();
                message.inlineParts.add(part);
                message.folderId = -2L;
            } else {
                part.addressType = 0;
                message.primaryPart = part;
                message.folderId = -1L;
            }
        } else {
            if (!isNotFailed(cursor)) {
                message.folderId = -2L;
            } else {
                message.folderId = -1L;
            }
        }
        message.updateThreadId(this);
        message.insert2(this);
    }

    /**
     * Offers two action items by id: 0 copies the checked rows, and 1 asks for confirmation
     * through the delete dialog. The inherited enabled flag starts false.
     */
    private final class ActionModeCallback extends ListMultiSelector {

        public ActionModeCallback(Context context, ListView listView, BaseSelectionCursorAdapter adapter) {
            super(context, listView, adapter);
            this.enabled = false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            onActionModeStarted(mode);
            menu.add(0, 0, 0, R.string.sim_copy_to_phone_memory)
                    .setIcon(ResourceManager.getDrawable("ic_actionbar_importing_usim_message"));
            menu.add(0, 1, 0, R.string.sim_delete).setIcon(ResourceManager.getDrawable("ic_actionbar_delete"));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case 0:
                copySelectedToPhone();
                return true;
            case 1:
                ManageSimMessages.this.showDialog(DIALOG_DELETE_CONFIRM);
                return true;
            default:
                break;
            }
            return false;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @SuppressWarnings("unused")
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            // Opens the tapped row in ViewMessageActivity, addressed by its index_on_icc under the
            // SIM URI, with message_type 3 as an extra.
            Cursor item = (Cursor) adapter.getItem(position);
            String index = item.getString(item.getColumnIndexOrThrow("index_on_icc"));
            Uri u = EmailProvider.ICC_URI.buildUpon().appendPath(index).build();
            Intent intent = new Intent(ManageSimMessages.this, ViewMessageActivity.class);
            intent.setData(u);
            intent.putExtra("message_type", 3);
            startActivity(intent);
        }
    }

    /**
     * Binds SIM rows. Every row shows the read icon and is never reported as an outbox or idle
     * item.
     */
    private class SimMessageAdapter extends MessageListAdapter {

        public SimMessageAdapter(Context context) {
            super(context);
        }

        private void bindReadIcon(View itemView, boolean isSimpleMode) {
            ImageView icon = (ImageView) itemView.findViewById(R.id.envelope_icon);
            icon.setImageDrawable(ResourceManager.getDrawable("read_sms", isSimpleMode));
        }

        @Override
        protected void bindItemBackground(View itemView, int position) {
            View bgView = itemView.findViewById(R.id.item);
            // When the MessageUtil model check or the OperatorManager check passes and the themed
            // drawable exists, that drawable replaces the per-position background.
            if (MessageUtil.isDm015kModel() || operatorManager.isDisney()) {
                Drawable drawable = ResourceManager.getDrawable("read_inbox_selector_background");
                if (drawable != null) {
                    bgView.setBackgroundDrawable(drawable);
                    return;
                }
            }
            bgView.setBackgroundDrawable(MessageUtil.getIconDrawable(position));
        }

        @Override
        protected Drawable getSelectedBackground(int position) {
            // Outside those two checks no selected background is supplied.
            if (MessageUtil.isDm015kModel() || operatorManager.isDisney()) {
                return ResourceManager.getDrawable("read_message_list_item_selected");
            }
            return null;
        }

        @Override
        protected void bindItemContents(View itemView, Context context, Cursor cursor, int position) {

            TextView sender = (TextView) itemView.findViewById(R.id.sender);

            boolean isSimpleMode = ManageSimMessages.this.isSimpleMode();

            // set sender text color
            sender.setTextColor(ResourceManager.getColor("message_list_item_from_address_color", isSimpleMode)
                    .intValue());

            // set subject text color
            TextView subject = (TextView) itemView.findViewById(R.id.subject);
            subject.setTextColor(ResourceManager.getColor("inbox_message_item_subject_text_color", isSimpleMode)
                    .intValue());

            // set date text color
            TextView timeStamp = (TextView) itemView.findViewById(R.id.date);
            timeStamp.setTextColor(ResourceManager.getColor("inbox_message_item_date_text_color", isSimpleMode)
                    .intValue());

            // set date text
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            // Simple mode passes format 2 to formatDate, and normal mode passes 0.
            timeStamp.setText(AddressUtil.formatDate(ManageSimMessages.this, date,
                    isSimpleMode ? 2 : 0));

            // set read icon
            bindReadIcon(itemView, isSimpleMode);

            // set sender text
            String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            sender.setText(formatRecipient(address));

            // set subject text
            String content = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            // A null or empty body shows as an empty string and skips the emoji filter.
            subject.setText(TextUtils.isEmpty(content) ? "" : EmojiTextFilter.getInstance(context).filter(content));

            // set text style
            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            // The sender is bold only when status equals 3.
            sender.setTypeface(status != 3 ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

        }

        @Override
        public boolean isOutboxPosition(int position) {
            return false;
        }

        @Override
        public boolean isIdleStatus(int position) {
            return false;
        }
    }

    /**
     * setState ignores a repeated state, so each set of view changes runs once per actual change.
     */
    private static enum State {
        REFRESHING, DISPLAY, NO_MESSAGES
    }

    private State state = State.DISPLAY;

    private void setState(State state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        // REFRESHING hides both the list and the empty text and shows progress with the refreshing
        // title. The other two states restore the normal title and hide progress.
        switch (state) {
        case REFRESHING:
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            setTitle(getString(R.string.refreshing));
            setProgressVisible(true);
            break;
        case DISPLAY:
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            setTitle(getString(R.string.sim_manage_messages_title));
            setProgressVisible(false);
            break;
        case NO_MESSAGES:
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            setTitle(getString(R.string.sim_manage_messages_title));
            setProgressVisible(false);
            break;
        default:
            Log.e("ManageSimMessages", "Invalid State");
        }
    }

    @Override
    protected CharSequence getAppTitle() {
        return getString(R.string.sim_manage_messages_title);
    }

    @Override
    protected View createContentView() {
        rootView = LayoutInflater.from(this).inflate(R.layout.sim_list, null);
        // The background is optional: without a list_background drawable the layout keeps its own.
        final Drawable listBackground = ResourceManager.getDrawable("list_background");
        if (listBackground != null) {
            rootView.setBackgroundDrawable(listBackground);
        }

        final TextView emptyListTextView = (TextView) rootView.findViewById(R.id.empty_message);
        emptyListTextView.setTextColor(ResourceManager.getColor("empty_message_list_text_color").intValue());

        return rootView;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the themed background, since the resources may differ for the new
        // configuration.
        final Drawable listBackground = ResourceManager.getDrawable("list_background");
        if (listBackground != null) {
            rootView.setBackgroundDrawable(listBackground);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        operatorManager = OperatorManager.getInstance(this);
        resolver = getContentResolver();
        listView = (ListView) findViewById(R.id.messages);
        listView.setOnItemClickListener(new ItemClickListener());
        emptyView = (TextView) findViewById(R.id.empty_message);
        // The adapter and selector are wired to the list before the retained state is read,
        // because restoring calls setBaseline and changeCursor on them.
        adapter = new SimMessageAdapter(this);
        adapter.setSimpleMode(isSimpleMode());
        listView.setAdapter(adapter);
        multiChoiceListener = new ActionModeCallback(this, listView, adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        adapter.setSelectionModel(multiChoiceListener);
        FragmentManager fragMan = getFragmentManager();
        retainedState = (RetainedFragment) fragMan.findFragmentByTag("state");
        // A first launch adds the retained fragment and makes a new handler. After recreation, the
        // previous handler, cursor, count and any running check-all are taken over.
        if (retainedState == null) {
            retainedState = new RetainedFragment();
            fragMan.beginTransaction().add(retainedState, "state").commit();
            queryHandler = new SimQueryHandler(resolver);
        } else {
            queryHandler = retainedState.queryHandler;
            if (queryHandler == null) {
                queryHandler = new SimQueryHandler(resolver);
            }
            multiChoiceListener.setBaseline(retainedState.count);
            adapter.changeCursor(retainedState.cursor);
            if (retainedState.refreshing) {
                multiChoiceListener.startCheckAll();
            }
        }
        ((SimQueryHandler) queryHandler).setActivity(this);
        if (MessageUtil.isDm015kModel() || operatorManager.isDisney()) {
            Drawable drawable = ResourceManager.getDrawable("transparent");
            if (drawable != null) {
                listView.setSelector(drawable);
            }
        }
        // A query starts here even when a cursor was restored, and onResume queries once more.
        startRefresh();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_DELETE_CONFIRM:
            return createConfirmDialog(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    deleteSelectedSimMessages();
                }
            }, R.string.confirm_delete_SIM_message);
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any check-all still running in the selector.
        multiChoiceListener.cancelCheckAll();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, then the list refreshes as it does on
        // creation.
        setIntent(intent);
        startRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The observer is active only between onResume and onPause.
        unregisterObserver();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == DIALOG_DELETE_CONFIRM) {
            // While the delete dialog is showing, it is removed as soon as the selection drops to
            // zero.
            multiChoiceListener.setSelectionListener(new ListMultiSelector.OnSelectionChangedListener() {

                @Override
                public void onSelectionChanged(int selected) {
                    if (selected == 0) {
                        removeDialog(DIALOG_DELETE_CONFIRM);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads first so that changes made while paused appear, then listens for new ones.
        reloadMessages();
        registerObserver();
    }

    private void startRefresh() {
        // Cancels the notification posted under id 234, then shows progress and queries.
        MessagingNotification.cancelNotification(getApplicationContext(), 234);
        setState(State.REFRESHING);
        queryMessages();
    }

    private void reloadMessages() {
        // Unlike startRefresh, this changes no state and leaves notifications alone.
        queryMessages();
    }

    private void registerObserver() {
        resolver.registerContentObserver(EmailProvider.ICC_URI, true, observer);
    }

    private void queryMessages() {
        try {
             // Token 0 and the null cookie are both ignored by onQueryComplete. Only an
             // SQLiteException thrown on this thread by startQuery reaches the catch.
             queryHandler.startQuery(0, null, EmailProvider.ICC_URI, null, null, null, null);
        } catch (SQLiteException e) {
            ContentHelper.handleDbError(this, e);
        }
    }

    private void unregisterObserver() {
        resolver.unregisterContentObserver(observer);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Stores the state in the retained fragment instead of returning an object. A running
        // check-all is recorded and cancelled here, and onCreate restarts it.
        retainedState.refreshing = multiChoiceListener.isCheckingAll();
        if (retainedState.refreshing) {
            multiChoiceListener.cancelCheckAll();
        }
        retainedState.queryHandler = queryHandler;
        retainedState.count = adapter.getCount();
        retainedState.cursor = adapter.getCursor();
        return null;
    }

    private boolean isNotFailed(Cursor cursor) {
        // Only status 5 counts as failed. A missing status column makes getColumnIndexOrThrow
        // throw.
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        return status != 5;
    }

}
