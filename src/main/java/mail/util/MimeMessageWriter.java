/*
 * Turns a stored message into a MIME stream: headers, one or more text parts, attachments and
 * boundaries. writeMessage wraps the output in a 1024-byte buffer and a Writer over that same
 * buffer; headers and boundaries go through the Writer, while body bytes are written
 * base64-encoded straight to the stream, so the Writer is flushed before raw bytes follow. The
 * call order is loadAttachments, writeHeaders (which chooses the top-level content type and
 * returns its boundary), writeBody, writeAttachments and then the closing boundary. When there is
 * both HTML and attachments, the body nests its own multipart/alternative part inside the outer
 * multipart/related one.
 */
package mail.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.mail.mime.MessageEncoder;
import app.prefs.ProfileSettingManager;
import mime.AttachmentSplitter;
import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.PictogramManager;
import auth.AuthException;
import app.mail.address.MailAddress;
import mime.MimeText;
import sbm.charset.ShiftJisCharsetProvider;

/**
 * Encodes message into MIME content
 */
public class MimeMessageWriter extends MessageEncoder {

    /** Creates MIME encoded address string. */
    private static String formatAddress(MailAddress address) {
        String addrString = stripPlmn(address);
        String nameString = address.getDisplayName();
        String addr;

        // With a display name the result is an encoded phrase plus the address in angle brackets;
        // without one, phone numbers and email addresses go out bare, and any other text is
        // MIME-word encoded only when MimeText says it needs encoding.
        if (nameString != null) {
            addr = MimeText.encodePhrase(nameString) + " <" + addrString + ">";
        } else {
            if (AddressUtil.isPhoneNumber(addrString) || AddressUtil.isEmailAddress(addrString)) {
                addr = addrString;
            } else if (MimeText.needsEncoding(addrString, 0)) {
                addr = MimeText.encodeWords(addrString, MimeText.Mode.WORD_ENTITY);
            } else {
                addr = addrString;
            }
        }
        return addr;
    }

    /** Creates MIME encoded address string list. */
    private static String formatAddresses(MailAddress[] addresses) {
        String addrs;
        // Null or empty input gives null, and several addresses are joined with ", ".
        if (addresses == null || addresses.length == 0) {
            addrs = null;
        } else if (addresses.length == 1) {
            addrs = formatAddress(addresses[0]);
        } else {
            StringBuffer sb = new StringBuffer(formatAddress(addresses[0]));
            for (int i = 1; i < addresses.length; i++) {
                sb.append(", ");
                sb.append(formatAddress(addresses[i]));
            }
            addrs = sb.toString();
        }
        return addrs;
    }

    /**
     * Writes message headers.
     *
     * @return multi-part boundary, or null if the message is not multipart
     */
    protected static String writeHeaders(Context context, Writer wr, MessageDbWrapper data, boolean loadData,
                                         boolean fixAttachFlag, ArrayList<Attachment> attachs) throws IOException {

        // Write send-time
        writeHeader(wr, "Date", DATE_FORMAT.format(new Date(data.timeStamp)));

        // Write sender address
        MailAddress[] senders = new MailAddress[1];
        // The sender is the message's primary part when present; otherwise it is the backend
        // account address with no display name.
        if (data.primaryPart != null) {
            senders[0] = new MailAddress(
                    data.primaryPart.realAddress,
                    data.primaryPart.realDisplayName);
        } else {
            DecoreMailApp app = (DecoreMailApp) context.getApplicationContext();
            String account = app.getMailBackend().getAccountAddress();
            senders[0] = new MailAddress(account, null);
        }
        writeAddressHeader(wr, "From", senders);

        // Write recipient addresses
        writeAddressHeader(wr, "To",  toMailAddresses(data.inlineParts));
        writeAddressHeader(wr, "Cc",  toMailAddresses(data.relatedParts));
        writeAddressHeader(wr, "Bcc", toMailAddresses(data.mixedParts));

        // Write reply-to addresses
        writeAddressHeader(wr, "Reply-To",  toMailAddresses(data.otherParts));

        // Write mail subject
        writeEncodedHeader(context, wr, "Subject", data.subject);

        // Write MMS priority 
        writeIntHeader(wr, "X-Priority", data.flagPriority);
        // Priority is written twice, as the number and as the name MailContract gives for it.
        writeHeader(wr, "X-MMS-Priority", MailContract.Message2.priorityName(data.flagPriority));

        // Write MMS delivery report request
        writeBooleanHeader(wr, "X-Mms-Delivery-Report", data.flagDeliveryReport);

        // MIME version
        writeHeader(wr, "MIME-Version", "1.0");

        // Load body fields when requested
        if (loadData) {
            // Body fields are loaded before the HTML check below because that check reads
            // htmlContent and htmlReply.
            loadBodyFields(context, data);
        }

        final boolean withHtmlBody = !TextUtils.isEmpty(data.htmlContent)
                                  || !TextUtils.isEmpty(data.htmlReply);

        boolean withHtml = withHtmlBody;
        // A text/html attachment also counts as HTML, but only when fixAttachFlag is set.
        if (!withHtml && fixAttachFlag && attachs != null) {
            for (Attachment attach: attachs) {
                if ("text/html".equalsIgnoreCase(attach.mimeType)) {
                    withHtml = true;
                    break;
                }
            }
        }

        final boolean withAttachs = data.flagAttachment
                || (fixAttachFlag && attachs != null && !attachs.isEmpty());

        // 'X-VF-htmlmail' header
        if (withHtml) {
            writeHeader(wr, "X-VF-htmlmail", "1.0");
        }

        // Multipart?
        String boundary = null;
        if (withHtml || withAttachs) {
            boundary = makeBoundary();
            String contentType;
            // HTML with attachments gives related, HTML alone gives alternative, and attachments
            // alone give mixed; a message with neither gets no multipart type, and its text part's
            // Content-Type becomes the top-level header.
            if (withHtml && withAttachs) {
                contentType = "related";
            } else if (withHtml) {
                contentType = "alternative";
            } else {
                contentType = "mixed";
            }
            StringBuilder sb = new StringBuilder()
                    .append("multipart/").append(contentType)
                    .append("; boundary=\"").append(boundary).append("\"");
            writeHeader(wr, "Content-Type", sb.toString());
            // The blank line ends the message headers, and the opening boundary starts the first
            // body part.
            wr.write("\r\n");
            writeBoundary(wr, boundary, false);
        }

        return boundary;
    }

