package errors;

import jp.norvemex.mb.mail.R;

/** The request lacks a parameter. */
public class InvalidParameterError extends ErrorInfo {
    public InvalidParameterError() {
        super(3001, R.string.backup_error_invalid_parameter);
    }
}
