package mail;

import android.text.TextUtils;

import auth.AuthException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

/**
 * One MIME part of a message, on the server or parsed from a stream. A part on the server carries
 * its IMAP section id as its location, under the header X-Android-Attachment-StoreData.
 */
public class MessagePart {
    public static final String STORE_DATA_HEADER = "X-Android-Attachment-StoreData";

    protected Part part;
    private final String location;
    private byte[] data;

    public MessagePart(Part part, String location) {
        this.part = part;
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public String[] getHeader(String name) {
        if (location != null && STORE_DATA_HEADER.equalsIgnoreCase(name)) {
            return new String[] { location };
        }
        try {
            return part.getHeader(name);
        } catch (MessagingException e) {
            throw MailStore.fail(e);
        }
    }

    public String getFirstHeader(String name) {
        String[] values = getHeader(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    /** The Content-ID without its angle brackets, or null. */
    public String getContentId() {
        String id = getFirstHeader("Content-ID");
        if (id == null) {
            return null;
        }
        id = id.trim();
        if (id.startsWith("<") && id.endsWith(">")) {
            id = id.substring(1, id.length() - 1);
        }
        return id;
    }

    public String getDisposition() {
        return getFirstHeader("Content-Disposition");
    }

    /** The lower-case type/subtype, text/plain when absent. */
    public String getMimeType() {
        try {
            String type = part.getContentType();
            return type == null ? "text/plain" : new ContentType(type).getBaseType().toLowerCase();
        } catch (MessagingException e) {
            return "text/plain";
        }
    }

    public String getCharset() {
        try {
            String type = part.getContentType();
            return type == null ? null : new ContentType(type).getParameter("charset");
        } catch (MessagingException e) {
            return null;
        }
    }

    /** The decoded file name, or null. */
    public String getFileName() {
        try {
            String name = part.getFileName();
            if (name == null) {
                String type = part.getContentType();
                name = type == null ? null : new ContentType(type).getParameter("name");
            }
            return name == null ? null : MimeUtility.decodeText(name);
        } catch (MessagingException | IOException e) {
            return null;
        }
    }

    /** The encoded size in bytes, -1 when unknown. */
    public int getSize() {
        try {
            return part.getSize();
        } catch (MessagingException e) {
            throw MailStore.fail(e);
        }
    }

    public boolean isMultipart() {
        return getMimeType().startsWith("multipart/");
    }

    /** The children of a multipart, each with its section id. */
    public ArrayList<MessagePart> getParts() {
        ArrayList<MessagePart> parts = new ArrayList<>();
        try {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                // Only parts on the server get section ids: 1, 2, ... below the message, 2.1 below 2.
                String id = location != null ? location + "." + (i + 1)
                        : this instanceof RemoteMessage ? String.valueOf(i + 1) : null;
                parts.add(new MessagePart(mp.getBodyPart(i), id));
            }
        } catch (MessagingException | IOException e) {
            throw MailStore.fail(e);
        }
        return parts;
    }

    public MessagePart getBody() {
        return this;
    }

    /** The decoded content; once fetched, from memory. */
    public InputStream getInputStream() {
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        try {
            return part.getInputStream();
        } catch (MessagingException | IOException e) {
            throw MailStore.fail(e);
        }
    }

    /** The decoded text in the part's charset. */
    public String getText() {
        String charset = getCharset();
        try {
            byte[] bytes = getBytes();
            String name = TextUtils.isEmpty(charset) ? "US-ASCII" : MimeUtility.javaCharset(charset);
            return new String(bytes, name);
        } catch (IOException e) {
            throw new AuthException(1, e.getMessage(), e);
        }
    }

    /** Downloads the content into memory. */
    void load() {
        try {
            data = getBytes();
        } catch (IOException e) {
            throw MailStore.fail(e);
        }
    }

    /** The decoded content as bytes. */
    public byte[] getBytes() throws IOException {
        if (data != null) {
            return data;
        }
        InputStream in = getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
