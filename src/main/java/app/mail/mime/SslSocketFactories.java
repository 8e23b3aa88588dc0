/*
 * Returns an SSLSocketFactory, lazily creating and caching one per flag under the class lock. true
 * uses SSLCertificateSocketFactory.getInsecure, which skips certificate checks, and false uses
 * getDefault, each with timeout 0 and no session cache.
 */
package app.mail.mime;

import android.net.SSLCertificateSocketFactory;

import javax.net.ssl.SSLSocketFactory;

public class SslSocketFactories {
    private static SSLSocketFactory defaultFactory;
    private static SSLSocketFactory insecureFactory;

    public static final synchronized SSLSocketFactory getSocketFactory(boolean trustCerts) {
        if (trustCerts) {
            if (insecureFactory == null) {
                insecureFactory = SSLCertificateSocketFactory.getInsecure(0, null);
            }
            return insecureFactory;
        }
        else {
            if (defaultFactory == null) {
                defaultFactory = SSLCertificateSocketFactory.getDefault(0, null);
            }
            return defaultFactory;
        }
    }
}
