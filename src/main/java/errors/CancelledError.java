package errors;

import jp.norvemex.mb.mail.R;

/** The request was cancelled. */
public class CancelledError extends ErrorInfo {
    public CancelledError() {
        super(2, R.string.backup_error_cancelled);
    }
}
