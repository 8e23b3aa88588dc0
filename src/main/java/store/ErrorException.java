package store;

/**
 * The client-certificate chain is used up; the transaction tries again on mobile data.
 */
public class ErrorException extends RuntimeException {
    public ErrorException(String message) {
        super(message);
    }
}
