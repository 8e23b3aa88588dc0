package pdu;

/**
 * M-Delivery.ind: the delivery report of a sent message.
 */
public class DeliveryInd extends GenericPdu {
    byte[] messageId;
    EncodedStringValue[] to;
    int status;
    long date;

    public DeliveryInd() {
        super(PduParser.MESSAGE_TYPE_DELIVERY_IND);
    }

    public byte[] getMessageId() {
        return messageId;
    }

    public EncodedStringValue[] getTo() {
        return to;
    }

    /** X-Mms-Status, 128 (expired) to 135 (unreachable); 129 is retrieved. */
    public int getStatus() {
        return status;
    }

    /** Seconds since 1970. */
    public long getDate() {
        return date;
    }
}
