/*
 * Fetches a mail account (account name, password and an optional address) from a subscriber
 * authentication server, keyed by the device's phone number. authenticate resets the stored
 * subscriber state, has buildRequest produce an XML body whose hash is an HMAC-SHA256 of the
 * number, and POSTs it through an optional HTTP proxy. readResponse turns the HTTP status into
 * AuthException codes or passes a 200 body to parseResponse, which pulls out the comma-separated
 * description. On Android Q or later buildRequest also stores the number's MD5 in msisdnMd5, and
 * parseResponse uses it to decrypt the description and then clears it, so each response must be
 * read after the request that set it.
 */
package app.mail.mime;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import auth.AuthException;

import mail.util.AddressUtil;
import mail.util.CryptoUtil;
import mail.util.MailLog;
import mail.util.SubscriberHelper;
import mail.util.MessageUtil;
import mail.util.XmlParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.norvemex.mb.mail.DecoreMailApp;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import mail.io.StreamUtils;

public class SubscriberAuth {
    /**
     * Holds the values split from the decrypted description; address stays null when the
     * description has only two parts.
     */
    public class AccountInfo {
        public final String account;
        public final String address;
        public final String password;

        /**
         * Parameters come in the order account, password, address, which differs from the field
         * order; parseResponse passes the first, second and third description parts in that order.
         */
        public AccountInfo(String account, String password, String address) {
            this.account = account;
            this.password = password;
            this.address = address;
        }
    }
    private static final String AUTHENTICATION_OPERATION = "subscriberauthenticationrequest";
    private static final String AUTHENTICATION_SERVICEID = "WiFiMail2";
    private static final String AUTH_RESPONSE_REQUIRED_VALUES_MISS = "the format of description for account info is wrong";
    private static final String AUTH_SERVER_NULL_ENTITY_RESPONSE = "the response entity is null";
    private static final String CONNECTION_TIMEOUT = "Socket time out";
    private static final String CREATED_HTTP_REQUEST_EMPTY = "the created http request is empty";
    private static final String HTTP_CONTENT_TYPE = "application/xml;charset=\"UTF-8\"";
    private static final String HTTP_USER_AGENT_VALUE = "ExampleTel/1.0/Smart/MyrWiFiMail";
    private static final String LOG_TAG = "SubscriberAuth";
    private static final String NETWOR_MALFORMED_URL_EXCEPTION = "MalformedURLException occurs";
    private static final String NETWOR_PROTOCOL_EXCEPTION = "ProtocolException occurs";
    private static final String NETWOR_UNSUPPORTED_ENCODING_EXCEPTION = "UnsupportedEncodingException occurs";
    private static final String NO_PROXY_USED = "No proxy used.";
    private static final String PHONE_NUMBER_ENCRYPTO_FAILED_HMAC = "Can't generate Hmac SHA256 value for msisdn";
    private static final String PHONE_NUMBER_ENCRYPTO_FAILED_MD5 = "Can't generate MD5 value for msisdn";
    private static final String REQUEST_TAG_DESCRIPTION = "description";
    private static final String REQUEST_TAG_HASH = "hash";
    private static final String REQUEST_TAG_OPERATION = "operation";
    private static final String REQUEST_TAG_SERVICEID = "serviceid";
    private static final String REQUEST_TAG_STATUSCODE = "statuscode";
    private static final String SERVICE_ID_OLD = "WiFiMail";
    private static final String SERVICE_KEY = "YOUR_SERVICE_KEY";
    /**
     * Created on the first getInstance call and reused after that, so msisdnMd5 is shared by every
     * caller of authenticate.
     */
    private static SubscriberAuth instance;
    // MD5 of the MSISDN, used as the key to decrypt the response description
    private String msisdnMd5;
    private Context context;

    /**
     * Reached only through getInstance, which passes the application context rather than the
     * caller's context.
     */
    private SubscriberAuth(Context context) {
        this.context = context;
    }

