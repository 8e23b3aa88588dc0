/*
 * Stand-in for the carrier's subscriber authentication service (not rebuilt here): a plain HTTP
 * server on 127.0.0.1 that answers the app's XML POST in the format SubscriberAuth parses.
 * It knows a set of subscribers by MSISDN, recognises the caller by the request's HMAC-SHA256
 * hash of its MSISDN, and returns "account,password,imsi" in <description>, AES/CBC-encrypted
 * with the MSISDN's MD5 key for service WiFiMail2, plain for WiFiMail. Unknown hash: HTTP 403.
 */
package subscriberauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SubscriberAuthServer {
    private static final String SERVICE_KEY = "YOUR_SERVICE_KEY";
    private final HttpServer server;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();

    public SubscriberAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Registers a subscriber: its MSISDN and the "account,password[,imsi]" it is given. */
    public void addSubscriber(String msisdn, String accountInfo) {
        accounts.put(msisdn, accountInfo);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String hash = element(body, "hash");
        String serviceId = element(body, "serviceid");
        String msisdn = null;
        for (String candidate : accounts.keySet()) {
            if (candidate.length() > 0 && hmac(candidate).equals(hash)) {
                msisdn = candidate;
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || msisdn == null) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        String description = accounts.get(msisdn);
        if ("WiFiMail2".equals(serviceId)) {
            description = encrypt(md5Key(msisdn), description);
        }
        byte[] response = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><subscriberauthenticationresponse>"
                + "<statuscode>0</statuscode><description>" + description + "</description>"
                + "</subscriberauthenticationresponse></response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=\"UTF-8\"");
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static String element(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String hmac(String msisdn) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SERVICE_KEY.getBytes(), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(msisdn.getBytes()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first 16 hex digits of the MSISDN's MD5, used as the AES key. */
    private static String md5Key(String msisdn) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(msisdn.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** URL-encoded "base64(iv).base64(AES/CBC/PKCS5 data)". */
    private static String encrypt(String key, String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv));
            String value = Base64.getEncoder().encodeToString(iv) + "."
                    + Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.US_ASCII)));
            return URLEncoder.encode(value, "UTF-8");
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
