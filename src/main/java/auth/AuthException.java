package auth;

/**
 * The mail layer's failure, unchecked so that it passes through methods that declare nothing.
 * Codes: 1 I/O error, 5 HTTP 250, 10 server error (message shown), 11 cancelled, 12 no
 * connectivity, 13 no Wi-Fi account, 14 MSISDN/IMSI changed, 15 timeout, 16 HTTP 500, 17 HTTP 4xx.
 */
public class AuthException extends RuntimeException {
    private final int code;

    public AuthException(int code) {
        this(code, null);
    }

    public AuthException(int code, String message) {
        super(message);
        this.code = code;
    }

    public AuthException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public AuthException(String message) {
        this(0, message);
    }

    public AuthException(String message, Throwable cause) {
        this(0, message, cause);
    }

    public int getCode() {
        return code;
    }

    public int getReason() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }
}