    /**
     * Builds the XML as request > operation plus subscriberauthenticationrequest > serviceid and
     * hash, appending each value as plain text between its tags.
     */
    private String buildRequest() throws AuthException {
        String serviceId;
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        request.append("<").append("request").append(">\n");
        request.append("<").append(REQUEST_TAG_OPERATION).append(">").append(AUTHENTICATION_OPERATION).append("</").append(REQUEST_TAG_OPERATION).append(">\n");
        request.append("<").append(AUTHENTICATION_OPERATION).append(">\n");
        request.append("<").append(REQUEST_TAG_SERVICEID).append(">");
        // The same Android Q check also controls the MD5 step below and the decryption in
        // parseResponse, so the service id and the response format always match.
        if (MessageUtil.isAndroidQOrLater()) {
            serviceId = AUTHENTICATION_SERVICEID;
        } else {
            serviceId = SERVICE_ID_OLD;
        }
        request.append(serviceId).append("</").append(REQUEST_TAG_SERVICEID).append(">\n");
        request.append("<").append(REQUEST_TAG_HASH).append(">");
        // msisdnMd5 is set only here; on older platforms it stays null and parseResponse never
        // reads it.
        if (MessageUtil.isAndroidQOrLater()) {
            try {
                msisdnMd5 = CryptoUtil.MD5(getMsisdn());
            } catch (NoSuchAlgorithmException e) {
                throw new AuthException(PHONE_NUMBER_ENCRYPTO_FAILED_MD5, e);
            }
        }
        String content;
        try {
            // An empty HMAC result is treated like a crypto failure, so a request is never sent
            // with an empty hash element.
            content = CryptoUtil.hmacSha256(SERVICE_KEY, getMsisdn());
            if (TextUtils.isEmpty(content)) {
                throw new AuthException(PHONE_NUMBER_ENCRYPTO_FAILED_HMAC);
            }
        } catch (InvalidKeyException e) {
            throw new AuthException(PHONE_NUMBER_ENCRYPTO_FAILED_HMAC, e);
        } catch (NoSuchAlgorithmException e) {
            throw new AuthException(PHONE_NUMBER_ENCRYPTO_FAILED_HMAC, e);
        }
        request.append(content).append("</").append(REQUEST_TAG_HASH).append(">\n");
        request.append("</").append(AUTHENTICATION_OPERATION).append(">\n");
        request.append("</").append("request").append(">\n");
        String requestString = request.toString();
        MailLog.logDebug(LOG_TAG, "HTTP request built.");
        return requestString;
    }

