package errors;

import android.content.Context;

/**
 * A failure of a backup, restore or import request, sent to the requesting app as
 * RESPONSE_ERROR_CODE and RESPONSE_ERROR_MSG.
 */
public abstract class ErrorInfo extends Exception {
    private final int errorCode;
    private final int messageId;

    protected ErrorInfo(int errorCode, int messageId) {
        this.errorCode = errorCode;
        this.messageId = messageId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage(Context context) {
        return context.getString(messageId);
    }
}
