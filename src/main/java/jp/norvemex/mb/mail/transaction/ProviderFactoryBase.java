package jp.norvemex.mb.mail.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.reservation.AbstractMessageTransaction;
import attachment.AttachmentSaver;
import auth.AuthException;
import mail.FetchProfile;
import mail.MessagePart;
import mail.MessageState;
import mail.RemoteMessage;
import mail.util.MessageUtil;
import mime.AttachmentSplitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.PictogramManager;

/**
 * Receives mail from the server inbox into the inbox folder. Kind 1 is automatic (after a push),
 * 2 manual, 3 a retrieval from the server-mail list. Retrieve action type 2 takes every server
 * message not yet stored, the others only unread ones; type 1 leaves attachments on the server,
 * to be fetched later through their location (ContinuousReceiveTransaction).
 */
public class ProviderFactoryBase extends AbstractMessageTransaction {
    private final int retrieveActionType;
    private final String mmsTransactionId;

    public ProviderFactoryBase(Context context, int triggerId, int kind, int retrieveActionType, String mmsTransactionId, int requestType) {
        super(context, triggerId);
        this.transactionType = kind;
        this.retrieveActionType = retrieveActionType;
        this.mmsTransactionId = mmsTransactionId;
        this.status2 = requestType;
        // The server-mail list follows status rows of type 2, the mail lists those of type 1.
        createRecord(kind == 3 ? 2 : 1);
    }

    public ProviderFactoryBase(Context context, int triggerId, int kind, int retrieveActionType, int requestType) {
        this(context, triggerId, kind, retrieveActionType, null, requestType);
    }

    @Override
    protected void execute2() throws AuthException {
        loadFolder();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout(3);
            }
        }, 1200000L);
        folder = openInbox(uriString);
        ArrayList<RemoteMessage> wanted = new ArrayList<>();
        int count = folder.getMessageCount();
        if (count > 0) {
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.FetchItem.ENVELOPE);
            fp.add(FetchProfile.FetchItem.STRUCTURE);
            HashSet<String> stored = loadStoredUids();
            for (RemoteMessage msg : folder.getMessages(1, count, fp)) {
                if (!stored.contains(msg.getUid()) && (retrieveActionType == 2 || !msg.isSet(MessageState.SEEN))) {
                    wanted.add(msg);
                }
            }
        }
        ArrayList<MessagingNotification.MessageInfo> received = new ArrayList<>();
        for (int i = 0; i < wanted.size(); i++) {
            checkStatus();
            this.info.setProgress(i, wanted.size());
            reportStatus(1);
            storeMessage(wanted.get(i), received);
        }
        this.info.setProgress(wanted.size(), wanted.size());
        saveInbox(folder);
        closeStore(folder);
        if (!received.isEmpty()) {
            MessagingNotification.notifyNewMessages(this.context, received);
        }
        this.resultState = 2;
    }

    @Override
    protected void onFailure(int status, String message) {
        // 2 is success and 4 a cancel: neither is a failure to tell of. 6: the Wi-Fi account was refused.
        if (status == 6) {
            MessagingNotification.notifyWifiAccountNotAcquire(this.context);
        } else if (status != 2 && status != 4) {
            MessagingNotification.notifyReceiveFailed(this.context, message);
        }
    }

    private HashSet<String> loadStoredUids() {
        HashSet<String> uids = new HashSet<>();
        Cursor c = this.context.getContentResolver().query(MailContract.Message2.allMessageUri,
                new String[]{"syncServerId"}, "syncServerId IS NOT NULL", null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    uids.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return uids;
    }

    private void storeMessage(RemoteMessage msg, ArrayList<MessagingNotification.MessageInfo> received) {
        MessageDbWrapper message = new MessageDbWrapper();
        AttachmentSaver.loadHeaders(this.context, msg, message);
        message.folderId = -1L;
        message.syncServerId = msg.getUid();
        message.mmsTransId = this.mmsTransactionId;
        message.flagNewArrived = true;
        ArrayList<MessagePart> texts = new ArrayList<>();
        ArrayList<MessagePart> files = new ArrayList<>();
        AttachmentSplitter.splitParts(msg, texts, files);
        AttachmentSplitter.prepareInlineParts(files);
        AttachmentSaver.saveBodyText(message, texts);
        if (message.textContent != null) {
            message.textContent = PictogramManager.decodeCarrierString(MessageUtil.normalizeText(message.textContent));
        }
        message.snippet = message.textContent;
        boolean later = this.retrieveActionType == 1;
        message.attachments = new ArrayList<>();
        for (MessagePart part : files) {
            Attachment attachment = new Attachment();
            try {
                if (later) {
                    AttachmentSaver.describe(attachment, part);
                } else {
                    AttachmentSaver.saveAttachment(this.context, attachment, part);
                }
            } catch (IOException e) {
                throw new AuthException(1, e.getMessage(), e);
            }
            message.attachments.add(attachment);
        }
        message.flagAttachment = !message.attachments.isEmpty();
        message.flagLoaded = later && message.flagAttachment ? 2 : 1;
        message.threadId = EmailProvider.getThreadIdForRecipient(this.context,
                message.primaryPart == null ? "" : message.primaryPart.realAddress);
        if (message.primaryPart != null) {
            if (this.messageDb != null) {
                this.messageDb.applyToMessage(message);
            }
            MessageUtil.fixMessageState(this.context, message);
        }
        MessageUtil.updateReadFlag(this.context, message);
        Uri uri = message.insert2(this.context);
        if (uri != null) {
            received.add(new MessagingNotification.MessageInfo(uri,
                    message.primaryPart == null ? null : message.primaryPart.realAddress, message.timeStamp, message.threadId));
            if (message.flagLoaded == 1) {
                updateServerMessage(folder, msg);
            }
        }
    }
}
