/*
 * Maps a received MIME message onto a MessageDbWrapper. loadHeaders fills the subject, date,
 * Message-ID and address lists, and storeInlineParts gathers text parts into the body.
 * storeAttachmentParts runs each file part through saveAttachment, which first describes it from
 * the part and then copies its stream into a new file through save. Checked failures surface as
 * AuthException with code 1, and readText chooses the decoder for text parts.
 */
package attachment;

import android.content.Context;
import android.text.TextUtils;

import app.database.MessageAddress;
import auth.AuthException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;

import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.EmailProvider;
import mail.MessagePart;
import sbm.charset.ShiftJisCharsetProvider;

/**
 * Turns MIME parts into the app's message, body and attachment records, and writes attachment
 * files into the provider's attachment directory.
 */
public class AttachmentSaver {

    /** Subject, date, Message-ID, From (type 0), To (1) and Cc (2) of a received mail. */
    public static void loadHeaders(Context context, MessagePart message, MessageDbWrapper wrapper) {
        // Set unconditionally, so every wrapper filled here has msgType 1.
        wrapper.msgType = 1;
        wrapper.subject = decode(message.getFirstHeader("Subject"));
        wrapper.messageId = message.getFirstHeader("Message-ID");
        String date = message.getFirstHeader("Date");
        // The current time is the default; it is replaced only when a Date header exists and
        // MailDateFormat can parse it.
        wrapper.timeStamp = System.currentTimeMillis();
        if (date != null) {
            try {
                wrapper.timeStamp = new MailDateFormat().parse(date).getTime();
            } catch (java.text.ParseException e) {
                // the arrival time stands
            }
        }
        ArrayList<MessageAddress> from = addresses(message, "From", 0);
        // Only the first From address is kept; an absent or unparsable From leaves primaryPart
        // null.
        wrapper.primaryPart = from.isEmpty() ? null : from.get(0);
        wrapper.inlineParts = addresses(message, "To", 1);
        wrapper.relatedParts = addresses(message, "Cc", 2);
        // Bcc and Reply-To are read as well, with types 3 and 4.
        wrapper.mixedParts = addresses(message, "Bcc", 3);
        wrapper.otherParts = addresses(message, "Reply-To", 4);
    }

    private static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Folded header lines are joined before encoded words are decoded. If a charset is
            // unsupported, the raw value is kept.
            return MimeUtility.decodeText(MimeUtility.unfold(value));
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static ArrayList<MessageAddress> addresses(MessagePart message, String header, int type) {
        ArrayList<MessageAddress> list = new ArrayList<>();
        // Every occurrence of the header is parsed, so two To lines give one list holding the
        // addresses from both.
        String[] values = message.getHeader(header);
        if (values != null) {
            for (String value : values) {
                try {
                    // With strict set to false, loosely formatted lists are accepted. A malformed
                    // value drops only the addresses in that value.
                    for (InternetAddress address : InternetAddress.parseHeader(value, false)) {
                        MessageAddress ma = new MessageAddress();
                        ma.realAddress = address.getAddress();
                        ma.realDisplayName = address.getPersonal();
                        ma.addressType = type;
                        list.add(ma);
                    }
                } catch (AddressException e) {
                    // a malformed header gives no address
                }
            }
        }
        return list;
    }

    /**
     * Puts text parts into the message body: plain text into textContent, HTML into htmlContent
     * unless textOptimized. linkedInline concerns file parts only, which storeAttachmentParts takes.
     */
    public static void storeInlineParts(MessageDbWrapper message, ArrayList<MessagePart> textParts,
            boolean textOptimized, boolean linkedInline) throws AuthException {
        StringBuilder plain = null;
        StringBuilder html = null;
        for (MessagePart part : textParts) {
            String text = readText(part);
            if ("text/html".equals(part.getMimeType())) {
                if (!textOptimized) {
                    // Parts of the same kind are concatenated in list order with no separator.
                    html = html == null ? new StringBuilder(text) : html.append(text);
                }
            } else {
                plain = plain == null ? new StringBuilder(text) : plain.append(text);
            }
        }
        // Fields with no matching part are left as they were rather than cleared.
        if (plain != null) {
            message.textContent = plain.toString();
        }
        if (html != null) {
            message.htmlContent = html.toString();
        }
    }

