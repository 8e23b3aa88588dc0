/*
 * Holds one message row and moves it between the content provider, a cursor, a Parcel and Java
 * serialization. toContentValues and readFromCursor map the persisted fields. The transient body
 * texts, attachments and address parts are written only by insert2, which builds one
 * ContentProviderOperation batch where every child row back-references the message insert, then
 * copies the new ids back in the same order. loadParts and loadBodyText refill those transient
 * fields from stored rows. updateSecretFlag and getRecipientAddresses both read the address parts
 * to derive flagSecret and the thread recipients, and the static helpers work from a URI or id
 * without an existing instance.
 */
package jp.norvemex.mb.mail.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import app.database.ContentHelper;
import app.database.MessageAddress;
import app.database.MessageBody;
import app.device.SecretManager;

import mail.util.AddressUtil;
import mail.util.FolderCache;
import mail.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;

/**
 * Message record.
 *
 * Besides the message columns it carries the body texts, the attachments and
 * the address parts, which are inserted together in one batch.
 */
public class MessageDbWrapper extends DbRecord implements Parcelable, Serializable {
    /**
     * Persisted fields: each is written by toContentValues, read by readFromCursor by column
     * position and carried through the parcel, so adding one means changing all three in step.
     */
    public String displayName;
    public long timeStamp;
    public String subject;
    public boolean flagRead = false;
    public boolean flagNewArrived = false;
    public int flagLoaded = 0;
    public int flagPriority = 3;
    public int flagSecret = 0;
    public boolean flagAttachment = false;
    public int msgFlags = 0;
    public String syncServerId;
    public long syncServerTimeStamp;
    public String messageId;
    public long folderId;
    public long threadId;
    public boolean locked = false;

    public String serviceCenter;
    public String snippet;
    public int msgType;
    public int status = 0;
    public String mmsTransId;
    public boolean flagDeliveryReport;
    /**
     * Transient, so skipped by Java serialization; neither these nor the other transient fields
     * are written to the parcel. insert2 stores them in their own tables, and loadParts fills the
     * part lists back from a saved message.
     */
    public transient ArrayList<Attachment> attachments = null;
    public transient ArrayList<MessageAddress> inlineParts;
    public transient ArrayList<MessageAddress> relatedParts;
    public transient ArrayList<MessageAddress> mixedParts;
    public transient ArrayList<MessageAddress> otherParts;
    public transient MessageAddress primaryPart;
    public String notifiedNewEmailAddress;
    public int protocol;
    public boolean replyPathPresent;
    public int retryCount;
    public long retryAt;
    
    /**
     * Body texts and the source key go into the body row built by buildInsertOperations, not into
     * the message columns.
     */
    public transient String textReply;
    public transient String htmlReply;
    public transient long sourceMessageKey;
    public transient String introText;
    public transient String htmlContent;
    public transient String textContent;
    /** The source's action type, while a message is imported from the standard messaging app. */
    public transient int actionType;
    /** Read by EmailProvider.importStdMessages, whose result tells notifyUriChanges whether only secure lists changed. */
    public transient int importResult;

    /**
     * The all-messages URI set here is the insert target used by buildInsertOperations and by the
     * plain insert in insert2.
     */
    public MessageDbWrapper() {
        super();
        uri = MailContract.Message2.allMessageUri;
    }

