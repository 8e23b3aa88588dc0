package jp.norvemex.mb.mail.transaction;

import android.content.Context;

import auth.AuthException;
import transport.TransportException;

/**
 * Base class for all transactions
 */
public abstract class Transaction {

    protected Context        context;              // application context
    /**
     * 1 means running and 2 means cancelled, per isRunning and isCancelled.
     */
    protected int            status;               // Transaction status
    private final int       serviceId;               // the service id
    protected String         key;                  // the service key
    protected FolderRepository info;               // Generic transaction information

    /**
     * Construct the service object.
     * @param context application context
     * @param serviceId the id of service
     */
    public Transaction(Context context, int serviceId) {
        this.context = context;
        this.serviceId = serviceId;
        // Each transaction gets its own info; subclasses set its URI.
        info = new FolderRepository();
    }


    /**
     * Return a string describing the transaction.
     */
    @Override
    public String toString() {
        return getClass().getName() + ": serviceId=" + serviceId;
    }

    /**
     * Execute the transaction.
     */
    public abstract void execute();

    /**
     * Check if the transaction should exit.
     *
     * @throws AuthException if the transaction is in the running state
     * @throws TransportException if the transaction has been cancelled
     */
    public final void checkRunnable() throws AuthException {
        // TransportException is thrown without being declared, so it must be unchecked; callers
        // see only AuthException in the signature. Any status other than 1 or 2 returns normally.
        if (isRunning()) {
            throw new AuthException(11);
        } else if (isCancelled()) {
            throw new TransportException();
        }
    }

    /**
     * Is this transaction the same task as another transaction?
     *
     * @param t the other transaction
     * @return whether it is the same task
     */
    public boolean isSameTask(Transaction t) {
        // key must be non-null on this instance. Class, key and type must all match.
        return (this.getClass().equals(t.getClass()) &&
                this.key.equals(t.key) && this.getType() == t.getType());
    }

    /**
     * Notify the transaction that a timeout has been reached.
     */
    public void onTimeout(int timeoutId) {
        // Default ignores every timeoutId; subclasses override to react.
        return;
    }

    /**
     * Handle an event sent to the transaction.
     * This implementation handles none.
     *
     * @param eventId event identifier
     * @param data event specific data
     * @return event was handled
     */
    public boolean handleEvent(int eventId, long data) {
        return false;
    }
    public abstract int getType();
    /* ----- local methods ----- */

    /**
     * Return if the current transaction is running.
     */
    protected final boolean isRunning() {
        return (1 == status);
    }
    /**
     * Check if the transaction has been cancelled.
     * @return whether cancelled
     */
    protected final boolean isCancelled() {
        return (2 == status);
    }
}
