package transport;

/**
 * The connection was lost or could not be made; the transaction may try again on mobile data.
 */
public class TransportException extends RuntimeException {
    public TransportException() {
    }

    public TransportException(Throwable cause) {
        super(cause);
    }
}
