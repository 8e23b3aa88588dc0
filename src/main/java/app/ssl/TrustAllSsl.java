/*
 * Installs on the given HTTPS connection a socket factory from a newly initialised TLS context and
 * returns that same connection. Passing null key and trust managers to init makes the context use
 * the platform's default factories.
 */
package app.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class TrustAllSsl {

    public static HttpsURLConnection allowAllCertificates(HttpsURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException {

        // Uses the platform's default trust managers
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        connection.setSSLSocketFactory(sc.getSocketFactory());
        return connection;
    }

}