    /**
     * Writes addresses as header.
     */
    protected static void writeAddressHeader(Writer wr, String name, MailAddress[] addresses) throws IOException {
        if (addresses != null && addresses.length > 0) {
            wr.append(name);
            wr.append(": ");
            String value = formatAddresses(addresses);
            // The offset is the header name length plus the ": " prefix, for example 4 for "Cc".
            value = AttachmentSplitter.foldHeader(value, name.length() + 2);
            wr.append(value);
            wr.append("\r\n");
        }
    }

    /**
     * Writes attachments to the output when there are any and they are
     * already loaded or the message is flagged as having attachments.
     */
    protected static void writeAttachments(Context context, Writer wr, MessageDbWrapper data, OutputStream os,
                                           List<Attachment> attachList, String boundary, boolean alreadyLoaded)
                                           throws AuthException, IOException {
        boolean hasAttachs = attachList != null && attachList.size() > 0;
        // Content is written only for a non-empty list that is either already loaded or flagged on
        // the message as having attachments.
        boolean writeContent = hasAttachs && (alreadyLoaded || data.flagAttachment);
        if (writeContent) {
            for (Attachment attach: attachList) {
                writeAttachment(context, wr, os, attach, boundary);
            }
        }
    }

    /**
     * Writes message body parts to {@code wr} and {@code os} as plain text,
     * or as plain text and HTML alternatives when there is HTML content.
     */
    protected static void writeBody(Context context, Writer wr, OutputStream os, MessageDbWrapper data,
                                    boolean isDraft, String boundary) throws IOException {
        writeBody(context, wr, os, data, isDraft, boundary, data.flagAttachment);
    }

    private static void writeBody(Context context, Writer wr, OutputStream os, MessageDbWrapper data,
                                  boolean isDraft, String boundary, boolean withAttachs) throws IOException {
        // The HTML side falls back to the plain-text reply when there is no HTML reply.
        String htmlReply = TextUtils.isEmpty(data.htmlReply) ? data.textReply : data.htmlReply;
        String htmlText = joinLines(data.msgFlags, data.htmlContent, data.introText, htmlReply, isDraft);
        String textText = joinLines(data.msgFlags, data.textContent, data.introText, data.textReply, isDraft);

        boolean hasHtml = !TextUtils.isEmpty(htmlText);
        String partBoundary = boundary;
        // Without HTML, a single text part is written; if attachments made the message multipart,
        // it sits under the outer boundary already opened by writeHeaders.
        if (!hasHtml) { // plain text
            writeTextPart(context, wr, os, "text/plain", textText);
        } else { // MIME alternative
            // With attachments, the outer type is related, so the two alternatives get their own
            // nested boundary, which this method opens and closes; without attachments, the outer
            // boundary is reused, and writeMessage writes its closing line.
            if (withAttachs) {
                partBoundary = makeBoundary();
                writeHeader(wr, "Content-Type", "multipart/alternative; boundary=\"" + partBoundary + "\"");
                wr.write("\r\n");
                writeBoundary(wr, partBoundary, false);
            }
            writeTextPart(context, wr, os, "text/plain", textText);
            writeBoundary(wr, partBoundary, false);
            writeTextPart(context, wr, os, "text/html", htmlText);
            if (withAttachs) {
                writeBoundary(wr, partBoundary, true);
            }
        }
    }

