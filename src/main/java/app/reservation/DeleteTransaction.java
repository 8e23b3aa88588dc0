/*
 * Removes mail from the server inbox. The constructor registers the transaction record and cancels
 * one pending notification. execute2 starts connectivity, resolves the IMAP URI, requests a route,
 * then deletes either the listed UIDs or, when the list is null, every inbox message, and
 * expunges, saves and closes the store. On failure, code 2 with a null list repairs partly loaded
 * local messages, code 4 is ignored, and other codes show a delete-failed notification.
 */
package app.reservation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import auth.AuthException;
import mail.MailStore;
import mail.MessageState;
import mail.RemoteMessage;

import java.util.ArrayList;

import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailTransaction;
import jp.norvemex.mb.mail.transaction.MessagingNotification;

public class DeleteTransaction extends MailTransaction {
    private MailStore folder;
    private ArrayList<String> messageIds;

    public DeleteTransaction(Context context, int transactionId, ArrayList<String> uids) {
        super(context, transactionId);
        this.transactionType = 6;
        this.messageIds = uids;
        createRecord(5);
        MessagingNotification.cancelNotification(this.context, 210);
    }

    /**
     * The only return is true; errors leave by exception, so execute2 sets resultState 2 exactly
     * when every step here completed.
     */
    private boolean deleteMessages() {
        this.folder = openInbox(this.uriString);

        if (this.messageIds == null) {
            int messageCount = this.folder.getMessageCount();
            // An empty inbox skips the flagging, expunge and save, but the store is still closed
            // below.
            if (messageCount != 0) {
                RemoteMessage[] messages = this.folder.getMessages(1, messageCount, null);
                for (RemoteMessage item : messages) {
                    this.folder.setFlags(item, new MessageState[]{MessageState.DELETED}, true);
                }
                this.folder.expunge();
                saveInbox(this.folder);
            }
        } else {
            // Each UID is fetched and flagged on its own, then one expunge removes them together;
            // an empty list still expunges and saves.
            for (String uid : this.messageIds) {
                RemoteMessage item = this.folder.getMessage(uid);
                this.folder.setFlags(item, new MessageState[]{MessageState.DELETED}, true);
            }
            this.folder.expunge();
            saveInbox(this.folder);
        }
        closeStore(this.folder);
        return true;
    }

    // Drops unsaved attachment rows of partly loaded messages and marks those messages as loaded
    private void fixPartialMessages() {
        Cursor partial;
        ContentResolver cr = this.context.getContentResolver();
        String[] projection = new String[]{"_id"};
        // Picks messages with flagLoaded 0 or 2 and status 0; each one is set to flagLoaded 1
        // below, so a second pass will not select it again.
        String selection = "(flagLoaded=0 OR flagLoaded=2) AND status=0";
        partial = cr.query(MailContract.Message2.allMessageUri, projection, selection, null, null);
        if (partial != null) {
            try {
                while (partial.moveToNext()) {
                    long messageId = partial.getLong(0);
                    Uri deleteUri = ContentUris.withAppendedId(MailContract.Attachment.attachmentAllMessageAllUri, messageId);
                    cr.delete(deleteUri, "_data IS NULL", null);
                    ContentValues values = new ContentValues(2);
                    values.put("flagLoaded", 1);
                    // The attachment rows are read again after the delete. For a message whose two
                    // attachments were both unsaved, none remain, so it ends with flagLoaded 1 and
                    // flagAttachment 0. If this query returns null, only flagLoaded is written.
                    Cursor attachments = cr.query(deleteUri, null, null, null, null);
                    if (attachments != null) {
                        try {
                            if (attachments.getCount() == 0) {
                                values.put("flagAttachment", 0);
                            }
                        } finally {
                            attachments.close();
                        }
                    }
                    cr.update(ContentUris.withAppendedId(MailContract.Message2.allMessageUri, messageId), values, null, null);
                }
            } finally {
                partial.close();
            }
        }
    }

    @Override
    protected void execute2() throws AuthException {
        startMailConnectivity();
        this.uriString = getImapUri();
        ensureRouteToHost(this.uriString);
        if (deleteMessages()) {
            this.resultState = 2;
        }
    }

    @Override
    protected void onFailure(int resultCode, String message) {
        // Code 4 does nothing. Code 2 repairs partial messages only for a delete-all, and every
        // other code shows the failure notification with the message text.
        if (4 != resultCode) {
            if (2 == resultCode) {
                if (this.messageIds == null) {
                    fixPartialMessages();
                    return;
                }
                return;
            }
            MessagingNotification.notifyDeleteServerMailFailed(this.context, message);
        }
    }

    @Override
    protected void cleanup() {
        finishWithStore(this.folder);
        stopMailConnectivity();
    }
}
