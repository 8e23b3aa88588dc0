/*
 * Serializes a stored message into an RFC 2822/MIME byte stream, either to send it (writeMessage)
 * or to count its size (measureMessage). Both go through writeMessageTo, which writes headers,
 * then the body parts, then attachments, then the closing boundary. Header text goes through a
 * Writer while part bodies go as raw bytes to the same buffered stream, so the Writer is flushed
 * before every raw write. The multipart layout and boundary string chosen by writeHeaders decide
 * how writeBody and writeAttachments nest their parts.
 */
package app.mail.mime;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import auth.AuthException;
import app.mail.address.MailAddress;
import app.mail.charset.CharsetDefaults;
import app.mail.encoding.HeaderEncoder;
import limits.AttachmentSizeLimit;
import mime.AttachmentSplitter;
import app.database.MessageAddress;
import app.database.MessageBody;
import app.prefs.ProfileSettingManager;
import mail.io.StreamUtils;

import mail.util.MessageUtil;

import sbm.charset.ShiftJisCharsetProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.db.Attachment;
import jp.norvemex.mb.mail.db.DbRecord;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.EmailProvider;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.ui.PictogramManager;

public class MessageEncoder {

    /**
     * Used by joinLines to turn every CRLF into a bare LF before the body is encoded.
     */
    protected static final Pattern CRLF_PATTERN = Pattern.compile("\r\n");

    /**
     * RFC 2822 date layout; Locale.US keeps day and month names in English whatever the device
     * locale.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    
    /**
     * UTF-8 lead-byte prefixes for 2- to 6-byte sequences; index i matches a sequence of i+2
     * bytes.
     */
    private static final byte[] UTF8_LEAD_MASKS = new byte[] {
        (byte)0xc0, (byte)0xe0, (byte)0xf0, (byte)0xf8, (byte)0xfc
    };

    /**
     * Builds one body string. When addReply is set and bit 0 or bit 1 of msgFlags is on, sep and
     * then textReply are appended (in either case, after the content). Null content or sep count
     * as empty. Example: "a\r\nb", sep "\n--\n", reply "c" gives "a\nb\n--\nc".
     */
    protected static String joinLines(int msgFlags, String textContent, String sep, String textReply, boolean addReply) {
        if (textContent == null) {
            textContent = "";
        }

        if (addReply) {
            boolean replyBefore = (msgFlags & (1<<0)) != 0;
            boolean replyAfter = (msgFlags & (1<<1)) != 0;
            if (sep == null) {
                sep = "";
            }

            if (replyBefore || replyAfter) {
                textContent += sep;
                if (textReply != null) {
                    textContent += textReply;
                }
            }
        }

        Matcher m = CRLF_PATTERN.matcher(textContent);
        return m.replaceAll("\n");
    }

    /**
     * The nanoTime suffix makes the outer boundary and a nested one from writeBody differ.
     */
    protected static String makeBoundary() {
        return "--_jp.norvemex.mb.mail_"+System.nanoTime();
    }