    protected static void writeTextPart(Context context, Writer wr, OutputStream os,
                                        String contentType, String text) throws IOException {
        /* Detect the encoding of text content */
        boolean is7bit = !MimeText.needsEncoding(text, 0);
        Charset cs;
        String charset;
        if (is7bit) {
            charset = "us-ascii";
            cs = null;
        } else {
            charset = new ProfileSettingManager(context).getComposeCharset();
            // Non-ASCII text uses the compose charset from profile settings, resolved through the
            // Shift_JIS charset provider.
            cs = (new ShiftJisCharsetProvider()).charsetForName(charset);
        }

        /* Write headers */
        StringBuilder typeBuilder = new StringBuilder()
                .append(contentType)
                .append("; charset=\"").append(charset).append("\"");
        writeHeader(wr, "Content-Type", typeBuilder.toString());
        writeHeader(wr, "Content-Transfer-Encoding", "base64");
        // empty line that separates headers from message body
        wr.write("\r\n");
        // The Writer shares the buffered stream with the raw writes below, so its pending header
        // text must reach the stream first.
        wr.flush();

        // Convert text and write to output stream
        byte[] b = null;
        if (!TextUtils.isEmpty(text)) {
            if (cs == null) {
                b = text.getBytes(charset);
            } else {
                // Pictograms are converted to the carrier form before encoding.
                String pictText = PictogramManager.encodeCarrierText(text);
                ByteBuffer buf = cs.encode(pictText);
                // Only the bytes up to the buffer's limit are copied, since the encoded data ends
                // there.
                b = new byte[buf.limit()];
                buf.get(b);
            }
        }
        // CRLF line breaks suit mail, and NO_CLOSE lets close() flush the last base64 block and
        // padding without closing os; empty text still produces headers and an empty encoded body.
        OutputStream base64Os = new Base64OutputStream(os, Base64.CRLF | Base64.NO_CLOSE);
        if (b != null) {
            base64Os.write(b);
        }
        base64Os.close();
        os.write('\r'); // empty line
        os.write('\n');
        os.flush();
    }

    /**
     * Writes mail message.
     */
    public static void writeMessage(Context context, MessageDbWrapper data, OutputStream os, boolean isDraft)
            throws AuthException, IOException {
        if (data == null) {
            throw new IllegalArgumentException("message shouldn't be null");
        }
        // Nothing here closes os; the final flush pushes the buffer out to it.
        os = new BufferedOutputStream(os, 1024);
        Writer wr = new OutputStreamWriter(os);

        // Attachment details are only trusted for particular message type, folder and loaded-state
        // values; in that case the loaded attachment list itself can make the message multipart or
        // HTML.
        boolean fixAttachFlag = data.msgType == 1
                && data.folderId != -2L
                && data.folderId != -3L
                && (data.flagLoaded == 0
                    || data.flagLoaded == 2);

        ArrayList<Attachment> attachs = loadAttachments(context, data, true);

        String boundary = writeHeaders(context, wr, data, true, fixAttachFlag, attachs);
        // This must use the same formula as writeHeaders, so that the body's nesting agrees with
        // the outer content type chosen there.
        boolean withAttachs = data.flagAttachment
                || (fixAttachFlag && attachs != null && !attachs.isEmpty());
        writeBody(context, wr,  os, data, isDraft, boundary, withAttachs);
        if (boundary != null) {
            // fixAttachFlag is passed as alreadyLoaded, so loaded attachments are written even
            // when the message flag is off.
            writeAttachments(context, wr, data, os, attachs, boundary, fixAttachFlag);
            writeBoundary(wr, boundary, true); // closing boundary
        }
        wr.flush();
    }

    private static String stripPlmn(MailAddress address) {
        String imsi = address.getAddress();
        // Only non-email addresses lose the suffix; 10 is its length, so "12345/TYPE=PLMN" becomes
        // "12345".
        if (!AddressUtil.isEmailAddress(imsi) && imsi.endsWith("/TYPE=PLMN")) {
            imsi = imsi.substring(0, imsi.length() - 10);
        }
        return imsi;
    }
}