    /**
     * Only the context from the first call is kept; later calls return the existing instance
     * whatever context they pass.
     */
    public static SubscriberAuth getInstance(final Context context) {
        if (instance == null) {
            instance = new SubscriberAuth(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Every status other than 200 is first saved with setStoredInt and then thrown. The mapping is
     * 250 to code 5, 500 to 16, 400–499 to 17, above 500 to 10 (so 503 gives 10), and anything
     * else, such as 201 or 302, gives an AuthException with no code.
     */
    private AccountInfo readResponse(HttpURLConnection conn) throws AuthException, IOException {
        int statusCode = conn.getResponseCode();
        String statusMessage = conn.getResponseMessage();
        MailLog.logDebug(LOG_TAG, "Http response: " + statusCode + " (" + statusMessage + ")");
        if (statusCode != 200) {
            SubscriberHelper.setStoredInt(context, statusCode);
        }
        if (statusCode == 200) {
            InputStream entity = conn.getInputStream();
            if (entity == null) {
                throw new AuthException(10, AUTH_SERVER_NULL_ENTITY_RESPONSE);
            }
            // The finally block closes the response stream even when parsing throws.
            try {
                return parseResponse(entity, conn.getContentEncoding());
            } finally {
                StreamUtils.closeQuietly(entity);
            }
        } else if (statusCode == 250) {
            throw new AuthException(5, statusMessage);
        } else if (statusCode == 500) {
            throw new AuthException(16, statusMessage);
        } else if (statusCode >= 400 && statusCode < 500) {
            throw new AuthException(17, statusMessage);
        } else if (statusCode > 500) {
            throw new AuthException(10, statusMessage);
        } else {
            throw new AuthException(statusMessage);
        }
    }

    /**
     * Expects a root response element, then checks only its first child element; the loop runs
     * only when that child is subscriberauthenticationresponse. Event type 1 is
     * XmlPullParser.END_DOCUMENT, so the loop scans to the end of the input, and a later
     * statuscode or description element overwrites an earlier one.
     */
    private AccountInfo parseResponse(InputStream content, String input_encoding) throws AuthException {
        String description;
        XmlPullParser xmlpullparser = Xml.newPullParser();
        try {
            xmlpullparser.setInput(content, input_encoding);
            XmlParserUtils.expectStartTag(xmlpullparser, "response");
            XmlParserUtils.skipToStartTag(xmlpullparser);
            String statusCode = null;
            description = null;
            String tag = xmlpullparser.getName();
            if (tag != null && tag.equals("subscriberauthenticationresponse")) {
                while (xmlpullparser.getEventType() != 1) {
                    XmlParserUtils.skipToStartTag(xmlpullparser);
                    tag = xmlpullparser.getName();
                    if (tag != null) {
                        if (tag.equals(REQUEST_TAG_STATUSCODE)) {
                            statusCode = XmlParserUtils.readText(xmlpullparser);
                            continue;
                        } else if (tag.equals(REQUEST_TAG_DESCRIPTION)) {
                            description = XmlParserUtils.readText(xmlpullparser);
                            continue;
                        }
                    }
                    // Any element that is neither statuscode nor description is skipped with its
                    // whole subtree.
                    XmlParserUtils.skipSubtree(xmlpullparser);
                }
            }
            // Only the presence of a status code is checked; its value is logged but does not
            // decide success.
            if (TextUtils.isEmpty(statusCode) || TextUtils.isEmpty(description)) {
                throw new AuthException("Can't find status or description in http response");
            }
            MailLog.logDebug(LOG_TAG, "Response status code:" + statusCode);
            if (MessageUtil.isAndroidQOrLater()) {
                try {
                    // With no stored MD5 the description becomes "", which splits into one empty
                    // part and fails the length check below.
                    description = !TextUtils.isEmpty(msisdnMd5) ? CryptoUtil.decryptUrlParam(msisdnMd5, description) : "";
                } catch (InvalidKeyException e) {
                    throw new AuthException("InvalidKeyException occurs when description decrypto", e);
                } catch (NoSuchAlgorithmException e) {
                    throw new AuthException("NoSuchAlgorithmException occurs when description decrypto", e);
                } catch (NoSuchPaddingException e) {
                    throw new AuthException("NoSuchPaddingException occurs when description decrypto", e);
                } catch (IllegalBlockSizeException e) {
                    throw new AuthException("IllegalBlockSizeException occurs when description decrypto", e);
                } catch (BadPaddingException e) {
                    throw new AuthException("BadPaddingException occurs when description decrypto", e);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new AuthException("InvalidAlgorithmParameterException occurs when description decrypto", e);
                } finally {
                    // Runs on success and on every decryption error, so the key serves a single
                    // response; the next buildRequest computes it again.
                    msisdnMd5 = null;
                }
            }
            String text = null;
            String address = null;
            String[] res = new String[0];
            if (description != null) {
                // For example "acct, pw ,addr" gives account "acct", password "pw" and address
                // "addr", and "acct,pw" leaves address null. Parts after the third are ignored,
                // and String.split drops trailing empty strings, so "acct,pw," also yields two
                // parts.
                res = description.split(",");
            }
            if (res.length < 2) {
                throw new AuthException(AUTH_RESPONSE_REQUIRED_VALUES_MISS);
            }
            tag = res[0].trim();
            text = res[1].trim();
            if (res.length >= 3) {
                address = res[2].trim();
            }
            // tag holds the account (first part) and text the password (second part); both must be
            // non-empty, while the address may be missing.
            if (TextUtils.isEmpty(text) || TextUtils.isEmpty(tag)) {
                throw new AuthException("required wifi account password or address is empty");
            }
            AccountInfo accountInfo = new AccountInfo(tag, text, address);
            return accountInfo;
        } catch (XmlPullParserException e) {
            throw new AuthException("parse response failed", e);
        } catch (IOException e) {
            throw new AuthException("parse response failed", e);
        }
    }

    // AuthException is thrown without being declared
    @SneakyThrows
    public AccountInfo authenticate(String proxyUri) {
        HttpURLConnection urlConnection = null;
        OutputStream streamForRequest = null;
        try {
            SubscriberHelper.clearSubscriberState(this.context);
            byte[] request = buildRequest().getBytes("UTF-8");
            if (request.length <= 0) {
                throw new AuthException(CREATED_HTTP_REQUEST_EMPTY);
            }
            urlConnection = (HttpURLConnection) new URL(getServerUrl()).openConnection(createProxy(proxyUri));
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("HTTP-Version", "HTTP/1.1");
            urlConnection.setRequestProperty("Content-Type", HTTP_CONTENT_TYPE);
            // Content-Length is the UTF-8 byte count of the body, not its character count.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(request.length));
            urlConnection.setRequestProperty("User-Agent", HTTP_USER_AGENT_VALUE);
            streamForRequest = urlConnection.getOutputStream();
            streamForRequest.write(request);
            streamForRequest.flush();
            MailLog.logDebug(LOG_TAG, "Http request has sent.");
            // The return value is computed before the finally block runs, so the response is fully
            // read before the stream is closed and the connection disconnected.
            return readResponse(urlConnection);
        } catch (MalformedURLException e) {
            throw new AuthException(NETWOR_MALFORMED_URL_EXCEPTION, e);
        } catch (SocketTimeoutException e) {
            throw new AuthException(15, CONNECTION_TIMEOUT);
        } catch (UnsupportedEncodingException e) {
            throw new AuthException(NETWOR_UNSUPPORTED_ENCODING_EXCEPTION, e);
        } catch (ProtocolException e) {
            throw new AuthException(NETWOR_PROTOCOL_EXCEPTION, e);
        } catch (IOException e) {
            throw new AuthException(1, e.getMessage());
        } finally {
            StreamUtils.closeQuietly(streamForRequest);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * The cast requires the application object to be the app's own Application class, or a
     * ClassCastException is thrown.
     */
    protected String getServerUrl() {
        String serverUrl = ((DecoreMailApp) context.getApplicationContext()).getMailBackend().getSubscriberAuthUrl();
        MailLog.logDebug(LOG_TAG, "Subscriber authentication server uri: " + serverUrl);
        return serverUrl;
    }

    /**
     * buildRequest calls this once for the MD5 (Android Q or later) and once for the HMAC, so both
     * use the cached local number.
     */
    protected String getMsisdn() {
        return AddressUtil.getCachedLocalNumber(context);
    }

    protected Proxy createProxy(String proxyUri) {
        if (proxyUri != null) {
            Uri proxy = Uri.parse(proxyUri);
            MailLog.logDebug(LOG_TAG, "Subscriber authentication proxy: " + proxyUri);
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
        }
        MailLog.logDebug(LOG_TAG, NO_PROXY_USED);
        return Proxy.NO_PROXY;
    }
}