    public static void saveBodyText(MessageDbWrapper message, ArrayList<MessagePart> textParts) throws AuthException {
        storeInlineParts(message, textParts, false, false);
    }

    /** Writes each file part and adds it to the message's attachments. */
    public static void storeAttachmentParts(Context context, MessageDbWrapper message, ArrayList<MessagePart> fileParts)
            throws AuthException {
        // Creating the list only when it is absent lets repeated calls append to the same
        // attachments.
        if (message.attachments == null) {
            message.attachments = new ArrayList<>();
        }
        for (MessagePart part : fileParts) {
            Attachment attachment = new Attachment();
            try {
                saveAttachment(context, attachment, part);
            } catch (IOException e) {
                // Stops at the first failing part. Attachments already written stay in the list
                // and on disk.
                throw new AuthException(1, e.getMessage(), e);
            }
            message.attachments.add(attachment);
            // Set only when at least one part is stored, so an empty fileParts list leaves the
            // flag as it was.
            message.flagAttachment = true;
        }
    }

    /** Describes the attachment from the part: name, type, Content-ID, location. */
    public static void describe(Attachment attachment, MessagePart part) {
        attachment.displayName = part.getFileName();
        attachment.mimeType = part.getMimeType();
        attachment.contentId = part.getContentId();
        attachment.location = part.getLocation();
        // A size of zero or less is treated as unknown and not copied. save later overwrites the
        // size with the number of bytes actually written.
        if (part.getSize() > 0) {
            attachment.size = part.getSize();
        }
    }

    public static void saveAttachment(Context context, Attachment attachment, MessagePart part)
            throws AuthException, IOException {
        describe(attachment, part);
        InputStream in = part.getInputStream();
        try {
            save(context, in, attachment);
        } finally {
            in.close();
        }
    }

    /** Copies the stream into a new file of the attachment directory; sets the path and size. */
    public static void save(Context context, InputStream in, Attachment attachment) throws AuthException {
        File dir = EmailProvider.getAttachmentDbFile(context);
        // The return value is ignored. If the directory cannot be made, createTempFile fails and
        // that failure becomes an AuthException.
        dir.mkdirs();
        File file;
        try {
            // A temp-file name with the prefix "att" gives each attachment its own file in the
            // directory.
            file = File.createTempFile("att", null, dir);
            OutputStream out = new FileOutputStream(file);
            long size = 0;
            try {
                byte[] buf = new byte[8192];
                int n;
                // Copies in 8 KB chunks and counts the bytes until read returns no more data.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    size += n;
                }
            } finally {
                out.close();
            }
            // Path and size are set only after the copy has finished and the file is closed.
            attachment.filePath = file.getAbsolutePath();
            attachment.size = size;
        } catch (IOException e) {
            throw new AuthException(1, e.getMessage(), e);
        }
    }

    /** The part's text; Shift_JIS through the app's own charset, which knows the carrier's pictograms. */
    private static String readText(MessagePart part) throws AuthException {
        String charset = part.getCharset();
        // An empty or missing charset name yields null, and so does a name the provider does not
        // know. In both cases the part's own text decoding is used.
        Charset own = TextUtils.isEmpty(charset) ? null : new ShiftJisCharsetProvider().charsetForName(charset);
        if (own == null) {
            return part.getText();
        }
        try {
            return own.decode(ByteBuffer.wrap(part.getBytes())).toString();
        } catch (IOException e) {
            throw new AuthException(1, e.getMessage(), e);
        }
    }
}
