package pdu;

/**
 * M-Notification.ind: the network tells of a new message waiting on the server.
 */
public class NotificationInd extends GenericPdu {
    byte[] transactionId;
    EncodedStringValue from;
    EncodedStringValue subject;

    public NotificationInd() {
        super(PduParser.MESSAGE_TYPE_NOTIFICATION_IND);
    }

    public byte[] getTransactionId() {
        return transactionId;
    }

    /** Null when the sender was hidden (insert-address-token). */
    public EncodedStringValue getFrom() {
        return from;
    }

    public EncodedStringValue getSubject() {
        return subject;
    }
}
