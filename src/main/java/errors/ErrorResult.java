package errors;

import jp.norvemex.mb.mail.R;

/** Any other failure; the cause is attached with initCause. */
public class ErrorResult extends ErrorInfo {
    public ErrorResult() {
        super(1, R.string.backup_error_result);
    }
}
