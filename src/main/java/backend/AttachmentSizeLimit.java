package backend;

/**
 * The mail backend: where the app's mail account is reached. URIs have the form
 * scheme://user:password@host:port with scheme imap, imaps, smtp or smtps.
 */
public interface AttachmentSizeLimit {
    String getImapUri();

    String getWifiImapUri();

    String getSmtpUri();

    String getWifiSmtpUri();

    /** The account's own mail address, written as From. */
    String getAccountAddress();

    String getSubscriberAuthUrl();

    /** The HTTP proxies for subscriber authentication, http://host:port each, or null. */
    String[] getProxyHosts();
}
