/*
 * Shows a dialog with the server's mail storage, as used and total space and as stored and maximum
 * mails. The refresh button checks permissions, then opens a cursor on the status row of type 7
 * and watches it, shows a spinner, and asks MailService to fetch the capacity. Status changes from
 * that row either reload the figures through an asynchronous query or end the check with an error,
 * permission or retry message. An open statusCursor is the shared marker of a check in progress:
 * back is blocked and the observer is released on destroy while it is open. Dialog views exist
 * only between onDialogShown and onDialogDismissed, so every update checks them for null.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.DbRecord;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import app.database.StorageUsage;
import app.resources2.ResourceManager;
import mail.util.MessageUtil;
import mail.util.PermissionUtil;
import mail.util.ServiceStarter;
import v4.MessageUris;

public class CheckStorageActivity extends CustomDialogActivity {
    private static final String TAG = "CheckStorageActivity";
    private AsyncQueryHandler queryHandler;
    /**
     * This is set by the progress dialog's Cancel button. A later status 3, 4 or 5 then only
     * clears it instead of showing an error or finishing.
     */
    private boolean cancelRequested;
    private StorageUsage capacityInfo;
    /**
     * This stays open from registerStatusObserver until unregisterStatusObserver, and
     * shouldPreventBack and onDestroy read that as a check in progress.
     */
    private Cursor statusCursor;
    private ContentObserver cursorObserver;
    private TextView storageUsedView;
    private TextView mailCountView;
    private ProgressBar storageBar;
    private ProgressBar mailCountBar;
    /**
     * These are the ids for showDialog and onCreateDialog; NO_PERMISSION_DIALOG changes its
     * message based on the args passed to showDialog.
     */
    private static final int NO_PERMISSION_DIALOG = 1;
    private static final int PROGRESS_DIALOG = 2;
    private static final int FALL_SYNC_CONNECT_FAILED = 3;
    private static final int CHECK_PERMISSION_DIALOG = 4;

    private final class StorageQueryHandler extends AsyncQueryHandler {
        public StorageQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // If the activity is already finishing, the cursor is closed and the result is
            // dropped.
            if (CheckStorageActivity.this.isFinishing()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // The cookie is the Boolean given to queryStorageSpace; true means a check was running
            // and its spinner must be closed first.
            if (((Boolean) cookie).booleanValue()) {
                CheckStorageActivity.this.dismissProgressDialog();
            }
            StorageUsage usage = null;
            try {
                if (cursor.moveToFirst()) {
                    usage = (StorageUsage) DbRecord.createFromCursor(cursor, StorageUsage.class);
                }
            } finally {
                cursor.close();
            }
            // When the query returns no row, the previous figures are kept and only redrawn.
            if (usage != null) {
                CheckStorageActivity.this.capacityInfo = usage;
            }
            CheckStorageActivity.this.updateStorageViews();
        }
    }

    public CheckStorageActivity() {
        // new Handler() binds to the looper of the thread that builds the activity, so onChange
        // runs there. The requery refreshes the status cursor before it is read.
        this.cursorObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (CheckStorageActivity.this.statusCursor.requery()) {
                    CheckStorageActivity.this.onStatusChanged();
                }
            }
        };
    }

    private void dismissProgressDialog() {
        // dismissDialog throws IllegalArgumentException if the progress dialog was never shown;
        // that case is ignored and showDialogNow is then skipped too.
        try {
            dismissDialog(PROGRESS_DIALOG);
            showDialogNow();
        } catch (IllegalArgumentException e) {
        }
    }

    private void sendEndCapacityIntent() {
        Intent intent = new Intent(getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.END_ACQUIRE_SERVER_MAIL_CAPACITY");
        ServiceStarter.startService2(this, intent);
    }

    private void stopCapacityQuery() {
        unregisterStatusObserver();
        sendEndCapacityIntent();
    }

    private void onStatusChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CheckStorageActivity.this.statusCursor.moveToFirst()) {
                    int status = CheckStorageActivity.this.statusCursor.getInt(0);
                    // Status 2 ends the watch and loads the new figures, with true so the spinner
                    // is closed when the result arrives.
                    if (status == 2) {
                        CheckStorageActivity.this.stopCapacityQuery();
                        CheckStorageActivity.this.queryStorageSpace(true);
                    } else if (status == 6) {
                        CheckStorageActivity.this.stopCapacityQuery();
                        CheckStorageActivity.this.removeDialog(CheckStorageActivity.PROGRESS_DIALOG);
                        CheckStorageActivity.this.showDialog(CheckStorageActivity.FALL_SYNC_CONNECT_FAILED);
                    } else if (status == 3 || status == 4 || status == 5) {
                        CheckStorageActivity.this.stopCapacityQuery();
                        CheckStorageActivity.this.removeDialog(CheckStorageActivity.PROGRESS_DIALOG);
                        // For 3, 4 and 5, a pending user cancel takes priority. Otherwise 5 closes
                        // the activity with a try-later toast, and 3 or 4 show the failure variant
                        // of the permission dialog.
                        if (CheckStorageActivity.this.cancelRequested) {
                            CheckStorageActivity.this.cancelRequested = false;
                        } else if (status == 5) {
                            CheckStorageActivity.this.finish();
                            MessageUtil.makeToast(CheckStorageActivity.this, R.string.check_later, Toast.LENGTH_LONG).show();
                        } else {
                            CheckStorageActivity.this.showPermissionDialog(false);
                        }
                    }
                }
            }
        });
    }

    private void registerStatusObserver() {
        // This selects the status column of the single row type, so onStatusChanged reads column
        // 0.
        this.statusCursor = getContentResolver().query(MessageUris.CONTENT_URI, new String[]{"status"}, "type=7", null, null);
        if (this.statusCursor != null) {
            this.statusCursor.registerContentObserver(this.cursorObserver);
        }
    }

    private void unregisterStatusObserver() {
        // An IllegalStateException from an already-released cursor is only logged, so repeated
        // calls are tolerated.
        try {
            this.statusCursor.unregisterContentObserver(this.cursorObserver);
            this.statusCursor.close();
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * This rounds up to one decimal: 1.23 gives ceil(12.3) = 13, so 1.3, and 2.0 stays 2.0. Zero
     * or negative input gives 0.
     */
    private float roundUpToTenth(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }
        return ((float) Math.ceil((double) (10.0f * value))) / 10.0f;
    }

    private void updateStorageViews() {
        if (this.capacityInfo != null && this.storageUsedView != null && this.mailCountView != null && this.storageBar != null && this.mailCountBar != null) {
            // Raw sizes are divided by 1024 for display. For example, total 3072 and used 1536
            // show 3.0 and 1.5, while the bars, which take ints, get max 3 and progress 1.
            float total_f = ((float) this.capacityInfo.totalStorage) / 1024.0f;
            float used_f = ((float) this.capacityInfo.usedStorage) / 1024.0f;
            int max = this.capacityInfo.maxMails;
            int actual = this.capacityInfo.actualMails;
            // If any value is negative, the views keep whatever they showed before.
            if (!(total_f < 0.0f) && !(used_f < 0.0f) && max >= 0 && actual >= 0) {
                String format1 = getString(R.string.storage_space, roundUpToTenth(used_f), roundUpToTenth(total_f));
                this.storageUsedView.setText(format1);
                this.mailCountView.setText(getString(R.string.mail_stored, actual, max));
                this.storageBar.setMax((int) total_f);
                this.storageBar.setProgress((int) used_f);
                this.mailCountBar.setMax(max);
                this.mailCountBar.setProgress(actual);
            }
        }
    }

    private void queryStorageSpace(boolean inProgress) {
        Log.v(TAG, "updateStorageSpace");
        // Token 0 is not checked by the handler. The Boolean cookie tells onQueryComplete whether
        // a progress dialog must be closed.
        this.queryHandler.startQuery(0, Boolean.valueOf(inProgress), MailContract.ServerStorage.contentUri, MailContract.ServerStorage.columns, null, null, null);
    }

    private void sendCancelCapacityIntent() {
        Intent intent = new Intent(getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.CANCEL_ACQUIRE_SERVER_MAIL_CAPACITY");
        ServiceStarter.startService2(this, intent);
    }

    private void showPermissionDialog(boolean noPermission) {
        Bundle args = new Bundle();
        args.putBoolean("is_no_permission", noPermission);
        showDialog(NO_PERMISSION_DIALOG, args);
    }

    public void refreshStorage() {
        // A device that needs the settings permission first gets the permission prompt;
        // startCapacityCheck still checks canModifySystemSettings itself.
        if (PermissionUtil.needsSettingsPermission(this)) {
            showDialog(CHECK_PERMISSION_DIALOG);
        } else {
            startCapacityCheck();
        }
    }

    @Override
    protected boolean shouldPreventBack() {
        // Back is blocked while the status cursor is open, meaning a capacity check is being
        // watched.
        return (this.statusCursor == null || this.statusCursor.isClosed()) ? false : true;
    }

    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode()));
        builder.setTitle(R.string.server_storage);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.check_storage_space, null));
        // Refresh starts a new check, and Close or cancelling the dialog ends the activity.
        builder.setPositiveButton(R.string.button_refresh, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                CheckStorageActivity.this.refreshStorage();
            }
        });
        builder.setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                CheckStorageActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CheckStorageActivity.this.finish();
            }
        });
        return builder.create();
    }

    @Override
    protected void onDialogDismissed() {
        // The views are cleared so that later updates, which check for null, do not touch a
        // dismissed dialog.
        this.storageUsedView = null;
        this.mailCountView = null;
        this.storageBar = null;
        this.mailCountBar = null;
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        this.storageUsedView = (TextView) dialog.findViewById(R.id.storage_used_and_total);
        this.mailCountView = (TextView) dialog.findViewById(R.id.server_mails_and_max);
        this.storageBar = (ProgressBar) dialog.findViewById(R.id.storage_used_percentage_of_total);
        this.mailCountBar = (ProgressBar) dialog.findViewById(R.id.server_mails_percentage_of_max);
        // Zeroed text and bars are shown first; updateStorageViews then replaces them only if
        // capacity data is present and valid.
        this.storageUsedView.setText(getString(R.string.storage_space, 0.0, 0.0));
        this.mailCountView.setText(getString(R.string.mail_stored, 0, 0));
        if (this.storageBar != null) {
            this.storageBar.setProgress(0);
        }
        if (this.mailCountBar != null) {
            this.mailCountBar.setProgress(0);
        }
        updateStorageViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        clearLastStartState();
        // Request code 1 is the one passed to PermissionUtil.createSettingsDialog, so returning
        // from the settings screen retries the check unless the activity is finishing.
        if (1 == requestCode && !isFinishing()) {
            startCapacityCheck();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.queryHandler = new StorageQueryHandler(getContentResolver());
        this.cancelRequested = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case NO_PERMISSION_DIALOG /*1*/:
                return new AlertDialog.Builder(this).setIcon(ResourceManager.getDrawableId("alert_dialog_icon", isSimpleMode())).setTitle(R.string.server_storage).setMessage(R.string.check_storage_failed).setPositiveButton(R.string.button_close, null).create();
            case PROGRESS_DIALOG /*2*/:
                String message = getString(R.string.template_loading);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIcon(ResourceManager.getDrawableId("ic_dialog_processing", isSimpleMode()));
                progressDialog.setTitle(R.string.server_storage);
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The negative button (-2) cancels by marking cancelRequested, stopping the watch,
                // telling the service to cancel, then dropping the spinner and showing the storage
                // dialog again.
                progressDialog.setButton(-2, getText(R.string.alert_dialog_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CheckStorageActivity.this.cancelRequested = true;
                        CheckStorageActivity.this.unregisterStatusObserver();
                        CheckStorageActivity.this.sendCancelCapacityIntent();
                        CheckStorageActivity.this.removeDialog(CheckStorageActivity.PROGRESS_DIALOG);
                        MessageUtil.makeToast(CheckStorageActivity.this, R.string.cancel_stop_refresh_storage, Toast.LENGTH_LONG).show();
                        CheckStorageActivity.this.showDialogNow();
                    }
                });
                // The spinner cannot be dismissed with back; the Cancel button is the only way out
                // of it.
                progressDialog.setCancelable(false);
                return progressDialog;
            case FALL_SYNC_CONNECT_FAILED /*3*/:
                return new AlertDialog.Builder(this).setIcon(ResourceManager.getDrawableId("ic_dialog_info", isSimpleMode())).setTitle(R.string.wifi_account_not_acquire_dialog_title).setMessage(ResourceManager.getString("wifi_account_not_acquire_dialog_message")).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK starts the main activity intent from the base context without
                        // finishing this one.
                        CheckStorageActivity.this.getBaseContext().startActivity(MessageUtil.getMainActivityIntent(CheckStorageActivity.this.getBaseContext()));
                    }
                }).create();
            case CHECK_PERMISSION_DIALOG /*4*/:
                // The 1 here becomes the request code that onActivityResult matches. The Runnable
                // shows the no-permission message.
                return PermissionUtil.createSettingsDialog(this, null, new Runnable() {
                    @Override
                    public void run() {
                        CheckStorageActivity.this.showPermissionDialog(true);
                    }
                }, 1);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // The observer is released only if the cursor is still open, because
        // unregisterStatusObserver closes it.
        if (!(this.statusCursor == null || this.statusCursor.isClosed())) {
            unregisterStatusObserver();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On re-creation, the status row is read again. If a row exists, its current status is
        // handled at once and no storage query is made; if not, the watch is dropped and any
        // spinner is dismissed.
        if (savedInstanceState != null) {
            registerStatusObserver();
            if (this.statusCursor == null || this.statusCursor.getCount() <= 0) {
                if (this.statusCursor != null) {
                    unregisterStatusObserver();
                }
                dismissProgressDialog();
            } else {
                onStatusChanged();
                return;
            }
        }
        // A fresh start, or a restore with no status row, loads the stored figures without closing
        // a spinner.
        queryStorageSpace(false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        boolean z = false;
        switch (id) {
            case NO_PERMISSION_DIALOG /*1*/:
                // Without args the flag stays false and the generic check-failed text is shown.
                if (args != null) {
                    z = args.getBoolean("is_no_permission", false);
                }
                ((AlertDialog) dialog).setMessage(z ? PermissionUtil.getPermissionMessage(this, "Modify_system_settings", PermissionUtil.PermissionKey.CHECK_SERVER_STORAGE) : getString(R.string.check_storage_failed));
                MessageUtil.styleDialogPanels(this, dialog);
                break;
            case FALL_SYNC_CONNECT_FAILED /*3*/:
                MessageUtil.styleDialogPanels(this, dialog);
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    private void startCapacityCheck() {
        // Without permission to modify system settings, the no-permission message is shown and
        // nothing is started.
        if (!PermissionUtil.canModifySystemSettings(this)) {
            showPermissionDialog(true);
            return;
        }
        this.cancelRequested = false;
        // The observer is registered before the service is asked to fetch, so a status change made
        // by that request reaches onChange.
        registerStatusObserver();
        showDialog(PROGRESS_DIALOG);
        sendAcquireCapacityIntent();
    }

    private void sendAcquireCapacityIntent() {
        Intent intent = new Intent(getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.ACQUIRE_SERVER_MAIL_CAPACITY");
        ServiceStarter.startService2(this, intent);
    }
}
