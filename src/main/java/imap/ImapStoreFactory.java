package imap;

import android.content.Context;
import android.net.Uri;

import app.mail.mime.SslSocketFactories;
import app.prefs.ProfileSettingManager;
import app.prefs.TestConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.net.SocketFactory;

import com.sun.mail.imap.IMAPStore;

import auth.AuthException;
import jp.norvemex.mb.mail.transaction.Transaction;
import jp.norvemex.mb.mail.util.TwoWayHandshakeSSLUtils;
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
     * TLS sockets that present the app's client certificate. Without its native library the
     * connection fails as an I/O error.
     */
    private static class ClientCertSocketFactory extends SocketFactory {
        @Override
        public Socket createSocket() throws IOException {
            try {
                return TwoWayHandshakeSSLUtils.createSocket2(false);
            } catch (LinkageError e) {
                throw new IOException("Client certificate unavailable", e);
            }
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = createSocket();
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return createSocket(host.getHostAddress(), port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(host.getHostAddress(), port);
        }
    }

    /**
     * A mail session for imap, imaps, smtp or smtps. TLS presents the client certificate, except
     * with the test setting trust_all_certificates, which trusts every server certificate instead;
     * its reads, the handshake first, are bounded by the Wi-Fi SSL handshake timeout.
     */
    public static Session createSession(Context context, String protocol) {
        Properties props = new Properties();
        String prefix = "mail." + protocol + ".";
        props.put(prefix + "connectiontimeout", "30000");
        props.put(prefix + "timeout", "60000");
        if (protocol.endsWith("s")) {
            // the TLS handshake runs under the read timeout
            props.put(prefix + "timeout", String.valueOf(new ProfileSettingManager(context).getWifiSslHandshakeTimeout()));
            boolean trustAll = TestConfig.getInstance(context).isTrustAllCertificates();
            props.put(prefix + "ssl.socketFactory", trustAll ? SslSocketFactories.getSocketFactory(true) : new ClientCertSocketFactory());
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
