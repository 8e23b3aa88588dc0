/*
 * Lists the numbers in the platform blocked-number provider and lets the user block or unblock
 * entries. A CursorLoader reads the provider, newest id first, into BlockedNumberAdapter. The
 * adapter's delete callback opens a confirm dialog keyed by the address, and a button opens an
 * input dialog for new numbers. Both dialogs are created with null button listeners and wired in
 * onPrepareDialog, so each button does its own provider work and then dismisses the dialog itself.
 * The screen closes in onResume, or from the loader, whenever MessageUtil.canBlockNumbers reports
 * that blocking is not available.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import jp.norvemex.mb.mail.R;
import app.resources2.ResourceManager;
import mail.util.MessageUtil;

public class MailBlockMemberListActivity extends CustomTitleListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Address of the number shown in the open confirm dialog; set in onPrepareDialog and cleared
     * when that dialog is cancelled. onLoadFinished uses it to decide whether the dialog is still
     * valid.
     */
    String pendingAddress;
    private BlockedNumberAdapter adapter;

    private final class DeleteClickListener implements BlockedNumberAdapter.OnDeleteListener {

        @Override
        public void onDeleteRequested(int position) {
            Bundle args = new Bundle();
            // The address travels in the dialog args, so onPrepareDialog can show it and delete
            // it.
            args.putString(KEY_DELETE_MEMBER_ADDRESS, adapter.getAddress(position));
            showDialog(DELETE_DIALOG_ID, args);
        }
    }

    private void addBlockedNumber(String phoneNumber) {
        ContentValues values = new ContentValues();
        values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, phoneNumber);
        try {
            // Provider failures are logged and swallowed, and the confirmation toast is shown only
            // on success.
            getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
            MessageUtil.makeToast(
                    this, String.format(getResources().getString(R.string.blocked_number), phoneNumber),
                    1).show();
        } catch (Exception e) {
            Log.d("BlockMemberList", e.getMessage());
        }

    }
    private Dialog createDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Placeholder message; onPrepareDialog sets the real text with the address each time the
        // dialog is shown.
        builder.setMessage("");
        // Null listeners here; onPrepareDialog attaches the real click handler to the positive
        // button.
        builder.setPositiveButton(R.string.unblock, null);
        builder.setNegativeButton(R.string.alert_dialog_Cancel, null);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingAddress = null;
            }
        });

        return builder.create();
    }

    private Dialog createAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        MessageUtil.setDialogTitle(this, builder, R.string.add_block_member_input_title,
                ResourceManager.getDrawableId("ic_dialog_edit", isSimpleMode()));
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.add_block_number_dialog_layout, null);
        EditText directInputAddressEditor = (EditText) dialogView
                .findViewById(R.id.direct_input_address_editor);
        MessageUtil.setImeActionForShortScreen(directInputAddressEditor);
        directInputAddressEditor.setBackgroundDrawable(ResourceManager
                .getDrawable("editbox_background_dialog"));
        builder.setView(dialogView);

        // Left without a listener here; onPrepareDialog reads and validates the input in its own
        // click handler.
        builder.setPositiveButton(R.string.block, null);
        builder.setNegativeButton(R.string.no, null);

        return builder.create();
    }

    private static final String KEY_DELETE_MEMBER_ADDRESS = "key_delete_member_address";
    private static final int DELETE_DIALOG_ID = 0;
    private static final int ADD_DIALOG_ID = DELETE_DIALOG_ID + 1;

    @Override
    protected void onHomeSelected() {
        finish();
    }

    @Override
    protected void applyDividerColor() {
        findViewById(R.id.mail_block_member_list).setBackgroundDrawable(ResourceManager.getDrawable("list_background"));
        findViewById(R.id.divider).setBackgroundDrawable(ResourceManager.getDrawable("list_item_divider"));
    }

    @Override
    protected void onPrepareContent() {
    }

    /** The list is set up in onCreate, once its adapter exists. */
    @Override
    protected void setupListView() {
    }

    private void deleteBlockedNumber(String phoneNumber) {
        ContentValues values = new ContentValues();
        values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, phoneNumber);

        try {
            // The insert returns a row Uri for this number, which the delete then removes.
            Uri rowUri = getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values);
            getContentResolver().delete(rowUri, null, null);
            MessageUtil.makeToast(
                    this, String.format(getResources().getString(R.string.unblocked_number), phoneNumber),
                    1).show();
        } catch (Exception e) {
            Log.d("BlockMemberList", e.getMessage());
        }
    }

    private void dismissDialogs() {
        removeDialog(DELETE_DIALOG_ID);
        removeDialog(ADD_DIALOG_ID);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Closes a confirm dialog that no longer applies: blocking became unavailable, or the
        // pending address is no longer blocked. Either check closes it before the new cursor is
        // shown.
        if (pendingAddress != null && !MessageUtil.canBlockNumbers(this))
            removeDialog(DELETE_DIALOG_ID);
        if (MessageUtil.canBlockNumbers(this) && pendingAddress != null && !BlockedNumberContract.isBlocked(this, pendingAddress))
            removeDialog(DELETE_DIALOG_ID);
        adapter.swapCursor(data);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    public void addMailBlockMember(View view) {
        showDialog(ADD_DIALOG_ID);
    }

    @Override
    protected CharSequence getTitleText() {
        return (EmojiTextFilter.getInstance(this)).filter(getString(R.string.mail_block_member));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BlockedNumberAdapter(this, null, 0);
        adapter.setDeleteListener(new DeleteClickListener());
        getLoaderManager().initLoader(0, null, this);
        setListAdapter(adapter);
        // Takes the touch stream away from the parent view from finger-down to finger-up, hands
        // each event to the list itself, and always reports it consumed.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Disallow the parent to intercept touch events.
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    // Allow the parent to intercept touch events.
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    protected Dialog onCreateDialog(int id, Bundle args) {
        switch(id) {
        case ADD_DIALOG_ID:
            return createAddDialog();
        case DELETE_DIALOG_ID:
            return createDeleteDialog();
        default:
            return super.onCreateDialog(id, args);
        }
    }

    /**
     * Loader that checks on each load whether blocking is allowed. If it is not, it finishes the
     * activity and returns no cursor.
     */
    private static class BlockedNumberLoader extends CursorLoader {
        Context context;
        public BlockedNumberLoader(Context context, Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
            this.context = context;
        }

        @Override
        public Cursor loadInBackground() {
            if (!MessageUtil.canBlockNumbers(context)) {
                ((Activity)context).finish();
                return null;
            }
            return super.loadInBackground();
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Highest id first, so the most recently added numbers sit at the top.
        String sortOrder = BlockedNumberContract.BlockedNumbers.COLUMN_ID + " desc";
        CursorLoader loader = new BlockedNumberLoader(
                this, BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                BlockedNumberAdapter.PROJECTION,
                null, null, sortOrder);
        return loader;
    }

    protected void onDestroy() {
        // Detaches the adapter and its delete callback so neither refers back to this activity
        // after destruction.
        setListAdapter(null);
        adapter.setDeleteListener(null);
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent removes both dialogs, so none reappears with old state.
        dismissDialogs();
    }

    protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
        switch(id) {
        case DELETE_DIALOG_ID:
            AlertDialog alertDialog = (AlertDialog)dialog;
            // The button is wired directly, not through the builder, so a click runs the delete
            // and then dismisses the dialog explicitly.
            View button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            String address = args.getString(KEY_DELETE_MEMBER_ADDRESS);
            pendingAddress = address;
            alertDialog.setMessage(String.format(getResources().getString(R.string.delete_block_member_confirm_msg), address));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteBlockedNumber(args.getString(KEY_DELETE_MEMBER_ADDRESS));
                    dialog.dismiss();
                }
            });
            break;
        case ADD_DIALOG_ID:
            MessageUtil.adjustDialogForMultiWindow(this, dialog);
            final EditText editText = (EditText) dialog.findViewById(R.id.direct_input_address_editor);
            // The input field is cleared each time the dialog is shown, since the same dialog
            // instance is reused.
            editText.setText("");
            AlertDialog addDialog = (AlertDialog) dialog;
            addDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Input is trimmed and its separators stripped. Example: "
                            // 090-1234-5678 " becomes "09012345678". If either step leaves
                            // nothing, the dialog just closes.
                            String address = editText.getText().toString().trim();
                            if(!TextUtils.isEmpty(address)) {
                                String phoneNumber = PhoneNumberUtils.stripSeparators(address);
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    // An already blocked number only gets a toast, so nothing is
                                    // inserted twice.
                                    if (!BlockedNumberContract.isBlocked(MailBlockMemberListActivity.this, phoneNumber)) {
                                        addBlockedNumber(phoneNumber);
                                    } else {
                                        MessageUtil.makeToast(
                                                MailBlockMemberListActivity.this,
                                                String.format(getResources().
                                                              getString(R.string.already_blocked_number),
                                                    phoneNumber), 1).show();
                                    }
                                }
                            }
                            dialog.dismiss();
                        }
                    });
            break;
        default:
            break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    protected void onResume() {
        super.onResume();
        // Checked on every resume, because the blocking permission can change while the screen is
        // in the background.
        if(!MessageUtil.canBlockNumbers(this))
            finish();
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.mail_block_member_list_layout, null);
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);
    }
}