    /**
     * With loadFromDb false the list already on the message is returned as is, and it may be null.
     * Otherwise all attachment rows for message.recordId are read through the content resolver. A
     * null cursor gives an empty list.
     */
    protected static ArrayList<Attachment> loadAttachments(Context context, MessageDbWrapper message, boolean loadFromDb) {
        if (!loadFromDb) {
            return message.attachments;
        }

        ArrayList<Attachment> attachments = new ArrayList<Attachment>();

        // Load attachments from db.
        Uri attachmentUri = ContentUris.withAppendedId(
            MailContract.Attachment.attachmentAllMessageAllUri,
            message.recordId);
        Cursor c = context.getContentResolver().query(attachmentUri,
            MailContract.Attachment.columns, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    attachments.add(DbRecord.createFromCursor(c, Attachment.class));
                }
            } finally {
                c.close();
            }
        }

        // Set to MessageDbWrapper so that they might be reused.
        message.attachments = attachments;
        return attachments;
    }

    /**
     * Measure the rfc2822/MIME representation of an email.
     *
     * @param message the message to measure.
     * @return the measured size on success, 0 for a null message, -1 if the message cannot be serialized,
     *         or Integer.MAX_VALUE when running out of memory.
     */
    public static int measureMessage(Context context, MessageDbWrapper message, boolean reply) {
        if (message == null) {
            return 0;
        }

        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            writeMessageTo(context, message, new MimeOutputStream(bytesOut), reply, false, true);
        } catch (IOException e) {
            return -1;
        } catch (AuthException e) {
            return -1;
        } catch (OutOfMemoryError e) {
            return Integer.MAX_VALUE;
        }
        return bytesOut.toByteArray().length;
    }

    /**
     * Returns the length of the UTF-8 sequence whose lead byte is at offset, or 0 for an ASCII or
     * continuation byte. Masks are tried from longest to shortest so that 0xE3 matches 0xE0 (3
     * bytes) and not 0xC0.
     */
    private static int utf8SequenceLength(byte[] bytes, int offset) {
        int seqlen = 0;
        for (int i = (UTF8_LEAD_MASKS.length - 1); i >= 0; --i) {
            if ((bytes[offset] & UTF8_LEAD_MASKS[i]) == UTF8_LEAD_MASKS[i]) {
                seqlen = i + 2;
                break;
            }
        }
        // When eight bytes remain from offset, the length may be replaced by the count MessageUtil
        // gives for that window.
        if (offset < bytes.length - 7) {
            byte[] pmbuf = new byte[8];
            for (int i = 0; i < 8; ++i) {
                pmbuf[i] = bytes[offset+i];
            }
            String pmbufStr = new String(pmbuf);
            pmbufStr.charAt(0);
            if (MessageUtil.hasValidPhoneNumber(pmbufStr)) {
                seqlen = MessageUtil.getSmsByteCount(pmbufStr);
            }
        }
        return seqlen;
    }

    /**
     * Falls back to version "0.0" if the package lookup fails.
     */
    protected static String getMailerTag(Context context) {
        String mailer = "0.0";
        try {
            PackageInfo mailAppInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mailer = mailAppInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return "sbm-myrmailer-v" + mailer;
    }

    /**
     * True for LF at index, or for CR directly followed by LF; a lone CR is not a line end.
     */
    private static boolean isLineEnd(byte[] buf, int index) {
        int len = buf.length;
        return 
            (index < len && buf[index] == '\n') ||
            (index < len-1 && buf[index] == '\r' && buf[index+1] == '\n');
    }

    /**
     * Bytes are signed, so -127..-97 is 0x81..0x9F, -32..-17 is 0xE0..0xEF and -16..-4 is
     * 0xF0..0xFC (lead bytes). 64..126 and -128..-4 cover trail bytes 0x40..0x7E and 0x80..0xFC.
     * Both lead groups accept the same trail range.
     */
    private static boolean isShiftJisPair(byte first, byte second) {
        return
            (((first >= -127 && first <= -97) || (first >= -32 && first <= -17)) &&
             ((second >= 64 && second <= 126) || (second >= -128 && second <= -4))) ||
            ((first >= -16 && first <= -4) &&
             ((second >= 64 && second <= 126) || (second >= -128 && second <= -4)));
    }

    /**
     * Overwrites the five body fields only when a body row exists for the message; otherwise the
     * wrapper keeps its current values.
     */
    protected static void loadBodyFields(Context context, MessageDbWrapper message) {
        MessageBody msgBody = MessageBody.queryByMessageKey(context, message.recordId);
        if (msgBody != null) {
            message.htmlContent = msgBody.htmlContent;
            message.htmlReply = msgBody.htmlReply;
            message.textContent = msgBody.textContent;
            message.textReply = msgBody.textReply;
            message.introText = msgBody.introText;
        }
    }

    /**
     * Returns null when there is no real address, and toMailAddresses drops those entries.
     */
    public static MailAddress toMailAddress(MessageAddress addr) {
        if (addr.realAddress != null) {
            return new MailAddress(addr.realAddress, addr.realDisplayName);
        }
        return null;
    }

    /**
     * Never returns null: a null list, an empty list or one with no usable address all give an
     * empty array, which makes writeAddressHeader omit the header.
     */
    public static MailAddress[] toMailAddresses(ArrayList<MessageAddress> addrs) {
        if (addrs != null && addrs.size() > 0) {
            ArrayList<MailAddress> mailAddrs = new ArrayList<MailAddress>();
            for (int i = 0; i < addrs.size(); ++i) {
                MailAddress mailAddr = toMailAddress(addrs.get(i));
                if (mailAddr != null) {
                    mailAddrs.add(mailAddr);
                }
            }
            if (mailAddrs.size() > 0) {
                return mailAddrs.toArray(new MailAddress[mailAddrs.size()]);
            }
        }
        return new MailAddress[0];
    }

    protected static void writeAddressHeader(Writer out, String header, MailAddress[] addrs) throws IOException {
        if (addrs != null && addrs.length > 0) {
            out.append(header);
            out.append(": ");
            // The fold offset counts the header name plus ": " already on the line.
            out.append(AttachmentSplitter.foldHeader(MailAddress.formatAddresses(addrs), header.length()+2));
            out.append("\r\n");
        }
    }

    /**
     * Writes nothing unless flagAttachment is set. With disableInlineText, only attachments
     * carrying a Content-ID are kept. An attachment with a null filePath still gets its part
     * headers, but no data.
     */
    protected static void writeAttachments(Context context, Writer out, MessageDbWrapper message, OutputStream os,
            List<Attachment> attachments, String boundary, boolean disableInlineText) throws AuthException, IOException {
        if (message.flagAttachment && attachments != null && attachments.size() > 0) {
            for (Attachment attachment : attachments) {
                if (disableInlineText && TextUtils.isEmpty(attachment.contentId)) {
                    continue;
                }
                // A missing file is left out of the message.
                if (attachment.filePath != null && !EmailProvider.getFileForPath(context, attachment.filePath).exists()) {
                    continue;
                }
                writeAttachment(context, out, os, attachment, boundary);
            }
        }
    }

    /**
     * Produces "--boundary" between parts and "--boundary--" after the last one.
     */
    protected static void writeBoundary(Writer out, String boundary, boolean isEnd) throws IOException {
        out.append("--");
        out.append(boundary);
        if (isEnd) {
            out.append("--");
        }
        out.append("\r\n");
    }

    /**
     * Null or empty content writes no header. Only content that needs encoding is B-encoded, in
     * the profile's compose charset. If the provider does not know that name, the fallback charset
     * is used instead, with the carrier text decoded rather than encoded.
     */
    protected static void writeEncodedHeader(Context context, Writer out, String header, String content) throws IOException {
        if (content != null && content.length() > 0) {
            out.append(header);
            out.append(": ");
            if (HeaderEncoder.needsEncoding(content, 0)) {
                String composeCharsetName = (new ProfileSettingManager(context)).getComposeCharset();
                ShiftJisCharsetProvider cp = new ShiftJisCharsetProvider();
                Charset charset = cp.charsetForName(composeCharsetName);
                if (charset != null) {
                    content = HeaderEncoder.encodeWord(PictogramManager.encodeCarrierText(content), HeaderEncoder.TokenType.TEXT_TOKEN, header.length()+2, charset, HeaderEncoder.Mode.B);
                } else {
                    content = HeaderEncoder.encodeWord(PictogramManager.decodeCarrierString(content), HeaderEncoder.TokenType.TEXT_TOKEN, header.length()+2, CharsetDefaults.fallbackCharset, HeaderEncoder.Mode.B);
                }
                // Fold after "header: ".
                content = AttachmentSplitter.foldHeader(content, header.length()+2);
            }
            out.append(content);
            out.append("\r\n");
        }
    }

    protected static void writeIntHeader(Writer out, String header, int value) throws IOException {
        writeHeader(out, header, String.valueOf(value));
    }

    /**
     * Skips null or empty content, so optional headers vanish instead of being written empty.
     */
    protected static void writeHeader(Writer out, String header, String content) throws IOException {
        if (content != null && content.length() > 0) {
            out.append(header);
            out.append(": ");
            // Fold after "header: ".
            content = AttachmentSplitter.foldHeader(content, header.length()+2);
            out.append(content);
            out.append("\r\n");
        }
    }

    protected static void writeBooleanHeader(Writer out, String header, boolean trueFalse) throws IOException {
        writeHeader(out, header, trueFalse ? "Yes" : "No");
    }

    /**
     * Each attachment part is preceded by its boundary line and followed by a CRLF.
     */
    protected static void writeAttachment(Context context, Writer out, OutputStream os,
    	Attachment attachment, String boundary) throws AuthException, IOException {
        writeBoundary(out, boundary, false);
        writeAttachmentPart(context, out, os, attachment);
        out.write("\r\n");
    }

    /**
     * If there is no HTML content and no HTML reply, a single text/plain part is written.
     * Otherwise text/plain and text/html alternatives are written. With attachments they go in a
     * nested multipart/alternative with its own boundary, closed here. Without attachments they
     * reuse the outer boundary, which writeHeaders already opened and writeMessageTo closes.
     */
    protected static void writeBody(Context context, Writer out, OutputStream os, MessageDbWrapper message,
    	boolean withReply, String boundary) throws IOException {
        // The HTML body takes the HTML reply when there is one, else the plain reply.
        String reply = TextUtils.isEmpty(message.htmlReply) ? message.textReply : message.htmlReply;
        String html_content = joinLines(message.msgFlags, message.htmlContent, message.introText, reply, withReply);
        String text_content = joinLines(message.msgFlags, message.textContent, message.introText, message.textReply, withReply);
        // The second test matters because joinLines can make html_content non-empty from the intro
        // text and plain reply alone.
        if (TextUtils.isEmpty(html_content) || (TextUtils.isEmpty(message.htmlContent) && TextUtils.isEmpty(message.htmlReply))) {
            writeTextPart(context, out, os, "text/plain", text_content);
        } else {
            String newBoundary = boundary;
            if (message.flagAttachment) {
                newBoundary = makeBoundary();
                writeHeader(out, "Content-Type", "multipart/alternative; boundary=\"" + newBoundary + "\"");
                out.write("\r\n");
                writeBoundary(out, newBoundary, false);
            }
            writeTextPart(context, out, os, "text/plain", text_content);
            writeBoundary(out, newBoundary, false);
            writeTextPart(context, out, os, "text/html", html_content);
            if (message.flagAttachment) {
                writeBoundary(out, newBoundary, true);
            }
        }
    }

    /**
     * Returns the outer boundary, or null for a single-part message. In that case the body's own
     * Content-Type header follows directly in this header block.
     */
    protected static String writeHeaders(Context context, Writer out, MessageDbWrapper message, boolean withAttachments) throws IOException {
        // X-Mailer
        writeHeader(out, "X-Mailer", getMailerTag(context));

        // Date
        writeHeader(out, "Date", DATE_FORMAT.format(new Date(message.timeStamp)));

        // Subject
        writeEncodedHeader(context, out, "Subject", message.subject);

        // Flags
        writeBooleanHeader(out, "X-Mms-Delivery-Report", message.flagDeliveryReport);
        writeIntHeader(out, "X-Priority", message.flagPriority);
        writeHeader(out, "X-MMS-Priority", MailContract.Message2.priorityName(message.flagPriority));

        // From
        String from = ((DecoreMailApp)(context.getApplicationContext())).getMailBackend().getAccountAddress();
        writeAddressHeader(out, "From", new MailAddress[] {new MailAddress(from)});

        // To, Cc
        writeAddressHeader(out, "To", toMailAddresses(message.inlineParts));
        writeAddressHeader(out, "Cc", toMailAddresses(message.relatedParts));

        // Fixed fields
        writeHeader(out, "MIME-Version", "1.0");

        // Check whether we have text with html.
        if (withAttachments) {
            // Body fields are reloaded only for a real send; measuring uses what the wrapper
            // already holds.
            loadBodyFields(context, message);
        }
        boolean hasMultipart = 
        	!(TextUtils.isEmpty(message.htmlContent) && TextUtils.isEmpty(message.htmlReply));
        boolean hasAttachments = message.flagAttachment;

        if (hasMultipart) {
            writeHeader(out, "X-VF-htmlmail", "1.0");
        }

        // multipart/{related|alternative|mixed}
        String boundary = null;
        // HTML plus attachments gives "related", HTML alone gives "alternative", and attachments
        // alone give "mixed". The blank line ends the header section, and the first boundary opens
        // the first part.
        if (hasMultipart || hasAttachments) {
            boundary = makeBoundary();

            writeHeader(out, "Content-Type",
        		"multipart/" +
            		((hasMultipart && hasAttachments) ? "related" : (hasMultipart ? "alternative" : "mixed"))
        		+ "; boundary=\"" + boundary + "\"");

            out.write("\r\n");
            writeBoundary(out, boundary, false);
        }

        return boundary;
    }

    /**
     * Non-ASCII display names are B-encoded as UTF-8, regardless of the compose charset.
     * Disposition is "bodytext" for inline text, "inline" when a Content-ID exists, and
     * "attachment" otherwise.
     */
    private static void writeAttachmentPart(Context context, Writer out, OutputStream os,
    	Attachment attachment) throws AuthException, IOException {
        String displayName = attachment.displayName;

        if (displayName != null && HeaderEncoder.needsEncoding(displayName, 0)) {
            ShiftJisCharsetProvider cp = new ShiftJisCharsetProvider();
            Charset charset = cp.charsetForName("utf-8");
            displayName = HeaderEncoder.encodeWord(displayName, HeaderEncoder.TokenType.WORD_ENTITY, 0, charset, HeaderEncoder.Mode.B);
        }

        StringBuilder contentTypeHeader = new StringBuilder();
        contentTypeHeader.append(attachment.mimeType);
        if (displayName != null) {
            contentTypeHeader.append("; name=\"");
            contentTypeHeader.append(displayName);
            contentTypeHeader.append("\"");
        }

        writeHeader(out, "Content-Type", contentTypeHeader.toString());
        writeHeader(out, "Content-Transfer-Encoding", "base64");

        StringBuilder contentDisposition = new StringBuilder();
        contentDisposition.append(
            attachment.isInlineText() ? "bodytext" :
            attachment.hasContentId() ? "inline" : "attachment");
        if (displayName != null) {
            contentDisposition.append("; filename=\"");
            contentDisposition.append(displayName);
            contentDisposition.append("\"");
        }
        writeHeader(out, "Content-Disposition", contentDisposition.toString());

        if (attachment.hasContentId()) {
            writeHeader(out, "Content-ID", "<" + attachment.contentId + ">");
        }

        out.append("\r\n");
         try {
            String filePath = attachment.filePath;
            if (filePath != null) {
                File file = EmailProvider.getFileForPath(context, filePath);
                InputStream in = new FileInputStream(file);
                try {
                    // The Writer buffers characters, so it must be flushed before raw bytes go to
                    // os; otherwise the part headers would land after the data.
                    out.flush();

                    // CRLF makes the encoder break lines with CRLF. NO_CLOSE lets close() emit the
                    // final padded group without closing the shared stream.
                    OutputStream b64os = new Base64OutputStream(os, Base64.CRLF | Base64.NO_CLOSE);
                    StreamUtils.copy(in, b64os);
                    b64os.close();
                } finally {
                    in.close();
                }

                // There should be a final CRLF, separating this
                // part from the MIME boundary which follows.
                os.write('\r');
                os.write('\n');
                os.flush();
            }
        } catch (FileNotFoundException e) {
            // A file gone after the check above makes the message fail.
            throw new AuthException("Invalid attachment.", e);
        } catch (IOException e) {
            throw new AuthException("Invalid attachment.", e);
        }
    }

    /**
     * Text that needs no encoding is declared us-ascii. Otherwise it is declared in the compose
     * charset name. If the provider cannot resolve that name, charset stays null and the name is
     * passed to String.getBytes instead.
     */
    protected static void writeTextPart(Context context, Writer out, OutputStream os, String contentType, String textContent) throws IOException {
        String charsetName;
        Charset charset = null;
        if (HeaderEncoder.needsEncoding(textContent, 0)) {
            String composeCharsetName = (new ProfileSettingManager(context)).getComposeCharset();
            ShiftJisCharsetProvider cp = new ShiftJisCharsetProvider();
            charset = cp.charsetForName(composeCharsetName);
            charsetName = composeCharsetName;
        } else {
            charsetName = "us-ascii";
        }

        writeHeader(out, "Content-Type", contentType + "; charset=" + charsetName);
        writeHeader(out, "Content-Transfer-Encoding", "8bit");
        out.write("\r\n");
        out.flush();

        byte[] utf8 = null;
        if (!TextUtils.isEmpty(textContent)) {
            // Dot-stuffing: a dot at the start of the text or of any line is doubled, so "a\n.b"
            // becomes "a\n..b".
            String dotPrepended = textContent.replaceAll("(?<=(\r?\n)|^)\\.", "..");
            if (charset == null) {
                utf8 = PictogramManager.decodeCarrierString(dotPrepended).getBytes(charsetName);
            } else {
                ByteBuffer bf = charset.encode(PictogramManager.encodeCarrierText(dotPrepended));
                utf8 = new byte[bf.limit()];
                bf.get(utf8);
            }
        }

        if (utf8 != null) {
            // Only plain text longer than 998 bytes, the RFC 5322 line limit, is folded; anything
            // else is copied as is. col counts bytes on the current output line, and a CRLF is
            // inserted once it reaches max.
            if (utf8.length > 998 && "text/plain".equals(contentType)) {
                int col = 0;
                boolean isShiftJIS = false;
                boolean isUtf8 = false;
                int max = AttachmentSizeLimit.getLimit();

                if ("Shift_JIS".equalsIgnoreCase(charsetName)) {
                    isShiftJIS = true;
                } else if ("UTF-8".equalsIgnoreCase(charsetName)) {
                    isUtf8 = true;
                }

                // Fold long lines without splitting multibyte characters near the limit.
                int i = 0;
                // margin sets where the multibyte check starts: one byte before max for Shift_JIS,
                // seven for UTF-8. With margin 0, col never equals max-margin while col < max, so
                // other charsets simply break at max.
                int margin = (isShiftJIS ? 1 : (isUtf8 ? 7 : 0));
                while (i < utf8.length) {
                    if (isLineEnd(utf8, i)) {
                        os.write(utf8[i++]);
                        if (utf8[i-1] == '\n') {
                            col = 0;
                            continue;
                        }
                        os.write(utf8[i++]);
                        col = 0;
                    } else if (col < max) {
                        // Away from the check position, a Shift_JIS lead/trail pair is copied
                        // together (col += 2) so it is never split.
                        if (col != max-margin || i >= utf8.length - margin) {
                            if (isShiftJIS && i < utf8.length - margin && isShiftJisPair(utf8[i], utf8[i+1])) {
                                os.write(utf8[i++]);
                                os.write(utf8[i++]);
                                col += 2;
                            } else {
                                os.write(utf8[i++]);
                                col++;
                            }
                        } else {
                            if (isShiftJIS) {
                                // At max-1, a single byte still fits and is written, and the next
                                // pass breaks the line. A pair would overflow, so control falls to
                                // the CRLF below, which goes before the pair.
                                if (!isShiftJisPair(utf8[i], utf8[i+1])) {
                                    os.write(utf8[i++]);
                                    col++;
                                    continue;
                                }
                            } else if (isUtf8) {
                                // Fills the last usage = max - col bytes with whole sequences
                                // only. Example with max 100: at col 93, usage is 7. Two 3-byte
                                // characters take it to 1, and the next 3-byte sequence does not
                                // fit, so a CRLF is put before it.
                                int seqlen = utf8SequenceLength(utf8, i);
                                int usage = max - col;
                                boolean putCrlf = false;
                                while (usage > 0) {
                                    if (seqlen > 0) {
                                        if (seqlen > usage) {
                                            putCrlf = true;
                                            break;
                                        }
                                        else if (seqlen == usage) {
                                            for (int j = 0; j < seqlen; ++j) {
                                                os.write(utf8[i++]);
                                            }
                                            // Allowed only if a line end or the last byte follows.
                                            if (!isLineEnd(utf8, i) && (i != utf8.length-1)) {
                                                putCrlf = true;
                                            }
                                            break;
                                        }
                                        for (int j = 0; j < seqlen; ++j) {
                                            os.write(utf8[i++]);
                                        }
                                        usage -= seqlen;
                                        col += seqlen;
                                    } else if (isLineEnd(utf8, i)) {
                                        os.write(utf8[i++]);
                                        if (utf8[i-1] == '\n') {
                                            col = 0;
                                            break;
                                        }
                                        os.write(utf8[i++]);
                                        col = 0;
                                        break;
                                    } else {
                                        os.write(utf8[i++]);
                                        usage--;
                                        col++;
                                    }
                                    seqlen = utf8SequenceLength(utf8, i);
                                }
                                if (putCrlf) {
                                    os.write('\r');
                                    os.write('\n');
                                    col = 0;
                                }
                                continue;
                            }

                            os.write('\r');
                            os.write('\n');
                            col = 0;
                        }
                    } else {
                        os.write('\r');
                        os.write('\n');
                        col = 0;
                    }
                }
            } else {
                os.write(utf8);
            }
        }

        // Every text part ends with CRLF, keeping the next boundary on its own line.
        os.write('\r');
        os.write('\n');
        os.flush();
    }

    /**
     * Rejects a null message and reloads body and attachments from the database before writing.
     * The caller's stream is flushed but left open.
     */
    public static void writeMessage(Context context, MessageDbWrapper message, OutputStream os, boolean reply)
    	throws AuthException, IOException {
        if (message == null) {
            throw new IllegalArgumentException("message shouldn't be null");
        }
        writeMessageTo(context, message, os, reply, true, false);
    }

    /**
     * The Writer and raw byte writes share one 1024-byte buffer in a fixed order: headers, body,
     * attachments, then the closing boundary. The Writer uses the platform default charset for
     * header text. The streams are closed only when jis is set, which measureMessage does.
     */
    private static void writeMessageTo(Context context, MessageDbWrapper message, OutputStream os,
    	boolean reply, boolean createMessageKey, boolean jis)
  		throws AuthException, IOException {
        BufferedOutputStream bufferedOut = new BufferedOutputStream(os, 1024);
        Writer out = new OutputStreamWriter(bufferedOut);

        try {
            String boundary = writeHeaders(context, out, message, createMessageKey);

            writeBody(context, out, bufferedOut, message, reply, boundary);

            List<Attachment> attachments = loadAttachments(context, message, createMessageKey);
            writeAttachments(context, out, message, bufferedOut, attachments, boundary, false);

            if (boundary != null) {
                writeBoundary(out, boundary, true);
            }

            out.flush();
        } finally {
            if (jis) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    }
}
