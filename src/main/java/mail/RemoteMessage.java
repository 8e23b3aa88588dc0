/*
 * Wraps a message from an open IMAP folder together with its UID, kept as a decimal string. With
 * no location, getParts numbers its children 1, 2, ... through its instanceof check, getSinglePart
 * stands the body in as section 1, and flag reads and flag sets go through MessageState.
 */
package mail;

import javax.mail.Flags;
import javax.mail.MessagingException;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

/**
 * One message in a server folder, known by its UID.
 */
public class RemoteMessage extends MessagePart {
    private final String uid;

    RemoteMessage(IMAPMessage message, String uid) {
        // A null location means the message itself has no section id, so getHeader never reports
        // the store-data header for it.
        super(message, null);
        this.uid = uid;
    }

    static RemoteMessage of(IMAPFolder folder, IMAPMessage message) throws MessagingException {
        return new RemoteMessage(message, String.valueOf(folder.getUID(message)));
    }

    IMAPMessage getMessage() {
        return (IMAPMessage) part;
    }

    public String getUid() {
        return uid;
    }

    public boolean isSet(MessageState state) {
        try {
            return getMessage().isSet(state.flag);
        } catch (MessagingException e) {
            throw MailStore.fail(e);
        }
    }

    /** The message's own single body, as section 1, when it is not a multipart. */
    public MessagePart getSinglePart() {
        return new MessagePart(part, "1");
    }

    static Flags toFlags(MessageState[] states) {
        // Each state adds its flag; duplicates collapse into the one flag.
        Flags flags = new Flags();
        for (MessageState state : states) {
            flags.add(state.flag);
        }
        return flags;
    }
}
