/*
 * Collects the fields of one message through setters and writes them as a VMSG record with CR LF
 * line ends, in the layout VMessageParser reads back. writeMessage writes the header properties, a
 * sender card, an envelope with the recipient card and a second envelope with the body, then
 * closes both envelopes and the record. The body is copied as is from a stream when one is set;
 * otherwise it is written as quoted-printable text with a Date header. In that case setBodyInfo
 * must first have supplied a non-null date and, for non-empty text, a charset the platform
 * supports, or getBytes throws.
 */
package app.restore;

import android.text.TextUtils;
import android.util.Log;

import codec.ByteCodec;
import mail.io.StreamUtils;
import jp.norvemex.mb.mail.db.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VMessageWriter {

    private String charset;

    private Date date;

    private String bodyText;

    private InputStream bodyStream;

    private String readStatus;

    private String messageType;

    private String folder;

    /**
     * Written as 0 unless setFolderNo is called.
     */
    private String folderNo = "0";

    private String folderName;

    private String messageId;

    private String flagLoaded;

    private String syncServerId;

    private String flagLocked;

    private String flagDelivery;

    private ArrayList<String> deliveryDetails;

    private String flags;

    private String messageStatus;

    private String attachmentPartIds;

    private VCardWriter senderCard = new VCardWriter();

    private VCardWriter recipientCard = new VCardWriter();

    /**
     * A null value is written as an empty one, so every key is written even when its setter was
     * never called, e.g. X-IRMC-BOX: with nothing after the colon.
     */
    private void writeLine(Writer writer, String key, String value)
            throws IOException {
        if (value == null) {
            value = "";
        }
        writer.append(key).append(":").append(value).append("\r\n");
    }

    private void writeBodyStream(Writer writer) throws IOException {
        writer.append("BEGIN:VBODY").append("\r\n");
        // The CR LF added after the copied bytes is the line break where the boundary stream
        // stops, so a reader gets back the stream's bytes without it.
        StreamUtils.copy(bodyStream, writer);
        writer.append("\r\n").append("END:VBODY").append("\r\n");
    }

    /**
     * Encode and write quoted-printable body text to given writer, include:
     * <code>Date</code> header
     * blank line
     * content
     */
    private void writeBodyText(Writer writer) throws IOException {
        writer.append("BEGIN:VBODY").append("\r\n");
        // CHARSET and ENCODING lines have no colon; they belong to the body text handed to the
        // MIME parser on restore and are not read as properties.
        writer.append("CHARSET").append("=").append(charset).append("\r\n");
        writer.append("ENCODING").append("=").append("QUOTED-PRINTABLE").append("\r\n");
        // Gives the weekday, day, month name, year, time and numeric zone offset, always in
        // English names whatever the device locale.
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        writer.append("Date: ").append(dateFormat.format(date)).append("\r\n");
        String encodedText = "";
        if (!TextUtils.isEmpty(bodyText)) {
            encodedText = new String(ByteCodec.encodeQuotedPrintable(bodyText.getBytes(charset)));
        }
        // A blank line separates the headers from the content, and the CR LF after the content is
        // the break where the boundary stream stops.
        writer.append("\r\n").append(encodedText).append("\r\n");
        writer.append("END:VBODY").append("\r\n");
    }

    /**
     * Joined as address;status;time, e.g. a@b, 1 and 100 give a@b;1;100, which the parser splits
     * back into three values.
     */
    public void addDeliveryDetail(String address, int status, long time) {
        if (deliveryDetails == null) {
            deliveryDetails = new ArrayList<String>();
        }
        deliveryDetails.add(address + ";" + status + ";" + time);
    }

    public void writeMessage(Writer writer) throws IOException {
        writer.append("BEGIN:VMSG").append("\r\n");
        writeLine(writer, "VERSION", "1.1");
        writeLine(writer, "X-IRMC-STATUS", readStatus);
        writeLine(writer, "X-S-MESSAGE_STATUS", messageStatus);
        writeLine(writer, "X-IRMC-TYPE", messageType);
        writeLine(writer, "X-IRMC-BOX", folder);
        writeLine(writer, "X-S-FOLDERNO", folderNo);
        writeLine(writer, "X-S-FOLDERNAME", folderName);
        writeLine(writer, "X-S-MESSAGEID", messageId);
        writeLine(writer, "X-S-MESSAGE_FLAG_LOADED", flagLoaded);
        writeLine(writer, "X-S-MESSAGE_SYNC_SERVER_ID", syncServerId);
        writeLine(writer, "X-S-MESSAGE_FLAG_LOCKED", flagLocked);
        writeLine(writer, "X-S-MESSAGE_FLAG_DELIVERY", flagDelivery);
        // Details are skipped unless setFlagDelivery(true) was called, even if some were added.
        if ("1".equals(flagDelivery) && deliveryDetails != null) {
            for (String detail : deliveryDetails) {
                writeLine(writer, "X-S-MESSAGE_DELIVERY_DETAIL", detail);
            }
        }
        writeLine(writer, "X-S-MESSAGE_FLAGS", flags);
        writeLine(writer, "X-S-MESSAGE_ATT_PART_IDS", attachmentPartIds);
        // The parser's message reader expects exactly this nesting: a card, then envelopes that
        // may each hold a card and a body.
        senderCard.writeCard(writer);
        writer.append("BEGIN:VENV").append("\r\n");
        recipientCard.writeCard(writer);
        writer.append("BEGIN:VENV").append("\r\n");
        if (bodyStream != null) {
            writeBodyStream(writer);
        } else {
            writeBodyText(writer);
        }
        writer.append("END:VENV").append("\r\n");
        writer.append("END:VENV").append("\r\n");
        writer.append("END:VMSG").append("\r\n");
    }

    /**
     * Joins attachment locations with ; and writes a null location as empty, so locations 2, null
     * and 4 give 2;;4. A null or empty list gives an empty string.
     */
    public void setAttachmentPartIds(List<Attachment> attachments) {
        StringBuilder builder = new StringBuilder();
        if (attachments != null) {
            int num = attachments.size();
            if (num > 0) {
                builder.append(attachments.get(0).location == null ? "" : attachments.get(0).location);
            }
            for (int i = 1; i < num; i++) {
                builder.append(";").append(attachments.get(i).location == null ? "" : attachments.get(i).location);
            }
        }
        attachmentPartIds = builder.toString();
    }

    /**
     * Kinds 1, 2 and 3 map to INBOX, SENTBOX and OUTBOX. Any other kind is logged and keeps the
     * previous folder, which is written as empty if it was never set.
     */
    public void setFolder(int kind) {
        switch (kind) {
            case 2:
                folder = "SENTBOX";
                break;
            case 1:
                folder = "INBOX";
                break;
            case 3:
                folder = "OUTBOX";
                break;
            default:
                Log.e("VMessage", "folder with type is " + kind + " does not be supported!");
                return;
        }
    }

    public void setFlagDelivery(boolean bool) {
        flagDelivery = bool ? "1" : "0";
    }

    public void setFlagLoaded(int value) {
        flagLoaded = String.valueOf(value);
    }

    public void setFlagLocked(boolean bool) {
        flagLocked = bool ? "1" : "0";
    }

    public void setFlags(int value) {
        flags = String.valueOf(value);
    }

    public void setBodyStream(InputStream stream) {
        bodyStream = stream;
    }

    public void setFolderNo(long id) {
        folderNo = String.valueOf(id);
    }

    public void setMessageId(long id) {
        messageId = String.valueOf(id);
    }

    /**
     * Statuses 2 and 4 to 8 are written as 0 and all others as given: 5 gives 0, 3 gives 3.
     */
    public void setMessageStatus(int value) {
        switch (value) {
            case 4:
            case 6:
            case 5:
            case 2:
            case 7:
            case 8:
                value = 0;
                break;
        }
        messageStatus = String.valueOf(value);
    }

    public void setRecipientTel(String tel) {
        recipientCard.setTel(tel);
    }

    public void setSenderTel(String tel) {
        senderCard.setTel(tel);
    }

    public void setBodyInfo(String charset, String text, Date date) {
        this.charset = charset;
        this.bodyText = text;
        this.date = date;
    }

    public void setReadStatus(boolean bool) {
        readStatus = bool ? "READ" : "UNREAD";
    }

    public void setSyncServerId(String id) {
        syncServerId = id;
    }

    public void setMessageType(boolean isSms) {
        messageType = isSms ? "SMS" : "INET";
    }

    /**
     * Writes one vCard 2.1 block. Only the phone number can be set, so the names and email stay
     * empty; with these defaults the N line is N;CHARSET=Shift_JIS:;;;; which the parser splits
     * into no values.
     */
    private class VCardWriter {

        private String familyName = "";

        private String givenName = "";

        private String charset = "Shift_JIS";

        private String tel = "";

        private String email = "";

        public void writeCard(Writer writer) throws IOException {
            writer.append("BEGIN:VCARD").append("\r\n");
            writeLine(writer, "VERSION", "2.1");
            writer.append("N").append(";").append("CHARSET");
            writer.append("=").append(charset);
            writer.append(":");
            writer.append(String.format("%s;%s;;;", familyName, givenName)).append("\r\n");
            writeLine(writer, "TEL", tel);
            writeLine(writer, "EMAIL", email);
            writer.append("END:VCARD").append("\r\n");
        }

        /**
         * A null number is written as an empty TEL value.
         */
        public void setTel(String tel) {
            this.tel = tel;
        }

    }

}
