/*
 * Turns a raw MIME stream into a MessageDbWrapper and can render it into a TextView. parseMessage
 * builds the BodyPart, and loadMessage, loadMessageFull and displayMessage all pass it to
 * bindMessage with different flag sets. bindMessage fills in headers, inline content and
 * attachments. Only displayMessage turns on linked-attachment mode, where each attachment without
 * a uri is written to the database under the message's record id.
 */
package mail.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.mail.mime.MessageEncoder;
import mime.AttachmentSplitter;
import mime.BodyPart;
import auth.AuthException;
import mail.MessagePart;
import attachment.AttachmentSaver;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.html.StyledTextConverter;
import jp.norvemex.mb.mail.ui.EmojiTextFilter;

public class LinkMessageUtil extends MessageEncoder {

    
    private static String logTag = LinkMessageUtil.class.getSimpleName();
    
    /**
     * Works in stages: headers, then the split into inline and attachment parts, then storage of
     * each group. Any Throwable is logged and the partly filled wrapper is still returned, so
     * callers never get null but may get a message with no content.
     */
    private static MessageDbWrapper bindMessage(Context context,
            BodyPart body, boolean textOptimized, 
            boolean lazyBasedAttachmentLoading,
            boolean linkedAttachmentMode, 
            boolean linkedInlineMode) {
        
        MessageDbWrapper message = new MessageDbWrapper();
        try {
            AttachmentSaver.loadHeaders(context, body, message);
            ArrayList<MessagePart> inlineParts = new ArrayList<MessagePart>();
            ArrayList<MessagePart> attachmentParts = new ArrayList<MessagePart>();
            // When textOptimized is true, lazy loading is forced off for the split, whatever the
            // caller passed.
            AttachmentSplitter.split(body, inlineParts, attachmentParts, 
                    textOptimized ? false : lazyBasedAttachmentLoading);
            AttachmentSplitter.normalize(attachmentParts);

            if (inlineParts.size() > 0) {
                // flagLoaded becomes 1 only when at least one inline part exists; a message with
                // only attachments keeps its default.
                message.flagLoaded = 1;
                AttachmentSaver.storeInlineParts(message, inlineParts, 
                        textOptimized, linkedInlineMode);
            }

            if (attachmentParts.size() > 0) {
                AttachmentSaver.storeAttachmentParts(context, message, attachmentParts);
                
                // Runs after storeAttachmentParts has filled message.attachments, and keys each
                // saved attachment to message.recordId.
                if (linkedAttachmentMode) {
                    for (Attachment attachment : message.attachments) {
                        storeAttachment(context, message.recordId, attachment);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(logTag, "bindMimeMessage ", e);
        }
        return message;
    }
    
    /**
     * Builds a message from the parsed MIME body.
     */
    public static MessageDbWrapper loadMessage(Context context,
            BodyPart body) {
        return bindMessage(context, body, false, false, false, false);
    }
    
    /**
     * Builds a message from the parsed MIME body with the given loading options.
     */
    
    public static MessageDbWrapper loadMessageFull(Context context,
            BodyPart body, boolean textOptimized, boolean lazyBasedAttachmentLoading) {
        // Linked inline mode is on and linked attachment mode is off, the reverse of
        // displayMessage.
        return bindMessage(context, body, 
                textOptimized, lazyBasedAttachmentLoading, false, true);
    }

    /**
     * Parse a MIME message from the given stream.
     * 
     */
    public static BodyPart parseMessage(Context context, InputStream mimeIn) {
        // Returns null when the stream cannot be read or parsed; only a fixed message is logged,
        // not the exception.
        BodyPart body = null;
        
        try {
            body = new BodyPart(new BufferedInputStream(mimeIn));
        } catch (IOException e) {
            Log.e(logTag, "IOException.");
        } catch (AuthException e) {
            Log.e(logTag, "MessagingException.");
        }
        
        return body;
    }

    
    /**
     * Store an attachment into db, and set the messageKey to the saved record id of
     * the message.
     * 
     * @param context context
     * @param messageId the Id of the message this attachment belongs to
     */
    private static void storeAttachment(Context context, long messageId, Attachment attachment) {
        // Attachments that already have a uri are left alone; for the rest the record is inserted
        // and recordId is then set to -1, whatever insert2 left there.
        if (attachment != null && attachment.uri == null) {
            attachment.messageKey = messageId;
            attachment.insert2(context);
            attachment.recordId = -1L;
        }
    }

    public static MessageDbWrapper displayMessage(Context context, TextView contentView,
            BodyPart mimeMessage, boolean autoLoadImage, boolean stripImages) {
        
        MessageDbWrapper message = bindMessage(context, mimeMessage, 
                    false, false, true, false);
        
        // The converter is built without an image getter; the message's attachments are appended
        // to its attachment list only when both lists exist.
        StyledTextConverter htmlConverter = new StyledTextConverter(contentView,
                0, null, stripImages);
        if (htmlConverter.getAttachments() != null && message.attachments != null) {
            htmlConverter.getAttachments().addAll(message.attachments);
        }

        // HTML wins when present; plain text is used only when htmlContent is null or empty. An
        // empty result becomes "" so setText never gets null, and only non-empty text goes through
        // the emoji filter.
        CharSequence text = TextUtils.isEmpty(message.htmlContent) ? 
                message.textContent : htmlConverter.convert(message.htmlContent);
        if (TextUtils.isEmpty(text)) {
            text = "";
        } else {
            text = EmojiTextFilter.getInstance(context).filter(text);
        }
        contentView.setText(text);
        
        return message;
    }
}
