/*
 * Parses a whole MIME message from a stream with a default JavaMail session and wraps it as a part
 * with no location, so its children get no section ids.
 */
package mime;

import auth.AuthException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import mail.MessagePart;

/**
 * A whole MIME message parsed from a stream.
 */
public class BodyPart extends MessagePart {
    public BodyPart(InputStream in) throws IOException, AuthException {
        super(parse(in), null);
    }

    private static MimeMessage parse(InputStream in) throws IOException {
        try {
            return new MimeMessage(Session.getInstance(new Properties()), in);
        } catch (MessagingException e) {
            // An I/O failure wrapped by JavaMail is rethrown as itself; any other parse error
            // becomes AuthException.
            if (e.getNextException() instanceof IOException) {
                throw (IOException) e.getNextException();
            }
            throw new AuthException(e.getMessage(), e);
        }
    }
}
