/*
 * Runs server-side mail operations from a list screen. An options dialog offers retrieving with
 * isNew true or false, deleting all server mail, or checking storage. Each choice passes
 * unsent-message, permission and MessageUtil checks before an Intent goes to MailService. Progress
 * is followed through a status cursor over MessageUris.CONTENT_URI, filtered by operation type. A
 * ContentObserver requeries that cursor and calls onDeleteStatusChanged or
 * onRetrieveStatusChanged, which show or remove progress and result dialogs, and on a finished
 * status release the cursor and send an END action back to the service.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.resources2.ResourceManager;

import java.lang.ref.WeakReference;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;

import mail.util.MessageUtil;
import mail.util.OperatorManager;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;

import v4.MessageUris;

public abstract class BaseServerMailOperateListActivity extends CustomTitleListActivity {
    /**
     * Columns are read by index: getStatus reads 0 (status), and notifyNewMail reads 2
     * (max_progress) as a mail count and 3 (content_id) as a single message id, so this order must
     * not change.
     */
    private static final String[] STATUS_PROJECTION = new String[]{"status", "progress", "max_progress", "content_id"};
    /**
     * Status cursor for a delete run. startDeleteServerMails sets it, and it is closed and set to
     * null once the delete reaches a finished status, so null means no delete is being followed.
     */
    protected Cursor deleteCursor;
    /**
     * Held weakly so onDeleteStatusChanged can check whether the progress dialog is already
     * showing without keeping the dialog alive.
     */
    private WeakReference<ProgressDialog> deleteProgressDialog;
    /**
     * The Handler is made while the activity is constructed, so onChange runs on that thread's
     * looper. A null or closed cursor is skipped, so a change arriving after the run ended or
     * after onDestroy does nothing.
     */
    protected final ContentObserver deleteObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Cursor c = BaseServerMailOperateListActivity.this.deleteCursor;
            if (c != null && !c.isClosed()) {
                BaseServerMailOperateListActivity.this.deleteCursor.requery();
                BaseServerMailOperateListActivity.this.onDeleteStatusChanged();
            }
        }
    };
    /**
     * Progress drawable shared by retrieve dialogs; because the reference is weak,
     * getCachedDrawable loads it again after it has been collected.
     */
    protected WeakReference<Drawable> cachedDrawable;
    /**
     * Same lifecycle as deleteCursor, for type 2 (retrieve) runs; it is only set when server
     * status monitoring is enabled.
     */
    protected Cursor retrieveCursor;
    private WeakReference<Dialog> retrieveDialog;
    protected final ContentObserver retrieveObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Cursor c = BaseServerMailOperateListActivity.this.retrieveCursor;
            if (c != null && !c.isClosed()) {
                BaseServerMailOperateListActivity.this.retrieveCursor.requery();
                BaseServerMailOperateListActivity.this.onRetrieveStatusChanged();
            }
        }
    };

    /**
     * Removing dialog 0 on dismiss, instead of keeping it, makes onCreateDialog build it anew each
     * time, so its storage-full check runs on every open.
     */
    class OptionsDialogDismissListener implements DialogInterface.OnDismissListener {
        OptionsDialogDismissListener() {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            BaseServerMailOperateListActivity.this.removeDialog(0);
        }
    }

    class ServerMailOptionClickListener implements DialogInterface.OnClickListener {
        ServerMailOptionClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Context ctx = BaseServerMailOperateListActivity.this.getApplicationContext();
            // Any option is refused with dialog 6 while MessageUtil reports unsent messages,
            // before the item index is looked at.
            if (MessageUtil.hasUnsentMessages(ctx)) {
                BaseServerMailOperateListActivity.this.showDialog(6);
                return;
            }
            // Items 0 and 1 reach handleServerMailOption only when no settings permission dialog
            // is needed. Item 2 opens the delete confirmation (dialog 2), item 3 opens
            // CheckStorageActivity, and both show a toast instead when shouldShowUpgradeNotice is
            // false.
            switch (which) {
                case 0:
                    // Dialogs 8 and 9 lead to settings with request codes 16 and 17, which
                    // onActivityResult maps back to options 0 and 1.
                    if (PermissionUtil.needsSettingsPermission(BaseServerMailOperateListActivity.this)) {
                        BaseServerMailOperateListActivity.this.showDialog(8);
                        return;
                    }
                    break;
                case 1:
                    if (PermissionUtil.needsSettingsPermission(BaseServerMailOperateListActivity.this)) {
                        BaseServerMailOperateListActivity.this.showDialog(9);
                        return;
                    }
                    break;
                case 2:
                    if (!MessageUtil.shouldShowUpgradeNotice(ctx)) {
                        MessageUtil.makeToast(ctx, R.string.delete_later, Toast.LENGTH_LONG).show();
                        return;
                    }
                    BaseServerMailOperateListActivity.this.showDialog(2);
                    return;
                case 3:
                    if (!MessageUtil.shouldShowUpgradeNotice(ctx)) {
                        MessageUtil.makeToast(ctx, R.string.check_later, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(BaseServerMailOperateListActivity.this.getApplicationContext(), CheckStorageActivity.class);
                    BaseServerMailOperateListActivity.this.startActivity(intent);
                    return;
                default:
                    return;
            }
            BaseServerMailOperateListActivity.this.handleServerMailOption(which);
        }
    }

    class CancelDeleteClickListener implements DialogInterface.OnClickListener {
        CancelDeleteClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            BaseServerMailOperateListActivity.this.cancelDeleteServerMails();
        }
    }

    class DeleteSucceededClickListener implements DialogInterface.OnClickListener {
        DeleteSucceededClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            BaseServerMailOperateListActivity.this.refreshNewMailState();
        }
    }

    /**
     * Given to the retrieving dialog as its cancel callback. It only asks the service to cancel;
     * dialog 1 is removed later, when the status cursor reports the end.
     */
    class CancelRetrieveRunnable implements Runnable {
        CancelRetrieveRunnable() {
        }

        @Override
        public void run() {
            Intent intent = new Intent(BaseServerMailOperateListActivity.this.getApplicationContext(), MailService.class);
            intent.setAction("jp.norvemex.mb.decoremail.CANCEL_RETRIEVE_SERVER_MAILS");
            ServiceStarter.startService2(BaseServerMailOperateListActivity.this, intent);
        }
    }

    class WifiAccountClickListener implements DialogInterface.OnClickListener {
        WifiAccountClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BaseServerMailOperateListActivity.this.getBaseContext().startActivity(MessageUtil.getMainActivityIntent(BaseServerMailOperateListActivity.this.getBaseContext()));
        }
    }

    @Override
    protected void setupListView() {
        applyListBackground();
        OperatorManager operatorManager = OperatorManager.getInstance(this);
        // The selector is replaced only when the "transparent" drawable resolves; otherwise the
        // list keeps its current selector.
        if (MessageUtil.isTransparentSelectorRequired() || operatorManager.isDisney()) {
            Drawable drawable = ResourceManager.getDrawable("transparent");
            if (drawable != null) {
                getListView().setSelector(drawable);
            }
        }
    }

    /**
     * type uses the same codes as the status cursors: 1 is manual new-mail retrieval, 2 server
     * retrieval and 5 server deletion, and any other value sends nothing. For example,
     * onDeleteStatusChanged passes 5, which sends END_DELETE_SERVER_MAILS.
     */
    protected void sendEndAction(int type) {
        String action;
        if (type == 1) {
            action = "jp.norvemex.mb.decoremail.END_MANAULLY_RETRIEVE_NEW_MAILS";
        } else if (type == 2) {
            action = "jp.norvemex.mb.decoremail.END_RETRIEVE_SERVER_MAILS";
        } else if (type == 5) {
            action = "jp.norvemex.mb.decoremail.END_DELETE_SERVER_MAILS";
        } else {
            action = null;
        }
        if (action != null) {
            Intent intent = new Intent(getApplicationContext(), MailService.class);
            intent.setAction(action);
            ServiceStarter.startService2(this, intent);
        }
    }

    /**
     * Called from the Cancel button of the deleting dialog. The toast appears as soon as the
     * request is sent, and the progress dialog closes later, when the status cursor changes.
     */
    private void cancelDeleteServerMails() {
        MessageUtil.makeToast(this, R.string.cancel_delete_server_mails_success, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.CANCEL_DELETE_SERVER_MAILS");
        ServiceStarter.startService2(this, intent);
    }

    /**
     * Runs when the delete-succeeded dialog is confirmed. The preference is read first, so the
     * flag is cleared and a change is broadcast only when a new-mail flag is set.
     */
    private void refreshNewMailState() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("has_new_mail", false)) {
            MessageUtil.setHasNewMail(this, false);
            MessageUtil.notifyMessageChange(this);
        }
    }

    private Dialog createRetrievingDialog() {
        Runnable cancelCallBack = new CancelRetrieveRunnable();
        // The dialog is kept weakly so onRetrieveStatusChanged can check isShowing and avoid
        // showing dialog 1 twice.
        Dialog retrieveDialog = MessageUtil.createProgressDialog(this, false, isSimpleMode(), ResourceManager.getString("downloading_server_mail"), getCachedDrawable(), cancelCallBack, null);
        this.retrieveDialog = new WeakReference<>(retrieveDialog);
        return retrieveDialog;
    }

    private Dialog createDeleteConfirmDialog() {
        return new AlertDialog.Builder(this).setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode())).setTitle(R.string.alert_dialog_delete).setMessage(getString(R.string.delete_all_sever_mails_warn)).setPositiveButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The permission is checked again at confirm time. Dialog 10 leads to settings
                // with request code 18, which onActivityResult maps back to option 2.
                if (PermissionUtil.needsSettingsPermission(BaseServerMailOperateListActivity.this)) {
                    BaseServerMailOperateListActivity.this.showDialog(10);
                } else {
                    BaseServerMailOperateListActivity.this.handleServerMailOption(2);
                }
            }
        }).setNegativeButton(R.string.alert_dialog_Cancel, null).create();
    }

    private Dialog createDeletingProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        this.deleteProgressDialog = new WeakReference<>(dialog);
        dialog.setIcon(ResourceManager.getDrawableId("ic_dialog_processing", isSimpleMode()));
        dialog.setTitle(R.string.alert_dialog_delete);
        dialog.setMessage(getString(R.string.deleting_all_server_mails_warn));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the dialog is not cancelable, back cannot hide it; the negative button (-2) is
        // the way out, and it asks the service to cancel.
        dialog.setCancelable(false);
        dialog.setProgress(0);
        dialog.setButton(-2, getText(R.string.alert_dialog_Cancel), new CancelDeleteClickListener());
        return dialog;
    }

    private Dialog createDeleteSucceededDialog() {
        return new AlertDialog.Builder(this).setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode())).setTitle(R.string.delete).setMessage(getString(R.string.delete_all_server_mails_succeed)).setPositiveButton(R.string.alert_dialog_ok, new DeleteSucceededClickListener()).create();
    }

    private Dialog createDeleteFailedDialog() {
        return new AlertDialog.Builder(this).setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode())).setTitle(R.string.delete).setMessage(getString(R.string.delete_all_server_mails_failed)).setPositiveButton(R.string.alert_dialog_ok, null).create();
    }

    /**
     * When shouldShowUpgradeNotice is false the delete is blocked with a "later" toast; the same
     * test guards retrieval and the options list.
     */
    private void deleteIfAllowed(Context context) {
        if (MessageUtil.shouldShowUpgradeNotice(context)) {
            startDeleteServerMails();
        } else {
            MessageUtil.makeToast(context, R.string.delete_later, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * isNew selects the service's retrieve_action_type: true gives 0 and false gives 2. A warning
     * from warnIfStorageFull stops the retrieve with no further toast.
     */
    private void retrieveIfAllowed(Context context, boolean isNew) {
        if (MessageUtil.shouldShowUpgradeNotice(context)) {
            if (!MessageUtil.warnIfStorageFull(context)) {
                startRetrieveServerMails(isNew ? 0 : 2);
            }
        } else {
            MessageUtil.makeToast(context, R.string.download_later, Toast.LENGTH_LONG).show();
        }
    }

    private void applyListBackground() {
        Drawable bg = createListBackgroundDrawable();
        // A null drawable leaves both the current background and the scrolling cache setting as
        // they are.
        if (bg != null) {
            getListView().setBackgroundDrawable(bg);
            getListView().setScrollingCacheEnabled(false);
        }
    }

    private void startDeleteServerMails() {
        // The status cursor is opened and observed before the service starts, so status rows the
        // service writes are seen from the first change.
        this.deleteCursor = obtainStatusCursor(this.deleteCursor, 5, this.deleteObserver);
        Intent intent = new Intent(getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.DELETE_SERVER_MAILS");
        ServiceStarter.startService2(this, intent);
    }

    private void startRetrieveServerMails(int actionType) {
        Intent intent = new Intent(getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.RETRIEVE_SERVER_MAILS");
        // With monitoring on, progress comes from the type 2 status cursor and its dialogs.
        // Without it no cursor is kept: request_type 3 is added, MailService.active is set and a
        // receiving notification is shown, so onRetrieveStatusChanged is not driven for this
        // request.
        if (MailSettings.isServerStatusMonitoringEnabled()) {
            this.retrieveCursor = obtainStatusCursor(this.retrieveCursor, 2, this.retrieveObserver);
        } else {
            intent.putExtra("request_type", 3);
            MailService.active = true;
            MessagingNotification.notifyReceiving(this);
        }
        intent.putExtra("retrieve_action_type", actionType);
        ServiceStarter.startService2(this, intent);
    }

    private void showOneNewMailToast() {
        MessageUtil.makeToast(getApplicationContext(), R.string.toast_one_new_mail_received, Toast.LENGTH_SHORT).show();
    }

    protected Drawable createListBackgroundDrawable() {
        return ResourceManager.getDrawable("list_background", isSimpleMode());
    }

    protected Drawable getCachedDrawable() {
        // An empty reference or one whose drawable has been collected both trigger a fresh load.
        if (this.cachedDrawable == null || this.cachedDrawable.get() == null) {
            Drawable d = MessageUtil.loadProgressDrawable(this, false, isSimpleMode());
            this.cachedDrawable = new WeakReference<>(d);
            return d;
        } else {
            return this.cachedDrawable.get();
        }
    }

    protected int getStatus(Cursor cursor) {
        // Returns -1 for a null cursor or one with no rows, otherwise the status column of the
        // first row; callers treat -1 as nothing to follow.
        return (cursor == null || !cursor.moveToFirst()) ? -1 : cursor.getInt(0);
    }

    protected Cursor obtainStatusCursor(Cursor cursor, int type, ContentObserver observer) {
        // An open cursor is reused: it is requeried and the observer is registered again.
        // Android's observable throws IllegalStateException for an observer that is already
        // registered, and that case is only logged here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.requery();
            try {
                cursor.registerContentObserver(observer);
            } catch (IllegalStateException e) {
                Log.w("BSMOListActivity", e.getLocalizedMessage());
            }
        } else {
            // Otherwise a new cursor is queried for rows whose type equals the given code, 2 for
            // retrieve or 5 for delete.
            cursor = getContentResolver().query(MessageUris.CONTENT_URI, STATUS_PROJECTION, "type=?", new String[]{String.valueOf(type)}, null);
            cursor.registerContentObserver(observer);
        }
        return cursor;
    }

    protected boolean hasPendingOperation() {
        return isPendingStatus(this.deleteCursor) || isPendingStatus(this.retrieveCursor);
    }

    /**
     * True only when the cursor has a row and MessageUtil.isSendingStatus rejects its status; the
     * status handlers treat accepted values as the end of an operation. A null or empty cursor
     * counts as not pending.
     */
    protected boolean isPendingStatus(Cursor cursor) {
        int status = getStatus(cursor);
        if (status == -1 || MessageUtil.isSendingStatus(status)) {
            return false;
        }
        return true;
    }

    /**
     * Called on each change of the delete status cursor. Status -1 only removes progress dialog 3,
     * a finished status ends the run, and any other status makes sure dialog 3 is visible.
     */
    protected void onDeleteStatusChanged() {
        int status = getStatus(this.deleteCursor);
        if (status == -1) {
            removeDialog(3);
            return;
        }
        // For finished statuses, 6 shows the wifi account dialog 7, 2 shows the success dialog 4,
        // and other values apart from 4 show the failure dialog 5.
        if (MessageUtil.isSendingStatus(status)) {
            removeDialog(3);
            // A cancelled deletion (status 4) shows no result dialog
            if (status == 6) {
                showDialog(7);
            } else if (status == 2) {
                showDialog(4);
            } else if (status != 4) {
                showDialog(5);
            }
            try {
                // The observer is unregistered before the cursor is closed. If this block throws,
                // the exception is logged and sendEndAction(5) still runs.
                this.deleteCursor.unregisterContentObserver(this.deleteObserver);
                closeCursor(this.deleteCursor);
                this.deleteCursor = null;
            } catch (IllegalStateException e) {
                Log.w("BSMOListActivity", e.getLocalizedMessage());
            }
            sendEndAction(5);
        } else if (this.deleteProgressDialog == null || this.deleteProgressDialog.get() == null || !this.deleteProgressDialog.get().isShowing()) {
            showDialog(3);
        }
    }

    /**
     * IllegalStateException from close is ignored, so onDestroy can close both cursors one after
     * the other.
     */
    protected void closeCursor(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Same shape as onDeleteStatusChanged, for retrieval. Status 2 reports the received mail
     * through notifyNewMail, 6 shows dialog 7, 4 shows a cancelled toast, and any other finished
     * status shows a failure toast; then the cursor is released and END_RETRIEVE_SERVER_MAILS is
     * sent.
     */
    protected void onRetrieveStatusChanged() {
        int status = getStatus(this.retrieveCursor);
        if (status == -1) {
            removeDialog(1);
            return;
        }
        if (MessageUtil.isSendingStatus(status)) {
            removeDialog(1);
            if (status == 2) {
                // notifyNewMail reads this same cursor, so it must run before the cursor is closed
                // below.
                notifyNewMail(this.retrieveCursor);
            } else if (status == 6) {
                showDialog(7);
            } else {
                int msgId = status == 4 ? R.string.toast_receive_server_mail_canceled : R.string.toast_receive_server_mail_failed;
                MessageUtil.makeToast(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
            }
            try {
                this.retrieveCursor.unregisterContentObserver(this.retrieveObserver);
                closeCursor(this.retrieveCursor);
                this.retrieveCursor = null;
            } catch (IllegalStateException e) {
                Log.w("BSMOListActivity", e.getLocalizedMessage());
            }
            sendEndAction(2);
        } else if (this.retrieveDialog == null || this.retrieveDialog.get() == null || !this.retrieveDialog.get().isShowing()) {
            showDialog(1);
        }
    }

    /**
     * Public with a single View parameter, which matches an android:onClick layout handler;
     * message_type 1 and 2 select the compose mode.
     */
    public void composeDecoreMail(View target) {
        startActivity(new Intent(this, ComposeActivity.class).putExtra("message_type", 1));
    }

    public void composeSms(View target) {
        startActivity(new Intent(this, ComposeActivity.class).putExtra("message_type", 2));
    }

    /**
     * Expects the retrieve status cursor. A null content_id means the count comes from
     * max_progress, and a set content_id means one message with that id. For example, with count 3
     * a toast shows 3 and the thread or folder list opens, but only when the new-message dialog
     * preference is off; a count of 0 or less always gives the no-mail toast.
     */
    protected void notifyNewMail(Cursor cursor) {
        Intent intent;
        if (cursor.moveToFirst()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enableNewMailDialog = sp.getBoolean("pref_key_enable_new_message_dialog", true);
            int count;
            if (cursor.isNull(3)) {
                count = cursor.getInt(2);
            } else {
                count = 1;
            }
            if (count <= 0) {
                MessageUtil.makeToast(getApplicationContext(), R.string.toast_no_mail_received, Toast.LENGTH_SHORT).show();
            } else if (count == 1) {
                // When the new-message dialog is enabled, it announces the mail instead
                if (!enableNewMailDialog) {
                    long messageId;
                    // Without a content_id, the id comes from MessageUtil.getLatestUnreadTime, and
                    // 0 or less means there is nothing to open. With one, a message for which
                    // isMessageInSpecialFolder is true is not opened.
                    if (cursor.isNull(3)) {
                        messageId = MessageUtil.getLatestUnreadTime(this);
                        if (messageId <= 0) {
                            return;
                        }
                    } else {
                        messageId = cursor.getLong(3);
                        if (MessageUtil.isMessageInSpecialFolder(this, messageId)) {
                            return;
                        }
                    }
                    showOneNewMailToast();
                    intent = new Intent(getApplicationContext(), ViewMessageActivity.class);
                    intent.setData(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId));
                    startActivity(intent);
                }
            } else if (!enableNewMailDialog) {
                MessageUtil.makeToast(getApplicationContext(), getString(R.string.toast_several_new_mail_received, new Object[]{Integer.valueOf(count)}), Toast.LENGTH_SHORT).show();
                // message_thread_mode chooses between the thread list and the folder list.
                if (sp.getBoolean("message_thread_mode", false)) {
                    intent = new Intent(getApplicationContext(), ThreadListActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), MessageFolderListActivity.class);
                }
                // An existing list activity is brought forward instead of a new one being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
    }

    /**
     * clearLastStartIntent runs for every result. Returning from the permission settings retries
     * the matching option, and handleServerMailOption checks the permission again.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        clearLastStartIntent();
        // Results that arrive while the activity is finishing are dropped.
        if (!isFinishing()) {
            switch (request) {
                // Request codes 16, 17 and 18 come from settings dialogs 8, 9 and 10 and map to
                // options 0, 1 and 2.
                case 16:
                    handleServerMailOption(0);
                    break;
                case 17:
                    handleServerMailOption(1);
                    break;
                case 18:
                    handleServerMailOption(2);
                    break;
                default:
            }
        }
    }

    /**
     * Option 0 retrieves with isNew true, option 1 with isNew false, and option 2 deletes. Without
     * system-settings permission nothing starts, and a toast names the receive or delete
     * permission key; an unknown option gets no toast.
     */
    private void handleServerMailOption(int option) {
        if (PermissionUtil.canModifySystemSettings(this)) {
            switch (option) {
                case 0:
                    retrieveIfAllowed(this, true);
                    return;
                case 1:
                    retrieveIfAllowed(this, false);
                    return;
                case 2:
                    deleteIfAllowed(this);
                    return;
                default:
                    return;
            }
        }
        PermissionUtil.PermissionKey key = null;
        switch (option) {
            case 0:
            case 1:
                key = PermissionUtil.PermissionKey.RECEIVE_SERVER_MAIL;
                break;
            case 2:
                key = PermissionUtil.PermissionKey.DELETE_SERVER_MAIL;
                break;
        }
        if (key != null) {
            PermissionUtil.makePermissionToast(this, "Modify_system_settings", key).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 0 is the options list, 1 retrieving progress, 2 delete confirmation, 3
        // deleting progress, 4 and 5 delete success and failure, 6 MessageUtil's auto-receiving
        // dialog, 7 the wifi account dialog, and 8 to 10 the system-settings prompts.
        switch (id) {
            case 0:
                // When warnIfStorageFull warns, no options dialog is built and null is returned.
                return MessageUtil.warnIfStorageFull(this) ? null : createServerMailOptionsDialog();
            case 1:
                return createRetrievingDialog();
            case 2:
                return createDeleteConfirmDialog();
            case 3:
                return createDeletingProgressDialog();
            case 4:
                return createDeleteSucceededDialog();
            case 5:
                return createDeleteFailedDialog();
            case 6:
                return MessageUtil.createAutoReceivingDialog(this, isSimpleMode());
            case 7:
                return createWifiAccountErrorDialog();
            case 8:
                // The last argument, 16, is the request code that onActivityResult maps back to
                // option 0; the Runnable shows the receive permission toast.
                return PermissionUtil.createSettingsDialog(this, null, new Runnable() {
                    @Override
                    public void run() {
                        PermissionUtil.makePermissionToast(BaseServerMailOperateListActivity.this, "Modify_system_settings", PermissionUtil.PermissionKey.RECEIVE_SERVER_MAIL).show();
                    }
                }, 16);
            case 9:
                // Same as dialog 8, but with request code 17, which maps back to option 1.
                return PermissionUtil.createSettingsDialog(this, null, new Runnable() {
                    @Override
                    public void run() {
                        PermissionUtil.makePermissionToast(BaseServerMailOperateListActivity.this, "Modify_system_settings", PermissionUtil.PermissionKey.RECEIVE_SERVER_MAIL).show();
                    }
                }, 17);
            case 10:
                // Request code 18 maps back to option 2, and the toast names the delete permission
                // key.
                return PermissionUtil.createSettingsDialog(this, null, new Runnable() {
                    @Override
                    public void run() {
                        PermissionUtil.makePermissionToast(BaseServerMailOperateListActivity.this, "Modify_system_settings", PermissionUtil.PermissionKey.DELETE_SERVER_MAIL).show();
                    }
                }, 18);
            default:
                return super.onCreateDialog(id);
        }
    }

    private Dialog createServerMailOptionsDialog() {
        Dialog dialog = new AlertDialog.Builder(this).setIcon(ResourceManager.getDrawableId("ic_dialog_menu_generic", isSimpleMode())).setTitle(R.string.server_mail_options).setItems(R.array.server_mail_option_items, new ServerMailOptionClickListener()).create();
        dialog.setOnDismissListener(new OptionsDialogDismissListener());
        return dialog;
    }

    private Dialog createWifiAccountErrorDialog() {
        // The OK button opens MessageUtil's main activity intent through WifiAccountClickListener.
        return new AlertDialog.Builder(this).setIcon(ResourceManager.getDrawableId("ic_dialog_info")).setTitle(R.string.wifi_account_not_acquire_dialog_title).setMessage(ResourceManager.getString("wifi_account_not_acquire_dialog_message")).setPositiveButton(R.string.alert_dialog_ok, new WifiAccountClickListener()).create();
    }

    @Override
    protected void onDestroy() {
        // Both status cursors are closed here; the ContentObservers check isClosed, so a later
        // change notification is ignored.
        super.onDestroy();
        closeCursor(this.deleteCursor);
        closeCursor(this.retrieveCursor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When the activity handles a configuration change itself it is not recreated, so the list
        // background is fetched and applied again here.
        applyListBackground();
    }
}
