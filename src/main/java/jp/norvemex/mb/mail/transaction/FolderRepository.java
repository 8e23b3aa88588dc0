package jp.norvemex.mb.mail.transaction;

import android.net.Uri;

import java.util.List;

/**
 * This class is used to hold miscellaneous information about each
 * transaction.  It is synchronized.
 */
public class FolderRepository {

    /**
     * errorCode starts at -1, state and retryCount at 0.
     */
    private int state,retryCount,errorCode ;   /* Internal state of this transaction */
    private Uri uri;    /* URI of the item of interest for this transaction */
    private int progress, maxProgress;

    /**
     * Constructor.  Initializes all fields to their default values.
     */
    public FolderRepository() {
        this.state = 0;
        this.uri = null;
        this.errorCode = -1;
        this.retryCount = 0;
    }

    /**
     * Get the message ID from the URI of the message in progress.
     *
     * @return Message ID or -1 if no URI was set.
     */
    public synchronized long getMessageId() {
        // Parses the last path segment, e.g. ".../messages/42" gives 42. A non-numeric last
        // segment throws NumberFormatException, and a URI with no path segments throws
        // IndexOutOfBoundsException.
        long messageId = -1;
        if (null != uri) {
            List<String> path = uri.getPathSegments();
            messageId = Long.parseLong(path.get(path.size() - 1));
        }
        return messageId;
    }

    /**
     * Get the URI for the message of interest.
     *
     * @return The URI (null if not set).
     */
    public synchronized Uri getUri() {
        return uri;
    }

    /**
     * The key of the content this transaction works on: its URI, or null for none.
     */
    public synchronized Uri getContentKey() {
        return uri;
    }

    public synchronized long getContentId() {
        return getMessageId();
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized int getMaxProgress() {
        return maxProgress;
    }

    synchronized void setProgress(int progress, int maxProgress) {
        this.progress = progress;
        this.maxProgress = maxProgress;
    }

    public synchronized void setMessageUri(Uri uri) {
        setUri(uri);
    }

    /**
     * Get the error code associated with this transaction.
     *
     * @return The error code associated with this transaction
     */
    public synchronized int getErrorCode() {
        return errorCode;
    }

    /**
     * Get the retry count for this transaction.
     *
     * @return The retry count for this transaction
     */
    public synchronized int getRetryCount() {
        return retryCount;
    }

    /**
     * Get the state.
     * @return the state
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Sets the URI for the message of interest.
     *
     * @param uri the URI to set
     */
    synchronized void setUri(Uri uri) {
        this.uri = uri;
        return;
    }

    /**
     * Sets the error code.
     *
     * @param error The error code for this transaction
     */
    synchronized void setErrorCode(int error) {
        this.errorCode = error;
        return;
    }

    /**
     * Sets the retry count.
     *
     * @param retry The number of retries for this transaction
     */
    synchronized void setRetryCount(int retry) {
        this.retryCount = retry;
        return;
    }

    /**
     * Set the state.
     * @param state the state to set
     */
    synchronized void setState(int state) {
        if (state < 0 && state > 6) {
            throw new IllegalArgumentException("Bad state: " + state);
        }
        this.state = state;
    }
}
