package store;

import auth.AuthException;

/**
 * The server refused the account; on Wi-Fi the account has to be acquired again.
 */
public class RetryableException extends AuthException {
    public RetryableException(String message, Throwable cause) {
        super(10, message, cause);
    }
}
