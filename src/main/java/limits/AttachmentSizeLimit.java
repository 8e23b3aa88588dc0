package limits;

/**
 * The size and count limits of messages: bytes for attachments and storage, characters for
 * texts, pixels for images, messages for the auto-delete count.
 */
public final class AttachmentSizeLimit {

    private static final int STORAGE_LIMIT = 100 * 1024 * 1024;
    private static final int MAX_ATTACHMENTS_SIZE = 2000000;
    private static final int MAX_ENCODED_SIZE = 2800000;
    private static final int MAX_BODY_LENGTH = 30000;
    private static final int MAX_TEXT_LENGTH = 1000;
    private static final int DEFAULT_MESSAGE_LIMIT = 1000;
    private static final int MIN_MESSAGE_LIMIT = 100;
    private static final int MAX_MESSAGE_LIMIT = 5000;

    private AttachmentSizeLimit() {
    }

    /** Free storage needed to take one more attachment of the largest size, in bytes. */
    public static int getLimit() {
        return STORAGE_LIMIT;
    }

    /** Largest single attachment, in bytes. */
    public static int getMaxSize() {
        return MAX_ATTACHMENTS_SIZE;
    }

    public static int getMaxAttachmentsSize() {
        return MAX_ATTACHMENTS_SIZE;
    }

    public static int getMaxTotalSize() {
        return MAX_ATTACHMENTS_SIZE;
    }

    /** Largest message once encoded for sending, in bytes. */
    public static int getMaxEncodedSize() {
        return MAX_ENCODED_SIZE;
    }

    public static int getMaxBodyLength() {
        return MAX_BODY_LENGTH;
    }

    public static int getMaxBodySize() {
        return MAX_BODY_LENGTH;
    }

    /** Longest text of a reply typed in a notification. */
    public static int getMaxTextLength() {
        return MAX_TEXT_LENGTH;
    }

    public static int getMaxImageWidth() {
        return 1280;
    }

    public static int getMaxImageHeight() {
        return 960;
    }

    public static int getDefaultLimit() {
        return DEFAULT_MESSAGE_LIMIT;
    }

    /** The auto-delete limit picker's upper bound (MailAutoDelete.getDefaultLimit). */
    public static int getFallbackLimit() {
        return MAX_MESSAGE_LIMIT;
    }

    /** The auto-delete limit picker's lower bound (MailAutoDelete.getMaxLimit). */
    public static int getMaxLimit() {
        return MIN_MESSAGE_LIMIT;
    }

    public static int getDefaultValue() {
        return DEFAULT_MESSAGE_LIMIT;
    }

    public static int getMinValue() {
        return MIN_MESSAGE_LIMIT;
    }

    public static int getMaxValue() {
        return MAX_MESSAGE_LIMIT;
    }

    /** The app runs on every device model. */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isSharpSupported() {
        return true;
    }
}
