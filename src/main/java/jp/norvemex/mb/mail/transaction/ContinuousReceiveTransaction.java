/*
 * Downloads the requested pieces of one stored mail message from the server and records the
 * progress of each piece in the attachment table, keyed by the message's record id and each
 * piece's location string. The constructor marks every requested location with status 4, and
 * execute2 starts a 20-minute timeout before running downloadAttachments. That method fetches the
 * message structure, then fetches only those parts whose store-data header names a pending
 * location, saving them and updating their rows. pendingLocations is shared with onFailure under
 * lock2, and onFailure uses its size to choose between finalising the message's flags and
 * resetting the unfinished rows.
 */
package jp.norvemex.mb.mail.transaction;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.reservation.AbstractMessageTransaction;

import attachment.AttachmentSaver;

import auth.AuthException;
import mail.FetchProfile;
import mail.MailStore;
import mail.MessagePart;
import mail.RemoteMessage;

import mime.AttachmentSplitter;

import app.database.ContentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;

public class ContinuousReceiveTransaction extends AbstractMessageTransaction {

    private MessageDbWrapper message = null;
    /**
     * Guards pendingLocations, together with the row updates made alongside it, between the
     * download loops and onFailure.
     */
    private final Object lock2 = new Object();
    private final long messageId;
    private boolean isDraft;
    /**
     * Location strings still waiting to be fetched; an entry is removed only after its part has
     * been saved.
     */
    private final ArrayList<String> pendingLocations;
    /**
     * Set once any part is saved; onFailure then notifies observers of the message URI.
     */
    private boolean anySaved = false;

    public ContinuousReceiveTransaction(Context context, int accountId, long messageId,
            String[] locations) {
        super(context, accountId);
        this.transactionType = 4;
        this.messageId = messageId;
        this.message = MessageDbWrapper.loadById(this.context, messageId);
        // Fails fast because every later step reads fields of the loaded message, such as recordId
        // and syncServerId.
        if (this.message == null) {
            throw new IllegalArgumentException(new StringBuilder("Message id = ").append(
                    messageId).append(" is NULL!").toString());
        }
        this.isDraft = this.message.folderId == -5L;
        this.pendingLocations = new ArrayList<>(locations.length);
        for (String location : locations) {
            this.pendingLocations.add(location);
            // Each requested row starts at status 4; updateStatusForPending later matches rows at
            // 4 or 1.
            updateStatusForLocation(location, 4);
        }

        state.setMessageUri(this.message.getUri());
        createRecord(4);
        MessagingNotification.cancelNotification(this.context, 202);
    }

