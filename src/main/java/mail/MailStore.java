package mail;

import app.reservation.TransactionResult;

import auth.AuthException;

import java.io.IOException;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Quota;
import javax.mail.StoreClosedException;
import javax.mail.event.MessageCountListener;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import store.RetryableException;
import transport.TransportException;

/**
 * One IMAP folder on the server and the connection that reaches it. Failures come out unchecked:
 * a refused login as RetryableException, a lost or failed connection as TransportException, any
 * other server error as AuthException code 10.
 */
public class MailStore {
    public enum OpenMode {
        READ_WRITE,
        READ_ONLY,
    }

    private final IMAPStore store;
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final String folderName;
    private IMAPFolder folder;

    public MailStore(IMAPStore store, String host, int port, String user, String password, String folderName) {
        this.store = store;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.folderName = folderName;
    }

    /** The unchecked form of a mail failure. */
    public static RuntimeException fail(Exception e) {
        if (e instanceof AuthenticationFailedException) {
            return new RetryableException(e.getMessage(), e);
        }
        if (e instanceof IOException || e instanceof FolderClosedException || e instanceof StoreClosedException
                || (e instanceof MessagingException && ((MessagingException) e).getNextException() instanceof IOException)) {
            return new TransportException(e);
        }
        return new AuthException(10, e.getMessage(), e);
    }

    /** Logs in and opens the folder; listener, when given, hears of added and expunged messages. */
    public void open(OpenMode mode, MessageCountListener listener) {
        try {
            if (!store.isConnected()) {
                store.connect(host, port, user, password);
            }
            if (folder == null) {
                folder = (IMAPFolder) store.getFolder(folderName);
            }
            if (!folder.isOpen()) {
                folder.open(mode == OpenMode.READ_ONLY ? Folder.READ_ONLY : Folder.READ_WRITE);
            }
            if (listener != null) {
                folder.addMessageCountListener(listener);
            }
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    public void close() {
        disconnect(false);
    }

    /** Closes the folder, expunging it if asked, and logs out. Safe to call more than once. */
    public void disconnect(boolean expunge) {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(expunge);
            }
        } catch (MessagingException e) {
            // the connection is closed below either way
        }
        try {
            store.close();
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    /**
     * The folder's quota: storage in KB and message count, each used and limit. A resource that
     * the server does not report is -1, except the message count, which is then counted.
     */
    public TransactionResult getFolderResult(String folderName) {
        try {
            float used = -1, total = -1;
            int actual = -1, max = -1;
            if (store.hasCapability("QUOTA")) {
                for (Quota quota : store.getQuota(folderName)) {
                    for (Quota.Resource res : quota.resources) {
                        if ("STORAGE".equalsIgnoreCase(res.name)) {
                            used = res.usage;
                            total = res.limit;
                        } else if ("MESSAGE".equalsIgnoreCase(res.name)) {
                            actual = (int) res.usage;
                            max = (int) res.limit;
                        }
                    }
                }
            }
            if (actual < 0) {
                actual = folderName.equalsIgnoreCase(folder.getFullName())
                        ? folder.getMessageCount() : store.getFolder(folderName).getMessageCount();
            }
            return new TransactionResult(used, total, actual, max);
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    /** The message with this UID, or null when the server has none. */
    public RemoteMessage getMessage(String uid) {
        try {
            IMAPMessage message = (IMAPMessage) folder.getMessageByUID(Long.parseLong(uid));
            return message == null ? null : new RemoteMessage(message, uid);
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    public int getMessageCount() {
        try {
            return folder.getMessageCount();
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    /** Messages first to last (1-based, inclusive), fetched with fp when it is given. */
    public RemoteMessage[] getMessages(int first, int last, FetchProfile fp) {
        try {
            Message[] messages = folder.getMessages(first, last);
            folder.fetch(messages, toProfile(fp == null ? new FetchProfile() : fp));
            RemoteMessage[] result = new RemoteMessage[messages.length];
            for (int i = 0; i < messages.length; i++) {
                result[i] = RemoteMessage.of(folder, (IMAPMessage) messages[i]);
            }
            return result;
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    public void setFlags(RemoteMessage message, MessageState[] states, boolean value) {
        try {
            message.getMessage().setFlags(RemoteMessage.toFlags(states), value);
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    public void expunge() {
        try {
            folder.expunge();
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    /** Fetches the items of fp for the message, and downloads each of its parts. */
    public void fetch(RemoteMessage message, FetchProfile fp) {
        try {
            if (!fp.items.isEmpty()) {
                folder.fetch(new Message[] { message.getMessage() }, toProfile(fp));
            }
            for (MessagePart part : fp.parts) {
                part.load();
            }
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    private static javax.mail.FetchProfile toProfile(FetchProfile fp) {
        javax.mail.FetchProfile profile = new javax.mail.FetchProfile();
        profile.add(javax.mail.UIDFolder.FetchProfileItem.UID);
        for (FetchProfile.FetchItem item : fp.items) {
            if (item == FetchProfile.FetchItem.STRUCTURE) {
                profile.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
            } else {
                profile.add(javax.mail.FetchProfile.Item.ENVELOPE);
                profile.add(javax.mail.FetchProfile.Item.FLAGS);
            }
        }
        return profile;
    }
}