    /**
     * Updates the status of the specified message.
     * 
     * @param messageUri The message uri.
     * @param message_status The new status.
     * @return <code>true</code> if exactly one row was updated.
     */
    public static boolean setStatus(Context ctx, Uri messageUri, int message_status) {
        // Always asks updateStatus to move the folder as well, so status 1 also sets folderId to
        // -2.
        return updateStatus(ctx, messageUri, message_status, true);
    }
    /**
     * Validates the status, optionally moves the message to folder -2 when the status is 1, and
     * reports whether exactly one row changed; zero or several updated rows both give false.
     */
    public static boolean updateStatus(Context ctx, Uri messageUri,
            int message_status, boolean isUpdateFolder) {
        // A null URI is rejected up front with an explicit message rather than failing inside the
        // resolver.
        if (null == messageUri) {
            throw new NullPointerException("messageUri is null");
        }
        // Only the statuses 0 to 4 and 6 to 8 are accepted; 5 or any other value throws before
        // anything is written.
        if (message_status != 0
                && message_status != 3
                && message_status != 4
                && message_status != 2
                && message_status != 1
                && message_status != 6
                && message_status != 7
                && message_status != 8) {
            throw new IllegalArgumentException("Unknow message status " + message_status);
        }

        ContentValues cv = new ContentValues();
        cv.put("status", message_status);
        // The folder change rides in the same ContentValues, so status and folderId are updated in
        // one call; with isUpdateFolder false only the status column changes.
        if (isUpdateFolder) {
            if (message_status == 1) {
                cv.put("folderId", -2L);
            }
        }
        int updateCount = ContentHelper.update(ctx, ctx.getContentResolver(),
                messageUri, cv, null, null);

        if (updateCount != 1) {
            return false;
        }
        return true;
    }
    /**
     * Queries the single id URI with the message column list and builds the record from the first
     * row, returning null when no row matches; the cursor is closed in finally on both paths.
     */
    public static MessageDbWrapper loadById(Context context, long recordId) {
        Uri uri = ContentUris.withAppendedId(MailContract.Message2.allMessageUri,
                recordId);
        Cursor cursor = context.getContentResolver().query(
                uri, MailContract.Message2.messageColumns, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return DbRecord.createFromCursor(cursor, MessageDbWrapper.class);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Writes the message and its body, attachments and address parts in one batch, then copies the
     * new ids back onto the in-memory objects. With no body text, attachments, primary, inline,
     * related, mixed or other parts, it falls back to the plain single-row insert. Returns null when the
     * batch fails.
     */
    @Override
    public Uri insert2(Context context) {
        // Falls back only when every body text is null and every collection is null or empty;
        // introText and sourceMessageKey are not part of this test, so on their own they do not
        // trigger the batch.
        if (this.textContent == null && this.htmlContent == null
                && this.textReply == null && this.htmlReply == null
                && (attachments == null || attachments.isEmpty())
                && primaryPart == null
                && (inlineParts == null || inlineParts.isEmpty())
                && (relatedParts == null || relatedParts.isEmpty())
                && (mixedParts == null || mixedParts.isEmpty())
                && (otherParts == null || otherParts.isEmpty())) {
            return super.insert2(context);
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // buildInsertOperations fills ops in a fixed order (message, body, attachments, primary
        // part, then inline, related, mixed and other parts) and the code below reads results by
        // walking that same order with index i. For example two attachments, a primary part and
        // one inline part give results 0 message, 1 body, 2 and 3 attachments, 4 primary, 5
        // inline.
        buildInsertOperations(context, ops);

        try {
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch("decoremail", ops);
            // The new id is taken from the second path segment of the inserted message URI; a URI
            // whose segments are a table name followed by 42 gives recordId 42.
            recordId = Long.parseLong(results[0].uri.getPathSegments().get(1));
            // results[1] is the body insert
            int i = 2;

            // Attachments
            if (attachments != null) {
                for (Attachment a : attachments) {
                    Uri myPartUri = results[i++].uri;
                    // A null result URI leaves the attachment ids untouched, but messageKey is
                    // still set to the new message id.
                    if (null != myPartUri) {
                        // originalId and recordId both take the new row id, and uri2 keeps the
                        // full row URI.
                        a.originalId = a.recordId = Long.parseLong(myPartUri.getPathSegments().get(1));
                        a.uri2 = myPartUri;
                    }
                    a.messageKey = recordId;
                }
            }

            // The primary part has a result only if it was non-null when the batch was built, so
            // this check must match the one in buildInsertOperations to keep i aligned.
            if (primaryPart != null) {
                Uri myPartUri = results[i++].uri;
                if (null != myPartUri) {
                    primaryPart.recordId = Long.parseLong(myPartUri.getPathSegments().get(1));
                }
                primaryPart.messageId = recordId;
            }

            // Each part list is walked in the order it was added; as with attachments, messageId
            // is set even when no URI came back.
            if (inlineParts != null) {
                for (MessageAddress part : inlineParts) {
                    Uri myPartUri = results[i++].uri;
                    if (null != myPartUri) {
                        part.recordId = Long.parseLong(myPartUri.getPathSegments().get(1));
                    }
                    part.messageId = recordId;
                }
            }

            if (relatedParts != null) {
                for (MessageAddress part : relatedParts) {
                    Uri myPartUri = results[i++].uri;
                    if (null != myPartUri) {
                        part.recordId = Long.parseLong(myPartUri.getPathSegments().get(1));
                    }
                    part.messageId = recordId;
                }
            }

            if (mixedParts != null) {
                for (MessageAddress part : mixedParts) {
                    Uri myPartUri = results[i++].uri;
                    if (null != myPartUri) {
                        part.recordId = Long.parseLong(myPartUri.getPathSegments().get(1));
                    }
                    part.messageId = recordId;
                }
            }

            if (otherParts != null) {
                for (MessageAddress part : otherParts) {
                    Uri myPartUri = results[i++].uri;
                    if (null != myPartUri) {
                        part.recordId = Long.parseLong(myPartUri.getPathSegments().get(1));
                    }
                    part.messageId = recordId;
                }
            }

            // Returns the message row URI; the body and child rows are reflected only through the
            // ids copied above.
            return results[0].uri;
        } catch (RemoteException e) {

        } catch (OperationApplicationException e) {

        }
        // Either batch failure lands here: no ids are copied back and null is returned, though
        // updateSecretFlag has already run and MessageUtil.deleteCameraTempFile has already been
        // called for each attachment while the operations were built.
        return null;
    }

    /**
     * Appends to ops; msgOpIndex is taken as ops.size() - 1 right after the message insert, so the
     * back references point at that insert whatever ops already held.
     */
    private void buildInsertOperations(Context context,
            ArrayList<ContentProviderOperation> ops) {
        ContentProviderOperation.Builder msgbuilder = ContentProviderOperation
                .newInsert(this.uri);
        // flagSecret is recomputed before toContentValues so the message row and every child row
        // built below carry the same value.
        updateSecretFlag(context);
        ops.add(msgbuilder.withValues(this.toContentValues()).build());

        ContentValues values = new ContentValues();
        // The body row always gets flagSecret; each text is added only when non-null, so absent
        // texts are simply left out of the insert.
        values.put("flagSecret", flagSecret);

        if (textContent != null) {
            values.put("textContent", textContent);
        }
        if (htmlContent != null) {
            values.put("htmlContent", htmlContent);
        }
        if (textReply != null) {
            values.put("textReply", textReply);
        }
        if (htmlReply != null) {
            values.put("htmlReply", htmlReply);
        }
        // A sourceMessageKey of zero counts as unset and is not written.
        if (sourceMessageKey != 0) {
            values.put("sourceMessageKey", sourceMessageKey);
        }
        if (introText != null) {
            values.put("introText", introText);
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(MailContract.Body.bodyAllUri);
        builder.withValues(values);

        ContentValues backValues = new ContentValues();
        int msgOpIndex = ops.size() - 1;
        // Back reference: when the batch is applied, body_messageKey is replaced by the id from
        // the message insert result at msgOpIndex.
        backValues.put("body_messageKey", msgOpIndex);
        ops.add(builder.withValueBackReferences(backValues).build());

        if (attachments != null) {
            for (Attachment attachment : attachments) {
                ContentValues attValues = attachment.toContentValues();
                // Each attachment row takes the message's flagSecret, overriding whatever its own
                // values held, and is linked through the attchment_messageKey back reference.
                attValues.put("flagSecret", flagSecret);
                ops.add(ContentProviderOperation
                        .newInsert(MailContract.Attachment.attachmentAllUri)
                        .withValues(attValues)
                        .withValueBackReference("attchment_messageKey",
                                msgOpIndex).build());
                // Called as each operation is built, before the batch is applied, so it runs even
                // if applyBatch later fails.
                MessageUtil.deleteCameraTempFile(attachment);
            }
        }
        // The order of these part blocks must stay as insert2 expects, since it reads the results
        // by position.
        if (primaryPart != null) {
            addPartOperation(ops, msgOpIndex, primaryPart);
        }
        if(inlineParts != null) {
            for (MessageAddress part : inlineParts) {
                addPartOperation(ops, msgOpIndex, part);

            }
        }
        if(relatedParts != null) {
            for (MessageAddress part : relatedParts) {
                addPartOperation(ops, msgOpIndex, part);
            }
        }
        if(mixedParts != null) {
            for (MessageAddress part : mixedParts) {
                addPartOperation(ops, msgOpIndex, part);
                }
        }
        if (otherParts != null) {
            for (MessageAddress part : otherParts) {
                addPartOperation(ops, msgOpIndex, part);

            }
        }
    }

    /**
     * Builds one address insert from the part's own values, overwrites flagSecret with the
     * message's value and links the row to the message through the msg_id back reference.
     */
    private void addPartOperation(ArrayList<ContentProviderOperation> ops, int msgOpIndex, MessageAddress part) {
        ContentValues inlineValues = part.toContentValues();
        inlineValues.put(
                "flagSecret", flagSecret);
        ops.add(ContentProviderOperation
                .newInsert(MailContract.Address.allAddressUri)
                .withValues(inlineValues)
                .withValueBackReference("msg_id",
                        msgOpIndex).build());

    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // A recordId of -1 leaves _id out of the values; any other value is written as the row id.
        if (recordId != -1) {
            values.put("_id", recordId);
        }
        values.put("displayName", displayName);
        values.put("timeStamp", timeStamp);
        values.put("subject", subject);
        // flagRead, flagAttachment and flagDeliveryReport are put as Boolean values, while
        // flagNewArrived, locked and replyPathPresent are converted to 1 or 0 here.
        values.put("flagRead", flagRead);
        values.put("flagNewArrived", flagNewArrived ? 1 : 0);
        values.put("flagLoaded", flagLoaded);
        values.put("flagPriority", flagPriority);
        values.put("flagSecret", flagSecret);
        values.put("flagAttachment", flagAttachment);

        values.put("msg_flags", msgFlags);
        values.put("syncServerId", syncServerId);
        values.put("syncServerTimeStamp", syncServerTimeStamp);
        values.put("messageId", messageId);
        values.put("folderId", folderId);
        values.put("threadId", threadId);
        values.put("locked", locked ? 1 : 0);

        values.put("protocol", protocol);
        values.put("replyPathPresent", replyPathPresent ? 1 : 0);
        values.put("serviceCenter", serviceCenter);
        values.put("msg_type", msgType);
        values.put("snippet", snippet);

        values.put("status", status);
        values.put("mmsTransId", mmsTransId);
        values.put("flagDeliveryReport", flagDeliveryReport);
        values.put("notifiedNewEmailAddress", notifiedNewEmailAddress);
        values.put("retry_count", retryCount);
        values.put("retry_at", retryAt);
        return values;
    }

    /**
     * Rewrites every persisted column of this record through the base update2 with the values from
     * toContentValues.
     */
    public void update3(Context context) {
        super.update2(context, this.toContentValues());
    }

    /**
     * A folderId of -5 selects the spam thread lookup; all other folders use the normal lookup,
     * both keyed by the recipient set from getRecipientAddresses.
     */
    public void updateThreadId(Context context) {
        Set<String> threadIdSet = getRecipientAddresses(context);
        if(folderId == -5L) {
            threadId = EmailProvider.getSpamThreadIdForRecipients(context, threadIdSet);
        } else {
            threadId = EmailProvider.getThreadIdForRecipients(context, threadIdSet);
        }
    }
    
    /**
     * Builds the recipient set for thread lookup from the inline and related parts plus, in
     * folders whose type is neither 2 nor 3, the primary part.
     */
    public Set<String> getRecipientAddresses(Context context) {
        Set<String> threadSet = new HashSet<String>();
        ArrayList<String> addList = new ArrayList<String>();
        if (inlineParts != null) {
            for (MessageAddress messageAddress : inlineParts) {
                MessageUtil.addUniqueAddress(addList, messageAddress.realAddress);
            }
        }
        if (relatedParts != null) {
            for (MessageAddress messageAddress : relatedParts) {
                MessageUtil.addUniqueAddress(addList, messageAddress.realAddress);
            }
        }
        // Becomes true when the primary address already matches an entry, in which case it is not
        // added again.
        boolean isSent = false;
        int addListFolderType = FolderCache.getFolderType(context, folderId);
        for (String addr : addList) {
            if (!TextUtils.isEmpty(addr)) {
                // For folder types other than 2 and 3, addresses that AddressUtil.isLocalAddress
                // accepts are dropped; for those two types every non-empty address is kept.
                if ((addListFolderType != 2 && addListFolderType != 3) && AddressUtil.isLocalAddress(context, addr, true)) {
                     continue;
                }
                threadSet.add(addr);
            }
        }
        
        if(addListFolderType != 2 && addListFolderType != 3) {
            if(primaryPart != null && !TextUtils.isEmpty(primaryPart.realAddress)) {
                // The size test uses addList, taken before local addresses were removed. With
                // exactly one address the set becomes just the primary address: inline a@x with
                // primary c@z gives {c@z}.
                if (addList.size() == 1) {
                    threadSet = new HashSet<String>();
                    threadSet.add(primaryPart.realAddress);
                } else {

                    for (String addr : threadSet) {
                        // && binds tighter than ||, so a match is either a case-insensitive equal
                        // string or two phone numbers that isSameNumber treats as one. For example
                        // set {a@x, b@y} with primary A@x matches a@x and stays two entries; with
                        // primary c@z it grows to three.
                        if (addr.equalsIgnoreCase(primaryPart.realAddress)
                                || AddressUtil.isPhoneNumber(primaryPart.realAddress)
                                && AddressUtil.isPhoneNumber(addr)
                                && AddressUtil.isSameNumber(addr, primaryPart.realAddress)) {
                            isSent = true;
                            break;
                        }
                    }
                    if (!isSent) {
                        threadSet.add(primaryPart.realAddress);
                    }
                }
            } else {
                // Without a usable primary address the collected addresses are discarded and the
                // set holds a single empty string.
                threadSet = new HashSet<String>();
                threadSet.add("");
            }
        }
        return threadSet;
    }
    
    /**
     * Only a saved record can be loaded, otherwise UnsupportedOperationException is thrown; the
     * address rows for recordId are then sorted into the part fields.
     */
    public void loadParts(Context context) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        MessageAddress[] addressList = MessageAddress.queryByMessage(context, recordId);
        distributeParts(addressList);
    }

    public void loadBodyText(Context context) {
        // Only textContent is refreshed; when no body row is found the current value stays.
        MessageBody body = MessageBody.queryByMessageKey(context, recordId);
        if (null != body) {
            textContent = body.textContent;
        }
    }

    /**
     * The four lists are always replaced with new empty ones, even for a null array, but
     * primaryPart is assigned only when a type 0 row appears, so an earlier value survives
     * otherwise and with several type 0 rows the last one wins. Types outside 0 to 4 are dropped.
     */
    private void distributeParts(MessageAddress[] addressList) {
        inlineParts = new ArrayList<MessageAddress>();
        relatedParts = new ArrayList<MessageAddress>();
        mixedParts = new ArrayList<MessageAddress>();
        otherParts = new ArrayList<MessageAddress>();

        if (null != addressList) {
            for (MessageAddress add : addressList) {
                switch (add.addressType) {
                    case 0:
                        primaryPart = add;
                        break;
                    case 1:
                        inlineParts.add(add);
                        break;
                    case 2:
                        relatedParts.add(add);
                        break;
                    case 3:
                        mixedParts.add(add);
                        break;
                    case 4:
                        otherParts.add(add);
                        break;
                }
            }
        }
    }

    /**
     * Reads by column position, so these indexes must match the order of
     * MailContract.Message2.messageColumns; they do not follow field order, e.g. flagNewArrived is
     * 26 and flagSecret 27. Integer flags count as true only when exactly 1, and transient fields
     * are left as they were.
     */
    @Override
    public MessageDbWrapper readFromCursor(Cursor cursor) {
        this.uri = MailContract.Message2.allMessageUri;
        this.recordId = cursor.getLong(0);
        this.displayName = cursor.getString(1);
        this.timeStamp = cursor.getLong(2);
        this.subject = cursor.getString(3);
        this.flagRead = cursor.getInt(4) == 1;
        this.flagNewArrived = cursor.getInt(26) == 1;
        this.flagLoaded = cursor.getInt(5);
        this.flagPriority = cursor.getInt(6);
        this.flagSecret = cursor.getInt(27);
        this.flagAttachment = cursor
                .getInt(7) == 1;
        this.msgFlags = cursor.getInt(8);
        this.syncServerId = cursor.getString(9);
        this.syncServerTimeStamp = cursor.getLong(12);
        this.messageId = cursor.getString(10);
        this.folderId = cursor.getLong(11);
        this.threadId = cursor.getLong(13);
        this.locked = cursor.getInt(14) == 1;
        
        this.protocol = cursor.getInt(15);
        this.replyPathPresent = cursor.getInt(16) == 1;
        this.serviceCenter = cursor.getString(17);
        this.msgType = cursor.getInt(20);
        this.snippet = cursor.getString(18);
        
        this.status = cursor.getInt(19);
        this.mmsTransId = cursor.getString(21);
        this.flagDeliveryReport = cursor.getInt(22) == 1;
        this.notifiedNewEmailAddress = cursor.getString(23);
        this.retryCount = cursor.getInt(24);
        this.retryAt = cursor.getLong(25);
        return this;
    }

    /**
     * Check if we need to mark a message as a secret one because it has sent to
     * a secret address or it is sent by a secret address.
     */
  public void updateSecretFlag(Context context) {
        // With no secret addresses registered, flagSecret keeps its current value. Otherwise it is
        // recomputed: the first secret address in the inline, related or mixed parts sets it to 1,
        // and otherParts are not checked.
        if (!SecretManager.getSecretAddresses().isEmpty()) {
            boolean isSecret = false;
            if (inlineParts != null) {
                for (MessageAddress addr : inlineParts) {
                    isSecret = SecretManager.isSecretAddress(addr.realAddress);
                    if (isSecret) {
                        break;
                    }
                }
            }
            if (relatedParts != null && !isSecret) {
                for (MessageAddress addr : relatedParts) {
                    isSecret = SecretManager.isSecretAddress(addr.realAddress);
                    if (isSecret) {
                        break;
                    }
                }
            }
            if (mixedParts != null && !isSecret) {
                for (MessageAddress addr : mixedParts) {
                    isSecret = SecretManager.isSecretAddress(addr.realAddress);
                    if (isSecret) {
                        break;
                    }
                }
            }
            // The primary address is checked only if no part matched and the folder type is
            // neither 2 nor 3; in a type 2 folder a secret primary address alone gives flagSecret
            // 0.
            if (primaryPart != null && !isSecret) {
                int folderType = FolderCache.getFolderType(context, this.folderId);
                if (folderType != 2 && folderType != 3) {
                    isSecret = SecretManager.isSecretAddress(primaryPart.realAddress);
                }
            }
        flagSecret = isSecret ? 1 : 0;
        }
    }

    //----------------------------------- PARCELABLE ---------------------------------------
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<MessageDbWrapper> CREATOR =
            new Parcelable.Creator<MessageDbWrapper>() {
                @Override
                public MessageDbWrapper createFromParcel(Parcel source) {
                    // Rebuilds through the Parcel constructor, which reads the fields in
                    // writeToParcel's order.
                    return new MessageDbWrapper(source);
                }

                @Override
                public MessageDbWrapper[] newArray(int size) {
                    return new MessageDbWrapper[size];
                }
            };

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor exactly; transient
        // fields are not written, so a parceled message arrives without body texts, attachments or
        // parts.
        dest.writeString(displayName);
        dest.writeLong(timeStamp);
        dest.writeString(subject);
        dest.writeByte((byte) (flagRead ? 1 : 0));
        dest.writeByte((byte) (flagNewArrived ? 1 : 0));
        dest.writeInt(flagLoaded);
        dest.writeInt(flagPriority);
        dest.writeInt(flagSecret);
        dest.writeByte((byte) (flagAttachment ? 1 : 0));
        dest.writeInt(msgFlags);
        dest.writeString(syncServerId);
        dest.writeLong(syncServerTimeStamp);
        dest.writeString(messageId);
        dest.writeLong(folderId);
        dest.writeLong(threadId);
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeInt(protocol);
        dest.writeByte((byte) (replyPathPresent ? 1 : 0));
        dest.writeString(serviceCenter);
        dest.writeInt(msgType);
        dest.writeString(snippet);
        dest.writeInt(status);
        dest.writeString(mmsTransId);
        dest.writeByte((byte) (flagDeliveryReport ? 1 : 0));
        dest.writeString(notifiedNewEmailAddress);
        dest.writeInt(retryCount);
        dest.writeLong(retryAt);
        
        // uri and recordId go last, after all message fields.
        dest.writeParcelable(uri, flags);
        dest.writeLong(recordId);
    }

    /**
     * Reads in the same order writeToParcel wrote; the transient fields keep their defaults, so
     * the part and attachment lists start as null.
     */
    protected MessageDbWrapper(Parcel in) {
        displayName = in.readString();
        timeStamp = in.readLong();
        subject = in.readString();
        flagRead = in.readByte() != 0;
        flagNewArrived = in.readByte() != 0;
        flagLoaded = in.readInt();
        flagPriority = in.readInt();
        flagSecret = in.readInt();
        flagAttachment = in.readByte() != 0;
        msgFlags = in.readInt();
        syncServerId = in.readString();
        syncServerTimeStamp = in.readLong();
        messageId = in.readString();
        folderId = in.readLong();
        threadId = in.readLong();
        locked = in.readByte() != 0;
        
        protocol = in.readInt();
        replyPathPresent = in.readByte() != 0;
        serviceCenter = in.readString();
        msgType = in.readInt();
        snippet = in.readString();
        status = in.readInt();
        mmsTransId = in.readString();
        flagDeliveryReport = in.readByte() != 0;
        notifiedNewEmailAddress = in.readString();
        
        retryCount = in.readInt();
        retryAt = in.readLong();
        
        // Reads uri with the Uri class loader to match the writeParcelable call.
        uri = in.readParcelable(Uri.class.getClassLoader());
        recordId = in.readLong();
    }
}