    @Override
    protected void execute2() throws AuthException {
        loadFolder();
        // Give up after 20 minutes
        timer = new Timer();
        // If nothing cancels the timer, onTimeout(3) runs on the timer's thread after 1,200,000
        // ms, which is 20 minutes.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout(3);
            }
        }, 1200000L);
        // resultState becomes 2 only when every matched part was saved; a false return leaves it
        // unchanged.
        if (downloadAttachments()) {
            this.resultState = 2;
        }
    }

    private boolean downloadAttachments() {
        folder = openInbox(uriString);
        RemoteMessage msg = folder.getMessage(this.message.syncServerId);
        if (msg == null) {
            Log.e("ReceiveContinuously", new StringBuilder(
                    "Not find message to receive on server, uid = ")
                    .append(this.message.syncServerId).toString());
            closeStore(folder);
            return false;
        }
        fetchStructure(folder, msg);
        FetchProfile fp = new FetchProfile();

        ArrayList<MessagePart> atts = new ArrayList<>();
        ArrayList<MessagePart> inlines = new ArrayList<>();
        // Parts go into two lists that are handled differently: matches in atts feed the message
        // body text, and matches in inlines are saved as attachment files.
        AttachmentSplitter.splitParts(msg, atts, inlines);
        AttachmentSplitter.prepareInlineParts(inlines);
        boolean isSuccess = true;

        // checkStatus runs before and after each matchPendingPart call, so the status is checked
        // both before and after the network fetch of a part.
        for (MessagePart part : atts) {
            checkStatus();
            String fileName = matchPendingPart(folder, fp, part, msg);
            checkStatus();
            if (fileName != null) {
                try {
                    // The whole atts list is passed, not only the matched part; once the text is
                    // stored, the row for that location is deleted rather than marked 2.
                    AttachmentSaver.saveBodyText(this.message, atts);
                    synchronized (lock2) {
                        updateMessageBody(this.message);
                        deleteAttachmentRecord(fileName);
                        this.pendingLocations.remove(fileName);
                    }
                    this.anySaved = true;
                } catch (AuthException e) {
                    Log.e("ReceiveContinuously", new StringBuilder(
                            "Can not get body text for message ").append(this.messageId).toString(),
                            e);
                    updateStatusForLocation(fileName, 3);
                    isSuccess = false;
                }
            }
        }
        // The list is replaced before the second loop, so it holds only the inline parts saved in
        // this run; onFailure adds its size to the row count.
        this.message.attachments = new ArrayList<>();
        for (MessagePart part : inlines) {
            checkStatus();
            final String metaStr = matchPendingPart(folder, fp, part, msg);
            checkStatus();
            if (metaStr != null) {
                final Attachment attachment = new Attachment();
                try {
                    AttachmentSaver.saveAttachment(this.context, attachment, part);
                    // The location must be set before saveAttachmentRecord, because that method's
                    // WHERE clause matches the existing row by at.location.
                    attachment.location = metaStr;
                    synchronized (lock2) {
                        saveAttachmentRecord(this.message.recordId, attachment);
                        this.message.attachments.add(attachment);
                        updateStatusForLocation(metaStr, 2);
                        this.pendingLocations.remove(metaStr);
                    }
                    this.anySaved = true;
                } catch (AuthException e) {
                    Log.e("ReceiveContinuously", new StringBuilder("Fail to save ").append(metaStr)
                            .append(" file  for message ").append(this.messageId).toString(), e);
                    updateStatusForLocation(metaStr, 3);
                    isSuccess = false;
                } catch (IOException e) {
                    Log.e("ReceiveContinuously", new StringBuilder("Fail to save ").append(metaStr)
                            .append(" file  for message ").append(this.messageId).toString(), e);
                    updateStatusForLocation(metaStr, 3);
                    isSuccess = false;
                }
            }
        }
        // The server message is updated and the folder synced only after a fully successful run;
        // the store is closed on both paths.
        if (isSuccess) {
            updateServerMessage(folder, msg);
            syncFolder(folder);
        }
        closeStore(folder);
        return isSuccess;
    }

    private void updateStatusForLocation(String fileName, int status) {
        updateAttachmentStatus(status, "location=?", new String[] { fileName });
    }

    /**
     * Affects only rows still queued (4) or in progress (1), leaving saved (2) rows alone.
     */
    private void updateStatusForPending(int status) {
        updateAttachmentStatus(status,
                "attachment_continue_download_status=4 OR attachment_continue_download_status=1");
    }

    private void updateAttachmentStatus(int newStatus, String strExp) {
        updateAttachmentStatus(newStatus, strExp, null);
    }

    private void updateAttachmentStatus(int newStatus, String strExp, String[] args) {
        ContentValues cv = new ContentValues();
        cv.put("attachment_continue_download_status", Integer.valueOf(newStatus));
        StringBuilder where = new StringBuilder();
        where.append("attchment_messageKey").append("=").append(this.message.recordId);
        if (strExp != null) {
            where.append(" AND (").append(strExp).append(")");
        }
        ContentHelper.update(context, context.getContentResolver(),
                MailContract.Attachment.attachmentAllUri, cv, where.toString(), args);
    }

    private void deleteAttachmentRecord(String fileName) {
        long msgId = this.message.recordId;
        ContentHelper.delete(this.context, this.context.getContentResolver(),
                MailContract.Attachment.attachmentAllUri, "attchment_messageKey=" + msgId
                        + " AND location=?", new String[] { fileName });
    }

    private void fetchStructure(MailStore s, RemoteMessage msg) {
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.FetchItem.STRUCTURE);
        s.fetch(msg, fp);
    }

    /**
     * Returns the part's location only when its first store-data header value is still pending;
     * the part is then marked 1 and fetched by reusing and clearing the shared profile. Parts
     * without the header or not requested return null and are skipped.
     */
    private String matchPendingPart(MailStore folder, FetchProfile fp, MessagePart part,
            RemoteMessage msg) {
        String[] metas = part.getHeader("X-Android-Attachment-StoreData");
        if (metas != null) {
            String uid = metas[0];
            if (this.pendingLocations.contains(uid)) {
                updateStatusForLocation(uid, 1);
                fp.clear();
                fp.add(part);
                folder.fetch(msg, fp);
                return uid;
            }
        }
        return null;
    }

    /**
     * Overwrites the existing row for this message and location with the saved attachment's values
     * instead of inserting a new row.
     */
    private void saveAttachmentRecord(long messageKey, Attachment at) {
        if (at != null) {
            Context ctx = this.context;
            ContentResolver resolver = ctx.getContentResolver();
            at.messageKey = messageKey;
            ContentHelper.update(ctx, resolver, MailContract.Attachment.attachmentAllUri,
                    at.toContentValues(), "attchment_messageKey=" + messageKey
                            + " AND location=?", new String[] { at.location });
        }
    }

    @Override
    protected void onFailure(int errorType, String message) {
        int left = 0;
        synchronized (lock2) {
            left = this.pendingLocations.size();
        }
        // Finalises when errorType is 2 or nothing is left pending. For example, with locations
        // "a" and "b" where only "a" was saved, left is 1, so another error type takes the else
        // branch.
        if (2 == errorType || left == 0) {
            this.message.flagLoaded = 1;
            // Rows lacking a file path or display name are dropped first, so they are not counted
            // when setting flagAttachment.
            ContentHelper.delete(this.context, this.context.getContentResolver(),
                    MailContract.Attachment.attachmentAllUri, "attchment_messageKey="
                            + this.message.recordId + " AND (_data IS NULL OR " + "_display_name"
                            + " IS NULL)", null);
            Cursor cursor = this.context.getContentResolver().query(
                    MailContract.Attachment.attachmentAllUri, null, "attchment_messageKey="
                            + this.message.recordId, null, null);
            if (cursor != null) {
                try {
                    int actual = cursor.getCount();
                    if (this.message.attachments != null) {
                        actual += this.message.attachments.size();
                    }
                    // The flag only needs a count above zero; if the query returns null the flag
                    // is left as it was.
                    this.message.flagAttachment = actual > 0;
                } finally {
                    cursor.close();
                }
            }
            this.message.update3(this.context);
        } else {
            if (this.anySaved) {
                this.context.getContentResolver().notifyChange(
                        MailContract.Message2.allSecurityMessageUri, null);
            }
            // Without a connection, unfinished rows become 3 and a failure notice is shown for
            // messages outside folder -5; with a connection they are reset to 0.
            if (!checkConnection()) {
                updateStatusForPending(3);
                if (!this.isDraft) {
                    MessagingNotification.notifyReceiveFailed(this.context, message);
                }
            } else {
                updateStatusForPending(0);
            }
        }

    }

}
