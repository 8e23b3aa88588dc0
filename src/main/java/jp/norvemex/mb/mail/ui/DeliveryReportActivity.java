/*
 * Lists per-recipient delivery statuses for one message in a dialog, reading rows from the
 * delivery-report URI for the message_id extra. A content observer on the message table, plus the
 * local-number and contact-cache listeners, keep it current. While the activity is not started,
 * their work is only flagged in queryPending or dataChanged and replayed in onStart. If the
 * message row disappears, the activity finishes. The listeners registered in onCreate are removed
 * in onDestroy.
 */
package jp.norvemex.mb.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import app.mail.compose.ContactCache;
import app.database.ContentHelper;
import java.util.ArrayList;
import java.util.List;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import app.resources2.ResourceManager;
import mail.util.AddressUtil;
import mail.util.MailLog;
import mail.util.PermissionUtil;

public class DeliveryReportActivity extends CustomDialogActivity implements
        ContactCache.CacheInvalidatedListener, AddressUtil.LocalNumberListener {
    /**
     * Column order matters: loadStatusList reads index 0 as the address and index 1 as the status.
     */
    private static final String[] PROJECTION = new String[] {
            "real_address",
            "deliveryReportStatus"
    };

    private DeliveryReportAdapter adapter;
    private long messageId;
    private int messageType;
    /**
     * Starts true so the first onStart confirms the message still exists.
     */
    private boolean queryPending = true;
    private boolean dataChanged = false;

    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Example: a message deleted while the activity is stopped only sets queryPending; the
            // next onStart then runs finishIfMissing and closes the activity.
            if (started) {
                finishIfMissing();
            } else {
                queryPending = true;
            }
        }
    };

    /**
     * Returns true and finishes when the query gives no cursor or no row for messageId; the cursor
     * is closed on every path.
     */
    private boolean finishIfMissing() {
        Cursor cursor = ContentHelper.query(this, this.getContentResolver(),
                MailContract.Message2.allSecurityMessageListUri,
                MailContract.Message2.messageColumns, "_id == " + messageId,
                null, null);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                finish();
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private List<DeliveryStatus> loadStatusList() {
        Uri deliveryUri = ContentUris.withAppendedId(MailContract.DeliveryReport.messageUri, messageId);
        Cursor cursor = ContentHelper.query(this, this.getContentResolver(),
                deliveryUri, PROJECTION, null, null, null);
        // Both a null cursor and an empty result return null, which createDialog replaces with a
        // placeholder entry.
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.getCount() <= 0) {
                return null;
            }

            // message_type defaults to 2 when the extra is absent, so a missing extra also sets
            // isMms.
            boolean isMms = (messageType == 2);
            List<DeliveryStatus> statusList = new ArrayList<DeliveryStatus>();
            while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                int status = cursor.getInt(1);
                statusList.add(new DeliveryStatus(address, status, isMms));
            }
            return statusList;

        } finally {
            cursor.close();
        }
    }
    
    /**
     * Refreshes at once when started; otherwise records the change for onStart to apply.
     */
    private void refreshAdapter() {
        if (started) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            dataChanged = true;
        }
    }

    @Override
    protected Dialog createDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        List<DeliveryStatus> statusList = loadStatusList();
        if (statusList == null) {
            statusList = new ArrayList<DeliveryStatus>(1);
            // Placeholder row with an empty address and status -1, so the dialog still has one
            // item to show.
            statusList.add(new DeliveryStatus("", -1, true));
            MailLog.logWarn("DeliveryReportActivity", "cursor == null");
        }

        adapter = new DeliveryReportAdapter(this, statusList);
        adapter.setDarkTheme(isSimpleMode());
        // The header icon depends on whether the adapter reports any failed item.
        int iconId = ResourceManager.getDrawableId(
                adapter.hasFailedItems() ? "ic_header_view_delivery_report_ng"
                        : "ic_header_view_delivery_report_ok", isSimpleMode());
        dialogBuilder.setIcon(iconId);
        dialogBuilder.setTitle(R.string.delivery_header_title);
        dialogBuilder.setAdapter(adapter, null);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        return dialogBuilder.create();
    }

    @Override
    public void onContactCacheInvalidated() {
        refreshAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing message_id falls back to 0.
        messageId = intent.getLongExtra("message_id", 0L);
        messageType = intent.getIntExtra("message_type", 2);

        MessagingNotification.cancelNotification(this, 231);

        ContentResolver contentResolver = getContentResolver();
        contentResolver.registerContentObserver(MailContract.Message2.allSecurityMessageUri, true, observer);
        AddressUtil.addListener(this);
        ContactCache.registerListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getContentResolver().unregisterContentObserver(observer);
        AddressUtil.removeListener(this);
        ContactCache.unregisterListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AddressUtil.refreshLocalNumber(this);

        boolean finish = false;
        // The flag is cleared before querying, so one pending change triggers one check.
        if (queryPending) {
            queryPending = false;
            finish = finishIfMissing();
        }
        // Deferred adapter refreshes are applied only when the activity did not just finish.
        if (!finish) {
            PermissionUtil.onContactsGranted(this);
            if (dataChanged) {
                dataChanged = false;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onLocalNumberChanged() {
        refreshAdapter();
    }
}
