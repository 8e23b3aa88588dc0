/*
 * Shows the draft folder's message list and handles taps on drafts that are not idle. A status-4
 * row opens an unlock confirmation (dialog 1), status 7 a reservation-cancel confirmation (dialog
 * 2) and status 8 a failed-reservation notice (dialog 3), while an idle row opens the composer.
 * Each dialog is paired with a Uri field and a ContentObserver on that Uri. The observer re-reads
 * the row's status and removes the dialog once the row has moved on, vanished, or is a secret
 * message while secrets are blocked. The Uris survive recreation through DraftMessageListState:
 * onCreate re-registers the observers and onPostCreate runs them once.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import app.database.ContentHelper;
import app.device.SecretManager;
import app.reservation.SendingReservationScheduler;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;
import mail.util.LogUtil;
import mail.util.MessageUtil;

public class DraftMessageListActivity extends MessageListActivity {

    /**
     * Row shown in the unlock dialog (1); set while unlockObserver watches it, and cleared when
     * watching stops.
     */
    private Uri unlockUri;
    private ContentObserver unlockObserver;

    /**
     * Row shown in the reservation-cancel dialog (2); paired with cancelObserver the same way.
     */
    private Uri cancelUri;
    private ContentObserver cancelObserver;

    /**
     * Row shown in the failed-reservation dialog (3); paired with reservationObserver the same
     * way.
     */
    private Uri reservationUri;
    private ContentObserver reservationObserver;

    // Returns {status, flagSecret}; {-1, 0} when the message is not found.
    private int[] getDraftStatus(Context context, Uri uri) {
        // Only the first matching row is read; a null cursor and an empty result both fall through
        // to the not-found pair.
        Cursor cursor = ContentHelper.query(context, context.getContentResolver(), uri,
                new String[] {
                        "status", "flagSecret"
                }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new int[] {
                            cursor.getInt(0), cursor.getInt(1)
                    };
                }
            } finally {
                cursor.close();
            }
        }

        return new int[] {
                -1, 0
        };
    }

    /**
     * Unregisters and clears the Uri together, so onResume and onDestroy later see this dialog as
     * no longer pending.
     */
    private void unregisterUnlockObserver() {

        getContentResolver().unregisterContentObserver(unlockObserver);
        unlockUri = null;
    }

    private void unregisterCancelObserver() {

        getContentResolver().unregisterContentObserver(cancelObserver);
        cancelUri = null;
    }

    private void unregisterReservationObserver() {

        getContentResolver().unregisterContentObserver(reservationObserver);
        reservationUri = null;
    }

    /**
     * Only idle drafts get left-side shortcut 4, which onShortcutAction maps to deleting that row.
     */
    @Override
    protected void prepareShortcutBars(int position, ShortcutActionBar rightBar, ShortcutActionBar leftBar) {
        if (listAdapter.isIdleStatus(position)) {
            leftBar.addShortcut(4);
        }
    }

    /**
     * Wraps the base state so pending dialog Uris travel with it. With stopWatching true the
     * observers are unregistered and the fields nulled, but the copies already placed in the state
     * let onCreate restore and re-register them.
     */
    @Override
    protected MessageListState saveState(boolean stopWatching) {

        MessageListState mls = super.saveState(stopWatching);
        DraftMessageListState state = new DraftMessageListState(mls);

        if (unlockUri != null) {
            state.unlockUri = unlockUri;
            if (stopWatching) {
                unregisterUnlockObserver();
            }
        }

        if (cancelUri != null) {
            state.cancelUri = cancelUri;
            if (stopWatching) {
                unregisterCancelObserver();
            }
        }

        if (reservationUri != null) {
            state.reservationUri = reservationUri;
            if (stopWatching) {
                unregisterReservationObserver();
            }
        }

        return state;
    }

    /**
     * Empty override: the draft list applies no divider color.
     */
    @Override
    protected void applyDividerColor() {
    }

    @Override
    protected MessageListAdapter.ListSelectionCallback createSelectionCallback() {
        // Action mode for multi-select offers one item, delete (id 0).
        return new MessageListAdapter.ListSelectionCallback(this, getListView(), getAdapter()) {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                onActionModeStarted(mode);

                menu.add(Menu.NONE, 0, Menu.NONE, R.string.alert_dialog_delete)
                .setIcon(ResourceManager.getDrawable("ic_actionbar_delete_icon"));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Delete is enabled only while at least one row is checked.
                menu.findItem(0).setEnabled(listView.getCheckedItemCount() > 0);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                case 0:
                    deleteCheckedMessages();
                    return true;
                }

                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                    boolean checked) {
                // Non-idle rows cannot join a selection: checking one is undone at once, and if
                // that leaves nothing checked the action mode ends. Idle rows and ids not found in
                // the adapter go to the base handling.
                int position2 = adapter2.findPositionForId(id);

                if (position2 != ListView.INVALID_POSITION && !adapter2.isIdleStatus(position2)) {
                    if (checked) {
                        listView.setItemChecked(position2, false);
                        if (listView.getCheckedItemCount() == 0) {
                            finishActionMode();
                        }
                    }

                } else {
                    super.onItemCheckedStateChanged(mode, position, id, checked);
                }
            }
        };
    }

    @Override
    protected CharSequence getFolderTitle() {
        return getString(R.string.draft_box_folder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.traceOut("==DraftMessageListActivity==", "onCreate");

        // A retained non-configuration instance takes precedence; the parcelled state under
        // "message_list_state" is only a fallback when none was retained.
        Object savedState = getLastNonConfigurationInstance();
        if (savedInstanceState != null && savedState == null) {
            savedState = savedInstanceState.getParcelable("message_list_state");
        }

        // The instanceof test also rejects null and states of other list types, leaving all three
        // Uris null.
        if (savedState != null && savedState instanceof DraftMessageListState) {
            DraftMessageListState state = (DraftMessageListState) savedState;
            unlockUri = state.unlockUri;
            cancelUri = state.cancelUri;
            reservationUri = state.reservationUri;
        }

        // Removes dialog 1 once the row reaches status 2 or 3, is gone (-1), or has flagSecret 1
        // while SecretManager reports secrets blocked. Example: a row going from 4 to 2 while the
        // dialog is open stops the watching and removes dialog 1.
        unlockObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (unlockUri != null) {
                    int[] status = getDraftStatus(DraftMessageListActivity.this, unlockUri);
                    if (status[0] == 2
                            || status[0] == 3
                            || status[0] == -1
                            || (SecretManager.isSecretBlocked()
                                    && status[1] == 1)) {
                        unregisterUnlockObserver();
                        removeDialog(1);
                    }
                }
            }
        };

        // Registered only when restored state carried a Uri; notifyForDescendants false limits
        // notifications to that exact row Uri.
        if (unlockUri != null) {
            getContentResolver().registerContentObserver(unlockUri, false, unlockObserver);
        }

        // Removes dialog 2 once the row reaches status 8 or 6, is gone, or is a blocked secret
        // message.
        cancelObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (cancelUri != null) {
                    int[] status = getDraftStatus(DraftMessageListActivity.this, cancelUri);
                    if (status[0] == 8
                            || status[0] == 6
                            || status[0] == -1
                            || (SecretManager.isSecretBlocked()
                                    && status[1] == 1)) {
                        unregisterCancelObserver();
                        removeDialog(2);
                    }
                }
            }
        };

        if (cancelUri != null) {
            getContentResolver().registerContentObserver(cancelUri, false, cancelObserver);
        }

        // Unlike the other two, this reacts to leaving a status: any value other than 8, including
        // -1 for a deleted row, removes dialog 3.
        reservationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (reservationUri != null) {
                    int[] status = getDraftStatus(DraftMessageListActivity.this, reservationUri);
                    if (status[0] != 8
                            || status[0] == -1
                            || (SecretManager.isSecretBlocked()
                            && status[1] == 1)) {
                        unregisterReservationObserver();
                        removeDialog(3);
                    }
                }
            }
        };

        if (reservationUri != null) {
            getContentResolver().registerContentObserver(reservationUri, false, reservationObserver);
        }

        LogUtil.traceIn("==DraftMessageListActivity==", "onCreate");
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        // Dialog ids match the statuses handled in recordClickedUri: 1 unlock, 2 cancel
        // reservation, 3 failed reservation.
        switch (id) {

        case 1:

            return new AlertDialog.Builder(this)
                    .setIcon(
                            ResourceManager.getDrawableId("ic_dialog_question",
                                    isDarkTheme()))
                    .setTitle(getString(R.string.confirm_unlock_queued_title))
                    .setMessage(getString(R.string.confirm_unlock_queued_text))
                    .setPositiveButton(R.string.confirm_unlock_queued_positive_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unregisters directly rather than through
                                    // unregisterUnlockObserver, because that helper nulls
                                    // unlockUri, which the status update next still needs; the
                                    // field is cleared only afterwards.
                                    getContentResolver().unregisterContentObserver(unlockObserver);
                                    MessageUtil.updateMessageStatus(DraftMessageListActivity.this, unlockUri);
                                    unlockUri = null;
                                }
                            }).setNegativeButton(R.string.alert_dialog_Cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unregisterUnlockObserver();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            unregisterUnlockObserver();
                        }
                    }).create();

        case 2:

            return new AlertDialog.Builder(this)
                    .setIcon(
                            ResourceManager.getDrawableId(
                                    "ic_dialog_question", isDarkTheme()))
                    .setTitle(getString(R.string.confirm))
                    .setMessage(
                            getString(R.string.dlg_confirm_cancel_reservation_info))
                    .setPositiveButton(R.string.alert_dialog_yes,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same order as dialog 1: stop watching, cancel the
                                    // reservation for cancelUri, then clear it.
                                    getContentResolver().unregisterContentObserver(cancelObserver);
                                    SendingReservationScheduler
                                    .getInstance(
                                            DraftMessageListActivity.this)
                                            .cancelReservation(cancelUri);
                                    cancelUri = null;
                                }
                            })
                            .setNegativeButton(R.string.alert_dialog_no,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            unregisterCancelObserver();
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            unregisterCancelObserver();
                                        }
                                    }).create();

        case 3:

            // The message type comes from the tapped row via recordClickedUri; 1 is used when the
            // key is absent.
            int sendFailedMessageType = args.getInt("message_type", 1);

            return new AlertDialog.Builder(this)
                    .setIcon(
                            ResourceManager.getDrawableId("alert_dialog_icon"))
                    .setTitle(getString(R.string.sending_reservation))
                    .setMessage(
                            MessageUtil.getUnableToSendInfo(sendFailedMessageType))
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel act alike, so leaving dialog 3 either way
                                    // marks the reservation failed and stops watching.
                                    getContentResolver().unregisterContentObserver(reservationObserver);
                                    SendingReservationScheduler.getInstance(DraftMessageListActivity.this).markFailed(reservationUri);
                                    reservationUri = null;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    getContentResolver().unregisterContentObserver(reservationObserver);
                                    SendingReservationScheduler.getInstance(DraftMessageListActivity.this).markFailed(reservationUri);
                                    reservationUri = null;
                                }
                            }).create();

        default:
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    protected void onDestroy() {

        // Only Uris still set have registered observers, so only those are unregistered.
        if (unlockUri != null) {
            unregisterUnlockObserver();
        }

        if (cancelUri != null) {
            unregisterCancelObserver();
        }

        if (reservationUri != null) {
            unregisterReservationObserver();
        }

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // Runs each restored observer once by hand, because the row may have changed while nothing
        // was watching; a stale dialog is removed right after recreation.
        if (unlockUri != null) {
            unlockObserver.onChange(false);
        }

        if (cancelUri != null) {
            cancelObserver.onChange(false);
        }

        if (reservationUri != null) {
            reservationObserver.onChange(false);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

        switch (id) {
        // onCreateDialog builds dialog 3 only once, so the message is refreshed here for the row
        // just tapped.
        case 3:
            int sendFailedMessageType = args.getInt("message_type", 1);
            ((AlertDialog) dialog).setMessage(
                    MessageUtil.getUnableToSendInfo(sendFailedMessageType));
            break;
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // A null Uri means that dialog's action already ended, so any restored copy of the dialog
        // is removed.
        if (unlockUri == null) {
            removeDialog(1);
        }

        if (cancelUri == null) {
            removeDialog(2);
        }

        if (reservationUri == null) {
            removeDialog(3);
        }

        MessageUtil.showPendingResendDialog(this);
    }

    @Override
    protected void recordClickedUri(int position) {
        // Idle drafts open in the composer; otherwise the row's status picks dialog 1, 2 or 3 and
        // starts watching that row. Any other status does nothing.
        if (listAdapter.isIdleStatus(position)) {
            int messageType = getAdapter().getMessageTypeAt(position);
            MessageUtil.openComposeWithUri(this,
                    getAdapter().getItemUri(position), messageType, false);
        } else {
            if (listAdapter.getStatusAt(position) == 4) {
                unlockUri = listAdapter.getItemUri(position);

                showDialog(1);
                getContentResolver().registerContentObserver(unlockUri, false, unlockObserver);

            } else if (listAdapter.getStatusAt(position) == 7) {
                cancelUri = listAdapter.getItemUri(position);

                showDialog(2);
                getContentResolver().registerContentObserver(cancelUri, false, cancelObserver);

            } else if (listAdapter.getStatusAt(position) == 8) {

                reservationUri = listAdapter.getItemUri(position);

                Bundle dialogArgs = new Bundle();
                // Passed as dialog args so both onCreateDialog and onPrepareDialog can build the
                // matching unable-to-send text.
                dialogArgs.putInt("message_type", listAdapter.getMessageTypeAt(position));

                showDialog(3, dialogArgs);
                getContentResolver().registerContentObserver(reservationUri, false, reservationObserver);
            }
        }
    }

    @Override
    protected void onShortcutAction(int messageId, int position) {
        if (messageId == 4) {
            deleteMessageAt(position);
        }
        // Runs for every shortcut, not only delete, so the row's swipe state is always reset.
        resetSwipeState();
    }

    @Override
    protected void updateSelectionAfterChange() {

        // Keeps selectedItemId only while that id still exists in the adapter. Example: selected
        // id 42 is deleted elsewhere; the loop finds no row 42, the selection is cleared, and with
        // no action mode active dialog 17 is removed. An empty list clears the selection without
        // looping.
        if (selectionCallback != null) {

            // Captured before super runs, since the base update may change selectedItemId.
            Long selectedId = selectedItemId;

            super.updateSelectionAfterChange();

            if (listAdapter.getCount() == 0 || selectedId != null) {
                boolean found = false;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    if (listAdapter.getItemId(i) == selectedId) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    selectedItemId = null;
                }
            }

            if (selectedItemId == null && !selectionCallback.isActionModeActive()) {
                removeDialog(17);
            }
        }

        // The options menu is refreshed even when no selection callback exists.
        invalidateOptionsMenu();
    }

    /**
     * Parcelable list state extended with the three pending-dialog Uris; a null Uri means that
     * dialog was not pending.
     */
    public static class DraftMessageListState extends MessageListState {

        public Uri unlockUri;

        public Uri cancelUri;
        public Uri reservationUri;

        /**
         * Reads in the order writeToParcel writes: base fields, then unlock, cancel and
         * reservation Uris. Changing one order without the other shifts the values.
         */
        protected DraftMessageListState(Parcel src) {
            super(src);
            unlockUri = (Uri) src.readParcelable(Uri.class.getClassLoader());
            cancelUri = (Uri) src.readParcelable(Uri.class.getClassLoader());
            reservationUri = (Uri) src.readParcelable(Uri.class.getClassLoader());
        }

        /**
         * Copies the base fields; the Uris stay null until saveState fills in those still pending.
         */
        public DraftMessageListState(MessageListState state) {
            copyFrom(state);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(unlockUri, flags);
            dest.writeParcelable(cancelUri, flags);
            dest.writeParcelable(reservationUri, flags);
        }

        public static final Parcelable.Creator<DraftMessageListState> CREATOR = new Parcelable.Creator<DraftMessageListState>() {

            @Override
            public DraftMessageListState createFromParcel(Parcel src) {
                return new DraftMessageListState(src);
            }

            @Override
            public DraftMessageListState[] newArray(int size) {
                return new DraftMessageListState[size];
            }

        };
    }

}
