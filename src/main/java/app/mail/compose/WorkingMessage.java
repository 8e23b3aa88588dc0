/*
 * Holds the state of one message being composed (recipients, subject, styled body, attachments,
 * priority and delivery-report flag) and turns it into either a stored mail record or one or more
 * SMS messages. Editing methods change the fields, and requiresMms decides the transport. send,
 * saveDraft and discardDraft then build a MessageDbWrapper through buildMessageWrapper or hand the
 * body to SmsMessageSender. Size checks measure an encoded copy of the message against
 * AttachmentSizeLimit before attachments are accepted. A mail send is finished asynchronously: a
 * ContentObserver calls checkSendStatus until the service reports completion. The editable flag
 * gates loading, saving and sending, so each of those runs once until the flag is set back to
 * true.
 */
package app.mail.compose;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.widget.Toast;

import app.reservation.SmsMessageSender;

import mail.util.AddressUtil;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

import limits.AttachmentSizeLimit;

import mail.io.StreamUtils;

import gif.GifDecoder;

import v4.MimeTypeUtils;
import v4.MessageUris;

import app.prefs.ProfileSettingManager;

import app.mail.mime.MessageEncoder;

import app.database.ContentHelper;
import app.database.MessageAddress;
import app.database.MessageBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.html.HtmlConverter;
import jp.norvemex.mb.mail.html.RichTextEditor;
import jp.norvemex.mb.mail.html.StyledTextConverter;
import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.html.style.InlineImageSpan;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.transaction.MailService;
import jp.norvemex.mb.mail.transaction.MessagingNotification;
import jp.norvemex.mb.mail.ui.PictogramManager;

/**
 * Serializable, but the context, resolver, listener, editor, body, subject, draft URI and observer
 * are transient. After Java deserialization they are null and must be restored through setContext,
 * setListener, setEditor and the setters before any method that uses them.
 */
public class WorkingMessage implements Serializable {
    /**
     * Static, so every instance shares it; each constructor call rereads the preference and
     * overwrites the value used by the static segment helpers.
     */
    private static boolean concatenatedSmsEnabled;
    /**
     * Bit set: 1 is set by setMessageType for mail, 2 by setBody when the text exceeds the SMS
     * segment limit, and 4 is added by addDeliveryReportFlag. Any positive value makes requiresMms
     * true unless forceDraft is set, and makes buildMessageWrapper pick type 1 instead of 2.
     */
    private int sendFlags;
    private transient Uri draftUri;
    private ArrayList<String> recipients;
    private ArrayList<String> ccRecipients;
    private ArrayList<String> bccRecipients;
    private transient CharSequence subject;
    private transient AttachmentListener attachmentListener;
    private boolean sendRequested;
    private boolean editable = true;
    /**
     * Record id of the mail currently handed to MailService; -1 means none, and checkSendStatus
     * sets it back to -1 once the send completes.
     */
    private long sendingMailId = -1;

