package pdu;

/**
 * An MMS PDU (OMA MMS encapsulation); the message type is the X-Mms-Message-Type value, such as
 * 130 (m-notification-ind) or 134 (m-delivery-ind).
 */
public class GenericPdu {
    private final int messageType;

    public GenericPdu(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }
}
