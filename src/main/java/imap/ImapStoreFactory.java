package imap;

import android.content.Context;
import android.net.Uri;

import app.mail.mime.SslSocketFactories;
import app.prefs.TestConfig;

import java.util.Properties;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;

import com.sun.mail.imap.IMAPStore;

import auth.AuthException;
import jp.norvemex.mb.mail.transaction.Transaction;
import mail.MailStore;

/**
 * Opens the IMAP account named by a URI, imap://user:password@host:port (plain) or imaps://…
 * (TLS); the user and password are URL-encoded.
 */
public class ImapStoreFactory {
    private final IMAPStore store;
    private final Uri uri;

    private ImapStoreFactory(IMAPStore store, Uri uri) {
        this.store = store;
        this.uri = uri;
    }

    /** The account of the URI, for the given transaction; nothing is connected yet. */
    public static ImapStoreFactory create(Transaction transaction, String imapUri, Context context) {
        Uri uri = Uri.parse(imapUri);
        try {
            Session session = createSession(context, uri.getScheme());
            return new ImapStoreFactory((IMAPStore) session.getStore(uri.getScheme()), uri);
        } catch (NoSuchProviderException e) {
            throw new AuthException(10, e.getMessage(), e);
        }
    }

    /** The named folder of this account; MailStore.open connects. */
    public MailStore selectFolder(String name) {
        return new MailStore(store, uri.getHost(), uri.getPort(), getUser(uri), getPassword(uri), name);
    }

    /**
     * A mail session for imap, imaps, smtp or smtps. TLS trusts every certificate only when the
     * test setting trust_all_certificates is on.
     */
    public static Session createSession(Context context, String protocol) {
        Properties props = new Properties();
        String prefix = "mail." + protocol + ".";
        props.put(prefix + "connectiontimeout", "30000");
        props.put(prefix + "timeout", "60000");
        if (protocol.endsWith("s")) {
            props.put(prefix + "ssl.socketFactory",
                    SslSocketFactories.getSocketFactory(TestConfig.getInstance(context).isTrustAllCertificates()));
        }
        return Session.getInstance(props);
    }

    public static String getUser(Uri uri) {
        String info = uri.getEncodedUserInfo();
        if (info == null) {
            return null;
        }
        int colon = info.indexOf(':');
        return Uri.decode(colon < 0 ? info : info.substring(0, colon));
    }

    public static String getPassword(Uri uri) {
        String info = uri.getEncodedUserInfo();
        int colon = info == null ? -1 : info.indexOf(':');
        return colon < 0 ? null : Uri.decode(info.substring(colon + 1));
    }
}