    private boolean forceDraft = false;
    /**
     * 3 is the default; requiresMms treats any other value as needing mail transport when
     * forceDraft is set.
     */
    private int priority = 3;
    /**
     * Created by the field initializer, which Java deserialization does not run, so sendAsSmail
     * recreates it when it is null.
     */
    private transient ContentObserver sendObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfUpdates) {
            checkSendStatus();
        }
    };
    /**
     * Taken from the constructor's isReplyMode argument and only passed on to StyledTextConverter
     * when a stored body is converted to spans.
     */
    private boolean richTextMode;
    private transient Context context;
    private transient ContentResolver contentResolver;
    private transient StateListener listener;
    private transient CharSequence body;
    private transient RichTextEditor editor;
    private ArrayList<Attachment> attachments;
    private boolean deliveryReport;
    /**
     * While true, prepare, reset and addDeliveryReportFlag reload deliveryReport from the
     * preferences; loading a draft clears it so the draft's own flag is kept.
     */
    private boolean reportPrefsLoadable;

    public WorkingMessage(Context context, StateListener listener, RichTextEditor editor, boolean isReplyMode) {
        this.richTextMode = isReplyMode;
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.listener = listener;
        this.body = "";
        this.editor = editor;
        this.attachments = new ArrayList();
        this.deliveryReport = false;
        this.reportPrefsLoadable = true;
        // Refreshes the shared static flag that getMaxSmsSegments reads.
        concatenatedSmsEnabled = PreferenceManager
                .getDefaultSharedPreferences(this.context)
                .getBoolean("pref_key_concatenated_sms", false);
    }

    /**
     * Starts from the image spans in the body, then adds GIF and inline-image spans held in the
     * editor's clipboard buffer. It adds them only when the system clipboard still holds exactly
     * the buffered text, so images that were copied and can still be pasted count as referenced.
     */
    private ArrayList<ReplacementSpan> collectPastedSpans() {
        ArrayList<ReplacementSpan> spans = getImageSpans();

        HashSet<HtmlConverter.SpanRecord> clipboardSpans = RichTextEditor.ClipboardSpanBuffer.getInstance().getSpans2();
        String clipboardText = RichTextEditor.ClipboardSpanBuffer.getInstance().getText2();
        if (!clipboardSpans.isEmpty() && !TextUtils.isEmpty(clipboardText)) {
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!TextUtils.isEmpty(clipboardManager.getText()) && clipboardManager.getText().toString().equals(clipboardText)) {
                for (HtmlConverter.SpanRecord span : clipboardSpans) {
                    if (span.span instanceof GifSpan || span.span instanceof InlineImageSpan) {
                        spans.add((ReplacementSpan) span.span);
                    }
                }
            }
        }

        return spans;
    }

    /**
     * Sums the sizes of attachments without a content id, that is regular file attachments,
     * skipping the excluded one by identity. For example, files of 200000 and 300000 bytes with
     * the second excluded give 200000.
     */
    private int totalSizeExcept(Attachment exclusion) {
        int total = 0;
        Iterator<Attachment> iterator = attachments.iterator();
        while (iterator.hasNext()) {
            Attachment attachment = iterator.next();
            if (attachment != exclusion && !attachment.hasContentId()) {
                total = (int) (total + attachment.size);
            }
        }
        return total;
    }

    /**
     * Starts from the length of the body in its sent form (HTML when styled) and adds the size of
     * each content-id attachment that a span in the body still references. Unreferenced inline
     * images and regular files are not counted.
     */
    private int getTotalSize() {
        int total = getBodyText().length();
        ArrayList<ReplacementSpan> spans = getImageSpans();
        synchronized (attachments) {
            for (Attachment attachment : attachments) {
                if (attachment.hasContentId() && !isStandaloneAttachment(attachment, spans)) {
                    total = (int) (total + attachment.size);
                }
            }
        }
        return total;
    }

    /**
     * With an excluded attachment, the attachment is removed before measuring and put back at its
     * old index, so the list order that buildMessageWrapper relies on is kept.
     */
    private int measureEncodedSize(boolean excludeStandalone, Attachment excludedAttachment) {
        if (excludedAttachment == null) {
            MessageDbWrapper wrapper = buildMessageWrapper(false, excludeStandalone, true, 0);
            return MessageEncoder.measureMessage(context, wrapper, false);
        }
        int index = attachments.indexOf(excludedAttachment);
        if (index != -1) {
            attachments.remove(excludedAttachment);
        }

        MessageDbWrapper wrapper = buildMessageWrapper(false, excludeStandalone, true, 0);
        int encodedSize = MessageEncoder.measureMessage(context, wrapper, false);

        if (index != -1) {
            attachments.add(index, excludedAttachment);
        }

        return encodedSize;
    }

    /**
     * Snapshots the current fields into a new record. includeThreadId resolves a thread from the
     * To and Cc addresses, and the third flag is forwarded to HtmlConverter.toHtml. A msgType of 0
     * means the type is derived from sendFlags.
     */
    private MessageDbWrapper buildMessageWrapper(boolean includeThreadId, boolean removeStandaloneAttachments,
                                                 boolean italizeUnderSize, int msgType) {
        MessageDbWrapper wrapper = new MessageDbWrapper();

        wrapper.flagDeliveryReport = this.deliveryReport;
        wrapper.primaryPart = null;
        // To, Cc and Bcc addresses are tagged with address types 1, 2 and 3, the same codes
        // loadMessageInternal switches on when reading them back.
        wrapper.inlineParts = MessageAddress.fromAddresses(this.recipients, 1);
        wrapper.relatedParts = MessageAddress.fromAddresses(this.ccRecipients, 2);
        wrapper.mixedParts = MessageAddress.fromAddresses(this.bccRecipients, 3);
        wrapper.subject = this.subject != null ? this.subject.toString() : null;
        wrapper.flagPriority = this.priority;
        // A body that HtmlConverter judges plain is stored only as text; a styled body gets both
        // an HTML part and a plain-text rendering.
        if (HtmlConverter.isPlainText(this.body, this.editor.getBackgroundColor())) {
            wrapper.textContent = this.body.toString();
        } else {
            String charset = new ProfileSettingManager(context).getComposeCharset();
            wrapper.htmlContent = HtmlConverter.toHtml(this.body, this.editor.getBackgroundColor(),
                    this.editor.getTextColors().getDefaultColor(), italizeUnderSize, charset);
            wrapper.textContent = HtmlConverter.toPlainString(this.body);
        }
        wrapper.flagRead = true;
        wrapper.folderId = -3L;
        wrapper.timeStamp = System.currentTimeMillis();
        if (includeThreadId) {
            wrapper.threadId = getThreadId();
        }
        wrapper.attachments = new ArrayList();
        int count = this.attachments.size();
        ArrayList<ReplacementSpan> spans = getImageSpans();
        for (int i = 0; i < count; i++) {
            Attachment attachment = this.attachments.get(i);
            // When standalone attachments are removed, only referenced inline images and regular
            // files are kept. Otherwise the last attachment is kept even if it is an unreferenced
            // image; for example, with three attachments where the third is standalone, the third
            // is still included.
            if (removeStandaloneAttachments ? !isStandaloneAttachment(attachment, spans) : i == count - 1 || !isStandaloneAttachment(attachment, spans)) {
                wrapper.attachments.add(attachment);
            }
        }
        if (wrapper.attachments.size() > 0) {
            wrapper.flagAttachment = true;
        } else {
            wrapper.flagAttachment = false;
        }
        if (msgType != 0) {
            wrapper.msgType = msgType;
        } else {
            // Example: sendFlags 0 gives type 2, whose snippet is the body text; sendFlags 1 or 2
            // gives type 1, whose snippet is the subject.
            wrapper.msgType = this.sendFlags <= 0 ? 2 : 1;
        }
        wrapper.snippet = wrapper.msgType == 2 ? wrapper.textContent : wrapper.subject;
        return wrapper;
    }

    /**
     * Cuts a body down to what fits in one SMS, first by the platform split and then by whole
     * sentences of the second part.
     */
    public static CharSequence truncateToOneSegment(CharSequence body) {
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        // The fourth value from calculateLength is the code unit size; 1 means the GSM 7-bit
        // alphabet (160 characters per single SMS), anything else uses the 70-character limit.
        int[] length = SmsMessage.calculateLength(body, false);
        boolean isGsm = length[3] == 1;
        int segmentSize = isGsm ? 160 : 70;

        ArrayList<String> parts = SmsManager.getDefault().divideMessage(body.toString());
        StringBuilder builder = new StringBuilder();
        // The first split part is always kept, even when it alone is longer than segmentSize.
        builder.append(parts.get(0));

        if (parts.size() > 1) {
            String rest = parts.get(1);
            if (rest != null) {
                // append whole pieces of the second part while they still fit into one segment
                while (true) {
                    String sentence = MessageUtil.getFirstSentence(rest);
                    int idx = sentence.length();
                    // Example: with a 153-character first part and a 160 limit, a 5-character
                    // sentence is appended (158), and a following 4-character one would give 162,
                    // so the loop stops there.
                    if (builder.length() + idx > segmentSize) {
                        break;
                    }
                    builder.append(sentence);
                    int oldLen = rest.length();
                    // The sentence was the whole remaining text, so nothing is left to take.
                    if (oldLen == idx) {
                        break;
                    }
                    rest = rest.substring(idx, oldLen);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns the body in the form measured by getTotalSize: plain text as is, styled text as HTML
     * built with the current editor colours and the compose charset.
     */
    private CharSequence getBodyText() {
        CharSequence html;
        if (this.body == null) {
            return "";
        }
        if (HtmlConverter.isPlainText(this.body, editor.getBackgroundColor())) {
            html = this.body.toString();
        } else {
            String charset = new ProfileSettingManager(context).getComposeCharset();
            html = HtmlConverter.toHtml(this.body, editor.getBackgroundColor(), this.editor.getTextColors().getDefaultColor(),
                    true, charset);
        }
        return html;
    }

    /**
     * Keeps as many whole platform-split parts as getMaxSmsSegments allows; example: 12 parts with
     * a limit of 10 keep the first 10, and any limit of 1 keeps only the first part.
     */
    public static CharSequence truncateToSegments(CharSequence body) {
        if (TextUtils.isEmpty(body)) {
            return "";
        }
        ArrayList<String> parts = SmsManager.getDefault().divideMessage(body.toString());
        StringBuffer buffer = new StringBuffer();
        int count = Math.min(getMaxSmsSegments(), parts.size());
        for (int idx = 0; idx < count; idx++) {
            buffer.append(parts.get(idx));
        }
        return buffer;
    }

    /**
     * Upserts one recent-recipient row per address with the same timestamp and type 0, keyed by
     * the address; duplicate addresses across To, Cc and Bcc are written again, not merged.
     */
    private void updateRecentContacts() {
        long lastUseTime = System.currentTimeMillis();
        ArrayList<String> sendto = getAllRecipients();
        for (String number : sendto) {
            ContentValues values = new ContentValues(3);
            values.put("phone_number", number);
            values.put("last_used_time", lastUseTime);
            values.put("type", Integer.valueOf(0));
            ContentHelper.upsert(context, contentResolver, MailContract.RecentRecipients.contentUri,
                    values, number, null);
        }
    }

    /**
     * Bcc addresses are left out of the thread lookup, and the set collapses addresses that appear
     * in both To and Cc.
     */
    private long getThreadId() {
        ArrayList<String> toAddrs = getRecipients();
        ArrayList<String> ccAddrs = getCcRecipients();
        Set<String> refs = new HashSet();
        refs.addAll(toAddrs);
        refs.addAll(ccAddrs);
        long threadId = EmailProvider.getThreadIdForRecipients(this.context, refs);
        return threadId;
    }

    /**
     * 10 parts when the platform helper reports support and the concatenated-SMS preference was on
     * at construction, otherwise 1.
     */
    public static int getMaxSmsSegments() {
        if (MessageUtil.isSupported() && concatenatedSmsEnabled) {
            return 10;
        }
        return 1;
    }

    /**
     * Only GifSpan and InlineImageSpan count; other replacement spans in the body are ignored, and
     * a non-spannable or empty body yields an empty list.
     */
    private ArrayList<ReplacementSpan> getImageSpans() {
        ArrayList<ReplacementSpan> result = new ArrayList();
        if (!TextUtils.isEmpty(body) && (body instanceof Spannable)) {
            Spannable spanText = (Spannable) body;
            int end = body.length();
            ReplacementSpan[] spans = spanText.getSpans(0, end, ReplacementSpan.class);
            for (ReplacementSpan span : spans) {
                if (span instanceof GifSpan || span instanceof InlineImageSpan) {
                    result.add(span);
                }
            }
        }
        return result;
    }

    /**
     * True when any attachment would be sent: a regular file or an inline image still referenced
     * from the body; null entries are skipped.
     */
    private boolean hasUnsentAttachments() {
        if (this.attachments == null) {
            return false;
        }
        ArrayList<ReplacementSpan> spans = getImageSpans();
        for (Attachment attachment : this.attachments) {
            if (attachment != null && !isStandaloneAttachment(attachment, spans)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMultipartSms(CharSequence body) {
        // Bodies of 35 characters or fewer are never treated as multipart, even if calculateLength
        // would count more than one part.
        return !TextUtils.isEmpty(body) && body.length() > 35 && SmsMessage.calculateLength(body, false)[0] > 1;
    }

    /**
     * Example: a body of 400 GSM characters splits into 3 parts, which exceeds a limit of 1 but
     * not a limit of 10.
     */
    public static boolean exceedsSegmentLimit(CharSequence body) {
        return !TextUtils.isEmpty(body)
                && body.length() > 35
                && SmsMessage.calculateLength(body, false)[0] > getMaxSmsSegments();
    }

    /**
     * Standalone means an inline image (it has a content id) that no GIF or inline-image span in
     * the body points to by identity. Regular files are never standalone, and with no spans at all
     * every content-id attachment is.
     */
    private boolean isStandaloneAttachment(Attachment attachment, ArrayList<ReplacementSpan> imageSpans) {
        if (!attachment.hasContentId()) {
            return false;
        }
        if (imageSpans == null || imageSpans.isEmpty()) return true;

        for (ReplacementSpan span : imageSpans) {
            if (span instanceof GifSpan) {
                if (attachment == ((GifSpan) span).getAttachment()) {
                    return false;
                }
            } else if (span instanceof InlineImageSpan && attachment == ((InlineImageSpan) span).getAttachment()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects a regular file at once when it and the other regular files would reach the total
     * size cap. Otherwise it adds the attachment and measures the encoded message. If that is over
     * the encoded limit, it shrinks the image by the overshoot and measures again, keeping the
     * attachment only when the result fits.
     */
    private boolean tryAddAttachment(Attachment attachment, Attachment excludedAttachment) {
        if (!(!attachment.hasContentId() && totalSizeExcept(excludedAttachment) + attachment.size >= AttachmentSizeLimit.getMaxAttachmentsSize())) {
            this.attachments.add(attachment);
            int encodedSize = measureEncodedSize(false, excludedAttachment);
            if (encodedSize > AttachmentSizeLimit.getMaxEncodedSize()) {
                this.attachments.remove(attachment);
                // Target size is the attachment size minus the overshoot; example: a 300000-byte
                // image with an encoded size of 1100000 against a 1000000 limit gets a target of
                // 200000.
                int maxSize = ((int) attachment.size) - (encodedSize - AttachmentSizeLimit.getMaxEncodedSize());
                if (maxSize > 0 && shrinkAttachmentImage(attachment, maxSize)) {
                    this.attachments.add(attachment);
                    if (measureEncodedSize(false, excludedAttachment) > AttachmentSizeLimit.getMaxEncodedSize()) {
                        this.attachments.remove(attachment);
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // No null check here, so a listener must be set before attachments are added.
            this.listener.onAttachmentsChanged();
            return true;
        }


        return false;
    }

    /**
     * Given a cursor index, moves it back to the start of a flag emoji or two-character carrier
     * pictogram that contains it, so the index never falls inside one. Each check only runs when
     * the substring bounds fit.
     */
    public static int findEmojiStart(CharSequence text, int index) {
        String str;
        if (index > 0 && index <= text.length() - 3) {
            str = text.toString();
            // Checks a four-character sequence from the set starting one before the index;
            // example: a flag at positions 3 to 6 and index 5 match in the next check, which
            // starts two before and returns 3.
            if (PictogramManager.FLAG_EMOJI_SET.contains(str.substring(index - 1, index + 3))) {
                return index - 1;
            }
        }
        if (index > 1 && index <= text.length() - 2) {
            str = text.toString();
            if (PictogramManager.FLAG_EMOJI_SET.contains(str.substring(index - 2, index + 2))) {
                return index - 2;
            }
        }
        if (index > 2 && index <= text.length() - 1) {
            str = text.toString();
            if (PictogramManager.FLAG_EMOJI_SET.contains(str.substring(index - 3, index + 1))) {
                return index - 3;
            }
        }
        if (index > 0 && index < text.length()) {
            str = text.toString();
            // Last, a two-character carrier pictogram starting one before the index; if nothing
            // matches, the index is returned unchanged.
            if (PictogramManager.getCarrierMap().containsKey(str.substring(index - 1, index + 1))) {
                return index - 1;
            }
        }
        return index;
    }

    /**
     * Removes unsaved inline images. With becauseOfRecipient every unsaved content-id attachment
     * goes; otherwise only those no span references. contentIdOnly widens the referenced set with
     * clipboard spans so images waiting to be pasted survive.
     */
    private void discardAttachments(boolean becauseOfRecipient, boolean contentIdOnly) {
        ArrayList<ReplacementSpan> spans = contentIdOnly ? collectPastedSpans() : getImageSpans();
        List<Attachment> discards = new ArrayList();
        for (Attachment attachment : this.attachments) {
            // Regular files and already saved attachments are never discarded here.
            if (!attachment.isSaved() && attachment.hasContentId() && (becauseOfRecipient || isStandaloneAttachment(attachment, spans))) {
                deleteAttachment(attachment);
                discards.add(attachment);
                if (this.attachmentListener != null) {
                    this.attachmentListener.onAttachmentRemoved(attachment);
                }
            }
        }
        // Removal is collected and done after the loop, because removing from the list while
        // iterating it would throw ConcurrentModificationException.
        this.attachments.removeAll(discards);
    }

    /**
     * Returns true only when a supported, non-GIF image could be re-encoded within maxSize; the
     * attachment then points at the new file and its previous local file is deleted.
     */
    private boolean shrinkAttachmentImage(Attachment attachment, int maxSize) {
        boolean isSupportedMime = MimeTypeUtils.isSupportedAttachment(attachment.mimeType, attachment.displayName);
        if (isSupportedMime) {
            InputStream srcFileStream = null;
            if (attachment.uri2 == null) {
                return false;
            }
            boolean isGif = false;
            try {
                srcFileStream = this.context.getContentResolver().openInputStream(attachment.uri2);
                // The stream is opened only to sniff the GIF header and is closed on every path; a
                // missing source returns false, and any other error is rethrown after closing.
                isGif = GifDecoder.isGif(srcFileStream);
            } catch (FileNotFoundException e) {
                if (srcFileStream != null) {
                    try {
                        srcFileStream.close();
                    } catch (IOException ignored) {
                    }
                }
                return false;
            } catch (Throwable error) {
                if (srcFileStream != null) {
                    try {
                        srcFileStream.close();
                    } catch (IOException ignored) {
                    }
                }
                throw error;
            }
            if (srcFileStream != null) {
                try {
                    srcFileStream.close();
                } catch (IOException ignored) {
                }
            }
            // GIFs are not resized, so an oversized GIF makes tryAddAttachment reject the
            // attachment.
            if (isGif) {
                return false;
            }
            File f = MessageUtil.getResizedImageFile(this.context, AttachmentSizeLimit.getMaxImageWidth(),
                    AttachmentSizeLimit.getMaxImageHeight(), maxSize, attachment,
                    10);
            if (f == null) {
                return false;
            }
            if (attachment.filePath != null) {
                File oldFile = new File(attachment.filePath);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }
            attachment.filePath = f.getAbsolutePath();
            return true;
        }
        return false;
    }

    /**
     * Deletes each attachment's file or record and empties the list, under the list's lock as
     * getTotalSize uses.
     */
    private void clearAttachments() {
        synchronized (this.attachments) {
            for (Attachment attachment : this.attachments) {
                deleteAttachment(attachment);
            }
            this.attachments.clear();
        }
    }

    /**
     * Fallback when an SMS cannot be sent: stores the message as a type-2 record with status 3 and
     * raises the send-failed notification.
     */
    private void saveAsDraft() {
        persistAttachments();
        MessageDbWrapper wrapper = buildMessageWrapper(true, true, false, 2);
        wrapper.status = 3;
        this.draftUri = wrapper.insert2(context);
        MessagingNotification.notifySendFailedDefault(context, true, null);
    }

    private void clearSubject() {
        setSubject("");
    }

    /**
     * Copies a saved attachment's file to a new name built from the current time and the encoded
     * display name. It then detaches it from its stored record by setting both ids to -1, so later
     * changes do not touch the source message's data.
     */
    private void backupAttachment(Attachment attachment) {
        String path = attachment.filePath;
        if (path != null) {
            File srcFile = EmailProvider.getFileForPath(this.context, path);
            File newFile = EmailProvider.getAttachmentFile(this.context,
                    (System.currentTimeMillis() + MessageUtil.encodeFileName(attachment.displayName)).toString());
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                newFile.createNewFile();
                fis = new FileInputStream(srcFile);
                fos = new FileOutputStream(newFile);
                // The size is updated to the number of bytes actually copied; if the copy fails,
                // the IOException is logged and the attachment keeps its old file and ids.
                attachment.size = StreamUtils.copy(fis, fos);
                attachment.recordId = -1;
                attachment.originalId = -1;
                attachment.attachFile(newFile);
            } catch (IOException e) {
                Log.e("WorkingMessage", "IOException caught while create new file", e);
            } finally {
                StreamUtils.closeQuietly(fis);
                StreamUtils.closeQuietly(fos);
            }
        }
    }

    /**
     * Stores the message as a type-1 record with status 6, asks MailService to send that record
     * id, and then watches the messages provider. Each change there runs checkSendStatus until the
     * send completes.
     */
    private void sendAsSmail() {
        persistAttachments();
        MessageDbWrapper wrapper = buildMessageWrapper(true, true, true, 1);
        wrapper.status = 6;
        wrapper.insert2(context);
        this.draftUri = wrapper.getUri();
        Intent intent = new Intent("jp.norvemex.mb.decoremail.SEND_MAIL");
        intent.setClassName(this.context, MailService.class.getName());
        intent.putExtra("mail_id", wrapper.recordId);
        if (this.sendRequested) {
            // request_type 4 is only added when the caller asked for an explicit send.
            intent.putExtra("request_type", 4);
        }
        ServiceStarter.startService2(this.context, intent);
        this.sendingMailId = wrapper.recordId;
        if (this.sendObserver == null) {
            this.sendObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfUpdates) {
                    checkSendStatus();
                }
            };
        }
        // Registered with descendants, so changes to any row under the messages URI trigger a
        // status check; checkSendStatus unregisters it.
        this.context.getContentResolver().registerContentObserver(MessageUris.CONTENT_URI, true, this.sendObserver);
    }

    /**
     * Sends the body as SMS to every To, Cc and Bcc address, first trimming it to the allowed
     * number of segments.
     */
    private void sendAsSms() {
        ArrayList<String> recipients = getAllRecipients();
        String[] smsDestination = new String[recipients.size()];
        long threadId = getThreadId();
        if (exceedsSegmentLimit(this.body)) {
            if (getMaxSmsSegments() == 1) {
                this.body = truncateToOneSegment(this.body);
            } else {
                this.body = truncateToSegments(this.body);
            }
        }
        SmsMessageSender sender;
        try {
            sender = new SmsMessageSender(this.context, (String[]) recipients.toArray(smsDestination),
                    this.body.toString(), threadId, this.deliveryReport, 0);
            sender.setInitialized(this.sendRequested);
            List<Uri> messageUris = sender.getUris();
            // The previous draft row is deleted only after the sender has been built, so a
            // constructor failure still leaves the draft in place for saveAsDraft.
            if (this.draftUri != null) {
                ContentHelper.deleteByUri(this.context, this.contentResolver, this.draftUri,
                        null, null);
            }
            // The draft URI now points at the last message row the sender created.
            this.draftUri = (Uri) messageUris.get(messageUris.size() - 1);
        } catch (IllegalArgumentException e) {
            saveAsDraft();
            updateRecentContacts();
            if (this.listener != null) {
                this.listener.onSendFinished(false, this.sendRequested, true);
            }
            return;
        }
        final SmsMessageSender sender2 = sender;
        // Sending runs on a new thread, so onSendFinished is called from that thread, not from the
        // thread that called send.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = false;
                try {
                    sender2.sendMessage(-1, true);
                    succeeded = true;
                } catch (IllegalArgumentException e) {
                    // An argument failure during sending falls back to a stored draft; other
                    // exceptions are only logged and reported as a failed send.
                    saveAsDraft();
                } catch (Exception ex) {
                    Log.e("WorkingMessage", "Failed to send SMS message", ex);
                }
                updateRecentContacts();
                if (WorkingMessage.this.listener != null) {
                    WorkingMessage.this.listener.onSendFinished(succeeded, WorkingMessage.this.sendRequested, true);
                }
            }
        }).start();
    }

    /**
     * Replaces the body with the editor's HTML trimmed to the SMS segment limit and clears the
     * editor's undo history, so undo cannot bring back the trimmed text.
     */
    private void syncBodyFromEditor() {
        CharSequence html = this.editor.getHtml();
        if (!TextUtils.isEmpty(html)) {
            if (getMaxSmsSegments() == 1) {
                html = truncateToOneSegment(html);
            } else {
                html = truncateToSegments(html);
            }
        }
        this.body = html;
        this.editor.clearUndoHistory();
    }

    /**
     * Moves the attachment's file to a fresh time-based name and points the attachment at it; a
     * failure to create the target is logged and the rename is still attempted.
     */
    private void renameAttachmentFile(Attachment attachment) {
        String path = attachment.filePath;
        if (path != null) {
            File srcFile = EmailProvider.getFileForPath(this.context, path);
            File newFile = EmailProvider.getAttachmentFile(this.context,
                    (System.currentTimeMillis() + MessageUtil.encodeFileName(attachment.displayName)).toString());
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                Log.e("create file", e.getMessage(), e);
            }
            srcFile.renameTo(newFile);
            attachment.attachFile(newFile);
        }
    }

    /**
     * With an existing draft, saved and persisted attachments get their files moved and the old
     * draft row is deleted, so the following insert replaces it instead of duplicating it. Without
     * a draft, only persisted attachments are moved, and their old record is removed.
     */
    private void persistAttachments() {
        if (this.draftUri != null) {
            for (Attachment attachment : this.attachments) {
                if (attachment.isSaved() || attachment.isPersisted()) {
                    renameAttachmentFile(attachment);
                }
            }
            ContentHelper.deleteByUri(this.context, this.contentResolver, this.draftUri, null, null);
            return;
        }
        for (Attachment attachment : this.attachments) {
            if (attachment.isPersisted()) {
                renameAttachmentFile(attachment);
                deleteAttachment(attachment);
            }
        }
    }

    /**
     * Saved or persisted attachments are removed through the content provider by their URI; others
     * only have their local file deleted. Any camera temp file is cleaned up in both cases.
     */
    private void deleteAttachment(Attachment attachment) {
        String path;
        if (attachment.isSaved() || attachment.isPersisted()) {
            ContentHelper.deleteByUri(this.context, this.contentResolver, attachment.getUri(),
                    null, null);
        } else {
            path = attachment.filePath;
            if (path != null) {
                File file = EmailProvider.getFileForPath(this.context, path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        MessageUtil.deleteCameraTempFile(attachment);
    }

    /**
     * Prepares the fields for SMS: keeps only To entries that are phone numbers, then only the
     * first of those, and empties Cc and Bcc. Example: ["a@x", "0901", "0802"] becomes ["0901"].
     */
    private void sanitizeRecipients() {
        if (this.recipients != null) {
            Iterator<String> iterator = this.recipients.iterator();
            while (iterator.hasNext()) {
                String address = iterator.next();
                if (!AddressUtil.isPhoneNumber(address)) {
                    iterator.remove();
                }
            }
            while (this.recipients.size() > 1) {
                this.recipients.remove(1);
            }
        }
        if (this.ccRecipients != null) {
            this.ccRecipients.clear();
        }
        if (this.bccRecipients != null) {
            this.bccRecipients.clear();
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public ArrayList<Attachment> getAttachments() {
        return this.attachments;
    }

    public void setDeliveryReport(boolean deliveryReport) {
        this.deliveryReport = deliveryReport;
    }

    public ArrayList<String> getBccRecipients() {
        if (this.bccRecipients == null) {
            this.bccRecipients = new ArrayList();
        }
        return this.bccRecipients;
    }

    public void setSubject(CharSequence subject) {
        this.subject = subject;
    }

    public ArrayList<String> getCcRecipients() {
        if (this.ccRecipients == null) {
            this.ccRecipients = new ArrayList();
        }
        return this.ccRecipients;
    }

    public void setBody(CharSequence body) {
        this.body = body;
        // Bit 2 is set only while no other flag is set, and the listener hears about it once;
        // nothing here clears it again, while reset sets sendFlags back to 0.
        if (this.sendFlags == 0 && exceedsSegmentLimit(body)) {
            this.sendFlags |= 2;
            if (this.listener != null) {
                this.listener.onSizeLimitChanged(true);
            }
        }
    }

    /**
     * 2 sends as SMS; any other type sets the mail bit (1), so requiresMms holds.
     */
    public void setMessageType(int messageType) {
        if (messageType == 2) {
            this.sendFlags &= ~1;
        } else {
            this.sendFlags |= 1;
        }
    }

    /**
     * Readies a new message: it is editable and carries the delivery-report setting.
     */
    public void prepare() {
        this.editable = true;
        if (this.reportPrefsLoadable) {
            loadDeliveryReportPref();
        }
    }

    public void setRecipients(ArrayList<String> recipients) {
        if (recipients != null) {
            this.recipients = recipients;
        }
    }

    public void addDeliveryReportFlag() {
        // Added, not OR-ed, so each call raises sendFlags by another 4.
        this.sendFlags += 4;
        if (this.reportPrefsLoadable) {
            loadDeliveryReportPref();
        }
    }

    /**
     * Order matters: recipients and subject are trimmed to SMS form before the body is resynced
     * from the editor, and attachment files are deleted along with the list.
     */
    public void reset() {
        this.sendFlags = 0;
        sanitizeRecipients();
        clearSubject();
        syncBodyFromEditor();
        clearAttachments();
        if (this.reportPrefsLoadable) {
            loadDeliveryReportPref();
        }
    }

    /**
     * Space left for a regular attachment, ignoring att itself, capped by the profile's image
     * limit; example: limit 500000, cap 1000000 and 700000 bytes of other files give 300000.
     */
    public int getRemainingSizeFor(Attachment att) {
        return Math.min(new ProfileSettingManager(this.context).getImageLimitation(),
                AttachmentSizeLimit.getMaxAttachmentsSize() - totalSizeExcept(att));
    }

    /**
     * Same cap applied to the referenced inline images plus the body text, against the total-size
     * limit instead of the attachments limit.
     */
    public int getRemainingSize() {
        return Math.min(new ProfileSettingManager(this.context).getImageLimitation(),
                AttachmentSizeLimit.getMaxTotalSize() - getTotalSize());
    }

    public StateListener getListener() {
        return this.listener;
    }

    public Uri getDraftUri() {
        return this.draftUri;
    }

    public void setReportPrefsLoadable(boolean reportPrefsLoadable) {
        this.reportPrefsLoadable = reportPrefsLoadable;
    }

    public int getPriority() {
        return this.priority;
    }

    public CharSequence getSubject() {
        return this.subject;
    }

    public CharSequence getBody() {
        return this.body;
    }

    /**
     * Lazily creates the list, so callers can add to the returned list directly.
     */
    public ArrayList<String> getRecipients() {
        if (this.recipients == null) {
            this.recipients = new ArrayList();
        }
        return this.recipients;
    }

    public boolean hasContent() {
        return hasSubject() || hasBody() || hasUnsentAttachments();
    }

    public boolean hasSubject() {
        return !TextUtils.isEmpty(this.subject);
    }

    public boolean hasBody() {
        return !TextUtils.isEmpty(this.body);
    }

    /**
     * The list's own contains already uses equals; the loop gives the same answer by calling
     * equals on each listed element.
     */
    public boolean containsAttachment(Attachment attachment) {
        if (this.attachments.contains(attachment)) {
            return true;
        }
        for (Attachment att : this.attachments) {
            if (att.equals(attachment)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        // Calling getRecipients here creates the To list if it was null.
        return getRecipients().size() <= 0 && TextUtils.isEmpty(this.body);
    }

    /**
     * Without forceDraft, only sendFlags decides. With it, the message needs mail transport when
     * any feature SMS cannot carry is present: a subject, Cc or Bcc, non-default priority, several
     * recipients, or an address that is not a phone number. Styled text, too many segments or any
     * sent attachment also count.
     */
    public boolean requiresMms() {
        if (!this.forceDraft) {
            return this.sendFlags > 0;
        } else if (!TextUtils.isEmpty(this.subject) || getCcRecipients().size() > 0 || getBccRecipients().size() > 0 || 3 != this.priority) {
            return true;
        } else {
            if (getRecipients().size() > 1) {
                return true;
            }
            if (1 == this.recipients.size()) {
                String address = (String) this.recipients.get(0);
                if (AddressUtil.isEmailAddress(address)
                        || !AddressUtil.isPhoneNumber(AddressUtil.digitsOnly(address))) {
                    return true;
                }
            }
            if (!HtmlConverter.isPlainText(this.body, this.editor.getBackgroundColor())) {
                return true;
            }
            if (exceedsSegmentLimit(this.body)) {
                return true;
            }
            int count = this.attachments.size();
            ArrayList<ReplacementSpan> spans = getImageSpans();
            for (int i = 0; i < count; i++) {
                // isStandaloneAttachment is false for regular files, so any file attachment or
                // referenced inline image makes this true.
                if (!isStandaloneAttachment((Attachment) this.attachments.get(i), spans)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isOverSizeLimit() {
        // Measures with unreferenced inline images left out, as they would be when saved or sent.
        return measureEncodedSize(true, null) > AttachmentSizeLimit.getMaxEncodedSize();
    }

    public boolean getDeliveryReport() {
        return this.deliveryReport;
    }

    public boolean addAttachment(Attachment attachment) {
        return tryAddAttachment(attachment, null);
    }

    public boolean isEditable() {
        return this.editable;
    }

    /**
     * Prepends content to the body while keeping it within the mail size limits, using the
     * editor's colours and the given title for the size checks.
     */
    public void prependText(String content, String title) {
        boolean isTruncated;
        String replacedContent;
        if (this.body instanceof SpannableStringBuilder) {
            // insert changes the current body builder in place, so the body already holds the new
            // text even on the paths that reassign it later.
            SpannableStringBuilder builder = ((SpannableStringBuilder) this.body).insert(0, content);
            if (!MessageUtil.isOverSizeText(this.context, builder, this.editor.getBackgroundColor(),
                    this.editor.getTextColors().getDefaultColor(), title)) {
                // Only the attachments push it over, so the styled text is kept if dropping images
                // is enough.
                if (!MessageUtil.isOverSizeWithAttachments(this.context, builder, this.attachments,
                        this.editor.getBackgroundColor(), this.editor.getTextColors().getDefaultColor(), title)) {
                    this.body = builder;
                    return;
                }
                boolean imageRemoved = false;
                CharacterStyle[] cs = (CharacterStyle[]) builder.getSpans(0, builder.length(), CharacterStyle.class);
                // Images are dropped from the last to the first until the message fits, so those
                // nearest the start are kept.
                for (int i = cs.length - 1; i >= 0; i--) {
                    if (cs[i] instanceof GifSpan
                            || cs[i] instanceof InlineImageSpan) {
                        int start = builder.getSpanStart(cs[i]);
                        String placeholderTest = builder.subSequence(start, start + 1).toString();
                        // image spans sit on a single placeholder character
                        if ("\u007f".equals(placeholderTest)) {
                            builder.delete(start, start + 1);
                            imageRemoved = true;
                            if (!MessageUtil.isOverSizeWithImages(this.context, builder, this.attachments,
                                    this.editor.getBackgroundColor(), this.editor.getTextColors().getDefaultColor(), title)) {
                                break;
                            }
                        }
                    }
                }
                // Reached when every image placeholder was checked without fitting, or after an
                // early break because it fits.
                if (!MessageUtil.isOverSizeWithImages(this.context, builder, this.attachments,
                        this.editor.getBackgroundColor(), this.editor.getTextColors().getDefaultColor(), title)) {
                    this.body = builder;
                    if (imageRemoved) {
                        MessageUtil.makeToast(this.context, R.string.exceed_mail_size_limitation, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
            // still too large: fall back to plain text
            replacedContent = HtmlConverter.toPlainString(builder);
            // Inline images and the styled background go with the styling, and the body becomes
            // plain text, which is then cut to the maximum body length below.
            removeInlineAttachments();
            this.editor.resetBackground();
            isTruncated = true;
        } else {
            // A non-spannable body is simply concatenated as plain text, and a toast is only shown
            // if it then has to be cut.
            replacedContent = content + (this.body == null ? "" : this.body);
            isTruncated = false;
        }
        if (replacedContent.length() > AttachmentSizeLimit.getMaxBodyLength()) {
            this.body = replacedContent.subSequence(0, AttachmentSizeLimit.getMaxBodyLength());
            isTruncated = true;
        } else {
            this.body = replacedContent;
        }
        if (isTruncated) {
            MessageUtil.makeToast(this.context, R.string.exceed_mail_size_limitation, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes only the body column of the first row, through setBody so the SMS segment flag is
     * updated; a null URI or no row returns false.
     */
    public boolean loadDraft(Uri draftUri) {
        if (draftUri == null)
            return false;
        Cursor cursor = this.context.getContentResolver().query(draftUri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
                return true;
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void prependSubject(String content) {
        // Example: content "Re: " with subject "re: hi" leaves it unchanged because the prefix
        // matches ignoring case, while subject "hi" becomes "Re: hi".
        if (TextUtils.isEmpty(this.subject) || this.subject.length() < content.length() || !this.subject.toString().substring(0, content.length()).equalsIgnoreCase(content)) {
            this.subject = content + (this.subject == null ? "" : this.subject);
        }
    }

    public boolean loadMessage(Uri uri, boolean loadAttachment, boolean loadRecipients, boolean loadSubject) {
        return loadMessageInternal(uri, loadAttachment, loadRecipients, loadSubject, false);
    }

    public void setContext(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Does nothing and returns false when the message is not editable. Otherwise it merges the
     * stored recipients, subject, priority, body and attachments of the message at uri into the
     * current state. It returns false only when neither a message row nor a body was found.
     */
    public boolean loadMessageInternal(Uri uri, boolean isDraft, boolean loadRecipients, boolean loadSubject, boolean contentShareMessage) {
        if (!this.editable) {
            return false;
        }
        if (isDraft) {
            this.draftUri = uri;
        }
        if (uri != null) {
            ArrayList<String> recipients;
            // The message id is the second path segment; example: a path of /messages/42 gives 42.
            long messageId = Long.valueOf((String) uri.getPathSegments().get(1));
            if (loadRecipients) {
                MessageAddress[] addresses = MessageAddress.queryByMessage(this.context, messageId);
                if (addresses != null) {
                    for (MessageAddress address : addresses) {
                        switch (address.addressType) {
                            case 1:
                                if (this.recipients == null) {
                                    this.recipients = new ArrayList();
                                }
                                recipients = this.recipients;
                                break;
                            case 2:
                                if (this.ccRecipients == null) {
                                    this.ccRecipients = new ArrayList();
                                }
                                recipients = this.ccRecipients;
                                break;
                            case 3:
                                if (this.bccRecipients == null) {
                                    this.bccRecipients = new ArrayList();
                                }
                                recipients = this.bccRecipients;
                                break;
                            default:
                                recipients = null;
                                break;
                        }
                        String addr = address.realAddress;
                        if (recipients != null) {
                            // Addresses are merged into the existing lists without duplicates;
                            // address types other than 1, 2 and 3 are ignored.
                            MessageUtil.addUniqueAddress(recipients, addr);
                        }
                    }
                }
            }
            MessageDbWrapper msgDb = MessageDbWrapper.loadById(this.context, messageId);
            if (msgDb != null) {
                this.subject = msgDb.subject;
                this.priority = msgDb.flagPriority;
                if (isDraft) {
                    // For drafts the stored delivery-report flag wins, and preference reloads are
                    // turned off from then on.
                    this.reportPrefsLoadable = false;
                    this.deliveryReport = msgDb.flagDeliveryReport;
                }
            }
            boolean emptyBody = true;
            MessageBody newBody = MessageBody.queryByMessageKey(this.context, messageId);
            if (newBody != null) {
                // HTML content is preferred over plain text, then the intro text and the quoted
                // reply of the same kind are appended.
                String newBodyContent = newBody.htmlContent != null ? newBody.htmlContent : newBody.textContent != null ? newBody.textContent : "";
                if (newBody.htmlReply != null) {
                    newBodyContent = newBodyContent + (newBody.introText == null ? "" : newBody.introText) + newBody.htmlReply;
                } else if (newBody.textReply != null) {
                    newBodyContent = newBodyContent + (newBody.introText == null ? "" : newBody.introText) + newBody.textReply;
                }
                // Without any HTML the combined string is used as plain text; otherwise it is
                // converted to spans, and the converter's extracted inline attachments are added
                // to the list.
                if (TextUtils.isEmpty(newBody.htmlContent)
                        && TextUtils.isEmpty(newBody.htmlReply)) {
                    this.body = newBodyContent;
                } else {
                    StyledTextConverter converter = new StyledTextConverter(this.editor,
                            messageId, null, 0, true, this.richTextMode);

                    try {
                        Spanned spannedText = (Spanned) (this.body = converter.convert(newBodyContent));
                        if (contentShareMessage) {
                            MessageUtil.removeUrlSpans(spannedText);
                        }
                        this.attachments.addAll(converter.getAttachments());
                    } catch (RuntimeException e) {
                        // an empty result is replaced by the plain text below
                    } finally {
                        if (TextUtils.isEmpty(this.body)) {
                            String content = (newBody.textContent == null ? "" : newBody.textContent) + (
                                    newBody.introText == null ? "" : newBody.introText) + (
                                    newBody.textReply == null ? "" : newBody.textReply);
                            if (TextUtils.isEmpty(content)) {
                                // With no plain text available, the unconverted content is used
                                // only when it is longer than 10240 characters; otherwise the body
                                // stays empty.
                                if (newBodyContent.length() > 10240) {
                                    this.body = newBodyContent;
                                }
                            } else {
                                this.body = content;
                            }
                        }
                    }
                }
            }

            if (loadSubject) {
                Attachment[] savedAttachments = Attachment.loadAttachments(this.context, messageId);
                if (savedAttachments != null && savedAttachments.length > 0) {
                    for (Attachment attachment : savedAttachments) {
                        if (!containsAttachment(attachment)) {
                            // Attachments read from the stored message lose their content id, so
                            // they are treated as regular file attachments rather than inline
                            // images.
                            attachment.contentId = null;
                            this.attachments.add(attachment);
                        }
                    }
                }
            }
            if (msgDb == null && newBody == null) {
                emptyBody = false;
            }
            return emptyBody;
        }
        return true;
    }

    /**
     * Asks MailService to cancel the mail tracked by sendingMailId and makes the message editable
     * again so it can be changed or resent.
     */
    public void cancelSend() {
        Intent intent = new Intent(this.context.getApplicationContext(), MailService.class);
        intent.setAction("jp.norvemex.mb.decoremail.CANCEL_SEND_MAIL");
        intent.putExtra("mail_id", this.sendingMailId);
        ServiceStarter.startService2(this.context, intent);
        this.editable = true;
    }

    public void loadDeliveryReportPref() {
        this.deliveryReport = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("pref_key_smail_delivery_report", false);
    }

    /**
     * Reads the status of the tracked mail's row; status 2 counts as success, and
     * MessageUtil.isSendingStatus decides whether the send is complete.
     */
    public void checkSendStatus() {
        Cursor c = this.context.getContentResolver().query(MessageUris.CONTENT_URI, new String[]{"status"}, "type=3 AND content_id=?", new String[]{String.valueOf(this.sendingMailId)}, null);
        boolean sendSucceeded = false;
        boolean senderComplete = false;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int status = c.getInt(0);
                    sendSucceeded = status == 2;
                    senderComplete = MessageUtil.isSendingStatus(status);
                }
            } finally {
                c.close();
            }
        }
        // On completion the observer is detached, the service is told to finish that mail id, and
        // tracking is reset to -1.
        if (senderComplete) {
            if (this.sendObserver != null) {
                this.context.getContentResolver().unregisterContentObserver(this.sendObserver);
            }
            Intent intent = new Intent(this.context.getApplicationContext(), MailService.class);
            intent.setAction("jp.norvemex.mb.decoremail.END_SEND_MAIL");
            intent.putExtra("mail_id", this.sendingMailId);
            ServiceStarter.startService2(this.context, intent);
            this.sendingMailId = -1;
        }
        // The listener is only told when a send locked editing, and viaSms is false because this
        // path serves mail sends.
        if (!this.editable && senderComplete) {
            updateRecentContacts();
            if (this.listener != null) {
                this.listener.onSendFinished(sendSucceeded, this.sendRequested, false);
            }
        }
    }

    public void removeAllAttachments() {
        // Deletes every unsaved inline image, whether or not the body references it.
        discardAttachments(true, false);
    }

    public void removeAttachment(Attachment attachment) {
        deleteAttachment(attachment);
        this.attachments.remove(attachment);
        // Also needs a non-null listener.
        this.listener.onAttachmentsChanged();
    }

    public void removeInlineAttachments() {
        // Deletes only inline images the body and the clipboard no longer reference.
        discardAttachments(false, true);
    }

    /**
     * Stores the current state once and locks editing. A mail draft keeps its attachments, while
     * an SMS draft drops them and replaces any earlier draft row itself. isStopping reports the
     * save to the listener, which must then be set.
     */
    public void saveDraft(boolean isStopping) {
        if (this.editable) {
            MessageDbWrapper wrapper;
            if (requiresMms()) {
                persistAttachments();
                wrapper = buildMessageWrapper(true, true, false, 1);
            } else {
                clearAttachments();
                if (this.draftUri != null) {
                    ContentHelper.deleteByUri(this.context, this.contentResolver, this.draftUri,
                            null, null);
                }
                wrapper = buildMessageWrapper(true, true, false, 2);
            }
            this.draftUri = wrapper.insert2(this.context);
            updateRecentContacts();
            this.editable = false;
            if (isStopping) {
                this.listener.onDraftSaved();
            }
        }
    }

    public void send(boolean requestSend) {
        if (this.editable) {
            // Editing is locked before anything else, so a second call does nothing until
            // cancelSend or setEditable re-enables it.
            this.editable = false;
            this.sendRequested = requestSend;
            if (requiresMms()) {
                sendAsSmail();
            } else {
                // SMS cannot carry attachments, so their files are deleted before sending.
                clearAttachments();
                sendAsSms();
            }
        }
    }

    /**
     * Only saved attachments are copied, detaching them from the message they were loaded from.
     */
    public void backupAttachments() {
        for (Attachment attachment : this.attachments) {
            if (attachment.isSaved()) {
                backupAttachment(attachment);
            }
        }
    }

    public void setAttachmentListener(AttachmentListener listener) {
        this.attachmentListener = listener;
    }

    public void setBccRecipients(ArrayList<String> bccRecipients) {
        this.bccRecipients = bccRecipients;
    }

    public void setCcRecipients(ArrayList<String> ccRecipients) {
        this.ccRecipients = ccRecipients;
    }

    public void setEditor(RichTextEditor editor) {
        this.editor = editor;
    }

    /**
     * Deletes the data of every unsaved attachment but keeps the list, and locks editing so later
     * save or send calls do nothing.
     */
    public void clearUnsentAttachments() {
        for (Attachment attachment : this.attachments) {
            if (!attachment.isSaved()) {
                deleteAttachment(attachment);
            }
        }
        this.editable = false;
    }

    public void setForceDraft(boolean forceDraft) {
        this.forceDraft = forceDraft;
    }

    /**
     * Removes the stored draft row, if any, then the unsaved attachments, leaving the message
     * locked.
     */
    public void discardDraft() {
        if (this.draftUri != null) {
            ContentHelper.deleteByUri(this.context, this.contentResolver, this.draftUri, null, null);
        }
        clearUnsentAttachments();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /**
     * To, then Cc, then Bcc, with duplicates kept; this list is used as SMS destinations and for
     * recent-contact updates.
     */
    public ArrayList<String> getAllRecipients() {
        ArrayList<String> list = new ArrayList();
        if (this.recipients != null) {
            list.addAll(getRecipients());
        }
        if (this.ccRecipients != null) {
            list.addAll(getCcRecipients());
        }
        if (this.bccRecipients != null) {
            list.addAll(getBccRecipients());
        }
        return list;
    }

    public void setDraftUri(Uri u) {
        this.draftUri = u;
    }

    /**
     * Told about each inline image discardAttachments deletes, so a view can drop it.
     */
    public interface AttachmentListener {
        void onAttachmentRemoved(Attachment attachment);
    }

    /**
     * onSendFinished gets viaSms true from the SMS paths and false from the mail status check;
     * onSizeLimitChanged is only called with true, from setBody.
     */
    public interface StateListener {
        void onAttachmentsChanged();

        void onDraftSaved();

        void onSendFinished(boolean succeeded, boolean sendRequested, boolean viaSms);

        void onSizeLimitChanged(boolean exceeded);
    }
}
