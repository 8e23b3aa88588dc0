package app.mail.mime;

import android.content.Context;
import android.net.Uri;

import auth.AuthException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import imap.ImapStoreFactory;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import mail.MailStore;

/**
 * The SMTP submission of the account named by a URI, smtp://user:password@host:port (plain) or
 * smtps://… (TLS). A message goes out as the bytes MessageEncoder writes, to the To and Cc
 * addresses in them.
 */
public class FolderHandle {
    private final Context context;
    private final Uri uri;
    private final Transport transport;

    private FolderHandle(Context context, Uri uri, Transport transport) {
        this.context = context;
        this.uri = uri;
        this.transport = transport;
    }

    public static FolderHandle forUri(Context context, String smtpUri) {
        Uri uri = Uri.parse(smtpUri);
        Session session = ImapStoreFactory.createSession(context, uri.getScheme());
        try {
            return new FolderHandle(context, uri, session.getTransport(uri.getScheme()));
        } catch (MessagingException e) {
            throw MailStore.fail(e);
        }
    }

    /** Connects and logs in when the URI has a user. */
    public void open() {
        try {
            transport.connect(uri.getHost(), uri.getPort(), ImapStoreFactory.getUser(uri), ImapStoreFactory.getPassword(uri));
        } catch (MessagingException e) {
            throw MailStore.fail(e);
        }
    }

    public void send(MessageDbWrapper message) throws AuthException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MessageEncoder.writeMessage(context, message, out, true);
            MimeMessage mime = new MimeMessage(Session.getInstance(new java.util.Properties()),
                    new ByteArrayInputStream(undoDotStuffing(out.toByteArray())));
            transport.sendMessage(mime, mime.getAllRecipients());
        } catch (IOException | MessagingException e) {
            throw MailStore.fail(e);
        }
    }

    /**
     * MessageEncoder doubles the dot that starts a line, as SMTP DATA needs; the transport does
     * that itself, so one dot is taken off here and the bytes on the wire stay the encoder's.
     */
    private static byte[] undoDotStuffing(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            if (data[i] != '.' || (i > 0 && data[i - 1] != '\n')) {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }

    public void close() {
        try {
            transport.close();
        } catch (MessagingException e) {
            throw MailStore.fail(e);
        }
    }
}
